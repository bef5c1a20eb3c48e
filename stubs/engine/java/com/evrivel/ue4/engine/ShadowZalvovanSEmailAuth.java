/*
 * No response reaches the engine: each becomes one text line, printed and kept by EngineNatives,
 * with a null argument written as null.
 */
package com.evrivel.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine's side of the native methods of ZalvovanSEmailAuth (stand-in, see EngineNatives). */
@Implements(className = "com.zalvovan.enngb.ZalvovanSEmailAuth", isInAndroidSdk = false)
public class ShadowZalvovanSEmailAuth {

    @Implementation
    protected static void OnResponseSignUp(int resultCode, int detailCode, int actionCode, String accessToken, String userKey) {
        EngineNatives.call("OnResponseSignUp", resultCode, detailCode, actionCode, accessToken, userKey);
    }

    @Implementation
    protected static void OnResponseSignIn(int resultCode, String accessToken, String userKey) {
        EngineNatives.call("OnResponseSignIn", resultCode, accessToken, userKey);
    }

    @Implementation
    protected static void OnResponseSendPasswordChangeEmail(int resultCode, int detailCode, int actionCode, String email, String newAccessToken) {
        EngineNatives.call("OnResponseSendPasswordChangeEmail", resultCode, detailCode, actionCode, email, newAccessToken);
    }

    @Implementation
    protected static void OnResponseGetEmailStatus(String email, String password, String resultJson) {
        EngineNatives.call("OnResponseGetEmailStatus", email, password, resultJson);
    }

    @Implementation
    protected static void OnResponseGetUser(boolean success) {
        EngineNatives.call("OnResponseGetUser", success);
    }
}
