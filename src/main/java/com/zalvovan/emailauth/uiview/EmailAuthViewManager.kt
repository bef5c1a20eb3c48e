package com.zalvovan.emailauth.uiview

import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager

/** The e-mail account's pages, laid out as the config says. */
class EmailAuthViewManager(controller: WebViewController, config: WebViewConfig.Value) : BaseViewManager(controller, config)
