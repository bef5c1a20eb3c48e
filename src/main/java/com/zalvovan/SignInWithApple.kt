package com.zalvovan

/** Sign in with Apple: the channel "SignInWithApple" (signinwithapple.SignInWithAppleImpl, listed in nmplugin.xml). */
object SignInWithApple {
    /** The end of Apple's sign-in page: 0 with the account's credential kept, else why it failed. */
    interface AuthenticateListener {
        /**
         * Result.isSuccess() tells a kept credential from a failure.
         */
        fun onAuthenticated(result: Result)
    }
}
