/*
 * Describes a web view page that loads the given COPPA URL. It returns fixed default and forced
 * configurations, an adjust-pan soft input mode and the CoppaEmailGlobal instance. It also
 * supplies its own client and view manager, passing the reporting listener to the client.
 */
package com.zalvovan.uiview.tos.coppa

import android.content.Context
import android.view.WindowManager

import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

class CoppaEmailContents(private val coppaUrl: String, isFromShowCppAge: Boolean, private val listener: Listener)
    : Contents() {
    interface Listener {
        fun onReportPlatformLog(message: String, detailCode: Int)
        fun onReportHandledException(e: Exception?)
    }

    private val defaultConfig: WebViewConfig = WebViewConfig()
        .useDim(true)
        .byGMC2("coppaBackButton") { config, value ->
            config.useFloatingBackButton(value.equals("true", ignoreCase = true))
        }
        .addUserAgent("TermsOfService/4.9.0.2.1")

    /**
     * When opened from the age flow, no forced config is given; otherwise the forced config turns
     * the floating back button off.
     */
    private val forcedConfig: WebViewConfig? = if (isFromShowCppAge) {
        null
    } else {
        WebViewConfig().useFloatingBackButton(false)
    }

    private val softInputMode: Int = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN

    override fun getGlobal(): Global {
        return CoppaEmailGlobal
    }

    override fun getDefaultConfig(): WebViewConfig {
        return defaultConfig
    }

    override fun getForcedConfig(): WebViewConfig? {
        return forcedConfig
    }

    override fun getSoftInputMode(): Int {
        return softInputMode
    }

    override fun onLoadUrl(context: Context): URLResult {
        return URLResult(coppaUrl, null)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return CoppaEmailWebViewClient(controller, listener)
    }

    override fun getViewManager(
        controller: WebViewController,
        config: WebViewConfig.Value
    ): BaseViewManager {
        return CoppaEmailViewManager(controller, config)
    }

    companion object {
        private val TAG = CoppaEmailContents::class.java.name

        /**
         * 1 marks success, and RESULT_SUCCESS pairs it with an empty message; -1 is the code named
         * for showing the age dialog.
         */
        const val RESULT_CODE_SUCCESS = 1
        const val RESULT_CODE_SHOW_AGE = -1

        val RESULT_SUCCESS = WebViewResult(RESULT_CODE_SUCCESS, "")
    }
}
