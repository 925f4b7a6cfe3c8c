package com.samsung.smc.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import app.request.AppInfoRequest;
import app.request.PushTokenUpdater;

import com.samsung.smc.helper.AppCache;
import com.lansabex.mobile.servicebrokerLib.event.ResponseEvent;

import app.common.AesCipher;
import app.common.SmcLog;

/**
 * Sends the refreshed push token to the server, but only while a login key is stored. A missing
 * access key is fetched through AppInfoRequest first, before the login key is read.
 */
public class PushRefreshService extends Service {
    /**
     * Overwritten by each start, so a later token replaces an earlier one still pending.
     */
    private String pushToken;

    /**
     * The login key is checked again here because this also runs after the asynchronous app-info
     * request.
     */
    private void registerPush(final int startId) {
        final String loginKey = AppCache.getInstance().getLoginKey(this);
        if (TextUtils.isEmpty(loginKey)) {
            SmcLog.warn("PUSHRFRSHSVC", "No login state, Not registered");
            stopSelf(startId);
            return;
        }

        PushTokenUpdater pushUpdater = new PushTokenUpdater(new PushTokenUpdater.PushTokenCallback() {
            @Override
            public void onSuccess() {
                stopSelf(startId);
            }

            @Override
            public void onFailure() {
                stopSelf(startId);
            }
        });

        pushUpdater.request(this, loginKey, pushToken);
    }

    private void fetchAppInfo(final int startId) {
        AppInfoRequest appInfoRequest = new AppInfoRequest(new AppInfoRequest.AppInfoCallback() {
            @Override
            public void onSuccess(String version, int keyIndex, String storeUrl) {
                // The access key is derived from keyIndex alone; version and storeUrl are not used
                // here.
                AppCache.getInstance().setAccessKey(AesCipher.generateAppKey(keyIndex));
                registerPush(startId);
            }

            @Override
            public void onFailure(ResponseEvent event) {
                SmcLog.debug("PUSHRFRSHSVC", "onGetAppInfoFailed : " + event.getResultCode());
                stopSelf(startId);
            }
        });
        appInfoRequest.request(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        SmcLog.info("PUSHRFRSHSVC", "onStartCommand");

        pushToken = intent.getStringExtra("pushToken");
        // The stored login key decrypts only with the access key, so a missing one is fetched
        // first and registerPush checks the login after it.
        if (TextUtils.isEmpty(AppCache.getInstance().getAccessKey())) {
            fetchAppInfo(startId);
        } else if (AppCache.getInstance().isLoginKeySet(this)) {
            // logged in
            registerPush(startId);
        } else {
            // not logged in, then stop
            SmcLog.info("PUSHRFRSHSVC", "No login, Stop");
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
