/*
 * Answers page JavaScript about the device and the app, and stores settings and cache values on
 * its behalf. It also starts downloads, in-app or external browser views, and permission requests.
 * Results go back as strings, booleans or ints, with structured data serialised as JSON text.
 * Permission requests never wait for the user, so a page should call requestDeviceInfoPermission
 * and confirm through getDeviceInfoPermission before getDeviceInfo. Otherwise getDeviceInfo
 * reports an imei of "-1". Settings go through PrefsHelper, while cache values go to the AppCache
 * singleton.
 */
package app.webbridge;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.firebase.iid.FirebaseInstanceId;
import com.samsung.smc.SMCApplication;
import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.DeviceInfo;
import com.samsung.smc.helper.PrefsHelper;
import com.samsung.smc.view.BrowserActivity;
import com.samsung.smc.view.WebContentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.SmcLog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

/**
 * info
 * 정보성 js bridge
 */
public class InfoBridge {

    private final WebContentActivity activity;


    public InfoBridge(final WebContentActivity activity) {
        this.activity = activity;
    }

    /**
     * WebView에서 파일 다운로드 요청 처리.
     * @param downloadUrl     다운로드 요청 Url
     * @param fileName  저장 file name(optional)
     */
    @JavascriptInterface
    public void downloadFile(String downloadUrl, String fileName) {
        // DownloadManager.Request accepts only http and https URIs and throws
        // IllegalArgumentException for any other scheme, which ends this call.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // When fileName is null or empty, the file is saved as download.jpg in the public
        // Downloads directory, whatever its real content is.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                TextUtils.isEmpty(fileName) ? "download.jpg" : fileName);
        DownloadManager manager =
                (DownloadManager) SMCApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
        // The download id returned by enqueue is discarded, so the page cannot follow the
        // download; only the completion notification reports it.
        manager.enqueue(request);
    }

    /**
     * 현재 위치 정보 수집
     * @return  현재 위치의 lat, lng 정보를 json 형태로 전달.
     */
    @JavascriptInterface
    public String getCurrentLocation() {
        SmcLog.info("INFOBRDG", "################### getCurrentLocation called.");

        final JSONObject data = new JSONObject();
        try {
            // Uses the activity's last known location and requests no new fix, so the value may be
            // stale or null.
            final Location location = activity.getLastKnownLocation();
            // With no location, the result is the empty object "{}" rather than null, so callers
            // must check that the keys are present.
            if (location != null) {
                data.put("latitude", location.getLatitude());
                data.put("longitude", location.getLongitude());
            }
        } catch (JSONException e) {
            SmcLog.info("INFOBRDG", e.getLocalizedMessage());
        }
        return data.toString();
    }

    /**
     * 기기정보 수집
     * @return  release version, version sdk, brand, device, model, manufacturer, product, push token, serial number, imei
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        SmcLog.info("INFOBRDG", "getDeviceInfo");

        final JSONObject data = new JSONObject();
        try {
            data.put("versionRelease", Build.VERSION.RELEASE);
            data.put("versionSDK", Build.VERSION.SDK_INT);
            data.put("brand", Build.BRAND);
            data.put("device", Build.DEVICE);
            data.put("model", Build.MODEL);
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("product", Build.PRODUCT);
            // When getToken returns null, the pushToken key is left out, because JSONObject.put
            // with a null value removes the name.
            data.put("pushToken", FirebaseInstanceId.getInstance().getToken());
            // If this reflective read fails, the generic catch below takes over, and serialNumber
            // and imei are both missing from the result.
            data.put("serialNumber", (String) Build.class.getField("SERIAL").get(null));

            // "-1" is what the page receives whenever READ_PHONE_STATE is not granted at the
            // moment of the call.
            String imei = "-1";
            if (PermissionChecker.checkSelfPermission(SMCApplication.getInstance(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Only starts the permission dialog. The answer arrives later in the activity with
                // request code 304, so this call still returns imei "-1".
                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_PHONE_STATE}, 304);
            } else {
                final TelephonyManager telephonyManager =
                        (TelephonyManager)SMCApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager.getDeviceId();
            }
            data.put("imei", imei);
        } catch (JSONException e) {
            SmcLog.error("INFOBRDG", e.getLocalizedMessage());

        } catch (Exception e) {
            SmcLog.error("INFOBRDG", e.getLocalizedMessage());
        }

        return data.toString();
    }

    /**
     * 기기정보 수집 권한 확인
     * @return  Manifest.permission.READ_PHONE_STATE 권한 확인 결과
     */
    @JavascriptInterface
    public int getDeviceInfoPermission() {
        SmcLog.info("INFOBRDG", "getDeviceInfoPermission");
        SmcLog.info("INFOBRDG", "onPermission PhoneState getDeviceInfoPermission ################### 0000");
        SmcLog.info("INFOBRDG", "onPermission PhoneState getDeviceInfoPermission ################### 2222" + PermissionChecker.checkSelfPermission(SMCApplication.getInstance(), Manifest.permission.READ_PHONE_STATE));
        // Returns PermissionChecker's raw int: PERMISSION_GRANTED is 0, and the denied results are
        // negative.
        return  PermissionChecker.checkSelfPermission(SMCApplication.getInstance(), Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * 기기정보 수집 권한(Manifest.permission.READ_PHONE_STATE)이 없으면 요청
     */
    @JavascriptInterface
    public void requestDeviceInfoPermission() {
        SmcLog.info("INFOBRDG", "getDeviceInfoPermission");
        SmcLog.info("INFOBRDG", "onPermission PhoneState getDeviceInfoPermission ################### 3333");
        try {
            if (PermissionChecker.checkSelfPermission(SMCApplication.getInstance(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                SmcLog.info("INFOBRDG", "onPermission PhoneState getDeviceInfoPermission ################### 4444");
                // Asynchronous: the log line below shows the permission state at call time, not
                // the user's answer.
                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_PHONE_STATE}, 304);
            }
        } catch (Exception e){
            SmcLog.error("INFOBRDG", e.getLocalizedMessage());
        }

        SmcLog.info("INFOBRDG", "onPermission PhoneState getDeviceInfoPermission ################### 5555" + PermissionChecker.checkSelfPermission(SMCApplication.getInstance(), Manifest.permission.READ_PHONE_STATE));
    }


    /**
     * 기기 고유 id 수집
     * @return
     */
    @JavascriptInterface
    public String getUniqueId() {
        SmcLog.info("INFOBRDG", "getUniqueId");
        return DeviceInfo.getInstance().getUniqueId(activity);
    }

    /**
     * Wifi 연결 확인
     * @return  true - connected, otherwise false
     */
    @JavascriptInterface
    public boolean isWifiConnected() {
        SmcLog.info("INFOBRDG", "isWifiConnected");
        return DeviceInfo.getInstance().isWifiConnected(activity);
    }

    /**
     * 외부 WebView 화면에 오픈 처리.
     * @param url 오픈할 distUrl (필수)
     */
    @JavascriptInterface
    public void loadUrlWithWebView(String url) {
        // A null or empty URL is ignored without any log or error.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra("url", url);
        // Starts BrowserActivity directly on the calling bridge thread. The URL travels in the
        // "url" extra.
        activity.startActivity(intent);
    }

    /**
     * 외부 Browser 화면에 오픈 처리.
     * @param url 오픈할 distUrl (필수)
     */
    @JavascriptInterface
    public void openAppBrower(String url) {
        SmcLog.info("INFOBRDG", "openBrower");
        // Unlike loadUrlWithWebView there is no empty check. A URI that no app can handle only
        // logs a warning.
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            SmcLog.warn("INFOBRDG", "no app for the url");
        }
    }

    /**
     * 현재 버전 수집
     * @return
     */
    @JavascriptInterface
    public String getVersion() {
        SmcLog.info("INFOBRDG", "getVersion");
        return DeviceInfo.getInstance().getVersionName(activity);
    }

    /**
     * 개별 설정값 가져오기
     * @param name  설정명
     * @return
     */
    @JavascriptInterface
    public String getSetting(String name) {
        SmcLog.info("INFOBRDG", "getSetting");
        // Reads a setting by name through PrefsHelper, the store that setSetting writes to.
        return PrefsHelper.getSetting(activity, name);
    }

    /**
     * 개별 설정값 저장하기
     * @param name  설정명
     * @param value 설정값
     */
    @JavascriptInterface
    public void setSetting(String name, String value) {
        SmcLog.info("INFOBRDG", "setSetting");
        PrefsHelper.setSetting(activity, name, value);
    }

    /**
     * 캐시값 가져오기
     * @param name  캐시명
     * @return
     */
    @JavascriptInterface
    public String getCache(String name) {
        SmcLog.info("INFOBRDG", "getCache");
        // AppCache is a singleton, so values set through setCache are visible to every caller of
        // getCache, whichever bridge instance is used.
        return AppCache.getInstance().getCache(name);
    }

    /**
     * 캐시값 저장하기
     * @param name  캐시명
     * @param value 캐시값
     */
    @JavascriptInterface
    public void setCache(String name, String value) {
        SmcLog.info("INFOBRDG", "setCache");
        AppCache.getInstance().putCache(name, value);
        // The value itself is written to the debug log.
        SmcLog.debug("INFOBRDG", "setCache[ " + name + " ] " + value);
    }

    /**
     * 알림음 사용 여부 설정
     * @param enable 알림음 사용 여부
     */
    @JavascriptInterface
    public void setNotificationSoundEnabled(boolean enable) {
        // Shares its store with isNotificatoinSoundEnabled, which reads the same PrefsHelper flag.
        PrefsHelper.setNotificationSoundEnabled(activity, enable);
    }

    /**
     * 알림음 사용 여부 확인
     * @return
     */
    @JavascriptInterface
    public boolean isNotificatoinSoundEnabled() {
        return PrefsHelper.isNotificationSoundEnabled(activity);
    }
}
