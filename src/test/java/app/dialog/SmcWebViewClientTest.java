/*
 * Robolectric tests of the WebViewClient that LoginActivity installs on its SMCWebView. They check
 * where it routes each kind of link, that a font missing from assets is left to the network, and
 * when a load error shows the network-error dialog. Each test starts from a fresh activity, whose
 * client is read through the Robolectric shadow.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.samsung.smc.R;
import com.samsung.smc.component.SMCWebView;
import com.samsung.smc.view.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Map;

import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Where the app's web views send each link, and what an error on the app's host shows. */
@RunWith(RobolectricTestRunner.class)
public class SmcWebViewClientTest {
    private LoginActivity activity;
    private SMCWebView view;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        // Servers.fresh() is called before the activity is built, so every test starts its
        // activity after the same setup.
        Servers.fresh();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        view = activity.getWebView();
        client = shadowOf(view).getWebViewClient();
    }

    /**
     * A minimal main-frame GET request with no headers, for the client overloads that take a
     * WebResourceRequest.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void linksGoToTheDialerTheWebViewOrOutside() {
        // A tel: link is taken over (true) and starts the dialer with ACTION_DIAL.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:15881234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // A page under /smc/m on the app host returns false, so the web view loads it itself and
        // no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://127.0.0.1/smc/m/menu"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The kcb2.localhost host is taken over, but it is loaded into the same web view instead
        // of leaving the app.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://kcb2.localhost/auth?step=1"));
        assertEquals("https://kcb2.localhost/auth?step=1", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other host leaves the app through ACTION_VIEW carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://shop.localhost/item"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://shop.localhost/item", outside.getDataString());

        // A script URL under /front/html/javascript on the app host is swallowed: true, and
        // nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://127.0.0.1/front/html/javascript/x.js"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With checkActivities(true), starting an intent that nothing can handle throws. The test
        // passes only if the client handles an unknown scheme without throwing and starts nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "nosuchapp://open"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otfFontsComeFromAssetsElseTheNetwork() {
        // Both shouldInterceptRequest overloads must return null for an .otf font missing from
        // assets, so the web view fetches it from the network.
        assertNull(client.shouldInterceptRequest(view, request("https://127.0.0.1/fonts/NotShipped.otf")));
        assertNull(client.shouldInterceptRequest(view, "https://127.0.0.1/fonts/NotShipped.otf"));
    }

    private Dialog latestShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the latest dialog only if it is showing and has the dialog_contents view used by
        // the app's dialog layout; otherwise null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_contents) != null ? dialog : null;
    }

    @Test
    public void errorsOnTheAppHostShowTheErrorPageExceptFaviconAnd404() {
        WebResourceResponse notFound = new WebResourceResponse("text/html", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        // A 404 on the app host and an error for favicon.ico must both leave no dialog.
        client.onReceivedHttpError(view, request("https://127.0.0.1/smc/m/missing"), notFound);
        client.onReceivedError(view, request("https://127.0.0.1/favicon.ico"), new android.webkit.WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "no icon"; }
        });
        assertNull(latestShowing());

        // An error reported through the older int-code overload for a page on the app host must
        // show the network-error text and also clear the web view's cache.
        client.onReceivedError(view, -2, "host lookup", "https://127.0.0.1/smc/m/login");
        Dialog error = latestShowing();
        assertEquals(activity.getString(R.string.network_error_desc),
                ((TextView) error.findViewById(R.id.dialog_contents)).getText().toString());
        assertTrue(shadowOf(view).wasClearCacheCalled());

        // The confirm button must dismiss the dialog.
        error.findViewById(R.id.btn_dialog_positive).performClick();
        assertFalse(error.isShowing());
    }

    @Test
    public void errorsOnOtherHostsShowNothing() {
        // The view first loads a page on another host, so the 500 error that follows belongs to
        // that host and must show nothing.
        view.loadUrl("https://nice1.localhost/check");
        WebResourceResponse serverError = new WebResourceResponse("text/html", "UTF-8", 500, "Error",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        client.onReceivedHttpError(view, request("https://nice1.localhost/check"), serverError);
        assertNull(latestShowing());
    }
}
