/*
 * Supplies the configuration for an email-authentication web view: the page URL to load, a dimmed
 * default config with an extra user-agent token, and the view manager and web view client to use,
 * with the tracking id handed to that client. When the view closes, onClosed turns the closing
 * result into the result reported back to the caller.
 */
package com.zalvovan.emailauth.uiview

import android.app.Activity
import android.content.Context

import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

class EmailAuthContents(
    private val emailAuthUrl: String,
    private val emailAuthTrackingId: String
) : Contents() {

    /**
     * Built once per instance, so getDefaultConfig returns the same object on each call.
     */
    private val defaultConfig: WebViewConfig = WebViewConfig().useDim(true).addUserAgent("EmailAuth/4.9.0.1.4")

    override fun onLoadUrl(context: Context): URLResult {
        // Only the URL given to the constructor is passed; the second URLResult argument is left
        // null.
        return URLResult(emailAuthUrl, null)
    }

    override fun getGlobal(): Global = EmailAuthGlobal

    override fun getDefaultConfig(): WebViewConfig {
        return defaultConfig
    }

    override fun onClosed(activity: Activity, controller: BaseWebViewController, eventResult: WebViewResult?): WebViewResult? {
        // A close from outside (null: the kit's close link) is a close without completing; a
        // successful close result is remapped; a failed result falls through unchanged.
        if (eventResult == null) return WebViewResult(-1, "user cancel", null)
        if (eventResult.isSuccess) {
            // result code 0 means the user closed the page without completing
            if (eventResult.resultCode == 0) {
                return WebViewResult(-1, "user cancel", eventResult.data)
            } else {
                // Any other success code, such as 5, is reported as 0 with the original message
                // and data.
                return WebViewResult(0, eventResult.message, eventResult.data)
            }
        }
        return super.onClosed(activity, controller, eventResult)
    }

    override fun getViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return EmailAuthViewManager(controller, config)
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return EmailAuthWebViewClient(controller, emailAuthTrackingId)
    }

}
