package com.zalvovan.uiview.tos.coppa

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/** The parent e-mail page's links (NMWebViewClient's); a page that cannot load is reported through the listener. */
class CoppaEmailWebViewClient(controller: BaseWebViewController, private val listener: CoppaEmailContents.Listener) :
    NMWebViewClient(controller) {
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource errors are ignored. A null request reports nothing; a null error reports
        // "null" with detail code 0.
        if (request?.isForMainFrame == true) {
            listener.onReportPlatformLog("[COPPA] email page not loaded : " + error?.description, error?.errorCode ?: 0)
        }
    }
}
