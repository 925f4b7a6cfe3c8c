/*
 * Drives a WebView shown by a WebContentActivity. It calls the activity's startLoading when a page
 * on the allowed host starts and hideLoading when any page finishes. When a load fails, it clears
 * the web cache and shows the activity's error page. It serves .otf font requests from the app's
 * assets and routes link clicks: tel URIs go to the dialer, the allowed host and listed redirect
 * hosts stay in the view, and anything else goes to an external app. Every host check goes through
 * hostMatches against the host URL from UrlBuilder, which is fetched again on each call.
 */
package app.dialog;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.common.SmcLog;

import com.samsung.smc.component.SMCWebView;
import com.samsung.smc.helper.UrlBuilder;
import com.samsung.smc.view.WebContentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SmcWebViewClient extends WebViewClient {
    private static final String TAG = "WVC";

    private final WebContentActivity activity;
    private boolean interceptEnabled;

    public SmcWebViewClient(WebContentActivity activity) {
        this.activity = activity;
    }

    /**
     * Maps a font URL to an asset under font/ using the text after its last slash; a URL ending in
     * /a/x.otf gives font/x.otf. A missing asset logs the IOException and yields null, so the
     * caller falls back to the normal load.
     */
    private WebResourceResponse getFontFromAsset(String url) {
        int index = url.lastIndexOf('/');
        String font = "font" + url.substring(index);

        InputStream stream = null;
        try {
            SmcLog.debug(TAG, "*** getFontFromAsset : " + font);
            stream = activity.getAssets().open(font);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The open stream is handed to the WebResourceResponse for the WebView to read, so it is
        // not closed here.
        return stream == null ? null : new WebResourceResponse("application/x-font-otf", "UTF-8", stream);
    }

    /**
     * The error callbacks pass view.getUrl(), so this tests the page being shown, not the request
     * that failed.
     */
    private boolean isHostAllowed(String url) {
        String host = Uri.parse(url).getHost();
        String hostUrl = UrlBuilder.getHostUrl(activity);
        return hostMatches(hostUrl, host);
    }

    /**
     * Compares hosts exactly, ignoring case, with no subdomain matching: "a.example.com" does not
     * match "example.com". Null input and an empty host never match.
     */
    private static boolean hostMatches(String allowedUrl, String host) {
        if (allowedUrl == null || host == null || host.isEmpty()) {
            return false;
        }
        String allowedHost = Uri.parse(allowedUrl).getHost();
        // Uri.parse gives no host for a bare string without a scheme, such as "example.com", so
        // the whole string is then used as the host.
        if (allowedHost == null) {
            allowedHost = allowedUrl;
        }
        return host.equalsIgnoreCase(allowedHost);
    }

    public void setInterceptEnabled(boolean interceptEnabled) {
        this.interceptEnabled = interceptEnabled;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        SmcLog.info(TAG, "onPageFinished");
        SmcLog.debug(TAG, "finished url : " + url);
        // Runs for every finished page, including pages whose host was not allowed when they
        // started.
        activity.hideLoading(false);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        SmcLog.info(TAG, "onPageStarted");
        SmcLog.debug(TAG, "started url : " + url);
        // Pages on other hosts start without startLoading being called.
        boolean allowed = hostMatches(UrlBuilder.getHostUrl(activity), Uri.parse(url).getHost());
        if (allowed) {
            activity.startLoading(true, null, null);
            SMCWebView smcWebView = (SMCWebView) view;
            smcWebView.setOnBackPressed(null);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        SmcLog.info(TAG, "onReceivedError");
        SmcLog.debug(TAG, "error url : " + failingUrl);

        // Favicon failures are left out of both the cache clearing and the error page.
        boolean isFaviconUrl = failingUrl != null && failingUrl.contains("/favicon.ico");

        SmcLog.debug(TAG, "errorCode : " + errorCode);
        // The cache is cleared for any non-favicon failure, even when the error page is then
        // blocked because the page shown is on another host.
        if (view instanceof SMCWebView && !isFaviconUrl) {
            SmcLog.debug(TAG, "clearWebCache : onReceivedError(deprecated)");
            SMCWebView webView = (SMCWebView) view;
            webView.clearWebCache(true);
        }

        if(isHostAllowed(view.getUrl()) && !isFaviconUrl){
            activity.showErrorPage(false);
        } else {
            SmcLog.debug(TAG, "Block Error Page!!!");
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        SmcLog.info(TAG, "onReceivedError");
        SmcLog.debug(TAG, "error url : " + request.getUrl());

        // This overload also reports subresources, so a failing image on an allowed page still
        // brings up the error page unless it is the favicon.
        boolean isFaviconUrl = request.getUrl().toString().contains("/favicon.ico");

        if (view instanceof SMCWebView && !isFaviconUrl) {
            SmcLog.debug(TAG, "clearWebCache : onReceivedError");
            SMCWebView webView = (SMCWebView) view;
            webView.clearWebCache(true);
        }
        if (error != null) {
            SmcLog.debug(TAG, "getErrorCode : " + error.getErrorCode());
        }

        if(isHostAllowed(view.getUrl()) && !isFaviconUrl){
            activity.showErrorPage(false);
        } else {
            SmcLog.debug(TAG, "Block Error Page!!!");
        }
        super.onReceivedError(view, request, error);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        SmcLog.info(TAG, "onReceivedHttpError");
        SmcLog.debug(TAG, "error url : " + request.getUrl());

        boolean isFaviconUrl = request.getUrl().toString().contains("/favicon.ico");

        // The cache is cleared before the status check, so a 404 still clears it even though it
        // skips the error page.
        if (view instanceof SMCWebView && !isFaviconUrl) {
            SmcLog.debug(TAG, "clearWebCache : onReceivedHttpError");
            SMCWebView webView = (SMCWebView) view;
            webView.clearWebCache(true);
        }
        if (errorResponse != null) {
            SmcLog.debug(TAG, "errorResponse : " + errorResponse.getStatusCode());
            // 404 일때만 예외처리.
            if (errorResponse.getStatusCode() == 404) {
                // A 404 returns here and leaves the current page in place. Every other status, and
                // a null response, falls through to the error-page check.
                super.onReceivedHttpError(view, request, errorResponse);
                return;
            }
        }

        if(isHostAllowed(view.getUrl()) && !isFaviconUrl){
            activity.showErrorPage(false);
        } else {
            SmcLog.debug(TAG, "Block Error Page!!!");
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        SmcLog.info(TAG, "onReceivedSslError");
        SmcLog.debug(TAG, "onReceivedSslError : " + error.toString());
        // Only logs; the base implementation cancels the load.
        super.onReceivedSslError(view, handler, error);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        SmcLog.debug(TAG, "shouldInterceptRequest2 : " + (request == null ? null : request.getUrl()));

        // Only .otf requests are intercepted. Anything else, or a font missing from assets, goes
        // to the default load.
        if (request != null && request.getUrl() != null && request.getUrl().toString().endsWith(".otf")) {
            WebResourceResponse response = getFontFromAsset(request.getUrl().toString());
            if (response != null) {
                return response;
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        SmcLog.debug(TAG, "shouldInterceptRequest1 : " + url);

        // Same font lookup as the request-based overload, but for a plain URL string.
        if (url != null && url.endsWith(".otf")) {
            WebResourceResponse response = getFontFromAsset(url);
            if (response != null) {
                return response;
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        SmcLog.info(TAG, "shouldOverrideUrlLoading");
        Intent intent;
        Uri uri;

        // Returning true without loading anything makes a click on any URL containing this path do
        // nothing.
        if (url.contains("/front/html/javascript")) {
            return true;
        }

        uri = Uri.parse(url);
        String host = uri.getHost();

        String scheme = uri.getScheme();
        SmcLog.debug(TAG, "scheme : " + scheme);
        SmcLog.debug(TAG, "host : " + host);
        SmcLog.debug(TAG, "PERMISSION : " + UrlBuilder.getHostUrl(activity));
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        if ("tel".equalsIgnoreCase(scheme)) {
            SmcLog.debug(TAG, "block to link phone call");
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

        } else if (hostMatches(UrlBuilder.getHostUrl(activity), host)) {
            // super returns false, so the WebView loads allowed-host URLs itself.
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            List<String> allowedRedirectUrls = UrlBuilder.getRedirectUrls(activity);
            // A redirect host is loaded into this same view by hand, and returning true keeps the
            // WebView from loading it a second time.
            for (String allowedRedirectUrl : allowedRedirectUrls) {
                if (hostMatches(allowedRedirectUrl, host)) {
                    view.loadUrl(url);
                    return true;
                }
            }


            // Any other URL, including custom schemes, is handed to whichever app handles
            // ACTION_VIEW.
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SmcLog.warn(TAG, "no app for " + scheme);
        }
        // True is returned even when no app was found, so an unhandled link leaves the current
        // page unchanged.
        return true;
    }
}
