/*
 * Drives a web view sign-in. It loads the authorization page for a request token, watches each
 * navigation for the app's deep-link callback, and closes the view with a result built from the
 * callback's query parameters. All other URLs get the base client's handling.
 */
package com.zalvovan.twitter

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

class TwitterContents(private val token: String?): Contents() {

    companion object {
        private val TAG = TwitterContents::class.java.name

        const val RESULT_TWITTER_SIGN_IN = 1

        private const val WEB_AUTH_PATH = "/oauth/authorize"
    }

    /**
     * Title bar, dim, floating back button and progress bar are on; the controller bar is off.
     */
    private val defaultConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(true)
        .useDim(true)
        .useFloatingBackButton(true)
        .useProgressBar(true)
        .useControllerBar(false)

    private val global: Contents.Global = TwitterContentsGlobal

    override fun getDefaultConfig(): WebViewConfig {
        return defaultConfig
    }

    override fun getGlobal(): Contents.Global = global

    /**
     * Example: token "abc" gives the Twitter base URL plus
     * "/oauth/authorize?force_login=false&oauth_token=abc". A null token leaves oauth_token empty.
     * The token is inserted without URL encoding.
     */
    override fun onLoadUrl(context: Context): URLResult {
        return URLResult(
            "${TwitterNetwork.getTwitterUrl()}$WEB_AUTH_PATH?force_login=false&oauth_token=${this.token ?: ""}",
            null
        )
    }

    override fun getWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun onPageLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")

                // A URL is intercepted only when its scheme, host and path all match the callback
                // pattern. Returning true keeps the base client from handling it.
                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)
                    && WebViewDeepLinkUtil.matches(uri.host, "nmwebview")
                    && WebViewDeepLinkUtil.matches(uri.path, "twittercallback")
                ) {
                    authenticate(uri)
                    return true
                }

                return super.onPageLoading(view, url)
            }
        }
    }

    private fun authenticate(uri: Uri) {
        // Because denied is checked first, any non-empty denied value closes as a cancel even when
        // a token and verifier are present.
        if (uri.getQueryParameter("denied").isNullOrEmpty().not()) {
            Log.d(TAG, "user canceled - denied")
           closeThisWebView(WebViewResult(131073, "user canceled signIn", -901106))
           return
        }
        val oauthToken = uri.getQueryParameter("oauth_token")

        if (oauthToken.isNullOrEmpty()) {
            Log.d(TAG, "oauthToken is null or empty")
            closeThisWebView(WebViewResult(65537, "oauth_token is empty ${uri.query}", -901105))
            return
        }

        val oauthVerifier = uri.getQueryParameter("oauth_verifier")

        if (oauthVerifier.isNullOrEmpty()) {
            Log.d(TAG, "oauthVerifier is null or empty")
            closeThisWebView(WebViewResult(65537, "oauth_verifier is empty ${uri.query}", -901113))
            return
        }

        // On success the whole raw query string is passed back, not the parsed token and verifier.
        closeThisWebView(WebViewResult(RESULT_TWITTER_SIGN_IN, "Success", uri.query))
    }
}
