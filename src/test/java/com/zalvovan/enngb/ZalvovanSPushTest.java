/*
 * Tests the push-notification bridge of ZalvovanS under Robolectric, against a PlatformServer
 * started for each test. Setup creates a session and signs in, waiting on EngineNatives callbacks
 * in that order, so every test starts with a signed-in player. Remote registration is checked in
 * three places: the permission activity it starts, the token the server keeps for the player and
 * device key, and FirebaseMessaging's auto-init flag. Allow settings are checked against the
 * values the server stores. Local notifications are checked through the shadow AlarmManager, whose
 * alarms the tests fire by hand, and the shadow NotificationManager, which holds the notifications
 * that were posted.
 */
package com.zalvovan.enngb;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.pushnotification.NotificationPermissionActivity;
import com.zalvovan.pushnotification.PushNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import platform.server.PlatformServer;
import platform.server.PushApi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push jobs as the engine calls them through ZalvovanS. */
@RunWith(RobolectricTestRunner.class)
public class ZalvovanSPushTest {
    private PlatformServer server;
    private GameActivity activity;

    @Before
    public void createSessionAndSignIn() throws Exception {
        EngineNatives.clear();
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // SignIn is called only after OnSessionCreated has arrived, and the test starts only after
        // OnSignInSuccess.
        ZalvovanS.CreateSession(activity);
        EngineNatives.await("OnSessionCreated");
        ZalvovanS.SignIn();
        EngineNatives.await("OnSignInSuccess");
    }

    /** SetLocalPushNotification's id, from its callback. */
    private static int setLocal(int type, int sec, String message) throws InterruptedException {
        // Earlier calls are cleared so that await returns this call's callback rather than one
        // left from a previous setLocal.
        EngineNatives.clear();
        ZalvovanS.SetLocalPushNotification(type, sec, message);
        String call = EngineNatives.await("OnSetLocalPushNotification");
        assertTrue(call, call.startsWith("OnSetLocalPushNotification(" + type + ", "));
        // The id is the text after the first ", " up to the closing parenthesis, so
        // "OnSetLocalPushNotification(1, 7)" gives 7.
        return Integer.parseInt(call.substring(call.indexOf(", ") + 2, call.length() - 1));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> posted() {
        // The main looper is idled first so that notifications posted by fired alarms are in the
        // list.
        ShadowLooper.idleMainLooper();
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void registerAsksForThePermissionThenRegistersTheTokenAndAutoRegisterComesBack() throws Exception {
        // Auto-init starts off and is switched on only once registration succeeds.
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        ZalvovanS.SetRegisterForRemoteNotification();
        // Polls at most 200 times, 50 ms apart, which is about 10 seconds, and idles the looper
        // each time so the permission and token steps can run.
        for (int i = 0; i < 200 && !PushNotification.INSTANCE.isRegistered(activity); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Registering first starts the permission activity.
        assertEquals(NotificationPermissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The server must hold the device's current token under this player's id and device key.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), PushApi.of(server).token(ZalvovanS.GetPlayerId(), SessionImpl.getInstance().getDeviceKey()));
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        // While registered, creating a session again keeps auto-init on. The check runs right
        // after the call, before OnSessionCreated is awaited.
        ZalvovanS.CreateSession(activity); // registered: auto-register stays on
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        EngineNatives.await("OnSessionCreated");
    }

    @Test
    public void allowSettingsAreKeptByTheServerAndAnswered() throws Exception {
        ZalvovanS.SetAllowPushNotification(true, false, true);
        assertEquals("OnSetAllowPushNotification(true)", EngineNatives.await("OnSetAllowPushNotification"));
        ZalvovanS.GetAllowPushNotification();
        assertEquals("OnGetAllowPushNotification(true, true, false, true)", EngineNatives.await("OnGetAllowPushNotification"));
        Map<String, String> kept = PushApi.of(server).allows(ZalvovanS.GetPlayerId());
        assertEquals(Arrays.asList("ON", "OFF", "ON"), Arrays.asList(kept.get("notice"), kept.get("game"), kept.get("nightNotice")));
    }

    @Test
    public void withoutASignedInPlayerNothingIsAsked() throws Exception {
        // Resetting the session leaves no signed-in player, so every push call below must fail
        // without asking anything.
        Session.getInstance().resetSession();
        ZalvovanS.SetRegisterForRemoteNotification();
        ZalvovanS.SetAllowPushNotification(true, true, true);
        ZalvovanS.GetAllowPushNotification();
        // Both calls still answer the engine, with false throughout.
        assertEquals("OnSetAllowPushNotification(false)", EngineNatives.await("OnSetAllowPushNotification"));
        assertEquals("OnGetAllowPushNotification(false, false, false, false)", EngineNatives.await("OnGetAllowPushNotification"));
        // No push request of any kind reached the server.
        assertFalse(server.requests.toString().contains("/push"));
        assertFalse(PushNotification.INSTANCE.isRegistered(activity));
    }

    @Test
    public void settingsFailWhenTheServerRefusesOrCannotBeReached() throws Exception {
        // This second server is the one the calls reach, as the request check below confirms. It
        // refuses the allow request because it knows no game token.
        PlatformServer refusing = PlatformServer.start(); // a server that knows no game token
        ZalvovanS.SetAllowPushNotification(true, false, true);
        assertEquals("OnSetAllowPushNotification(false)", EngineNatives.await("OnSetAllowPushNotification"));
        assertTrue(refusing.requests.contains("POST /push/allow"));
        // With that server stopped, the request gets no answer, and the call must report false in
        // the same way.
        refusing.stop();
        EngineNatives.clear();
        ZalvovanS.SetAllowPushNotification(true, false, true);
        assertEquals("OnSetAllowPushNotification(false)", EngineNatives.await("OnSetAllowPushNotification"));
    }

    @Test
    public void localNotificationIsPostedWhenItsAlarmGoesOff() throws Exception {
        long before = System.currentTimeMillis();
        int id = setLocal(1, 60, "Your energy is full");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm is scheduled as RTC, so it does not wake the device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The trigger time is 60 seconds after the call: no earlier than the time taken before
        // setLocal plus 60000 ms, and no later than now plus 60000 ms.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        // The notification is posted under the id returned by setLocal.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        assertEquals("Your energy is full", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon comes from the app's push_icon drawable.
        assertEquals(R.drawable.push_icon, notification.getSmallIcon().getResId());
    }

    @Test
    public void cancelledLocalNotificationIsNotPosted() throws Exception {
        int first = setLocal(1, 60, "first");
        int second = setLocal(2, 120, "second");
        ZalvovanS.CancelLocalPushNotification(first);
        // second + 1 is an id no alarm was set for, so this cancel must leave the second alarm in
        // place.
        ZalvovanS.CancelLocalPushNotification(second + 1); // unknown: cancels nothing
        // Every alarm still scheduled is fired, and only the uncancelled second one may post.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarms().fireAlarm(alarm);
        }
        List<Notification> posted = posted();
        assertEquals(1, posted.size());
        assertEquals("second", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
