package com.zalvovan.uiview

/** The events of the terms screen (TermsOfService.show). */
interface TermsListener {
    fun onOpened()

    fun onClosed(resultCode: Int, tosVersion: String?, termsOfServiceMap: Map<String, Boolean>?)

    fun onFailed(resultCode: Int, message: String?, extras: Any?)

    companion object {
        /** A terms code was needed and none was given. */
        val RESULT_FAILED_TERMS_CODE_EMPTY: Pair<Int, String> = Pair(-5104004, "termsCode is empty")
    }
}
