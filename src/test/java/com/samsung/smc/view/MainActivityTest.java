/*
 * Tests the main screen once a user is logged in. Each test sets a role in UserRole and builds
 * MainActivity. It then drives the screen through the UI bridge, the back key and activity
 * results, and checks URLs through the WebView shadows. Popups are fragments in a back stack, each
 * with its own WebView and UI bridge. Closing one runs its callback in the page that opened it.
 * The drawer slides over time, so settle() runs its animation frame by frame before its state is
 * read.
 */
package com.samsung.smc.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.samsung.smc.R;
import com.samsung.smc.helper.UrlBuilder;
import com.samsung.smc.helper.UserRole;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.webbridge.UiBridge;
import popup.PopupFragment;
import sbserver.ServiceBrokerServer;
import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen with its drawer, popups and back key. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ServiceBrokerServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = Servers.fresh();
        context = RuntimeEnvironment.getApplication();
        // A stored login means building Main does not start login first, except where a test
        // discards an intent itself.
        Servers.login("user01", "pw01");
    }

    /**
     * The role is parsed before the activity is built, because the first page Main loads is chosen
     * from it.
     */
    private MainActivity start(String role) throws Exception {
        UserRole.getInstance().parseRole(new JSONObject(role));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the drawer's slide frame by frame, as the screen's drawing would. */
    private static void settle(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 60; i++) {
            drawer.computeScroll();
            Servers.idleFor(16);
        }
    }

    private static String lastUrl(android.webkit.WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void homePageFollowsTheRole() throws Exception {
        MainActivity main = start("{\"userGroupSeq\":100,\"roleSeq\":1}");
        assertEquals(UrlBuilder.getMainUrl(main), lastUrl(main.getWebView()));
        assertTrue(lastUrl(main.getWebView()).endsWith(context.getString(R.string.page_main)));
        assertEquals(UrlBuilder.getCategoryUrl(main), lastUrl(main.getCategoryView()));

        // getMainUrl is computed from the current role on each call. Changing the role afterwards
        // changes the result without rebuilding Main, for example group 304 with roleSeq 0 gives
        // the sales check list page.
        UserRole.getInstance().parseRole(new JSONObject("{\"userGroupSeq\":304,\"roleSeq\":0}"));
        assertTrue(UrlBuilder.getMainUrl(main).endsWith(context.getString(R.string.sales_check_list)));
        UserRole.getInstance().parseRole(new JSONObject("{\"userGroupSeq\":2351,\"roleSeq\":17}"));
        assertTrue(UrlBuilder.getMainUrl(main).endsWith(context.getString(R.string.external_company)));
    }

    @Test
    public void pendingPushUrlIsLoadedInsteadOfHome() throws Exception {
        UserRole.getInstance().parseRole(new JSONObject("{\"userGroupSeq\":100,\"roleSeq\":1}"));
        Intent intent = new Intent(context, MainActivity.class).putExtra("url", "https://127.0.0.1/smc/m/push");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("https://127.0.0.1/smc/m/push", lastUrl(main.getWebView()));
    }

    @Test
    public void popupsAreFragmentsAndClosingOneCallsItsOpener() throws Exception {
        MainActivity main = start("{\"userGroupSeq\":100,\"roleSeq\":1}");
        UiBridge ui = (UiBridge) shadowOf(main.getWebView()).getJavascriptInterface("UI");
        ui.startPopup("https://127.0.0.1/smc/m/p1", "onP1");
        Servers.waitFor(() -> main.getCurrentPopup() != null);
        PopupFragment first = main.getCurrentPopup();
        assertEquals("https://127.0.0.1/smc/m/p1", lastUrl(first.getWebView()));

        // Opening the URL that is already showing adds no fragment, so the back stack still has
        // one entry.
        ui.startPopup("https://127.0.0.1/smc/m/p1", "again");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        UiBridge firstUi = (UiBridge) shadowOf(first.getWebView()).getJavascriptInterface("UI");
        // The zoom popup is opened from Main's bridge, yet its parent is the popup that is
        // showing.
        ui.startZoomPopup("zoom", "https://127.0.0.1/smc/m/p2", "onP2");
        Servers.waitFor(() -> main.getCurrentPopup() != first);
        assertEquals(first, main.getCurrentPopup().getParentPopup());

        // The close is called on Main's bridge, but it closes the top popup. The data goes to that
        // popup's callback, onP2, run in the opener's WebView as a quoted argument.
        ui.closePopup("two");
        assertEquals("javascript:onP2('two');", lastUrl(first.getWebView()));
        assertEquals(first, main.getCurrentPopup());
        // Closing the last popup runs onP1 in Main's own WebView and leaves no current popup.
        firstUi.closePopup("one");
        assertEquals("javascript:onP1('one');", lastUrl(main.getWebView()));
        assertNull(main.getCurrentPopup());
    }

    @Test
    public void backKeyClosesDrawerThenPopupThenCallsThePageThenLeaves() throws Exception {
        MainActivity main = start("{\"userGroupSeq\":100,\"roleSeq\":1}");
        UiBridge ui = (UiBridge) shadowOf(main.getWebView()).getJavascriptInterface("UI");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

        // The order checked below is: back closes an open drawer first; then runs a popup's
        // registered back handler; closes the popup if none is set; then runs the page's handler;
        // and finishes the screen only when nothing is left.
        ui.openCategory("onCategory");
        settle(main);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        main.onBackPressed();
        settle(main);
        assertFalse(drawer.isDrawerOpen(Gravity.END));

        ui.startPopup("https://127.0.0.1/smc/m/p1", "onP1");
        Servers.waitFor(() -> main.getCurrentPopup() != null);
        PopupFragment popup = main.getCurrentPopup();
        ((UiBridge) shadowOf(popup.getWebView()).getJavascriptInterface("UI")).setOnBackPressed("popupBack");
        main.onBackPressed();
        assertEquals("javascript:popupBack();", lastUrl(popup.getWebView()));
        ((UiBridge) shadowOf(popup.getWebView()).getJavascriptInterface("UI")).setOnBackPressed(null);
        main.onBackPressed();
        assertNull(main.getCurrentPopup());

        ui.setOnBackPressed("pageBack");
        main.onBackPressed();
        assertEquals("javascript:pageBack();", lastUrl(main.getWebView()));
        ui.setOnBackPressed(null);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void categoryCloseHandsItsDataToTheMainPage() throws Exception {
        MainActivity main = start("{\"userGroupSeq\":100,\"roleSeq\":1}");
        UiBridge ui = (UiBridge) shadowOf(main.getWebView()).getJavascriptInterface("UI");
        ui.openCategory("onCategory");
        settle(main);
        // Closing the category drawer runs the callback given to openCategory in the main page,
        // with the data as a quoted argument.
        ui.closeCategory("menu1");
        settle(main);
        assertEquals("javascript:onCategory('menu1');", lastUrl(main.getWebView()));
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
    }

    @Test
    public void result997LoadsTheMainPageAnd999Exits() throws Exception {
        MainActivity main = start("{\"userGroupSeq\":100,\"roleSeq\":1}");
        // With false, the popup is started as a separate activity for a result rather than as a
        // fragment, so its intent is read from the result queue.
        main.openPopup("https://127.0.0.1/smc/m/p", false, "cb");
        Intent popup = shadowOf(main).getNextStartedActivityForResult().intent;
        // Another page is loaded first, so reloading the main URL on result 997 can be seen.
        // Result 997 does not finish the screen, while 999 does.
        main.loadPage("https://127.0.0.1/smc/m/other");
        shadowOf(main).receiveResult(popup, 997, null);
        assertEquals(UrlBuilder.getMainUrl(main), lastUrl(main.getWebView()));
        assertFalse(main.isFinishing());
        shadowOf(main).receiveResult(popup, 999, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void popupActivityResult901LeadsToLogin() throws Exception {
        MainActivity main = start("{\"userGroupSeq\":100,\"roleSeq\":1}");
        // Discards the intent already in the result queue, so the next read returns the popup that
        // openPopup starts.
        shadowOf(main).getNextStartedActivityForResult();
        main.openPopup("https://127.0.0.1/smc/m/p", false, "cb");
        // Result 901 from the popup clears the stored login key and starts login again with
        // request code 101.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 901, null);
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(login);
        assertEquals(101, login.requestCode);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(com.samsung.smc.helper.AppCache.getInstance().getLoginKey(main).isEmpty());

        // A logout in a popup that LoginActivity opened comes back to Main as (101, 901).
        shadowOf(main).receiveResult(login.intent, 901, null);
        login = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
    }
}
