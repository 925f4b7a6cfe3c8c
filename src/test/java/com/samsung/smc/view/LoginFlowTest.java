/*
 * Tests the login screen that the main screen starts for a result. The main test follows one full
 * sign-in. Main starts login with request code 101, the page calls the SEMP bridge's login
 * request, and the callback's encoded reply is decoded for the login key. That key is handed to
 * the USER bridge, and the RESULT_OK is passed back to Main, which then loads the home URL for the
 * new role. A second test covers the blocked-user path, which opens the reset-password popup.
 */
package com.samsung.smc.view;

import android.app.Activity;
import android.content.Context;

import com.samsung.smc.component.SMCWebView;
import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.UrlBuilder;
import com.samsung.smc.helper.UserRole;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.webbridge.ServiceBrokerBridge;
import app.webbridge.UserBridge;
import sbserver.ServiceBrokerServer;
import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen, opened by Main, ending with RESULT_OK after the page logs in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private ServiceBrokerServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = Servers.fresh();
        context = RuntimeEnvironment.getApplication();
        // The access key is set as the intro would leave it, derived from the server's key index,
        // before any screen is built.
        AppCache.getInstance().setAccessKey(app.common.AesCipher.generateAppKey(server.getKeyIndex()));
    }

    @Test
    public void pageLogsInThroughSempAndUserThenMainLoadsHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No login key is stored, so building Main starts LoginActivity for a result with request
        // code 101.
        ShadowActivity.IntentForResult forLogin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, forLogin.requestCode);
        assertEquals(LoginActivity.class.getName(), forLogin.intent.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forLogin.intent).setup().get();
        SMCWebView page = login.getWebView();
        assertEquals(UrlBuilder.getLoginUrl(login), shadowOf(page).getLastLoadedUrl());

        ServiceBrokerBridge semp = (ServiceBrokerBridge) shadowOf(page).getJavascriptInterface("SEMP");
        // The arguments are the request id, the request name, a JSON body with id and password,
        // and the name of the page callback to run with the reply.
        semp.request("t1", "login", "{\"id\":\"partner\",\"password\":\"pw02\"}", "onLogin");
        // The reply is delivered by loading a javascript: URL that calls onLogin with the request
        // id first and '0' second. The wait polls the last loaded URL for that prefix.
        Servers.waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:onLogin('t1', '0'"));
        // The login reply also sets the role: roleSeq 17, with isAllowed() false for this account.
        assertEquals(17, UserRole.getInstance().getRoleSeq());
        assertFalse(UserRole.getInstance().isAllowed());

        // Splitting on single quotes gives "javascript:onLogin(", "t1", ", ", "0", ", " and then
        // the third argument, so index 5 is the encoded reply. It is decoded from Base64, and the
        // regex keeps only the value of "loginKey".
        String reply = shadowOf(page).getLastLoadedUrl().split("'")[5];
        String loginKey = new String(android.util.Base64.decode(reply, android.util.Base64.DEFAULT))
                .replaceAll(".*\"loginKey\":\"([^\"]+)\".*", "$1");
        ((UserBridge) shadowOf(page).getJavascriptInterface("USER")).setLoginKey(loginKey);
        // Setting the key through the USER bridge finishes login with RESULT_OK and stores the key
        // in AppCache.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(loginKey, AppCache.getInstance().getLoginKey(context));

        shadowOf(main).receiveResult(forLogin.intent, Activity.RESULT_OK, null);
        assertEquals(UrlBuilder.getMainUrl(main), shadowOf(main.getWebView()).getLastLoadedUrl());
        assertTrue(UrlBuilder.getMainUrl(main).endsWith("/externalCompany"));
    }

    @Test
    public void blockedUserGetsTheResetPasswordPopup() {
        // A blocked user is sent to the reset-password popup with request code 201 and its URL in
        // the "popupUrl" extra. Starting it clears the blocked flag.
        AppCache.getInstance().setBlockedUser(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.IntentForResult popup = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(201, popup.requestCode);
        assertEquals(PopupActivity.class.getName(), popup.intent.getComponent().getClassName());
        assertEquals(UrlBuilder.getResetPasswordUrl(login), popup.intent.getStringExtra("popupUrl"));
        assertFalse(AppCache.getInstance().isBlockedUser());
    }
}
