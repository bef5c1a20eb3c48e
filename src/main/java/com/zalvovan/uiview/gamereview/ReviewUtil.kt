package com.zalvovan.uiview.gamereview

import com.zalvovan.base.PlatformDetails
import java.net.URI
import java.net.URISyntaxException

/** The review server's address: the platform's gateway. */
object ReviewUtil {
    fun getGatewayUrl(): String = PlatformDetails.getGatewayUrl()

    /** The url with "//" and "." segments of its path collapsed; as given when it is not a URI. */
    fun normalizeUrl(url: String): String = try {
        URI(url).normalize().toString()
    } catch (e: URISyntaxException) {
        url
    }
}
