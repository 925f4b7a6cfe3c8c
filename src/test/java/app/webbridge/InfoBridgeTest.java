/*
 * Checks the INFO bridge's download, location, device, browser, settings, cache and sound calls on
 * a LoginActivity's WebView. Permissions, location fixes, the device id and the download queue are
 * controlled through Robolectric shadows on the application, so each test decides what the bridge
 * sees. Several calls read what an earlier call in the same test wrote, such as a setting or cache
 * entry, so the order of steps within a test matters.
 */
package app.webbridge;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.samsung.smc.view.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The INFO bridge. */
@RunWith(RobolectricTestRunner.class)
public class InfoBridgeTest {
    private LoginActivity activity;
    private InfoBridge info;
    /**
     * Permissions are granted and system services shadowed on the application, which the activity
     * and the bridge share.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        Servers.fresh();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        info = (InfoBridge) shadowOf(activity.getWebView()).getJavascriptInterface("INFO");
    }

    @Test
    public void downloadFileEnqueuesWithTheDefaultName() {
        // An empty name makes the bridge use "download" with the URL's extension: menu.jpg is
        // saved as download.jpg in the public Downloads directory.
        info.downloadFile("https://127.0.0.1/files/menu.jpg", "");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        // Exactly one request shows the call enqueues once.
        assertEquals(1, shadow.getRequestCount());
        DownloadManager.Request request = shadow.getRequest(0);
        assertEquals(Uri.parse("https://127.0.0.1/files/menu.jpg"), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/download.jpg"));
    }

    @Test
    public void currentLocationIsEmptyWithoutAFixAndGivesLatLngWithOne() throws Exception {
        // With no permission and no fix, the answer is an empty JSON object rather than null or an
        // error.
        assertEquals("{}", info.getCurrentLocation());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled as well as given a last known location before the bridge reads
        // it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        JSONObject location = new JSONObject(info.getCurrentLocation());
        // Coordinates come back as JSON numbers under latitude and longitude and are compared
        // within a small tolerance.
        assertEquals(37.5665, location.getDouble("latitude"), 1e-9);
        assertEquals(126.978, location.getDouble("longitude"), 1e-9);
    }

    @Test
    public void deviceInfoWithoutPhoneStateGivesImeiMinus1AndAsks() throws Exception {
        // -1 here while READ_PHONE_STATE is missing; 0 once it is granted.
        assertEquals(-1, info.getDeviceInfoPermission());
        JSONObject device = new JSONObject(info.getDeviceInfo());
        // Without the permission, imei is the string "-1" while push token and model are still
        // filled in.
        assertEquals("-1", device.getString("imei"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.getString("pushToken"));
        assertEquals(android.os.Build.MODEL, device.getString("model"));
        // Asking for device info without the permission also requests it, with request code 304.
        assertEquals(304, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Gives the TelephonyManager a device id for the bridge to report as imei.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals(0, info.getDeviceInfoPermission());
        assertEquals("356938035643809", new JSONObject(info.getDeviceInfo()).getString("imei"));
    }

    @Test
    public void requestDeviceInfoPermissionAsksOnlyWithoutIt() {
        // The permission hasn't been granted at this point, so the bridge asks for
        // READ_PHONE_STATE.
        info.requestDeviceInfoPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void deviceFactsSettingsCacheAndSound() {
        // The serial reads "unknown", as on current phones, so the id comes from the Android id.
        assertEquals("MA5f3c9a2e71b04d68", info.getUniqueId());
        assertEquals("2.1.0", info.getVersion());
        // The test environment's default network isn't Wi-Fi, so this reads false.
        assertFalse(info.isWifiConnected());

        // Opens the URL in an outside browser through a plain ACTION_VIEW intent.
        info.openAppBrower("https://127.0.0.1/notice");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://127.0.0.1/notice", view.getDataString());

        // An unknown setting reads as an empty string, while an unknown cache key reads as null.
        assertEquals("", info.getSetting("theme"));
        info.setSetting("theme", "dark");
        assertEquals("dark", info.getSetting("theme"));
        assertNull(info.getCache("menu"));
        info.setCache("menu", "[1,2]");
        assertEquals("[1,2]", info.getCache("menu"));
        // Notification sound reads as enabled until it is turned off.
        assertTrue(info.isNotificatoinSoundEnabled());
        info.setNotificationSoundEnabled(false);
        assertFalse(info.isNotificatoinSoundEnabled());
    }
}
