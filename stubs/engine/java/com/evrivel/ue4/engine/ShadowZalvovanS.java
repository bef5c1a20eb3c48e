/*
 * Each callback reaches no engine code: it becomes one text line, printed and kept by
 * EngineNatives in the order of arrival. The map and list arguments go in only as their string
 * form at the time of the call, so a later change to them leaves the kept line as it was.
 */
package com.evrivel.ue4.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.List;

/** The engine's side of the native methods of ZalvovanS (stand-in, see EngineNatives). */
@Implements(className = "com.zalvovan.enngb.ZalvovanS", isInAndroidSdk = false)
public class ShadowZalvovanS {

    @Implementation
    protected static void OnSignInSuccess(String gameToken, Map<String, Object> prop) {
        EngineNatives.call("OnSignInSuccess", gameToken, prop);
    }

    @Implementation
    protected static void OnSignInFailure(int code, int detailCode, boolean isInitialized) {
        EngineNatives.call("OnSignInFailure", code, detailCode, isInitialized);
    }

    @Implementation
    protected static void OnCommonLogElements(String elements) {
        EngineNatives.call("OnCommonLogElements", elements);
    }

    @Implementation
    protected static void OnRewarded() {
        EngineNatives.call("OnRewarded");
    }

    @Implementation
    protected static void OnDeepLink(String deepLinkUrl) {
        EngineNatives.call("OnDeepLink", deepLinkUrl);
    }

    @Implementation
    protected static void OnSessionCreated() {
        EngineNatives.call("OnSessionCreated");
    }

    @Implementation
    protected static void OnDisconnectFromChannelSuccess(int channelType) {
        EngineNatives.call("OnDisconnectFromChannelSuccess", channelType);
    }

    @Implementation
    protected static void OnConnectToChannel(int channelType, int connectResult, List<?> connectOptionList) {
        EngineNatives.call("OnConnectToChannel", channelType, connectResult, connectOptionList);
    }

    @Implementation
    protected static void OnSelectChannelConnectOption(boolean result) {
        EngineNatives.call("OnSelectChannelConnectOption", result);
    }

    @Implementation
    protected static void OnShowViewOpened(int viewType) {
        EngineNatives.call("OnShowViewOpened", viewType);
    }

    @Implementation
    protected static void OnShowViewRewarded(int viewType) {
        EngineNatives.call("OnShowViewRewarded", viewType);
    }

    @Implementation
    protected static void OnShowViewClosed(int viewType) {
        EngineNatives.call("OnShowViewClosed", viewType);
    }

    @Implementation
    protected static void OnShowViewFailed(int viewType) {
        EngineNatives.call("OnShowViewFailed", viewType);
    }

    @Implementation
    protected static void OnShowUIViewOpened(int viewType) {
        EngineNatives.call("OnShowUIViewOpened", viewType);
    }

    @Implementation
    protected static void OnShowUIViewRewarded(int viewType) {
        EngineNatives.call("OnShowUIViewRewarded", viewType);
    }

    @Implementation
    protected static void OnShowUIViewClosed(int viewType) {
        EngineNatives.call("OnShowUIViewClosed", viewType);
    }

    @Implementation
    protected static void OnShowUIViewFailed(int viewType) {
        EngineNatives.call("OnShowUIViewFailed", viewType);
    }

    @Implementation
    protected static void OnSetAllowPushNotification(boolean result) {
        EngineNatives.call("OnSetAllowPushNotification", result);
    }

    @Implementation
    protected static void OnGetAllowPushNotification(boolean result, boolean isNotice, boolean isGame, boolean isNightNotice) {
        EngineNatives.call("OnGetAllowPushNotification", result, isNotice, isGame, isNightNotice);
    }

    @Implementation
    protected static void OnSetLocalPushNotification(int type, int id) {
        EngineNatives.call("OnSetLocalPushNotification", type, id);
    }
}
