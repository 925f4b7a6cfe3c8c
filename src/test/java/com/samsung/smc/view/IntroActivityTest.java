/*
 * Tests the start-up screen. It walks through the privacy consent, the mobile-data notice,
 * device-id and network checks, the version check, auto-login with a stored key, and the delayed
 * hand-off to MainActivity. The helpers set up state before the intro is built: the privacy flag
 * in SharedPreferences, the active network, and a stored login with the app restarted. Tests then
 * either read dialogs in order through nextDialog, or poll for the next started activity with
 * waitForStart after moving the clock 700 ms. The shared fake server decides which reply each
 * check gets.
 */
package com.samsung.smc.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import com.samsung.smc.R;
import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import sbserver.ServiceBrokerServer;
import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds its own IntroActivity. AppCache and the preferences are read through context,
 * so setUp must give a fresh server before any flag is written.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private ServiceBrokerServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = Servers.fresh();
        context = RuntimeEnvironment.getApplication();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_contents)).getText().toString();
    }

    /**
     * Writes the same "privacy_permit1" flag that accepting the privacy dialog stores, so the
     * intro skips that dialog. commit() writes it right away, before the activity is built.
     */
    private void privacyAccepted() {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("privacy_permit1", true).commit();
    }

    /**
     * A null active network is how "no connection" is simulated. When connected is true, a Wi-Fi
     * network in the connected state is installed.
     */
    private void wifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private IntroActivity start() {
        return Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    /** Waits for the dialog that the intro shows next and returns it. */
    private Dialog nextDialog(Dialog before) {
        // When before is null, this simply waits for the first showing dialog. Otherwise it waits
        // for one newer than before.
        Servers.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private Intent waitForStart(Activity activity) {
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent it found. Each read removes the intent from
        // the queue, so a second read would return null.
        Servers.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void firstRunAcceptsPrivacyThenConfirmsDataNoticeAndOpensMain() {
        IntroActivity intro = start();
        Dialog privacy = ShadowDialog.getLatestDialog();
        // Accepting privacy stores the flag and is followed by the mobile-data notice, not by Main
        // directly.
        privacy.findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue(context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("privacy_permit1", false));
        Dialog notice = nextDialog(privacy);
        assertEquals(context.getString(R.string.warning_mobile_data_charge), message(notice));
        notice.findViewById(R.id.btn_dialog_positive).performClick();
        // The 700 ms clock advance covers the delay before Main opens. mainIsNotOpenedBefore700ms
        // shows that 100 ms is not enough.
        Servers.idleFor(700);
        Intent main = waitForStart(intro);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The access key in AppCache must equal the key generated from the server's key index.
        // That shows the intro finished the key exchange before opening Main.
        assertEquals(AppCache.getInstance().getAccessKey(), app.common.AesCipher.generateAppKey(server.getKeyIndex()));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void declinedPrivacyClosesTheApp() {
        IntroActivity intro = start();
        // Declining finishes the intro and leaves the privacy flag false, so the dialog will show
        // again on the next start.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_negative).performClick();
        assertTrue(intro.isFinishing());
        assertFalse(context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("privacy_permit1", false));
    }

    @Test
    public void cancelledDataNoticeGoesOnToo() {
        privacyAccepted();
        IntroActivity intro = start();
        Dialog notice = ShadowDialog.getLatestDialog();
        // Cancelling the notice, as back would, continues the same way as confirming it.
        notice.cancel();
        Servers.idleFor(700);
        assertEquals(MainActivity.class.getName(), waitForStart(intro).getComponent().getClassName());
    }

    @Test
    public void mainIsNotOpenedBefore700ms() {
        privacyAccepted();
        wifi(true);
        IntroActivity intro = start();
        // The wait ends once the version check has cached a version. From then on, 100 ms of clock
        // starts nothing, while 600 ms more (700 in all) opens Main.
        Servers.waitFor(() -> AppCache.getInstance().getValidVersion() != null);
        Servers.idleFor(100);
        assertNull(shadowOf(intro).getNextStartedActivity());
        Servers.idleFor(600);
        assertEquals(MainActivity.class.getName(), waitForStart(intro).getComponent().getClassName());
    }

    @Test
    public void urlExtraIsHandedOnToMain() {
        privacyAccepted();
        wifi(true);
        // A "url" extra on the launch intent is copied as the same extra onto the intent that
        // opens Main.
        Intent launch = new Intent(context, IntroActivity.class).putExtra("url", "https://127.0.0.1/smc/m/notice");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        Servers.idleFor(700);
        assertEquals("https://127.0.0.1/smc/m/notice", waitForStart(intro).getStringExtra("url"));
    }

    @Test
    public void emptyDeviceIdShowsNotSupported() {
        privacyAccepted();
        // Both Build.SERIAL and ANDROID_ID are emptied, so no device id can be formed. The intro
        // stops at the not-supported dialog, and confirming it finishes the intro.
        org.robolectric.util.ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        IntroActivity intro = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.not_supported_device), message(dialog));
        dialog.findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void noNetworkShowsErrorWhoseConfirmRetries() {
        privacyAccepted();
        wifi(false);
        IntroActivity intro = start();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.network_error_desc), message(error));
        // The network comes back before confirm is clicked, so the retry that confirm triggers
        // passes the check and goes on to Main.
        wifi(true);
        error.findViewById(R.id.btn_dialog_positive).performClick();
        Servers.idleFor(700);
        assertEquals(MainActivity.class.getName(), waitForStart(intro).getComponent().getClassName());
    }

    @Test
    public void newerServerVersionShowsUpdateWhoseConfirmOpensTheStore() {
        privacyAccepted();
        wifi(true);
        // The server reports version "10.0.0". The update dialog's confirm starts ACTION_VIEW on
        // the server's store URL and finishes the intro.
        server.setAppVersion("10.0.0");
        IntroActivity intro = start();
        Dialog update = nextDialog(null);
        assertEquals(context.getString(R.string.update_need_desc), message(update));
        update.findViewById(R.id.btn_dialog_positive).performClick();
        Intent store = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(server.getStoreUrl(), store.getDataString());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void serverFailureShowsTemporaryErrorThatClosesTheApp() {
        privacyAccepted();
        wifi(true);
        // With the server failing, the intro shows the temporary error, and its only way out is
        // closing the app.
        server.setFailing(true);
        IntroActivity intro = start();
        Dialog error = nextDialog(null);
        assertEquals(context.getString(R.string.temporary_error_app), message(error));
        error.findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue(intro.isFinishing());
    }

    /**
     * Privacy is accepted and a login is stored before Servers.restartApp(), so the next intro
     * starts with a stored login key.
     */
    private void storedLogin(String id, String password) throws Exception {
        privacyAccepted();
        Servers.login(id, password);
        Servers.restartApp();
    }

    @Test
    public void storedLoginKeyThatIsActiveOpensMainWithAutoLoginOnMobileData() throws Exception {
        storedLogin("user01", "pw01");
        // No wifi() call is made here. Auto-login with the stored key still leads to Main, and the
        // key stays set.
        IntroActivity intro = start();
        Servers.idleFor(700);
        assertEquals(MainActivity.class.getName(), waitForStart(intro).getComponent().getClassName());
        assertTrue(AppCache.getInstance().isLoginKeySet(context));
    }

    @Test
    public void replacedLoginKeyShowsDuplicatedLoginAndClearsIt() throws Exception {
        // The stored key is saved, a new login replaces it on the server, and the old key is
        // written back to the preferences. Auto-login then sends a replaced key.
        storedLogin("user01", "pw01");
        String stored = PrefsHelper.getLoginKey(context);
        Servers.login("user01", "pw01");
        Servers.restartApp();
        PrefsHelper.setLoginKey(context, stored);
        IntroActivity intro = start();
        Dialog dialog = nextDialog(null);
        assertEquals(context.getString(R.string.notice_duplicated_login), message(dialog));
        // Confirming the duplicate-login dialog clears the stored key, yet Main still opens after
        // the delay.
        dialog.findViewById(R.id.btn_dialog_positive).performClick();
        Servers.idleFor(700);
        assertEquals(MainActivity.class.getName(), waitForStart(intro).getComponent().getClassName());
        assertFalse(AppCache.getInstance().isLoginKeySet(context));
    }

    @Test
    public void dormantUserIsMarkedBlockedOnReset() throws Exception {
        storedLogin("user01", "pw01");
        // With 200 idle days, auto-login gets the dormant reply. Confirming it sets the blocked
        // flag that LoginActivity later reads.
        server.setIdleDays("user01", 200);
        IntroActivity intro = start();
        Dialog dialog = nextDialog(null);
        assertEquals(context.getString(R.string.longterm_no_access_desc), message(dialog));
        dialog.findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue(AppCache.getInstance().isBlockedUser());
    }

    @Test
    public void introClosedDuringAutoLoginShowsNothingLater() throws Exception {
        storedLogin("user01", "pw01");
        server.setIdleDays("user01", 200);
        // The 300 ms reply delay keeps the auto-login request in flight long enough to destroy the
        // intro before the reply arrives.
        server.setReplyDelay(300);
        org.robolectric.android.controller.ActivityController<IntroActivity> intro =
                Robolectric.buildActivity(IntroActivity.class).setup();
        // The private field autoLoginRequest is read by reflection. Once it is non-null, the
        // request has been sent.
        Servers.waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(intro.get(), "autoLoginRequest") != null);
        Dialog before = ShadowDialog.getLatestDialog();
        intro.pause().stop().destroy();
        // Real sleep lets the delayed reply arrive on its own thread. The clock advance then runs
        // whatever it posted to the main looper. The latest dialog must still be the one from
        // before destroy.
        Thread.sleep(700);
        Servers.idleFor(700);
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void unknownLoginKeyShowsAutoLoginError() throws Exception {
        storedLogin("user01", "pw01");
        // An access key matching the server is set and the login key is replaced with a value the
        // server never issued. The app is restarted so the intro reads these values.
        AppCache.getInstance().setAccessKey(app.common.AesCipher.generateAppKey(server.getKeyIndex()));
        AppCache.getInstance().setLoginKey(context, "not-a-key");
        Servers.restartApp();
        start();
        assertEquals(context.getString(R.string.temporary_error_auto_login), message(nextDialog(null)));
    }
}
