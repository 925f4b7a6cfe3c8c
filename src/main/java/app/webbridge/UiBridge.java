/*
 * Lets page JavaScript drive the host activity's UI: toasts, loading indicators, popups, the
 * category drawer, back-key handling, exit and first-page navigation. Most calls are posted with
 * runOnUiThread, because JavascriptInterface methods arrive on a background thread. Many calls
 * branch on the concrete activity type. Popup calls go through addPopup in MainActivity and fall
 * back to openPopup elsewhere. Drawer calls do nothing outside MainActivity.
 */
package app.webbridge;

import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.samsung.smc.component.SMCWebView;
import com.samsung.smc.helper.DeviceInfo;
import com.samsung.smc.view.MainActivity;
import com.samsung.smc.view.PopupActivity;
import com.samsung.smc.view.WebContentActivity;

import app.common.SmcLog;

/**
 * ui
 * ui 관련 js bridge
 */
public class UiBridge {

    private final WebContentActivity activity;

    /**
     * WebView given to the activity with cancel callbacks and used for back-key registration;
     * setOnBackPressed tolerates it being null.
     */
    private final SMCWebView webView;


    public UiBridge(final WebContentActivity activity, final SMCWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * define toast
     * @param message
     */
    @JavascriptInterface
    public void showToast(final String message) {
        SmcLog.info("UIBRDG", "showToast");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the application context and the short toast duration.
                Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * define loading
     */
    @JavascriptInterface
    public void showLoading() {
        SmcLog.info("UIBRDG", "showLoading");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes no WebView and no cancel callback; only showLoadingWithOptions supplies
                // those.
                activity.startLoading(true, null, null);
            }
        });
    }

    /**
     * define loading with options
     * @param enableBackKey
     * @param cancelCallback
     */
    @JavascriptInterface
    public void showLoadingWithOptions(final boolean enableBackKey, final String cancelCallback) {
        SmcLog.info("UIBRDG", "showLoadingWithOptions");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike showLoading, this hands over the caller's back-key flag together with
                // this WebView and the cancel callback name.
                activity.startLoading(enableBackKey, webView, cancelCallback);
            }
        });
    }

    /**
     * define normal loading
     */
    @JavascriptInterface
    public void hideLoading() {
        SmcLog.info("UIBRDG", "hideLoading");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideLoading(true);
            }
        });
    }

    /**
     * special event for back key
     * @param callback
     */
    @JavascriptInterface
    public void setOnBackPressed(final String callback) {
        SmcLog.info("UIBRDG", "setOnBackPressed");
        // Runs directly on the calling thread, not posted. With a null WebView the call does
        // nothing.
        if (webView != null) {
            webView.setOnBackPressed(callback);
        }
    }

    /**
     * 팝업 오픈
     * @param popupUrl
     * @param callback
     */
    @JavascriptInterface
    public void startPopup(final String popupUrl, final String callback) {
        SmcLog.info("UIBRDG", "startPopup");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In MainActivity a normal popup is added with a null object name; startZoomPopup
                // passes objName instead.
                if (activity instanceof MainActivity) {
                    ((MainActivity)activity).addPopup(null, popupUrl, callback);
                } else {
                    // Outside MainActivity, normal and zoom popups take this same openPopup call,
                    // and objName is dropped.
                    activity.openPopup(popupUrl, false, callback);
                }
            }
        });
    }

    /**
     * 줌팝업 오픈
     * @param objName
     * @param popupUrl
     * @param callback
     */
    @JavascriptInterface
    public void startZoomPopup(final String objName, final String popupUrl, final String callback) {
        SmcLog.info("UIBRDG", "startZoomPopup");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof MainActivity) {
                    ((MainActivity)activity).addPopup(objName, popupUrl, callback);
                } else {
                    activity.openPopup(popupUrl, false, callback);
                }
            }
        });
    }

    /**
     * 팝업 종료
     * @param result
     */
    @JavascriptInterface
    public void closePopup(final String result) {
        SmcLog.info("UIBRDG", "closePopup");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // MainActivity closes its popup with the result, and PopupActivity records it. Any
                // other activity ignores the call.
                if (activity instanceof MainActivity) {
                    ((MainActivity)activity).closePopup(result);
                } else if (activity instanceof PopupActivity) {
                    ((PopupActivity)activity).setPopupResult(result);
                }
            }
        });
    }

    /**
     * close app
     */
    @JavascriptInterface
    public void exit() {
        SmcLog.info("UIBRDG", "exit");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // exit and exitNow differ only in this flag: false here, true in exitNow.
                activity.exitApp(false);
            }
        });
    }

    /**
     * close app
     */
    @JavascriptInterface
    public void exitNow() {
        SmcLog.info("UIBRDG", "exitNow");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.exitApp(true);
            }
        });
    }

    /**
     * open category
     */
    @JavascriptInterface
    public void openCategory(final String categoryCallback) {
        SmcLog.info("UIBRDG", "openCategory");
        // The type check runs before posting, so hosts other than MainActivity post nothing at
        // all.
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)activity).openDrawer(categoryCallback);
                }
            });
        }
    }

    /**
     * close drawer
     */
    @JavascriptInterface
    public void closeCategory(final String data) {
        SmcLog.info("UIBRDG", "closeCategory");
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)activity).closeDrawer(data);
                }
            });
        }
    }

    /**
     * reload defaults
     */
    @JavascriptInterface
    public void reloadDefaultPage() {
        // Network state is checked at call time. When offline the call does nothing, not even
        // logging.
        if (DeviceInfo.getInstance().isNetworkConnected(activity)) {
            SmcLog.info("UIBRDG", "reloadDefaultPage");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.forceFirstPage(true);
                }
            });
        }
    }

    /**
     * force first page
     */
    @JavascriptInterface
    public void forceFirstPage() {
        SmcLog.info("UIBRDG", "forceFirstPage");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same as reloadDefaultPage except for the false flag and the missing network
                // check.
                activity.forceFirstPage(false);
            }
        });
    }
}
