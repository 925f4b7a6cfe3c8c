/*
 * Sends service calls through the SEMP bridge to the local broker and reads each answer from the
 * javascript: URL the bridge loads into the WebView. Every request carries a token that comes back
 * as the first callback argument, so a page can match replies to requests, and timeout and
 * protocol are stored per token before the request that uses them. setUp puts an app key generated
 * for the broker's key index into AppCache before the activity is built, so the bridge has it from
 * its first request.
 */
package app.webbridge;

import android.util.Base64;

import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.PrefsHelper;
import com.samsung.smc.helper.UserRole;
import com.samsung.smc.view.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SEMP bridge sends a page's service call through the library and calls it back. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBrokerBridgeTest {
    private LoginActivity activity;
    private ServiceBrokerBridge semp;

    @Before
    public void setUp() throws Exception {
        Servers.fresh();
        AppCache.getInstance().setAccessKey(app.common.AesCipher.generateAppKey(Servers.broker().getKeyIndex()));
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        semp = (ServiceBrokerBridge) shadowOf(activity.getWebView()).getJavascriptInterface("SEMP");
    }

    private String lastUrl() {
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    /** The callback's three arguments: token, code and the decoded data. */
    private String[] awaitCallback(String callback) {
        Servers.waitFor(() -> lastUrl() != null && lastUrl().startsWith("javascript:" + callback + "("));
        // Splitting on single quotes puts the arguments at odd indexes:
        // javascript:cb('tk1','0','...') gives tk1 at 1, 0 at 3 and the Base64 data at 5.
        String[] parts = lastUrl().split("'");
        return new String[] {parts[1], parts[3], new String(Base64.decode(parts[5], Base64.DEFAULT))};
    }

    @Test
    public void requestCallsTheServiceAndHandsTheReplyToTheCallback() throws Exception {
        semp.request("tk1", "getAppInfo", "{}", "onInfo");
        String[] reply = awaitCallback("onInfo");
        assertEquals("tk1", reply[0]);
        // Code "0" is a success, and the decoded reply carries the broker's key index under data.
        assertEquals("0", reply[1]);
        assertEquals(Servers.broker().getKeyIndex(), new JSONObject(reply[2]).getJSONObject("data").getInt("keyIndex"));
    }

    @Test
    public void loginSavesTheRole() throws Exception {
        // Logging in saves the account's role as a side effect of the reply: "sales" gives role 0
        // and not allowed, and user01 afterwards is allowed.
        semp.request("tk2", "login", "{\"id\":\"sales\",\"password\":\"pw03\"}", "onLogin");
        awaitCallback("onLogin");
        assertEquals(0, UserRole.getInstance().getRoleSeq());
        assertEquals(false, UserRole.getInstance().isAllowed());
        semp.request("tk3", "login", "{\"id\":\"user01\",\"password\":\"pw01\"}", "onLogin2");
        awaitCallback("onLogin2");
        assertTrue(UserRole.getInstance().isAllowed());
    }

    @Test
    public void badJsonGivesMinus109() {
        // Param text that isn't JSON is answered through the callback with code -109 rather than
        // thrown.
        semp.request("tk4", "getAppInfo", "{not json", "onBad");
        String[] reply = awaitCallback("onBad");
        assertEquals("tk4", reply[0]);
        assertEquals("-109", reply[1]);
    }

    @Test
    public void timeoutAndProtocolAreKeptPerToken() {
        // Both settings apply to token tk5 only.
        semp.setProtocol("tk5", "https");
        semp.setTimeout("tk5", 2000);
        semp.request("tk5", "getAppInfo", "{}", "onTls");
        long start = System.currentTimeMillis();
        String[] reply = awaitCallback("onTls");
        // TLS to the plain port waits for an answer that never comes, until the token's timeout
        assertEquals("-107", reply[1]);
        // The call ends well within 10 seconds, so the 2000 ms timeout stored for tk5 is the one
        // applied.
        assertTrue(System.currentTimeMillis() - start < 10000);
        // tk6 has no stored settings, so it uses the default protocol and succeeds, showing tk5's
        // settings don't leak to other tokens.
        semp.request("tk6", "getAppInfo", "{}", "onPlain");
        assertEquals("0", awaitCallback("onPlain")[1]);
    }

    @Test
    public void aNewCacheFlagClearsTheWebCache() throws Exception {
        // While the stored flag is "1", the reply leaves the WebView cache untouched.
        PrefsHelper.setCacheFlag(activity, "1");
        semp.request("tk7", "getAppInfo", "{}", "onSame");
        awaitCallback("onSame");
        assertEquals(false, shadowOf(activity.getWebView()).wasClearCacheCalled());

        // Once the broker reports a different web cache version, the bridge clears the WebView
        // cache and stores the new value as the flag.
        Servers.broker().setWebCacheVersion("2");
        semp.request("tk8", "getAppInfo", "{}", "onNew");
        awaitCallback("onNew");
        assertTrue(shadowOf(activity.getWebView()).wasClearCacheCalled());
        assertEquals("2", PrefsHelper.getCacheFlag(activity));
    }
}
