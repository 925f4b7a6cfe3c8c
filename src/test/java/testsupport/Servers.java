/*
 * Shared test setup. It keeps one service-broker server and one upload server on fixed local
 * ports, resets the app's singletons by reflection to mimic a new start, and drives the main
 * looper while waiting for a condition. fresh() is the usual entry point: it stops the old broker,
 * sets an Android id, rebuilds the singletons and starts a new broker. login() then signs in
 * through the app's own request helper and stores the key it gets.
 */
package testsupport;

import android.os.Looper;

import com.lansabex.mobile.servicebrokerLib.ServiceBrokerMobileInfo;
import com.samsung.smc.SMCApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreStandIn;
import sbserver.ServiceBrokerServer;
import sbserver.UploadServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test starts from: the keystore stand-in, the server stand-ins on this machine, the
 * app's singletons as after a fresh start, and a wait that runs the main looper.
 */
public final class Servers {
    public static final int SEMP_PORT = 18080;
    public static final int UPLOAD_PORT = 18443;
    private static ServiceBrokerServer broker;
    private static UploadServer upload;

    /**
     * Each Robolectric sandbox (one per graphics mode here) has its own copy of this class, so the
     * stop of whichever server holds a port is kept JVM-wide, where every sandbox can reach it.
     */
    private static void takePort(String name, Runnable stop) {
        // System properties are shared by every sandbox's copy of this class. Storing each stop
        // under smc.test plus the name, and running whatever stop was there before, frees the port
        // held by another copy.
        Object previous = System.getProperties().put("smc.test." + name, stop);
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
    }

    public static synchronized ServiceBrokerServer broker() throws Exception {
        // Installed on every call, not only when the broker is first made, because another sandbox
        // may have replaced the provider with its own class.
        AndroidKeyStoreStandIn.install();
        if (broker == null) {
            // A no-op goes in first so that the previous holder's stop runs before the new server
            // binds the port. The real stop is stored only once the server exists.
            takePort("broker", () -> { });
            broker = new ServiceBrokerServer(SEMP_PORT);
            takePort("broker", broker::stop);
        }
        return broker;
    }

    public static synchronized UploadServer upload() throws Exception {
        if (upload == null) {
            takePort("upload", () -> { });
            upload = new UploadServer(UPLOAD_PORT, "target/upload-server.p12");
            takePort("upload", upload::stop);
        }
        return upload;
    }

    /** A fresh server state for each test; the app's singletons as after a new start. */
    public static ServiceBrokerServer fresh() throws Exception {
        // Nulling the field makes broker() below create a new server, so no server state survives
        // from the previous test.
        if (broker != null) {
            broker.stop();
            broker = null;
        }
        // A phone always has an Android id (its serial reads "unknown"); Robolectric leaves it unset.
        android.provider.Settings.Secure.putString(SMCApplication.getAppContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5f3c9a2e71b04d68");
        // The singletons are rebuilt after the Android id is set, so any that read it while being
        // constructed see this value.
        restartApp();
        return broker();
    }

    /** The app's singletons as after a new start of the app; what it stored stays. */
    public static void restartApp() throws Exception {
        for (String name : new String[] {"com.samsung.smc.helper.AppCache", "com.samsung.smc.helper.UserRole",
                "com.samsung.smc.helper.DeviceInfo", "app.dialog.BarcodeHandler"}) {
            // Classes whose names end in Handler keep their instance in SingletonHolder, and the
            // others in InstanceHolder. The holder's first declared field is overwritten with a
            // new object made through the private no-arg constructor.
            Class<?> holder = Class.forName(name + (name.endsWith("Handler") ? "$SingletonHolder" : "$InstanceHolder"));
            Field field = holder.getDeclaredFields()[0];
            field.setAccessible(true);
            java.lang.reflect.Constructor<?> constructor = Class.forName(name).getDeclaredConstructor();
            constructor.setAccessible(true);
            field.set(null, constructor.newInstance());
        }
        // The object is built and dropped; only what its constructor does with the context matters
        // here.
        new ServiceBrokerMobileInfo(SMCApplication.getAppContext());
        // FileProvider keeps the first files folder it saw; each test has its own.
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Each pass runs the main looper's due tasks, tests the condition, then sleeps 10 ms so
        // other threads, such as the server's, can progress. After 20 seconds of wall time the
        // test fails.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling continues until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached");
    }

    public static void idleFor(long millis) {
        // Advances the looper clock by millis, running the tasks that fall due in that span,
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Logs in on the server through the app's own request path and keeps the login key as the app does. */
    public static String login(String id, String password) throws Exception {
        android.content.Context context = SMCApplication.getAppContext();
        // The access key is made from the running broker's key index before the login request is
        // sent.
        com.samsung.smc.helper.AppCache.getInstance().setAccessKey(app.common.AesCipher.generateAppKey(broker().getKeyIndex()));
        java.util.concurrent.atomic.AtomicReference<String> key = new java.util.concurrent.atomic.AtomicReference<>();
        org.json.JSONObject params = new org.json.JSONObject().put("id", id).put("password", password);
        // Both callbacks set key: the loginKey on success, or an empty string on failure or
        // unreadable data. So waitFor ends once any response arrives, and an empty string marks a
        // failed login.
        new com.samsung.smc.helper.ServiceBrokerHelper().request(context, "login", params,
                new com.samsung.smc.helper.ServiceBrokerHelper.ResponseCallback() {
                    @Override
                    public void onSuccess(com.lansabex.mobile.servicebrokerLib.event.ResponseEvent event) {
                        try {
                            key.set(new org.json.JSONObject(event.getResultData()).getJSONObject("data").getString("loginKey"));
                        } catch (org.json.JSONException e) {
                            key.set("");
                        }
                    }

                    @Override
                    public void onFailure(com.lansabex.mobile.servicebrokerLib.event.ResponseEvent event) {
                        key.set("");
                    }
                });
        waitFor(() -> key.get() != null);
        // Stored as the app would store it, even when the login failed and the key is empty.
        com.samsung.smc.helper.AppCache.getInstance().setLoginKey(context, key.get());
        return key.get();
    }
}
