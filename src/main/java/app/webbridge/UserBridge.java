/*
 * Exposes login state to page JavaScript through @JavascriptInterface methods, which the WebView
 * runs on its own background thread, not the UI thread. Methods that change screens post their
 * work to the UI thread with runOnUiThread. The preference getters and setters call PrefsHelper
 * and AppCache straight from the bridge thread. Every call goes to the one WebContentActivity
 * given at construction.
 */
package app.webbridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.PrefsHelper;
import com.samsung.smc.view.LoginActivity;
import com.samsung.smc.view.WebContentActivity;

import app.common.SmcLog;

/**
 * user
 * login state js bridge
 */
public class UserBridge {

    private final WebContentActivity activity;

    public UserBridge(final WebContentActivity activity) {
        this.activity = activity;
    }

    /**
     * End of a login: the login key is kept, and the login screen ends with RESULT_OK.
     * @param loginKey
     */
    @JavascriptInterface
    public void setLoginKey(final String loginKey) {
        SmcLog.info("USERBRDG", "setLoginKey");
        // setResult and finish must run on the UI thread, so saving the key and closing the screen
        // are posted there together.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppCache.getInstance().setLoginKey(activity, loginKey);
                // Only a LoginActivity closes. On other screens the key is just stored.
                if (activity instanceof LoginActivity) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        });
    }

    /**
     * Auto-login and the login id go straight through to PrefsHelper, so they persist beyond this
     * activity.
     */
    @JavascriptInterface
    public void setAutoLoginEnabled(boolean enabled) {
        SmcLog.info("USERBRDG", "setAutoLoginEnabled");
        PrefsHelper.setAutoLoginEnabled(activity, enabled);
    }

    @JavascriptInterface
    public boolean isAutoLoginEnabled() {
        return PrefsHelper.isAutoLoginEnabled(activity);
    }

    @JavascriptInterface
    public String getLoginId() {
        return PrefsHelper.getLoginId(activity);
    }

    @JavascriptInterface
    public void setLoginId(String loginId) {
        PrefsHelper.setLoginId(activity, loginId);
    }

    @JavascriptInterface
    public void setImCode(String imCode) {
        AppCache.getInstance().setImCode(imCode);
    }

    /**
     * Logs out and goes back to the login screen.
     */
    @JavascriptInterface
    public void logout() {
        SmcLog.info("USERBRDG", "logout");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // leaveToLogin touches the activity's screens, so it is posted to the UI thread
                // like setLoginKey.
                activity.leaveToLogin();
            }
        });
    }
}
