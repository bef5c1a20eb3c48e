/*
 * Supplies the contents for the sign-in web view. onLoadUrl builds the gateway URL, and the custom
 * web view client watches navigations for a deep link back into the app. authenticate turns that
 * link's query parameters into a JSON string and closes the view with it as the result.
 * isAuthenticated records whether the link arrived, and onClosed uses it to turn any other close
 * into a "User canceled." result.
 */
package com.zalvovan.signinwithapple

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import com.zalvovan.Configuration
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import org.json.JSONObject
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

internal class SiwaContents() : Contents() {
    companion object {
        private val TAG: String = SiwaContents::class.java.name
    }

    private val global: Global = SiwaContentsGlobal
    private val defaultConfig: WebViewConfig
    private var isAuthenticated = false

    /**
     * Starts from fixed defaults. The byGMC2Boolean and byGMC2StrokeColor entries may then adjust
     * dim, floating back button and stroke color under the named keys.
     */
    init {
        defaultConfig = WebViewConfig()
            .useTitleBar(false)
            .useDim(true)
            .useFloatingBackButton(true)
            .byGMC2Boolean("signInWithAppleUseDim") { config, useDim -> config.useDim(useDim) }
            .byGMC2Boolean(
                "signInWithAppleUseFloatingBackButton"
            ) { config, useFloatingBackButton -> config.useFloatingBackButton(useFloatingBackButton) }
            .byGMC2StrokeColor("signInWithAppleStrokeColor")
    }

    override fun getGlobal(): Global = global
    override fun getDefaultConfig(): WebViewConfig = defaultConfig

    /**
     * Uses the session path when one is set, otherwise the built-in template. It replaces
     * {gameCode}, joins the result to the gateway with "/", and normalizes it. Normalizing
     * resolves "." and ".." segments and falls back to the raw string when it cannot parse the
     * URL.
     */
    override fun onLoadUrl(context: Context): URLResult {
        val path = SessionImpl.getInstance().getUrl("siwaSignInViewPath")
            .let { if (it.isNullOrEmpty()) "/applegw/v1/auth/siwa/{gameCode}" else it }
        val rawUrl = getGatewayUrl()
            .plus("/")
            .plus(path.replace("{gameCode}", Configuration.getGameCode()))
        val url = normalizeUrl(rawUrl)
        return URLResult(url, null)
    }

    override fun getWebViewClient(controller: BaseWebViewController): com.zalvovan.uiview.internal.webkit.NMWebViewClient {
        return object : NMWebViewClient(controller) {
            /**
             * Scheme, host and path are compared without slashes and ignoring case, so a path of
             * "/authenticate" matches. A matching link is handled here and not passed on to the
             * default client.
             */
            override fun onPageLoading(view: android.webkit.WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")
                if (matches(uri.scheme, WebViewDeepLinkUtil.SCHEME.lowercase(Locale.ENGLISH))
                    && matches(uri.host, "nmwebview")
                    && matches(uri.path, "authenticate")
                ) {
                    authenticate(uri)
                    return true
                }
                return super.onPageLoading(view, url)
            }
        }
    }

    override fun onClosed(
        activity: Activity,
        controller: BaseWebViewController,
        eventResult: WebViewResult?
    ): WebViewResult? {
        // A null result or a completed deep link gets default handling. Any other close is
        // reported as a cancellation.
        return if (eventResult == null || isAuthenticated) {
            super.onClosed(activity, controller, eventResult)
        } else {
            WebViewResult(
                -9001002,
                "User canceled.",
                null
            )
        }
    }

    /**
     * Copies all five parameters, using "" for missing ones, so the parser always finds every key.
     * The flag is set before closing so onClosed sees it.
     */
    private fun authenticate(uri: Uri) {
        Log.d(TAG, "authenticate")
        val json = JSONObject().apply {
            put("resultCode", uri.getQueryParameter("resultCode") ?: "")
            put("resultMessage", uri.getQueryParameter("resultMessage") ?: "")
            put("user", uri.getQueryParameter("user") ?: "")
            put("authorizationCode", uri.getQueryParameter("authorizationCode") ?: "")
            put("identityToken", uri.getQueryParameter("identityToken") ?: "")
        }.toString()

        isAuthenticated = true
        closeThisWebView(WebViewResult(0, "", json))
    }

    /**
     * Removes every "/" and compares ignoring case, and a null value never matches. For example,
     * "/authenticate" against "authenticate" gives true.
     */
    private fun matches(uriValue1: String?, uriValue2: String): Boolean =
        uriValue1?.replace("/", "")?.equals(uriValue2, true) ?: false

    /**
     * Prefers the session's "gatewayUrl_siwa" value and falls back to the platform gateway when
     * that value is null or empty.
     */
    private fun getGatewayUrl(): String =
        SessionImpl.getInstance().getUrl("gatewayUrl_siwa")
            .let {
                if (it.isNullOrEmpty()) {
                    PlatformDetails.getGatewayUrl()
                } else {
                    it
                }
            }

    private fun normalizeUrl(url: String): String {
        return try {
            URI(url).normalize().toString()
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            url
        }
    }
}
