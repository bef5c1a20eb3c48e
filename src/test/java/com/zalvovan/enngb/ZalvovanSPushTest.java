package com.zalvovan.enngb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.pushnotification.LocalPushNotification;
import com.zalvovan.pushnotification.NotificationPermissionActivity;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.PushNotification.AllowType;
import com.zalvovan.pushnotification.PushNotificationPayload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import platform.server.PlatformServer;
import platform.server.PushApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push jobs of ZalvovanS, called as ZalvovanS calls them. */
@RunWith(RobolectricTestRunner.class)
public class ZalvovanSPushTest {
    private PlatformServer server;
    private Activity activity;
    private final List<String> answers = new ArrayList<>();

    /**
     * CreateSession (auto-register off while this device is not registered, then the session),
     * then SignIn, waited for so that no request of the session is left unanswered.
     */
    @Before
    public void createSessionAndSignIn() throws Exception {
        server = PlatformServer.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        if (!PushNotification.INSTANCE.isRegistered(activity)) {
            PushNotification.INSTANCE.disableAutoRegister(activity);
        }
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertTrue(Session.createSession(activity));
        Session.getInstance().signIn(result -> answers.add("signIn " + result.getCode()));
        await(1);
        assertEquals(Arrays.asList("signIn 0"), answers);
        answers.clear();
    }

    private void setAllow(boolean notice, boolean game, boolean night) {
        PushNotification.INSTANCE.setAllowPushNotification(activity, new PushNotification.AllowTypes(notice ? AllowType.ON : AllowType.OFF,
                game ? AllowType.ON : AllowType.OFF, night ? AllowType.ON : AllowType.OFF), result -> {
            answers.add("OnSetAllowPushNotification(" + result.isSuccess() + ") " + result.getCode() + "/" + result.getDetailCode());
            return Unit.INSTANCE;
        });
    }

    private void getAllow() {
        PushNotification.INSTANCE.getAllowPushNotification(activity, (result, allow) -> {
            answers.add("OnGetAllowPushNotification(" + result.isSuccess() + ", " + (allow.getNotice() == AllowType.ON) + ", "
                    + (allow.getGame() == AllowType.ON) + ", " + (allow.getNightNotice() == AllowType.ON) + ")");
            return Unit.INSTANCE;
        });
    }

    private void register() {
        PushNotification.INSTANCE.registerForRemoteNotification(activity, result -> {
            answers.add("register " + result.getCode());
            return Unit.INSTANCE;
        });
    }

    /** Runs the main looper until that many answers have come, for 10 seconds at most. */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 200 && answers.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static PushNotificationPayload payload(String message) {
        PushNotificationPayload payload = new PushNotificationPayload();
        payload.setType(0);
        payload.setMessage(message);
        payload.setExtras(new HashMap<>());
        return payload;
    }

    @Test
    public void registerAsksForThePermissionThenRegistersTheTokenAndAutoRegisterComesBack() throws Exception {
        assertEquals(-1, PushNotification.getCurrentNotificationPermissionCode(activity));
        PushNotification.requestNotificationPermission(activity, result -> { });
        assertEquals(NotificationPermissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        register();
        await(1);
        assertEquals(Arrays.asList("register 0"), answers);
        String playerId = Session.getInstance().getPlayerID();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), PushApi.of(server).token(playerId, SessionImpl.getInstance().getDeviceKey()));
        assertTrue(PushNotification.INSTANCE.isRegistered(activity));
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test
    public void allowSettingsAreKeptByTheServerAndAnswered() throws Exception {
        setAllow(true, false, true);
        await(1);
        getAllow();
        await(2);
        assertEquals(Arrays.asList("OnSetAllowPushNotification(true) 0/0", "OnGetAllowPushNotification(true, true, false, true)"), answers);
        Map<String, String> kept = PushApi.of(server).allows(Session.getInstance().getPlayerID());
        assertEquals(Arrays.asList("ON", "OFF", "ON"), Arrays.asList(kept.get("notice"), kept.get("game"), kept.get("nightNotice")));
    }

    @Test
    public void withoutASignedInPlayerNothingIsAsked() throws Exception {
        Session.getInstance().resetSession();
        register();
        setAllow(true, true, true);
        getAllow();
        assertEquals(Arrays.asList("register 196609", "OnSetAllowPushNotification(false) 196609/0",
                "OnGetAllowPushNotification(false, false, false, false)"), answers);
        assertFalse(server.requests.toString().contains("/push"));
        assertFalse(PushNotification.INSTANCE.isRegistered(activity));
    }

    @Test
    public void settingsFailWhenTheServerRefusesOrCannotBeReached() throws Exception {
        PlatformServer.start(); // a server that knows no game token
        setAllow(true, false, true);
        await(1);
        PlatformServer.get().stop();
        setAllow(true, false, true);
        await(2);
        assertEquals(Arrays.asList("OnSetAllowPushNotification(false) 65538/1010", "OnSetAllowPushNotification(false) 65539/0"), answers);
    }

    @Test
    public void localNotificationIsPostedWhenItsAlarmGoesOff() {
        long before = System.currentTimeMillis();
        int id = LocalPushNotification.INSTANCE.setLocalNotification(activity, 60, 1, payload("Your energy is full"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        assertEquals("Your energy is full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.push_icon, notification.getSmallIcon().getResId());
    }

    @Test
    public void cancelledLocalNotificationIsNotScheduled() {
        int first = LocalPushNotification.INSTANCE.setLocalNotification(activity, 60, 1, payload("first"));
        int second = LocalPushNotification.INSTANCE.setLocalNotification(activity, 120, 1, payload("second"));
        assertTrue(LocalPushNotification.INSTANCE.cancelLocalNotification(activity, first));
        assertFalse(LocalPushNotification.INSTANCE.cancelLocalNotification(activity, second + 1));
        List<ShadowAlarmManager.ScheduledAlarm> left = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(second, shadowOf(left.get(0).operation).getSavedIntent().getIntExtra("localPushId", 0));
    }
}
