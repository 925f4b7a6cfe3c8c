/*
 * Calls the UI bridge on a LoginActivity, and for page reloads on a logged-in MainActivity,
 * checking toasts, the loading dialog, activity finishing and loaded URLs. The loading dialog is
 * taken as the latest dialog and recognised by its frame view, so each check sees the dialog the
 * last call showed. After cancelling the dialog, tests idle the main looper before looking at the
 * outcome, so the cancel handling has run.
 */
package app.webbridge;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.samsung.smc.R;
import com.samsung.smc.helper.UrlBuilder;
import com.samsung.smc.view.LoginActivity;
import com.samsung.smc.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The UI bridge's toast, loading, exit and first-page calls (popups and drawer: MainActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class UiBridgeTest {
    private LoginActivity activity;
    private UiBridge ui;

    @Before
    public void setUp() throws Exception {
        Servers.fresh();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ui = (UiBridge) shadowOf(activity.getWebView()).getJavascriptInterface("UI");
    }

    private Dialog loading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The frame view check makes sure the latest dialog is the loading dialog and not some
        // other one.
        assertNotNull(dialog.findViewById(R.id.iv_frame_loading));
        return dialog;
    }

    @Test
    public void toastShowsTheMessage() {
        ui.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingShowsAndHides() {
        ui.showLoading();
        assertTrue(loading().isShowing());
        ui.hideLoading();
        assertFalse(loading().isShowing());
    }

    @Test
    public void cancelledLoadingRunsTheGivenCallbackElseGoesBack() {
        // With a callback name, cancelling the dialog calls that JavaScript function and the
        // activity stays open.
        ui.showLoadingWithOptions(true, "onLoadingCancel");
        loading().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("javascript:onLoadingCancel();", shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // Plain showLoading has no callback, so cancelling falls back to going back, which
        // finishes the activity.
        ui.showLoading();
        loading().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitNowEndsTheApp() {
        ui.exitNow();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reloadDefaultPageOnlyOnlineAndForceFirstPage() throws Exception {
        Servers.login("user01", "pw01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UiBridge mainUi = (UiBridge) shadowOf(main.getWebView()).getJavascriptInterface("UI");
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);

        main.loadPage("https://127.0.0.1/smc/m/deep");
        // A null active network means offline, and reloadDefaultPage then leaves the current deep
        // page loaded.
        shadowOf(manager).setActiveNetworkInfo(null);
        mainUi.reloadDefaultPage();
        assertEquals("https://127.0.0.1/smc/m/deep", shadowOf(main.getWebView()).getLastLoadedUrl());

        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // Online, it loads the main URL and clears the WebView cache.
        mainUi.reloadDefaultPage();
        assertEquals(UrlBuilder.getMainUrl(main), shadowOf(main.getWebView()).getLastLoadedUrl());
        assertTrue(shadowOf(main.getWebView()).wasClearCacheCalled());

        main.loadPage("https://127.0.0.1/smc/m/deep");
        // forceFirstPage goes to the main URL from a deep page without a network check here.
        mainUi.forceFirstPage();
        assertEquals(UrlBuilder.getMainUrl(main), shadowOf(main.getWebView()).getLastLoadedUrl());
    }
}
