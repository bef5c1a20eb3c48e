package com.zalvovan.uiview.internal.util

import com.zalvovan.core.ConfigurationImpl

/** The game's own links, nm<gameCode>://host/path, as the web views' pages use them. */
object WebViewDeepLinkUtil {
    /** "nm" and the game code. */
    @JvmStatic
    val SCHEME: String
        get() = "nm" + ConfigurationImpl.getInstance().gameCode

    /** Whether a part of a link (scheme, host or path; slashes left out) is that name, in any case. Null never matches. */
    @JvmStatic
    fun matches(uriValue: String?, name: String): Boolean =
        uriValue?.replace("/", "")?.equals(name, true) ?: false
}
