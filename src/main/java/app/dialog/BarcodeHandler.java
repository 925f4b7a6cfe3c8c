/*
 * Wraps ZXing for two jobs: generate renders a string as a CODE_128 barcode PNG, and scan opens
 * the scanner screen and later hands the decoded text to a JavaScript callback in a WebView. scan
 * stores the WebView and callback name in the shared singleton, and onScanResult reads them back.
 * Each scan must therefore come before its result, and a second scan replaces the pending
 * callback.
 */
package app.dialog;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.WebView;

import app.common.SmcLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.samsung.smc.helper.JsCallBuilder;
import com.samsung.smc.view.BarcodeActivity;
import com.samsung.smc.view.WebContentActivity;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class BarcodeHandler {
    private String callbackName;
    private WebView webView;

    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * created lazily, and the JVM's class initialization runs it once.
     */
    private static class SingletonHolder {
        public static BarcodeHandler INSTANCE = new BarcodeHandler();
    }

    public byte[] generate(String data) {
        SmcLog.info("BARCODE", "generate");
        byte[] result = null;
        try {
            MultiFormatWriter barcodeWriter = new MultiFormatWriter();
            // The writer is asked for an 840x160 matrix, and the loop below reads exactly that
            // area, painting black for set cells and white otherwise. An encoding failure is
            // caught below, and null is returned instead of image bytes.
            BitMatrix bitMatrix = barcodeWriter.encode(data, BarcodeFormat.CODE_128, 840, 160);

            Bitmap barcodeBitmap = Bitmap.createBitmap(840, 160, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < 840; ++x) {
                for (int y = 0; y < 160; ++y) {
                    barcodeBitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            // The quality argument has no effect for PNG, which is lossless.
            barcodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, bas);
            result = bas.toByteArray();
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void scan(WebContentActivity activity, WebView webView, String callbackName) {
        SmcLog.info("BARCODE", "scan");
        activity.setSuppressResumeCheck(true);
        this.callbackName = callbackName;
        this.webView = webView;
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setCaptureActivity(BarcodeActivity.class);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    public void onScanResult(IntentResult scanResult) {
        SmcLog.info("BARCODE", "scanResult");

        if(scanResult == null) {
            SmcLog.warn("BARCODE", "scanResult is null");
        } else {
            SmcLog.debug("BARCODE", "content : " + scanResult.getContents());
            SmcLog.info("BARCODE", "format name : " + scanResult.getFormatName());

            String results = "";
            // Empty or null content still reaches the callback below as an empty string; only a
            // null scanResult skips the callback.
            if (TextUtils.isEmpty(scanResult.getContents())) {
                SmcLog.warn("BARCODE", "Result doesn't exist!!!");
            } else {
                results = scanResult.getContents();

                SmcLog.debug("BARCODE", String.format(Locale.US, "RESULT : %s \nFORMAT : %s", scanResult.getContents(), scanResult.getFormatName()));
            }

            if (webView != null && !TextUtils.isEmpty(callbackName)) {
                webView.loadUrl(JsCallBuilder.buildStringCall(callbackName, results));
            }

        }
    }

    public static BarcodeHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

}
