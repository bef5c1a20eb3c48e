package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Sign-In's options (see GoogleSignIn): the client id that id tokens are for. */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    final String idTokenClientId;

    private GoogleSignInOptions(String idTokenClientId) {
        this.idTokenClientId = idTokenClientId;
    }

    public static final class Builder {
        private String idTokenClientId;

        public Builder(GoogleSignInOptions options) {
            idTokenClientId = options.idTokenClientId;
        }

        /**
         * An empty body here, whereas Google Sign-In's requestId adds the openid scope to the
         * request.
         */
        public Builder requestId() {
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idTokenClientId);
        }
    }
}
