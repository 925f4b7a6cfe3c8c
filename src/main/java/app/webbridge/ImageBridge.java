/*
 * Gives page JavaScript camera capture, barcode generation and scanning, and screenshot sending.
 * Camera, scanning and screenshot calls are posted to the UI thread. They report back later
 * through the host activity or BarcodeHandler, which receive the WebView and the name of a
 * JavaScript callback function. generateBarcode instead returns its result synchronously as a
 * string.
 */
package app.webbridge;

import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.common.SmcLog;
import app.dialog.BarcodeHandler;
import com.samsung.smc.view.WebContentActivity;

/**
 * image
 * 이미지 관련 js bridge
 */
public class ImageBridge {

    private final WebContentActivity activity;

    /**
     * WebView handed to the camera and the scanner, so their results can be delivered to the named
     * callback in this page.
     */
    private final WebView webView;


    public ImageBridge(final WebContentActivity activity, final WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * 카메라 실행
     * @param cbFunc    이미지 캡쳐 callback function
     */
    @JavascriptInterface
    public void camera(final String cbFunc) {
        SmcLog.info("IMGBRDG", "camera");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startCamera(webView, cbFunc);
            }
        });
    }

    /**
     * barcode 생성
     * @param barcodeNo
     * @return  png 이미지의 data url
     */
    @JavascriptInterface
    public String generateBarcode(String barcodeNo) {
        SmcLog.info("IMGBRDG", "generateBarcode");
        // The returned URL labels these bytes as PNG, so generate must produce PNG-encoded image
        // data.
        byte[] bitmap = BarcodeHandler.getInstance().generate(barcodeNo);
        // NO_WRAP keeps the Base64 text on a single line, as a data URL must be one unbroken
        // string.
        final String base64Bitmap = new String(Base64.encode(bitmap, Base64.NO_WRAP));
        SmcLog.debug("IMGBRDG", "bitmap : " + base64Bitmap);
        // A data URL lets the page use the returned string directly as an image source, without
        // another request.
        return "data:image/png;base64," + base64Bitmap;
    }

    /**
     * barcode 스캔
     * @param cbFunc    스캔 결과 callback function
     */
    @JavascriptInterface
    public void scanBarcode(final String cbFunc) {
        SmcLog.info("IMGBRDG", "scanBarcode");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SmcLog.debug("IMGBRDG",
                        "######################### scanBarcode mWebView.getUrl()="+webView.getUrl());
                // Gets the WebView and cbFunc, so the scan result can reach the page after this
                // method has already returned.
                BarcodeHandler.getInstance().scan(activity, webView, cbFunc);
            }
        });
    }

    /**
     * 화면 캡쳐 전송
     */
    @JavascriptInterface
    public void sendScreenShot() {
        SmcLog.info("IMGBRDG", "sendScreenShot");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.sendScreenShot();
            }
        });
    }
}
