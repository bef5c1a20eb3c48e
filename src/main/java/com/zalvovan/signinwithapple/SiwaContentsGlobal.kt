package com.zalvovan.signinwithapple

import com.zalvovan.uiview.contents.Contents

/** What every Apple sign-in page (SiwaContents) shares: its kind's name, the web views' close id. */
internal object SiwaContentsGlobal : Contents.Global() {
    /**
     * The name WebView.show logs for these pages.
     */
    override fun getContentsName(): String = "signInWithApple"
}
