package com.zalvovan.uiview.tos.coppa

import com.zalvovan.uiview.contents.Contents

/** The parent e-mail page's kind: WebViewBroadcast.requestClose(context, "coppaEmail") closes it. */
object CoppaEmailGlobal : Contents.Global() {
    /**
     * The name that requestClose must be given to close this page.
     */
    override fun getContentsName(): String = "coppaEmail"
}
