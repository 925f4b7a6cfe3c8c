/*
 * Drives the UPLOAD bridge against the local upload server, whose reply is passed to the page
 * through evaluated JavaScript. A session begins with ready(); fields and files are gathered by
 * later calls, and exec or execSign posts them and calls the named function with the server's
 * reply. Calls made before ready() and a cancel right after exec must send nothing back, which the
 * tests check after a fixed wait.
 */
package app.webbridge;

import android.util.Base64;

import com.samsung.smc.view.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sbserver.UploadServer;
import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The UPLOAD bridge posts fields and files as multipart to the upload server. */
@RunWith(RobolectricTestRunner.class)
public class UploadBridgeTest {
    private LoginActivity activity;
    private UploadBridge upload;
    private UploadServer server;

    @Before
    public void setUp() throws Exception {
        Servers.fresh();
        server = Servers.upload();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        upload = (UploadBridge) shadowOf(activity.getWebView()).getJavascriptInterface("UPLOAD");
    }

    private String awaitReply() {
        // The reply comes through evaluateJavascript rather than loadUrl, so the test polls the
        // last evaluated script.
        Servers.waitFor(() -> shadowOf(activity.getWebView()).getLastEvaluatedJavascript() != null);
        return shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void execPostsFieldsThenEachFileAndHandsTheReplyWithoutQuotes() {
        // Eight bytes that begin and end with JPEG markers, so the expected reply lists the file
        // as image/jpeg with length 8.
        String jpeg = Base64.encodeToString(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9}, Base64.NO_WRAP);
        upload.ready();
        upload.putFormField("memo", "it's fine 맛있음");
        upload.add("front.jpg", jpeg);
        upload.add("back.jpg", jpeg);
        // back.jpg is removed before exec, so only front.jpg is posted.
        upload.remove("back.jpg");
        upload.exec("onUploaded");
        // The apostrophe in the field value is missing from the callback text, which keeps the
        // quoted JavaScript argument intact; the Korean text passes through unchanged.
        assertEquals("javascript:onUploaded('path=/smc/upload field:memo=its fine 맛있음 file:file/front.jpg/image/jpeg/8');",
                awaitReply());
    }

    @Test
    public void execSignPostsToTheSignPath() {
        // 1500 'y' characters make a long sign field that must reach /smc/uploadSign whole.
        String sign = new String(new char[1500]).replace('\0', 'y');
        upload.ready();
        upload.putFormField("sign", sign);
        upload.execSign("onSigned");
        assertEquals("javascript:onSigned('path=/smc/uploadSign field:sign=" + sign + "');", awaitReply());
    }

    @Test
    public void callsBeforeReadySendNothing() throws Exception {
        int before = server.getReceived().size();
        upload.add("a.jpg", "AAAA");
        upload.putFormField("k", "v");
        upload.remove("a.jpg");
        upload.exec("onUploaded");
        upload.execSign("onUploaded");
        upload.cancel();
        // Sleeping and then idling gives any background request time to reach the server before
        // the counts are compared.
        Thread.sleep(300);
        Servers.idleFor(100);
        assertEquals(before, server.getReceived().size());
        assertNull(shadowOf(activity.getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void cancelledUploadCallsNothingBack() throws Exception {
        upload.ready();
        upload.putFormField("k", "v");
        upload.exec("onUploaded");
        // Cancelling straight after exec means no reply is ever handed to the page.
        upload.cancel();
        Thread.sleep(300);
        Servers.idleFor(100);
        assertNull(shadowOf(activity.getWebView()).getLastEvaluatedJavascript());
    }
}
