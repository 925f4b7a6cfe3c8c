/*
 * Takes a photo with an external camera app and turns it into upright, downscaled JPEG bytes for a
 * WebView. startCamera creates the target file, keeps its path and content URI in this object,
 * grants matching camera activities access, and launches with request code 103. onCameraResult
 * then revokes the grant and, on success, runs ImageProcessTask on the thread pool. The task reads
 * the EXIF orientation, decodes with subsampling, rotates, scales the longer side to 960 pixels,
 * rewrites the file as JPEG and passes its bytes to the ResultCallback on the main thread; a
 * cancelled capture passes null.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import app.common.SmcLog;
import com.samsung.smc.view.WebContentActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PhotoCapture {
    /**
     * MAX_WIDTH is the target length of the longer side in rotateAndScale; MAX_HEIGHT only feeds
     * the sample size estimate.
     */
    private static int MAX_WIDTH = 960;
    private static int MAX_HEIGHT = 540;
    private final String callbackName;
    private final WebView webView;
    private Uri photoUri;
    private String photoPath;

    public PhotoCapture(WebView webView, String callbackName) {
        this.webView = webView;
        this.callbackName = callbackName;
    }

    private Bitmap loadRotatedBitmap(String path, int maxWidth, int maxHeight) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Any orientation other than the three rotations, including the mirrored values and a
            // missing tag, leaves degree at 0. An IOException while reading the tags gives null,
            // as does an out-of-memory failure inside rotateAndScale.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            SmcLog.debug("CAM", "exif orientation : " + orientation);

            float degree = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    degree = 270;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    degree = 180;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    degree = 90;
                    break;
                }
            }

            return rotateAndScale(path, degree, maxWidth, maxHeight);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static File createImageFile(WebContentActivity activity) {
        // Names have one-second resolution and use the 12-hour hour field with no AM/PM marker.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_hh:mm:ss", Locale.US).format(new Date());

        File photoDir = new File(activity.getFilesDir(), "SMC");
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }

        String imageFileName = timeStamp + ".jpg";
        return new File(photoDir, imageFileName);
    }

    @Deprecated
    public static void scanMedia(WebContentActivity activity, File file) {
        SmcLog.info("CAM", "mediaScan");
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        activity.sendBroadcast(mediaScanIntent);
    }

    private Bitmap rotateAndScale(String path, float degree, int maxWidth, int maxHeight) {
        Matrix matrix = null;
        Bitmap resizedBmp = null;
        Bitmap orgBmp = null;
        Bitmap clippedBmp = null;

        try {
            matrix = new Matrix();
            matrix.postRotate(degree);
            orgBmp = BitmapFactory.decodeFile(path, calculateSampleSize(new File(path), maxWidth, maxHeight));
            // Rotating through the matrix with filtering turns the pixels upright; for degree 0 at
            // full size the platform may return orgBmp itself, which the finally block accounts
            // for.
            resizedBmp = Bitmap.createBitmap(orgBmp, 0, 0, orgBmp.getWidth(), orgBmp.getHeight(), matrix, true);

            int height;
            int width;
            // The longer side becomes 960 and the other side keeps the aspect ratio. Example: a
            // rotated 750x1000 bitmap is portrait, so height = 960 and width = round(960*750/1000)
            // = 720; a 1000x750 one gives 960x720.
            if (resizedBmp.getWidth() > resizedBmp.getHeight()) {
                width = MAX_WIDTH;
                height = Math.round(((float) width * resizedBmp.getHeight()) / resizedBmp.getWidth());
            } else {
                height = MAX_WIDTH;
                width = Math.round(((float) height * resizedBmp.getWidth()) / resizedBmp.getHeight());
            }

            SmcLog.debug("CAM", "scaled : [" + width + ", " +height + "]");
            clippedBmp = Bitmap.createScaledBitmap(resizedBmp, width, height, true);

            return clippedBmp;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            // The equals checks skip recycling when a step handed back its input object, which
            // createBitmap and createScaledBitmap can do; recycling that object would destroy the
            // bitmap still being returned.
            if (orgBmp != null && !orgBmp.equals(resizedBmp)) {
                orgBmp.recycle();
                orgBmp = null;
            }

            if (resizedBmp != null && !resizedBmp.equals(clippedBmp)) {
                resizedBmp.recycle();
                resizedBmp = null;
            }
        }

        return null;
    }

    private BitmapFactory.Options calculateSampleSize(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        bmpOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bmpOptions);

        int bmOptWidth;
        int bmOptHeight;
        // Normalizes the bounds so that bmOptHeight is the longer side and bmOptWidth the shorter,
        // whatever the stored orientation.
        if (bmpOptions.outWidth > bmpOptions.outHeight) {
            bmOptWidth = bmpOptions.outHeight;
            bmOptHeight = bmpOptions.outWidth;
        } else {
            bmOptWidth = bmpOptions.outWidth;
            bmOptHeight = bmpOptions.outHeight;
        }
        SmcLog.debug("CAM", "bmOption [ " + bmOptHeight + " : " + bmOptWidth + " ]");

        // Example with maxWidth 960 and maxHeight 540: a 4000x3000 image gives min(4000/960,
        // 3000/540) = min(4, 5) = 4, kept since even, so it decodes at 1000x750; 3264x2448 gives
        // min(3, 4) = 3, raised to 4. Integer division makes small images give 0, which the
        // decoder treats as 1.
        int sampleSize = Math.min(bmOptHeight / maxWidth, bmOptWidth / maxHeight);
        if (sampleSize % 2 != 0) {
            sampleSize++;
        }
        bmpOptions.inSampleSize = sampleSize;
        SmcLog.debug("CAM", "SampleSize : " + sampleSize);
        bmpOptions.inJustDecodeBounds = false;

        return bmpOptions;
    }

    public void startCamera(WebContentActivity activity) {
        SmcLog.info("CAM", "camera");
        File file = createImageFile(activity);
        this.photoPath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoUri = FileProvider.getUriForFile(activity, "com.samsung.smc.fileprovider", file);
        // The FileProvider URI is reachable only with an explicit grant, so each activity that can
        // handle the capture intent gets read and write access before launch.
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo: resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // EXTRA_OUTPUT makes the camera app write the image into the file at photoPath, which
        // ImageProcessTask later reads.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The result comes back through the activity's onActivityResult with request code 103, and
        // it must lead to onCameraResult on this same object so photoUri and photoPath are still
        // set.
        activity.startActivityForResult(intent, 103);
    }

    public String getCallbackName() {
        return callbackName;
    }

    public void onCameraResult(WebContentActivity activity, int resultCode, Intent data, ResultCallback resultCallback) {
        // The grant is revoked before the result is checked, so access ends whether the capture
        // succeeded or not.
        activity.revokeUriPermission(photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        if (resultCode == Activity.RESULT_OK) {
            new ImageProcessTask(activity, resultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoPath);
        } else {
            resultCallback.onResult(webView, null);
        }
    }

    public interface ResultCallback {
        void onResult(WebView webView, byte[] data);
    }

    /**
     * As a non-static inner class, the task uses the outer object's webView and loadRotatedBitmap;
     * doInBackground expects the photo path as its first argument.
     */
    public class ImageProcessTask extends AsyncTask<String, Void, byte[]> {
        private final ResultCallback callback;
        private final WebContentActivity activity;

        public ImageProcessTask(WebContentActivity activity, ResultCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        protected byte[] doInBackground(String... strings) {
            // The pixels are turned upright here; the JPEG that Bitmap.compress writes carries no
            // orientation tag, so nothing turns them again.
            Bitmap bmp = loadRotatedBitmap(strings[0], MAX_WIDTH, MAX_HEIGHT);
            if (bmp == null) {
                return null;
            }
            File file = new File(strings[0]);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            SmcLog.debug("CAM", "byte size : " + baos.size());

            // The original capture is deleted and replaced at the same path by the compressed
            // JPEG; if opening the file for writing fails, the read-back below finds no file and
            // returns null.
            file.delete();
            bmp.recycle();
            bmp = null;

            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(strings[0]);
                fOut.write(baos.toByteArray());
                fOut.close();
            } catch (FileNotFoundException e) {
                SmcLog.error("CAM", e.getLocalizedMessage());
            } catch (IOException e) {
                SmcLog.error("CAM", e.getLocalizedMessage());
            }

            // Reads the file back, so the returned bytes are what was written.
            file = new File(strings[0]);
            int length = (int) file.length();
            byte[] byteArray = new byte[length];
            try {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                bis.read(byteArray, 0, length);
                bis.close();
            } catch (FileNotFoundException e) {
                SmcLog.error("CAM", e.getLocalizedMessage());
                return null;
            } catch (IOException e) {
                SmcLog.error("CAM", e.getLocalizedMessage());
                return null;
            }

            return byteArray;
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            super.onPostExecute(bytes);
            if (callback != null) {
                callback.onResult(webView, bytes);
            }
        }
    }
}
