/*
 * Lets page JavaScript ask the host activity to place a phone call. The call is posted to the UI
 * thread, and the number is passed through unchanged to the activity's phoneCall.
 */
package app.webbridge;

import android.webkit.JavascriptInterface;

import app.common.SmcLog;
import com.samsung.smc.view.WebContentActivity;

/**
 * phone
 * 전화 관련 js bridge
 */
public class PhoneBridge {

    private final WebContentActivity activity;


    public PhoneBridge(final WebContentActivity activity) {
        this.activity = activity;
    }

    /**
     * 전화걸기
     */
    @JavascriptInterface
    public void call(final String phoneNumber) {
        SmcLog.info("PHONEBRDG", "phone call requested");
        // The number appears only in the debug log; the info line above deliberately records just
        // the request.
        SmcLog.debug("PHONEBRDG", "phone number : " + phoneNumber);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.phoneCall(phoneNumber);
            }
        });
    }
}
