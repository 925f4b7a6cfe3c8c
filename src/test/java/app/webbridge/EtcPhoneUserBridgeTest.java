/*
 * Drives the ETC, PHONE and USER JavaScript interfaces that a LoginActivity registers on its
 * WebView by calling them straight from Java, then checks the intents, preferences and activity
 * results they leave behind. Each test starts from Servers.fresh() and a newly built
 * LoginActivity, so server state and started-activity queues don't carry over between tests. The
 * mall tests share mallParam, which runs a starter, waits for the browser activity and decrypts
 * the param query value with the test server to check the plain text. Logout is tried from both a
 * LoginActivity and a logged-in MainActivity, because the two end differently.
 */
package app.webbridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.UrlBuilder;
import com.samsung.smc.view.BrowserActivity;
import com.samsung.smc.view.LoginActivity;
import com.samsung.smc.view.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sbserver.ServiceBrokerServer;
import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ETC, PHONE and USER bridges. */
@RunWith(RobolectricTestRunner.class)
public class EtcPhoneUserBridgeTest {
    /**
     * Kept so mallParam can ask the server to decrypt the mall parameter for a given login id.
     */
    private ServiceBrokerServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Servers.fresh();
        // setup() runs the activity through create, start and resume, so the WebView and its
        // bridges exist before any test asks for them.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Looks a bridge up by the name the activity registered it under; each test casts the result
     * to the bridge class it expects.
     */
    private Object bridge(String name) {
        return shadowOf(activity.getWebView()).getJavascriptInterface(name);
    }

    @Test
    public void linkOpensTheUrlOutside() {
        ((EtcBridge) bridge("ETC")).link("https://127.0.0.1/event");
        // link starts the view intent directly, so the next started activity is that intent itself
        // and not a chooser.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://127.0.0.1/event"), view.getData());
    }

    @Test
    public void linkThatNoAppOpensIsDropped() {
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so
        // this test only passes if link absorbs that and starts nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        ((EtcBridge) bridge("ETC")).link("nosuchapp://open");
        // Gives work that the bridge posts, rather than runs at once, time to run before checking
        // that nothing was started.
        Servers.idleFor(10);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mallInfoRefusedByTheServerIsAFailure() {
        // A one-element array, because the anonymous callback can only change captured state
        // through an effectively final reference.
        int[] failed = {0};
        new app.request.MallInfoRequest(new app.request.MallInfoRequest.MallInfoCallback() {
            public void onSuccess(String param) { }
            public void onFailure(com.lansabex.mobile.servicebrokerLib.event.ResponseEvent event) { failed[0]++; }
        }).request(activity, "no-such-login", null, null);
        // The request answers off the test thread, so the test waits until onFailure has run
        // exactly once instead of asserting at once.
        Servers.waitFor(() -> failed[0] == 1);
    }

    @Test
    public void noticesHiddenTodayAreDroppedAndOlderMarksForgotten() throws Exception {
        EtcBridge etc = (EtcBridge) bridge("ETC");
        // Seeds a hide mark for notice 7 from an earlier day, which should not hide it today.
        activity.getSharedPreferences("mainNotice", Context.MODE_PRIVATE).edit().putString("7", "20000101").commit();
        // Marks notice 5 as hidden for today, so getNoticePopupList must drop it.
        etc.setNoShowToday(5);
        JSONArray left = new JSONArray(etc.getNoticePopupList("[{\"noticeSeq\":5},{\"noticeSeq\":6},{\"noticeSeq\":7}]"));
        assertEquals(2, left.length());
        assertEquals(6, left.getJSONObject(0).getInt("noticeSeq"));
        assertEquals(7, left.getJSONObject(1).getInt("noticeSeq"));
        // Notice 7 is still returned, and its stale mark is removed from the "mainNotice"
        // preferences during the same call.
        assertFalse(activity.getSharedPreferences("mainNotice", Context.MODE_PRIVATE).contains("7"));
        // Input that isn't JSON gives null instead of an exception.
        assertNull(etc.getNoticePopupList("not json"));
    }

    private String mallParam(Runnable start) throws Exception {
        start.run();
        Intent[] opened = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the lambda keeps the first
        // non-null one it sees in opened[0].
        Servers.waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(BrowserActivity.class.getName(), opened[0].getComponent().getClassName());
        String url = opened[0].getStringExtra("url");
        assertTrue(url.startsWith(UrlBuilder.getWelstoryEnterUrl(activity) + "&param="));
        // 7 is the length of "&param=", so the substring is the encrypted value alone, which the
        // server decrypts with user01's key.
        return server.decryptMallParam("user01", url.substring(url.indexOf("&param=") + 7));
    }

    @Test
    public void mallOpensWithTheEncryptedUserAndProduct() throws Exception {
        // The parameter carries the logged-in user's fields, so a login must come first.
        Servers.login("user01", "pw01");
        EtcBridge etc = (EtcBridge) bridge("ETC");
        String plain = mallParam(etc::startWelstoryMall);
        // Fields are colon-separated; without a coupon the two slots that
        // startWelstoryMallWithCoupon fills with its arguments stay empty, and the second and last
        // fields only have to be digits.
        assertTrue(plain, plain.matches("smc:\\d+:smc\\.1001:Kim User:010-1234-5678:::\\d"));
        plain = mallParam(() -> etc.startWelstoryMallWithCoupon("P100", "Coupon"));
        assertTrue(plain, plain.matches("smc:\\d+:smc\\.1001:Kim User:010-1234-5678:P100:Coupon:\\d"));
    }

    @Test
    public void phoneCallOpensTheDialer() {
        ((PhoneBridge) bridge("PHONE")).call("0212345678");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only opens the dialer with the number filled in; nothing is called.
        assertEquals("tel:0212345678", dial.getDataString());
        ((PhoneBridge) bridge("PHONE")).call("*123#");
        // The number reaches the dialer whole, so '#' is kept in the scheme-specific part rather
        // than read as a URI fragment.
        assertEquals("*123#", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void userBridgeKeepsLoginSettingsAndLogsOut() throws Exception {
        UserBridge user = (UserBridge) bridge("USER");
        // Before anything is stored, auto-login reads as enabled and the login id as null.
        assertTrue(user.isAutoLoginEnabled());
        user.setAutoLoginEnabled(false);
        assertFalse(user.isAutoLoginEnabled());
        assertNull(user.getLoginId());
        user.setLoginId("user01");
        assertEquals("user01", user.getLoginId());
        user.setImCode("IM77");

        // From LoginActivity, logout finishes the activity with result code 901.
        user.logout();
        assertTrue(activity.isFinishing());
        assertEquals(901, shadowOf(activity).getResultCode());

        Servers.login("user01", "pw01");
        // From a logged-in MainActivity, logout instead starts LoginActivity for a result and
        // clears the cached login key.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((UserBridge) shadowOf(main.getWebView()).getJavascriptInterface("USER")).logout();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(AppCache.getInstance().isLoginKeySet(main));
    }
}
