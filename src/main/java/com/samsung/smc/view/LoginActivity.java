/*
 * Login screen that shows the login page in an SMCWebView attached to the WebContentActivity base.
 * If IntroActivity marked the user as blocked, it also opens the reset-password popup once and
 * clears the flag.
 */
package com.samsung.smc.view;

import android.content.Intent;
import android.os.Bundle;

import com.samsung.smc.R;
import com.samsung.smc.component.SMCWebView;
import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.UrlBuilder;

import app.common.SmcLog;

public class LoginActivity extends WebContentActivity {

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        SmcLog.debug("LOGIN", "onActivityResult[" + requestCode + ", " + resultCode);
        // Result 997 from a child reloads the login page instead of passing the result to the base
        // class.
        if (resultCode == 997) {
            loadPage(UrlBuilder.getLoginUrl(this));
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        SmcLog.debug("LOGIN", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final SMCWebView webView = findViewById(R.id.webview);
        attachWebView(webView);
        loadPage(UrlBuilder.getLoginUrl(this));
        // The flag is cleared right after the popup opens, so recreating the activity does not
        // open it again.
        if (AppCache.getInstance().isBlockedUser()) {
            openPopup(UrlBuilder.getResetPasswordUrl(this), true, "");
            AppCache.getInstance().setBlockedUser(false);
        }
    }

    @Override
    protected void onDestroy() {
        SmcLog.info("LOGIN", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        SmcLog.debug("LOGIN", "onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        SmcLog.info("LOGIN", "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        SmcLog.info("LOGIN", "onResume");
        super.onResume();
    }
}
