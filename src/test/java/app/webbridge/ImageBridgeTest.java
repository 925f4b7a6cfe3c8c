/*
 * Exercises the IMG bridge of a LoginActivity's WebView: the scanner round trip, barcode image
 * generation, camera capture and screenshot sharing. Results reach the page as javascript: URLs
 * loaded into the WebView, so tests read the last loaded URL to see what the page was handed.
 * Native graphics mode is on so bitmaps really encode and decode, which lets the tests check pixel
 * sizes and read the barcode back with ZXing. Camera and screenshot files live in files/SMC and
 * are found through the last path segment of the file provider URI.
 */
package app.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.samsung.smc.view.BarcodeActivity;
import com.samsung.smc.view.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The IMG bridge's scanner, barcode image, camera and screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageBridgeTest {
    private LoginActivity activity;
    private ImageBridge img;

    @Before
    public void setUp() throws Exception {
        Servers.fresh();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        img = (ImageBridge) shadowOf(activity.getWebView()).getJavascriptInterface("IMG");
    }

    private String lastUrl() {
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void scanOpensTheScannerAndHandsItsResultToTheCallback() {
        // scanBarcode takes the name of the JavaScript function that will receive the scanned
        // text.
        img.scanBarcode("onScan");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner is started with ZXing's IntentIntegrator request code rather than a code of
        // the bridge's own.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

        // Builds the result extras a ZXing scan returns; the scanned text reaches the callback as
        // a quoted string argument.
        Intent result = new Intent().putExtra("SCAN_RESULT", "8801234567893").putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result);
        assertEquals("javascript:onScan('8801234567893');", lastUrl());

        img.scanBarcode("onScan");
        scan = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel still calls the callback, with an empty string, so the page gets an answer
        // either way.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:onScan('');", lastUrl());
    }

    @Test
    public void generatedBarcodeIsACode128PngThatDecodesToTheNumber() throws Exception {
        // The barcode comes back inline as a PNG data URL, not as a file.
        String dataUrl = img.generateBarcode("SMC-0012345");
        assertTrue(dataUrl.startsWith("data:image/png;base64,"));
        byte[] png = Base64.decode(dataUrl.substring("data:image/png;base64,".length()), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // For this 11-character value the image is 840 by 160 pixels.
        assertEquals(840, bitmap.getWidth());
        assertEquals(160, bitmap.getHeight());
        int[] pixels = new int[840 * 160];
        bitmap.getPixels(pixels, 0, 840, 0, 0, 840, 160);
        // The pixels go through ZXing's hybrid binarizer and reader to prove the image decodes
        // back to the input as Code 128.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(840, 160, pixels)));
        com.google.zxing.Result decoded = new MultiFormatReader().decode(binary);
        assertEquals("SMC-0012345", decoded.getText());
        assertEquals(com.google.zxing.BarcodeFormat.CODE_128, decoded.getBarcodeFormat());
    }

    private File fileOf(Uri uri) {
        // The provider URI's last segment is the file name inside files/SMC, so the test reads and
        // writes the same file the bridge uses.
        return new File(new File(activity.getFilesDir(), "SMC"), uri.getLastPathSegment());
    }

    @Test
    public void cameraPhotoIsTurnedByExifScaledTo960AndHandedToTheCallback() throws Exception {
        img.camera("onPhoto");
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // Capture uses request code 103 and hands the camera a file provider URI as EXTRA_OUTPUT,
        // so the photo lands in that file.
        assertEquals(103, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.samsung.smc.fileprovider", output.getAuthority());

        File photo = fileOf(output);
        // The test plays the camera's part: it writes a 2000 by 1000 red JPEG to the output file
        // and tags it ROTATE_90, so the upright photo is 1000 wide and 2000 high.
        Bitmap taken = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        taken.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            taken.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // The result data is null because with EXTRA_OUTPUT the photo is in the file, not in the
        // intent.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The photo is processed in the background, so the test polls until the onPhoto call
        // appears.
        Servers.waitFor(() -> lastUrl() != null && lastUrl().startsWith("javascript:onPhoto('"));
        // Drops the prefix and the closing "');" (three characters), leaving only the base64 JPEG.
        String base64 = lastUrl().substring("javascript:onPhoto('".length(), lastUrl().length() - 3);
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // After turning, 1000 by 2000 is scaled so the longer side is 960: 2000 becomes 960 and
        // 1000 becomes 480.
        assertEquals(480, sent.getWidth());
        assertEquals(960, sent.getHeight());
        int orientation = new ExifInterface(new java.io.ByteArrayInputStream(jpeg))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // The pixels are already upright, so the sent JPEG must carry no rotation tag or the page
        // would turn it a second time.
        assertTrue(orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_UNDEFINED);
    }

    @Test
    public void cancelledCameraCallsNothing() {
        String before = lastUrl();
        img.camera("onPhoto");
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture loads nothing, so the last URL is unchanged.
        assertEquals(before, lastUrl());
    }

    @Test
    public void screenshotIsSavedUnderSmcAndShared() {
        // sendScreenShot writes a JPEG of the screen to files/SMC and opens a share chooser for
        // it.
        img.sendScreenShot();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.samsung.smc.fileprovider", shared.getAuthority());
        File file = fileOf(shared);
        assertTrue(file.length() > 0);
        Bitmap screen = BitmapFactory.decodeFile(file.getPath());
        // The width matches the decor view's, so the whole window is captured, not only the
        // WebView.
        assertEquals(activity.getWindow().getDecorView().getWidth(), screen.getWidth());
        // Only the chooser is started, not a second activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
