/*
 * Tests the screen that shows a single web page. Each test opens it through the login screen's
 * INFO bridge, then drives the page's web clients by hand. Every test calls open() first: it reads
 * the intent that the bridge call queued on the login screen and builds the browser activity from
 * that intent. Titles, the close menu, tel: links, back and unsupported URLs are checked against
 * the shown page and the screen's queued intents.
 */
package com.samsung.smc.view;

import android.content.Intent;
import android.webkit.WebView;

import com.samsung.smc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.webbridge.InfoBridge;
import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One web page in its own screen, opened from INFO.loadUrlWithWebView. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private LoginActivity opener;
    private InfoBridge info;

    /**
     * Servers.fresh() runs before the opener is built, so the login screen and its bridge always
     * talk to a fresh server.
     */
    @Before
    public void setUp() throws Exception {
        Servers.fresh();
        opener = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The bridge is taken from the opener's WebView under the name "INFO", the same object a
        // page would call. open() needs it.
        info = (InfoBridge) shadowOf(opener.getWebView()).getJavascriptInterface("INFO");
    }

    private BrowserActivity open(String url) {
        info.loadUrlWithWebView(url);
        // getNextStartedActivity removes the intent from the opener's queue. A later read returns
        // null unless another start happened, and the last test relies on that.
        Intent intent = shadowOf(opener).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    @Test
    public void showsOneWebPageWithItsTitleAndClosesFromTheMenu() {
        BrowserActivity browser = open("https://127.0.0.1/mall/item");
        WebView webView = browser.findViewById(R.id.browser_webview);
        assertEquals("https://127.0.0.1/mall/item", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Mall item");
        // An empty title arrives after a real one. The next assertion shows that it does not
        // replace "Mall item" in the action bar.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "");
        assertEquals("Mall item", browser.getSupportActionBar().getTitle().toString());

        assertTrue(shadowOf(browser).clickMenuItem(R.id.browser_actions_close));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void telLinkOpensTheDialerAndBackPastTheFirstPageEnds() {
        BrowserActivity browser = open("http://127.0.0.1/info");
        WebView webView = browser.findViewById(R.id.browser_webview);
        // Returning true means the WebView does not load the tel: URL itself. Instead the screen
        // starts an ACTION_DIAL intent carrying the same data string.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0212345678"));
        Intent dial = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());
        // Only the first page has loaded and there is no history to go back to, so back finishes
        // the screen.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void otherSchemesStayBlankAndAnEmptyUrlIsIgnored() {
        BrowserActivity browser = open("ftp://127.0.0.1/file");
        // The ftp: URL reaches the screen but is never loaded, so the shadow has no last URL at
        // all.
        assertNull(shadowOf((WebView) browser.findViewById(R.id.browser_webview)).getLastLoadedUrl());
        // The empty URL is sent through the same bridge, and the empty queue read after it shows
        // that no new screen was started.
        info.loadUrlWithWebView("");
        assertNull(shadowOf(opener).getNextStartedActivity());
    }
}
