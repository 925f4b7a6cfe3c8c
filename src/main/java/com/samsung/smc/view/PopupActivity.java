/*
 * Shows the URL from the "popupUrl" extra in a web view whose cache is cleared first. It returns a
 * result intent that carries the "callback" extra and a "popupResult" string. RESULT_OK with an
 * empty result is set at creation, so leaving by Back still returns it; setPopupResult replaces
 * the string and finishes.
 */
package com.samsung.smc.view;

import android.content.Intent;
import android.os.Bundle;

import com.samsung.smc.R;
import com.samsung.smc.component.SMCWebView;

import app.common.SmcLog;

public class PopupActivity extends WebContentActivity {

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        SmcLog.debug("POPUP", "onActivityResult[" + requestCode + ", " + resultCode);
        // A 997 from a child is handed up to this activity's own caller and the popup closes, so a
        // chain of popups unwinds to the activity that handles 997.
        if (resultCode == 997) {
            setResult(resultCode);
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private Intent resultIntent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        SmcLog.info("POPUP", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_webview);
        final SMCWebView webview = findViewById(R.id.webview);
        attachWebView(webview);
        webview.clearWebCache(true);

        final String url = getIntent().getStringExtra("popupUrl");
        final String callback = getIntent().getStringExtra("callback");
        resultIntent = new Intent();
        resultIntent.putExtra("callback", callback);
        resultIntent.putExtra("popupResult", "");
        setResult(RESULT_OK, resultIntent);

        loadPage(url);
    }

    @Override
    protected void onDestroy() {
        SmcLog.info("POPUP", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        SmcLog.info("POPUP", "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        SmcLog.info("POPUP", "onResume");
        super.onResume();
    }

    public void setPopupResult(final String result) {
        resultIntent.putExtra("popupResult", result);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
