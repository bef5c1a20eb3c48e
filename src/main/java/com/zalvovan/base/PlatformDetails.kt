package com.zalvovan.base

import com.zalvovan.core.SessionImpl

/** The platform's addresses, from the constants that the session loaded from the server. */
object PlatformDetails {
    /** A server constant, null when the session has none of that name. */
    @JvmStatic
    fun get(key: String): String? = SessionImpl.getInstance().getUrl(key)

    @JvmStatic
    fun getGatewayUrl(): String = get("gatewayUrl").orEmpty()

    /** The auth server's gateway, the common gateway when the constants name none of its own. */
    @JvmStatic
    fun getGatewayUrlAuth(): String = get("gatewayUrl_auth").takeUnless { it.isNullOrEmpty() } ?: getGatewayUrl()
}
