/*
 * Supplies contents code 12, the name "twitter", and one preference config created once and
 * returned on every call.
 */
package com.zalvovan.twitter

import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewPreference

object TwitterContentsGlobal: Contents.Global() {

    private val preferenceConfig = WebViewPreference.Config("")

    override fun getContentsCode() = 12

    override fun getContentsName() = "twitter"

    override fun getPreferenceConfig(): WebViewPreference.Config = preferenceConfig

}
