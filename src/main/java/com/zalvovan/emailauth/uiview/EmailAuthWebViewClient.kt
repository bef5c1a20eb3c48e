package com.zalvovan.emailauth.uiview

import android.app.Activity
import android.net.Uri
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * The links of the e-mail account's pages. The login page ends on
 * nm<gameCode>://emailauth/callback?emailAddress=&accessToken=&refreshToken=&userKey=&loginType=&expiresIn=,
 * which closes the web view with the account (code 1: the page's work done); other links go as
 * NMWebViewClient takes them (nm<gameCode>://emailauth/close to the EmailAuth kit).
 */
class EmailAuthWebViewClient(controller: BaseWebViewController?, private val trackingId: String) : NMWebViewClient(controller) {

    /** The shape of the older screen (EmailAuthDialog), which nothing opens: its links load as they are. */
    constructor(activity: Activity, view: EmailAuthView, trackingId: String) : this(null, trackingId)

    override fun onPageLoading(view: WebView, url: String?): Boolean {
        val uri = Uri.parse(url.orEmpty())
        // Without a controller (the older screen's constructor) or without an accessToken, even a
        // callback link goes to NMWebViewClient's own handling.
        if (controller == null || !WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)
            || !WebViewDeepLinkUtil.matches(uri.host, "emailauth") || !WebViewDeepLinkUtil.matches(uri.path, "callback")
            || uri.getQueryParameter("accessToken") == null) {
            return super.onPageLoading(view, url)
        }
        Log.d(TAG, "login done, trackingId $trackingId")
        // Every query parameter is passed on as text, and a missing value becomes an empty string.
        // For example, expiresIn stays a string here.
        val account = uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
        controller.close(WebViewResult(1, "login", account))
        // The callback link is handled here and is not passed on.
        return true
    }

    private companion object {
        const val TAG = "EmailAuthWebViewClient"
    }
}
