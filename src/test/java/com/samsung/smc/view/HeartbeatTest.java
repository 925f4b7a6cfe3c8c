/*
 * Tests the check that the main screen makes on resume once a login key is stored. Each test first
 * sets up server state, such as version, password due, idle days, maintenance or failure. It then
 * logs in through Servers, builds MainActivity and waits on a background loop until the expected
 * dialog is showing. Clicking the dialog's buttons then checks what follows: server changes, pages
 * loaded, login started or flags set in AppCache.
 */
package com.samsung.smc.view;

import android.app.Dialog;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.samsung.smc.R;
import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.UrlBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sbserver.ServiceBrokerServer;
import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The heartbeat that SmcBaseActivity sends on each resume with a login key. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    /**
     * Holds the fake server returned by Servers.fresh(). Tests change its settings before the
     * activity resumes.
     */
    private ServiceBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = Servers.fresh();
    }

    /**
     * Logs in first so a login key is stored, then builds the main screen. Without the key, the
     * resume sends no heartbeat and no dialog ever appears.
     */
    private Dialog dialogAfterResume(String id, String password) throws Exception {
        Servers.login(id, password);
        return dialogAfterResume();
    }

    private Dialog dialogAfterResume() {
        // The built activity is kept in started so that tests can read its strings and WebView
        // through main() after the wait.
        started = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait needs the contents view as well as a showing dialog, because message() reads
        // that view. A dialog still inflating would fail the cast or return null.
        Servers.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_contents) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_contents)).getText().toString();
    }

    private MainActivity started;

    private MainActivity main() {
        return started;
    }

    @Test
    public void resumeWithALoginKeySendsActiveAndThePushToken() throws Exception {
        Servers.login("user01", "pw01");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Passes only when the server has stored the same push token that FirebaseInstanceId
        // reports for this device. That proves the heartbeat carried the token.
        Servers.waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(server.getUser("user01").getPushToken()));
    }

    @Test
    public void olderAppShowsTheUpdateDialog() throws Exception {
        server.setAppVersion("10.0.0");
        // Checks that no valid version is cached before the resume, so the update dialog can only
        // come from this heartbeat's reply.
        assertEquals(AppCache.getInstance().getValidVersion(), null);
        Dialog dialog = dialogAfterResume("user01", "pw01");
        assertEquals(main().getString(R.string.update_need_desc), message(dialog));
    }

    @Test
    public void passwordChangeDueCanBeKept() throws Exception {
        server.setChangePasswordDue("user01", true);
        Dialog dialog = dialogAfterResume("user01", "pw01");
        assertEquals(main().getString(R.string.change_password_desc), message(dialog));
        // The negative button keeps the current password. The server then clears the user's due
        // flag, which the wait polls for.
        dialog.findViewById(R.id.btn_dialog_negative).performClick();
        Servers.waitFor(() -> !server.getUser("user01").isChangePasswordDue());
    }

    @Test
    public void passwordChangeDueCanOpenTheChangePage() throws Exception {
        server.setChangePasswordDue("user01", true);
        Dialog dialog = dialogAfterResume("user01", "pw01");
        MainActivity main = main();
        // The positive button loads the change-password page into the main WebView instead of
        // opening a new screen.
        dialog.findViewById(R.id.btn_dialog_positive).performClick();
        assertEquals(UrlBuilder.getChangePasswordUrl(main), shadowOf(main.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void replacedKeyLeadsToLogin() throws Exception {
        // The second login makes the server issue a new key. The old key is then put back locally,
        // so the heartbeat sends a key the server has replaced.
        Servers.login("user01", "pw01");
        String old = AppCache.getInstance().getLoginKey(org.robolectric.RuntimeEnvironment.getApplication());
        Servers.login("user01", "pw01");
        AppCache.getInstance().setLoginKey(org.robolectric.RuntimeEnvironment.getApplication(), old);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Servers.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.notice_duplicated_login), message(dialog));
        dialog.findViewById(R.id.btn_dialog_positive).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // After the duplicate-login dialog is confirmed, the stored key is gone and login is
        // started for a result.
        assertFalse(AppCache.getInstance().isLoginKeySet(main));
    }

    @Test
    public void dormantUserIsBlockedAndLedToLogin() throws Exception {
        Servers.login("user01", "pw01");
        // With 120 idle days the reply marks the user dormant. Confirming sets the blocked flag in
        // AppCache before login starts.
        server.setIdleDays("user01", 120);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Servers.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.longterm_no_access_desc), message(dialog));
        dialog.findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue(AppCache.getInstance().isBlockedUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void unparseableReplyShowsTheLoginErrorAndServerErrorTheErrorPage() throws Exception {
        Servers.login("user01", "pw01");
        // In maintenance the reply cannot be parsed, which shows the login error. A failing server
        // instead shows the network error.
        server.setMaintenance(true);
        Dialog dialog = dialogAfterResume();
        assertEquals(main().getString(R.string.error_occured_to_login), message(dialog));

        server.setMaintenance(false);
        server.setFailing(true);
        // dialogAfterResume() builds a new MainActivity, so the second message comes from a second
        // resume and heartbeat.
        dialog = dialogAfterResume();
        assertEquals(main().getString(R.string.network_error_desc), message(dialog));
    }
}
