/*
 * Tests push handling. PushMsgService receives a message and, when it passes the time and title
 * checks, starts BackgroundNotificationService, which posts the notification. A tap starts
 * PushRedirectService, which opens IntroActivity with the page url when no session is cached. It
 * opens MainActivity once AppCache holds an access key and a valid version. Tests move the device
 * clock by setting a made-up default time zone, which is restored after each test. New tokens go
 * through PushRefreshService, which sends the current token for the logged-in user and then stops
 * itself.
 */
package com.samsung.smc.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.PrefsHelper;
import com.samsung.smc.helper.UrlBuilder;
import com.samsung.smc.view.IntroActivity;
import com.samsung.smc.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.common.AesCipher;
import sbserver.ServiceBrokerServer;
import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and push tokens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ServiceBrokerServer server;
    private Application app;
    private NotificationManager notifications;
    /**
     * Captured when the test instance is built, before clockAt changes the default, so
     * restoreTimeZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        server = Servers.fresh();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Puts the device's local time in the given hour by its time zone; the minutes stay. */
    private static void clockAt(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Whole-hour offset, kept in -12..11, that turns the current UTC hour into the wanted
        // local hour. At 03:xx UTC and hour 10 it is floorMod(10 - 3 + 12, 24) - 12 = 7. For hour
        // 21 at 23:xx UTC it is floorMod(10, 24) - 12 = -2. The minutes stay the same because only
        // whole hours are added.
        int offset = Math.floorMod(hour - utc.get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "Device"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    /** Delivers a message as the push service would, and runs the notification service it starts. */
    private void receive(Map<String, String> data) {
        Robolectric.buildService(PushMsgService.class).create().get()
                .onMessageReceived(new RemoteMessage("1234567890", data));
        // A dropped message starts no service, and nothing more runs here. Otherwise the started
        // service must be the notification service, which is run and awaited until a notification
        // is posted.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            assertEquals(BackgroundNotificationService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(BackgroundNotificationService.class, started).create().startCommand(0, 1);
            Servers.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        }
    }

    private static Map<String, String> message(String title) {
        // The id, message and url are present in every message; the title is added only when
        // given, to reach the untitled case.
        Map<String, String> data = new HashMap<>();
        data.put("id", "42");
        if (title != null) {
            data.put("title", title);
        }
        data.put("message", "Lunch menu is out");
        data.put("url", "/notice/42");
        return data;
    }

    @Test
    public void messageInTheDayIsNotifiedAndItsTapOpensThePage() throws Exception {
        clockAt(10);
        receive(message("Notice"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Notice", shadowOf(notification).getContentTitle().toString());
        assertEquals("Lunch menu is out", shadowOf(notification).getContentText().toString());

        PendingIntent tap = notification.contentIntent;
        // The tap's pending intent must target PushRedirectService.
        Intent redirect = shadowOf(tap).getSavedIntent();
        assertEquals(PushRedirectService.class.getName(), redirect.getComponent().getClassName());
        ServiceController<PushRedirectService> service = Robolectric.buildService(PushRedirectService.class, redirect);
        service.create().startCommand(0, 1);
        // With no cached session the tap goes through IntroActivity, carrying the full page url
        // built from the message's path.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(UrlBuilder.getPageUrl(app, "/notice/42"), opened.getStringExtra("url"));

        // An access key and a valid version together count as a session, so the same tap intent
        // now goes straight to MainActivity.
        AppCache.getInstance().setAccessKey("k");
        AppCache.getInstance().setValidVersion("2.1.0");
        Robolectric.buildService(PushRedirectService.class, redirect).create().startCommand(0, 2);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageWithoutUrlTappedWithASessionOpensMainWithoutAPage() {
        clockAt(10);
        Map<String, String> data = message("Notice");
        data.remove("url");
        receive(data);
        Intent redirect = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        AppCache.getInstance().setAccessKey("k");
        AppCache.getInstance().setValidVersion("2.1.0");
        Robolectric.buildService(PushRedirectService.class, redirect).create().startCommand(0, 1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Without a url in the message, no url extra is added.
        assertFalse(opened.hasExtra("url"));
    }

    @Test
    public void messageAtNightOrWithoutTitleIsDropped() {
        // At hour 21 the message is dropped before any service starts. At 19 a message without a
        // title is dropped too, so no notification ever appears.
        clockAt(21);
        receive(message("Notice"));
        assertNull(shadowOf(app).getNextStartedService());
        clockAt(19);
        receive(message(null));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void soundFollowsTheSetting() {
        clockAt(12);
        // With sound disabled, the channel the notification is posted to has no sound.
        PrefsHelper.setNotificationSoundEnabled(app, false);
        receive(message("Quiet"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertNull(notifications.getNotificationChannel(notification.getChannelId()).getSound());
    }

    @Test
    public void newTokenIsSentForTheLoggedInUser() throws Exception {
        Servers.login("user01", "pw01");
        Servers.restartApp();
        // The test does not rely on the token argument: it waits until the server holds the token
        // FirebaseInstanceId reports for user01.
        Robolectric.buildService(PushMsgService.class).create().get().onNewToken("ignored");
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(PushRefreshService.class.getName(), refresh.getComponent().getClassName());
        PushRefreshService service = Robolectric.buildService(PushRefreshService.class, refresh).create().get();
        service.onStartCommand(refresh, 0, 1);
        Servers.waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(server.getUser("user01").getPushToken()));
        // The service stops itself with the start id 1 it was given. After that the access key
        // must again match the server's key index, and a login key must be stored.
        Servers.waitFor(() -> shadowOf(service).getStopSelfId() == 1);
        assertEquals(AesCipher.generateAppKey(server.getKeyIndex()), AppCache.getInstance().getAccessKey());
        assertFalse(PrefsHelper.getLoginKey(app).isEmpty());
    }

    @Test
    public void newTokenWithoutLoginStops() {
        // Without a login the refresh service only stops itself, with start id 1.
        Intent refresh = new Intent(app, PushRefreshService.class).putExtra("pushToken", "t");
        PushRefreshService service = Robolectric.buildService(PushRefreshService.class, refresh).create().get();
        service.onStartCommand(refresh, 0, 1);
        Servers.waitFor(() -> shadowOf(service).getStopSelfId() == 1);
    }
}
