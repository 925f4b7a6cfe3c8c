/*
 * Drives the popup round trip through Robolectric. The login page's UI bridge starts a popup for a
 * result, the popup page either closes with a value or is backed out of, and the result is handed
 * back to the opener, which then loads a javascript: URL that calls the named callback. The other
 * tests check how result codes 997 and 999 travel upward, and that LoginActivity reloads its login
 * URL on 997. Every test starts from Servers.fresh().
 */
package com.samsung.smc.view;

import android.app.Activity;
import android.content.Intent;

import com.samsung.smc.helper.UrlBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.webbridge.UiBridge;
import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A popup screen opened for a result, closed by the page. */
@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {

    @Before
    public void setUp() throws Exception {
        // Resets the server and rebuilds the app singletons, so that each test's activities start
        // as after a new app start rather than carrying state from an earlier test.
        Servers.fresh();
    }

    @Test
    public void closePopupEndsItAndTheOpenerCallsTheCallback() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((UiBridge) shadowOf(login.getWebView()).getJavascriptInterface("UI")).startPopup("https://127.0.0.1/smc/m/terms", "onTerms");
        // startPopup is recorded as a pending start-for-result on the login shadow, and 201 is the
        // request code it uses.
        ShadowActivity.IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(201, opened.requestCode);

        // The popup is built from the exact intent the opener sent, so the URL its WebView loads
        // comes from that intent.
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, opened.intent).setup().get();
        assertEquals("https://127.0.0.1/smc/m/terms", shadowOf(popup.getWebView()).getLastLoadedUrl());
        ((UiBridge) shadowOf(popup.getWebView()).getJavascriptInterface("UI")).closePopup("agreed");
        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());

        // Robolectric does not pass results between activities by itself, so the popup's code and
        // data are handed to the login activity by hand. The login activity turns them into a call
        // of onTerms with the closing value.
        shadowOf(login).receiveResult(opened.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        assertEquals("javascript:onTerms('agreed');", shadowOf(login.getWebView()).getLastLoadedUrl());

        // Back out of the popup screen: the opener gets '' as the fragment popups give.
        PopupActivity backed = Robolectric.buildActivity(PopupActivity.class, opened.intent).setup().get();
        // A new popup is built from the same intent because the first one has already finished.
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
        shadowOf(login).receiveResult(opened.intent, shadowOf(backed).getResultCode(), shadowOf(backed).getResultIntent());
        assertEquals("javascript:onTerms('');", shadowOf(login.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void result997PassesUpAndForceFirstPageHandsItUp() {
        // A bare intent carrying only popupUrl, with no opener.
        Intent intent = new Intent().putExtra("popupUrl", "https://127.0.0.1/smc/m/a");
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        popup.openPopup("https://127.0.0.1/smc/m/b", false, "cb");
        // Receiving 997 from the nested popup makes this popup finish and set 997 as its own
        // result, passing it on to its opener.
        shadowOf(popup).receiveResult(shadowOf(popup).getNextStartedActivityForResult().intent, 997, null);
        assertTrue(popup.isFinishing());
        assertEquals(997, shadowOf(popup).getResultCode());

        PopupActivity other = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        ((UiBridge) shadowOf(other.getWebView()).getJavascriptInterface("UI")).forceFirstPage();
        assertEquals(997, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.loadPage("https://127.0.0.1/smc/m/elsewhere");
        login.openPopup("https://127.0.0.1/smc/m/b", false, "cb");
        // At the top level, 997 is not passed further. LoginActivity loads its login URL, even
        // though a different page was loaded before the popup opened.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, 997, null);
        assertEquals(UrlBuilder.getLoginUrl(login), shadowOf(login.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void exitFromAPopupHands999Up() {
        Intent intent = new Intent().putExtra("popupUrl", "https://127.0.0.1/smc/m/a");
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        ((UiBridge) shadowOf(popup.getWebView()).getJavascriptInterface("UI")).exit();
        // The page's exit call sets 999 as this popup's own result, in the same way 997 is handed
        // up.
        assertEquals(999, shadowOf(popup).getResultCode());
        assertTrue(popup.isFinishing());
    }
}
