/*
 * Configures a WebView for the app's web pages. initialize(activity) turns off horizontal
 * scrolling, haptics and long-press handling, installs the app's view and chrome clients, enables
 * JavaScript, zoom and DOM storage, and exposes eight bridge objects to page scripts. The loadUrl
 * override reads a one-shot flag from the AppCache singleton and clears the WebView cache,
 * including disk, before the first load after that flag is set. setCategory must run before
 * initialize, because its value is copied into the view client only there.
 */
package com.samsung.smc.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.samsung.smc.helper.AppCache;
import com.samsung.smc.view.WebContentActivity;

import app.dialog.SmcChromeClient;
import app.dialog.SmcWebViewClient;

import app.webbridge.EtcBridge;
import app.webbridge.ImageBridge;
import app.webbridge.InfoBridge;
import app.webbridge.PhoneBridge;
import app.webbridge.ServiceBrokerBridge;
import app.webbridge.UiBridge;
import app.webbridge.UploadBridge;
import app.webbridge.UserBridge;

import app.common.SmcLog;

public class SMCWebView extends WebView{
    /**
     * Copied into the view client's intercept setting during initialize; changing it afterwards
     * does not reach the client already installed.
     */
    private boolean category;
    private String onBackPressed;

    public SMCWebView(Context context) {
        super(context);
    }

    public SMCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearWebCache(boolean isCleanUpDisk) {
        clearCache(isCleanUpDisk);
        SmcLog.debug("SMCWEB",
                "-------------------------- clearWebCache --------------------------");
    }

    public void initialize(WebContentActivity activity) {
        SmcLog.debug("SMCWEB", "initialize");
        this.setHorizontalScrollBarEnabled(false);
        this.setHapticFeedbackEnabled(false);
        // Returning true consumes every long press, so the WebView's default long-press handling
        // never runs.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        SmcWebViewClient smcWebViewClient = new SmcWebViewClient(activity);
        smcWebViewClient.setInterceptEnabled(category);
        setWebViewClient(smcWebViewClient);
        setWebChromeClient(new SmcChromeClient(activity));

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        // Fixed at 100 percent so page text does not scale with the system font size.
        settings.setTextZoom(100);
        settings.setDomStorageEnabled(true);

        // Each object becomes a global in page JavaScript under the given name, for example SEMP
        // or UPLOAD; the bridges given this view can act on it directly.
        addJavascriptInterface(new ServiceBrokerBridge(activity, this), "SEMP");
        addJavascriptInterface(new ImageBridge(activity, this), "IMG");
        addJavascriptInterface(new UserBridge(activity), "USER");
        addJavascriptInterface(new UiBridge(activity, this), "UI");
        addJavascriptInterface(new PhoneBridge(activity), "PHONE");
        addJavascriptInterface(new InfoBridge(activity), "INFO");
        addJavascriptInterface(new EtcBridge(activity), "ETC");
        addJavascriptInterface(new UploadBridge(activity, this), "UPLOAD");
        SmcLog.debug("SMCWEB", "LOAD_CACHE_ELSE_NETWORK");
        // With this mode cached resources are used even when stale, which is why loadUrl clears
        // the cache when AppCache asks for it.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(this, true);
    }

    public String getOnBackPressed() {
        return onBackPressed;
    }

    @Override
    public void loadUrl(String url) {
        // The flag is reset before clearing, so only the first load after it is set pays for the
        // wipe; only this single-argument overload checks the flag.
        if (AppCache.getInstance().isCacheInitNeeded()) {
            AppCache.getInstance().setCacheInitNeeded(false);
            SmcLog.debug("SMCWEB", "Initialize cache before loadUrl");
            clearWebCache(true);
        }
        super.loadUrl(url);
    }

    public void setCategory(boolean category) {
        this.category = category;
    }

    public void setOnBackPressed(String onBackPressed) {
        this.onBackPressed = onBackPressed;
    }

}
