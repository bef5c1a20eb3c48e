package com.zalvovan.uiview

/** The events of the terms screen (TermsOfService.show). */
interface TermsListener {
    fun onOpened()

    fun onClosed(resultCode: Int, tosVersion: String?, termsOfServiceMap: Map<String, Boolean>?)

    fun onFailed(resultCode: Int, message: String?, extras: Any?)

    /**
     * Each pair holds a result code and its message, the types of onFailed's first two arguments.
     */
    companion object {
        /** A terms code was needed and none was given. */
        val RESULT_FAILED_TERMS_CODE_EMPTY: Pair<Int, String> = Pair(-5104004, "termsCode is empty")

        /** The terms need a signed-in player. */
        val RESULT_FAILED_NOT_SIGNED_IN: Pair<Int, String> = Pair(-5104005, "Session is not signed in")

        /** The terms screen closed without the player's agreement. */
        val RESULT_FAILED_NOT_AGREED: Pair<Int, String> = Pair(-5104006, "The terms were not agreed")

        /** The game has no terms of that code. */
        val RESULT_FAILED_UNKNOWN_TERMS: Pair<Int, String> = Pair(-5104007, "No such terms")
    }
}
