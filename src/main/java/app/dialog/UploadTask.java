/*
 * Builds a multipart/form-data POST from text fields and Base64-encoded JPEG files, sends it on a
 * background thread, and passes the response text to a JavaScript callback in the WebView. Callers
 * add parts with addField and addFile before executing with the URL and callback name. upload
 * writes every field, then every file, then the closing boundary. onPostExecute strips the
 * response before the callback runs, and cancelUpload clears the callback and pending files.
 */
package app.dialog;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.util.Pair;

import app.common.SmcLog;
import com.samsung.smc.helper.JsCallBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadTask extends AsyncTask<String, Void, String> {
    private static String TAG = "SMCUPLOADER";
    private static String LINE_END = "\r\n";
    private static String TWO_HYPHENS = "--";
    /**
     * Each part starts with two hyphens and this boundary, and the body ends with the boundary
     * followed by two more hyphens; it must match the Content-Type header.
     */
    private static String BOUNDARY = "____________WebkitFormBoundary____________";
    private static String FIELD_NAME = "file";
    private static String DISPOSITION_FORMAT = "Content-Disposition: form-data; name=\"%s\"";
    private String callbackName;
    private final WebView webView;

    /**
     * Pairs of file name and Base64 text; names may repeat, and the list keeps insertion order.
     */
    private final List<Pair<String, String>> fileParts = new ArrayList<>();
    /**
     * ConcurrentHashMap keeps no insertion order, so fields are written in map order; a null name
     * or value throws NullPointerException, and adding a name again replaces its value.
     */
    private final Map<String, String> formFields = new ConcurrentHashMap<>();

    public UploadTask(WebView webView) {
        this.webView = webView;
        fileParts.clear();
        formFields.clear();
    }

    private String readResponse(HttpURLConnection conn) {
        String str = "";

        try {
            // Read to the end of the stream and decoded with the platform default charset.
            DataInputStream dis = new DataInputStream(conn.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int length;
            while ((length = dis.read(bytes, 0, 1024)) != -1) {
                out.write(bytes, 0, length);
            }
            dis.close();

            str = out.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return str;
    }

    private void logUpload(String msg) {
        SmcLog.debug(TAG, "**UPLOAD** " + msg);
    }

    private String upload(String url) {
        String strResultMsg = null;
        try {
            logUpload(url);
            URL requestUrl = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            logUpload("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            logUpload("Connection:Keep-Alive");

            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            logUpload("Content-Type:multipart/form-data;boundary=" + BOUNDARY);

            conn.connect();

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            // Each write method catches its own IOException, so a failed part does not stop the
            // parts after it.
            for (Map.Entry<String, String> pairs : formFields.entrySet()) {
                writeFormField(dos, pairs.getKey(), pairs.getValue());
            }

            for (Pair<String, String> part : fileParts) {
                // The Base64 text is decoded only here, on the background thread; text that is not
                // valid Base64 throws IllegalArgumentException, which is not caught.
                writeFilePart(dos, part.first, Base64.decode(part.second, Base64.DEFAULT));
            }

            dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);
            logUpload(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS);

            dos.flush();
            dos.close();

            // The body is read before the status code. For an error status getInputStream throws,
            // readResponse returns an empty string, and getResponseCode still gives the code. A
            // failure before this point leaves the result null.
            strResultMsg = readResponse(conn);

            int code = conn.getResponseCode();
            SmcLog.debug(TAG, "RSP[" + code + "] : " + strResultMsg);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return strResultMsg;
    }

    private void writeFilePart(DataOutputStream dos, String filename, byte[] bytes) {
        try {
            dos.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
            logUpload(TWO_HYPHENS + BOUNDARY);

            String disposition = String.format(Locale.US, DISPOSITION_FORMAT, FIELD_NAME);
            // The disposition is encoded as UTF-8 because writeBytes keeps only the low byte of
            // each char and would garble non-ASCII file names; the fixed ASCII lines use
            // writeBytes.
            String strTemp =  disposition + ";filename=\"" + filename + "\"" + LINE_END;
            dos.write(strTemp.getBytes(StandardCharsets.UTF_8));
            logUpload(disposition + ";filename=\"" + filename + "\"");

            strTemp = "Content-Type: image/jpeg" + LINE_END;
            dos.writeBytes(strTemp);
            logUpload("Content-Type: image/jpeg");

            dos.writeBytes(LINE_END);
            logUpload(LINE_END);

            InputStream is = new ByteArrayInputStream(bytes);

            // Copies in chunks of up to 1024 bytes, sizing each chunk by the bytes left. Example
            // for 2500 bytes: 1024, 1024, then 452; the next size is 0, read returns 0, and the
            // loop ends. Empty input writes nothing.
            int bufferSize = Math.min(is.available(), 1024);
            byte[] buffer = new byte[bufferSize];

            while (is.read(buffer, 0, bufferSize) > 0) {
                dos.write(buffer, 0, bufferSize);
                logUpload(Arrays.toString(buffer));
                bufferSize = Math.min(is.available(), 1024);
            }

            dos.writeBytes(LINE_END);
            logUpload("");

            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeFormField(DataOutputStream dos, String fieldName, String fieldValue){
        try{
            dos.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
            logUpload(TWO_HYPHENS + BOUNDARY);
            String disposition = String.format(Locale.US, DISPOSITION_FORMAT, fieldName);
            dos.write((disposition + LINE_END).getBytes(StandardCharsets.UTF_8));
            logUpload(disposition);
            dos.writeBytes(LINE_END);
            logUpload("");
            dos.write(fieldValue.getBytes(StandardCharsets.UTF_8));
            logUpload(fieldValue);
            dos.writeBytes(LINE_END);
            logUpload("");

        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addFile(String name, String data) {
        fileParts.add(new Pair<String, String>(name, data));
    }

    public void cancelUpload() {
        SmcLog.debug(TAG, "cancel");
        // After cancel, the AsyncTask calls onCancelled instead of onPostExecute; the nulled name
        // also fails the check there.
        callbackName = null;
        cancel(true);

        if(fileParts != null && !fileParts.isEmpty()) {
            fileParts.clear();
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        // strings[0] is the URL and strings[1] the callback name; callbackName is set here on the
        // background thread and read in onPostExecute on the main thread.
        callbackName = strings[1];
        return upload(strings[0]);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        if (webView != null && !TextUtils.isEmpty(callbackName)) {
            String validResult = s;

            if (s != null) {
                // All single quotes are removed. Then every match of the pattern (a backslash, any
                // one character, a space) is replaced by one space. Example: a\n b, where a
                // backslash, n and a space follow the a, becomes a b.
                validResult = s.replaceAll("\'","");

                Pattern spacePattern = Pattern.compile("\\\\.\\040");
                Matcher matcher = spacePattern.matcher(validResult);
                validResult = matcher.replaceAll(" ");
            }

            SmcLog.debug(TAG, "validResult : " + validResult);
            // evaluateJavascript must run on the main thread, which onPostExecute does; the
            // ValueCallback only logs the script's result.
            webView.evaluateJavascript(JsCallBuilder.buildStringCall(callbackName, validResult), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    SmcLog.debug(TAG, value);
                }
            });
        } else {
            SmcLog.warn(TAG, "Exception occured, Invalid callback object!!!");
        }
    }

    public void addField(String name, String value) {
        formFields.put(name, value);
    }

    /**
     * Removes every pending file whose name equals id, not only the first.
     */
    public void removeFile(String id) {
        Iterator<Pair<String, String>> iterator = fileParts.iterator();
        while (iterator.hasNext()) {
            if (id.equals(iterator.next().first)) {
                iterator.remove();
            }
        }
    }
}
