/*
 * Collects files and form fields from page JavaScript into an UploadTask, then sends them. Calls
 * must come in order: ready first, then any add, remove and putFormField calls, then exec or
 * execSign. Every method except ready only logs an error when no task exists. The task lives in a
 * single field, so a new ready cancels the current task and replaces it with an empty one.
 */
package app.webbridge;

import android.os.AsyncTask;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.samsung.smc.helper.UrlBuilder;
import com.samsung.smc.view.WebContentActivity;

import app.common.SmcLog;
import app.dialog.UploadTask;

/**
 * upload
 */
public class UploadBridge {

    private final WebContentActivity activity;

    private final WebView webView;

    /**
     * Null until the first ready call; each later ready replaces it with a new task instead of
     * resetting it.
     */
    private UploadTask uploader;


    public UploadBridge(final WebContentActivity activity, final WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Uploader 준비
     */
    @JavascriptInterface
    public void ready() {
        // Cancels the previous task, so its files and fields are never carried into the new
        // upload.
        if (uploader != null) {
            uploader.cancelUpload();
        }
        // The task is bound to this WebView, where the upload result is reported through the
        // callback name given to exec.
        uploader = new UploadTask(webView);
    }

    /**
     * 파일 제거
     * @param fileAlias
     */
    @JavascriptInterface
    public void remove(final String fileAlias) {
        if (uploader == null) {
            reportNotReady();
            return;
        }

        uploader.removeFile(fileAlias);
    }

    /**
     * 파일 추가
     * @param fileAlias
     * @param base64Data
     */
    @JavascriptInterface
    public void add(final String fileAlias, final String base64Data) {
        if (uploader == null) {
            reportNotReady();
            return;
        }

        uploader.addFile(fileAlias, base64Data);
    }

    /**
     * form data 추가
     * @param key
     * @param value
     */
    @JavascriptInterface
    public void putFormField(final String key, final String value) {
        if (uploader == null) {
            reportNotReady();
            return;
        }

        uploader.addField(key, value);
    }

    /**
     * 업로드 실행
     * @param callbackFunction
     */
    @JavascriptInterface
    public void exec(final String callbackFunction) {
        SmcLog.debug("UPLOADBRDG", "exec");
        if (uploader == null) {
            reportNotReady();
            return;
        }

        // exec and execSign differ only in which upload URL UrlBuilder supplies.
        String uploadUrl = UrlBuilder.getUploadUrl(activity);
        SmcLog.error("UPLOADBRDG", "uploadUrl:" + uploadUrl + "]");
        // The thread pool executor lets this upload run alongside other AsyncTasks instead of
        // queuing behind them. An AsyncTask executes only once, so each upload needs a fresh ready
        // first.
        uploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uploadUrl, callbackFunction);
    }

    /**
     * 업로드 실행(sign)
     * @param callbackFunction
     */
    @JavascriptInterface
    public void execSign(final String callbackFunction) {
        SmcLog.debug("UPLOADBRDG", "exec");
        if (uploader == null) {
            reportNotReady();
            return;
        }

        // Sign uploads use the URL from getUploadSignUrl; the files and fields collected since
        // ready are the same as for exec.
        String uploadUrl = UrlBuilder.getUploadSignUrl(activity);
        SmcLog.error("UPLOADBRDG", "uploadUrl:" + uploadUrl + "]");
        uploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uploadUrl, callbackFunction);
    }

    /**
     * 업로드 취소
     */
    @JavascriptInterface
    public void cancel() {
        SmcLog.debug("UPLOADBRDG", "cancel");
        if (uploader == null) {
            reportNotReady();
            return;
        }

        // The cancelled task stays in the field, so later add or exec calls still reach it until
        // ready replaces it.
        uploader.cancelUpload();
    }

    /**
     * 업로더 미준비 로그
     */
    private void reportNotReady() {
        SmcLog.error("UPLOADBRDG", "Uploader should to ready");
    }
}
