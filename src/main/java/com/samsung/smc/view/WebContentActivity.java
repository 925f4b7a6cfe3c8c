/*
 * Hosts an SMCWebView and carries out what page bridges ask of it. That includes loading pages,
 * error and exit handling, camera capture, screenshots, dialing, location and opening the mall
 * page. Activity results are routed in onActivityResult by result code first, then by request
 * code. Fixed result codes pass exit and first-page requests up through a stack of these
 * activities. The camera, the mall request and the error dialog each keep their state in a field
 * between the call that starts them and the callback that ends them.
 */
package com.samsung.smc.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lansabex.mobile.servicebrokerLib.event.ResponseEvent;
import com.samsung.smc.R;
import com.samsung.smc.component.SMCWebView;
import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.JsCallBuilder;
import com.samsung.smc.helper.UrlBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.common.SmcLog;
import app.dialog.BarcodeHandler;
import app.dialog.PhotoCapture;
import app.dialog.SmcDialog;
import app.request.MallInfoRequest;

/**
 * An activity that shows its pages in an SMCWebView and serves what the page bridges ask of it.
 */
public class WebContentActivity extends SmcBaseActivity {
    private static final String TAG = "WEBCONTENT";

    private SMCWebView webView;
    /**
     * Set by startCamera and cleared after the camera result, so it holds at most one pending
     * capture.
     */
    private PhotoCapture photoCapture;
    /**
     * Kept so that onDestroy can cancel a request still in flight.
     */
    private MallInfoRequest mallInfoRequest;
    /**
     * Kept so that a second error while the dialog is showing does not stack another dialog.
     */
    private SmcDialog errorDialog;

    /**
     * Initializes the web view with this activity and loads pages into it; null detaches it.
     */
    public void attachWebView(SMCWebView webView) {
        // The field is set before initialize runs, so getWebView already returns this view during
        // initialization.
        this.webView = webView;
        if (webView != null) {
            webView.initialize(this);
        }
    }

    public SMCWebView getWebView() {
        return webView;
    }

    public void loadPage(String url) {
        SmcLog.debug(TAG, "loadPage : " + url);
        // With no attached web view the URL is only logged.
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Shows the network-error message; its retry reloads the page, and after a failed heartbeat
     * (fromActiveCheck) sends the heartbeat again.
     */
    public void showErrorPage(final boolean fromActiveCheck) {
        // While the error dialog is showing, later errors are ignored, so there is only one retry
        // button.
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }
        errorDialog = new SmcDialog.SmcDialogBuilder(this)
                .setTitle(R.string.network_error)
                .setIconResource(R.drawable.ic_error)
                .setMessageResId(R.string.network_error_desc)
                .setPositiveButton(R.string.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (webView != null) {
                            webView.reload();
                        }
                        // The heartbeat is sent again only after a failed heartbeat, and only when
                        // a login key is stored. An empty or null key skips it.
                        String loginKey = AppCache.getInstance().getLoginKey(WebContentActivity.this);
                        if (fromActiveCheck && !TextUtils.isEmpty(loginKey)) {
                            requestHello(loginKey);
                        }
                    }
                })
                .create();
        errorDialog.show();
    }

    /**
     * Ends the app: at once with now, else a screen opened for a result hands 999 to its opener.
     */
    public void exitApp(boolean now) {
        SmcLog.info(TAG, "exitApp : " + now);
        if (now) {
            // finishAffinity closes this activity and those below it in the task that share its
            // affinity.
            finishAffinity();
        } else {
            // Other screens return 999. Their opener's onActivityResult sees 999 and calls
            // exitApp(false) in turn, so the exit climbs the stack until a MainActivity finishes
            // without setting a result.
            if (!(this instanceof MainActivity)) {
                setResult(999);
            }
            finish();
        }
    }

    /**
     * Goes back to the first page through the 997 result that Main, Login and Popup read; a popup
     * hands it up to its opener.
     */
    public void forceFirstPage(boolean clearCache) {
        SmcLog.info(TAG, "forceFirstPage : " + clearCache);
        if (clearCache && webView != null) {
            webView.clearWebCache(true);
        }
        // The call is virtual, so a subclass's onActivityResult override sees the 997 first. Here
        // requestCode 0 and null data match none of the branches below, so the call ends in the
        // scan check and then super.
        onActivityResult(0, 997, null);
    }

    public void startCamera(WebView webView, String callback) {
        setSuppressResumeCheck(true);
        // PhotoCapture keeps the web view and JavaScript callback name, so the camera result
        // (request code 103) can be sent back to that page.
        photoCapture = new PhotoCapture(webView, callback);
        photoCapture.startCamera(this);
    }

    private void onCameraResult(int resultCode, Intent data) {
        // A camera result with no pending capture is dropped.
        if (photoCapture == null) {
            return;
        }
        // The name is copied to a final local, so the result callback does not depend on the
        // field, which is cleared below.
        final String callback = photoCapture.getCallbackName();
        photoCapture.onCameraResult(this, resultCode, data, new PhotoCapture.ResultCallback() {
            @Override
            public void onResult(WebView view, byte[] jpeg) {
                // The JPEG is passed to the named page function as one line of Base64. Nothing is
                // sent if the view, the image or the callback name is missing.
                if (view != null && jpeg != null && !TextUtils.isEmpty(callback)) {
                    view.loadUrl(JsCallBuilder.buildStringCall(callback, Base64.encodeToString(jpeg, Base64.NO_WRAP)));
                }
            }
        });
        photoCapture = null;
    }

    /**
     * Saves the screen as a JPEG under files/SMC and hands it to a share chooser.
     */
    public void sendScreenShot() {
        View root = getWindow().getDecorView().getRootView();
        // createBitmap throws for a zero width or height, which a view that has not been laid out
        // yet reports.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            SmcLog.warn(TAG, "screen has no size");
            return;
        }
        // ARGB_8888 uses 4 bytes per pixel, so a 1080 x 2340 screen needs 1080 × 2340 × 4 =
        // 10,108,800 bytes.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = PhotoCapture.createImageFile(this);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            SmcLog.error(TAG, "screenshot : " + e.getMessage());
            return;
        } finally {
            // The bitmap is recycled on both success and failure, after compress has already
            // written its pixels to the file.
            bitmap.recycle();
        }
        // The authority must match the FileProvider declared in the manifest. The content URI plus
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the private file.
        Uri uri = FileProvider.getUriForFile(this, "com.samsung.smc.fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/jpeg");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, null));
    }

    public void phoneCall(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        // Uri.fromParts escapes characters such as '#' in the number.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
    }

    /**
     * The newest last-known fix of any provider, or null without a fix or the location permission.
     */
    public Location getLastKnownLocation() {
        // Either fine or coarse permission is enough. null is returned only when both are missing.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are asked. The fix with the largest getTime wins, so a fix at
        // 5000 ms beats one at 1000 ms whichever provider gave it.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Opens the mall: its encrypted parameter comes from getMallIFInfo with the login key, and the
     * page opens in BrowserActivity.
     */
    public void startSession(String pdNo, String pdNm) {
        // The field keeps the newest request so onDestroy can cancel it. A second call replaces
        // the reference without cancelling the first request.
        mallInfoRequest = new MallInfoRequest(new MallInfoRequest.MallInfoCallback() {
            @Override
            public void onSuccess(String param) {
                Intent intent = new Intent(WebContentActivity.this, BrowserActivity.class);
                // The parameter from the server is appended as-is to the enter URL from
                // UrlBuilder.
                intent.putExtra("url", UrlBuilder.getWelstoryEnterUrl(WebContentActivity.this) + param);
                startActivity(intent);
            }

            @Override
            public void onFailure(ResponseEvent event) {
                SmcLog.warn(TAG, "mall info failed : " + event.getResultCode());
            }
        });
        // The login key is passed as stored, which may be null when none is cached.
        mallInfoRequest.request(this, AppCache.getInstance().getLoginKey(this), pdNo, pdNm);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SmcLog.debug(TAG, "onActivityResult[" + requestCode + ", " + resultCode + "]");
        // Result codes 999 and 901 are checked before any request code, so a camera or popup
        // screen that returns them still triggers exit or a return to login.
        if (resultCode == 999) {
            exitApp(false);
            return;
        }
        if (resultCode == 901) {
            leaveToLogin();
            return;
        }
        if (requestCode == 103) {
            onCameraResult(resultCode, data);
            return;
        }
        if (requestCode == 201) {
            // A popup result is delivered only with RESULT_OK and data. The page function named by
            // the "callback" extra receives the "popupResult" extra.
            if (resultCode == RESULT_OK && data != null && webView != null) {
                String callback = data.getStringExtra("callback");
                if (!TextUtils.isEmpty(callback)) {
                    webView.loadUrl(JsCallBuilder.buildStringCall(callback, data.getStringExtra("popupResult")));
                }
            }
            return;
        }
        // parseActivityResult gives null for results that did not come from an IntentIntegrator
        // scan, so those results go on to super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            BarcodeHandler.getInstance().onScanResult(scanResult);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // A back handler registered by the page takes priority over the web history, and the
        // default back action runs only when neither applies.
        if (webView != null && !TextUtils.isEmpty(webView.getOnBackPressed())) {
            webView.loadUrl(JsCallBuilder.buildVoidCall(webView.getOnBackPressed()));
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mallInfoRequest != null) {
            // Cancels a mall request that is still running, so it is stopped when this activity is
            // destroyed.
            mallInfoRequest.cancel();
        }
        super.onDestroy();
    }
}
