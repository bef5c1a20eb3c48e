package com.zalvovan.emailauth.uiview

import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewPreference

/** The e-mail account's pages; nm<gameCode>://emailauth/close?closeId=emailauth closes them. */
object EmailAuthGlobal : Contents.Global() {

    private val preferenceConfig = WebViewPreference.Config("")

    /** The e-mail channel's code. */
    override fun getContentsCode() = 20

    /**
     * The host of the deep links these pages take, as in nm<gameCode>://emailauth/...
     */
    override fun getContentsName() = "emailauth"

    override fun getPreferenceConfig(): WebViewPreference.Config = preferenceConfig
}
