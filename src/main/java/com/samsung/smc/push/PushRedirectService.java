/*
 * Opens the app from a notification tap: IntroActivity when the cached access key or valid version
 * is empty, MainActivity otherwise. A non-empty "url" extra is passed along after UrlBuilder turns
 * it into a page URL, and the service stops itself once the activity is started.
 */
package com.samsung.smc.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.UrlBuilder;
import com.samsung.smc.view.IntroActivity;
import com.samsung.smc.view.MainActivity;

import app.common.SmcLog;

public class PushRedirectService extends Service {
    private boolean isSessionMissing() {
        final String accessKey = AppCache.getInstance().getAccessKey();
        final String validVersion = AppCache.getInstance().getValidVersion();
        if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(validVersion)) {
            return true;
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        SmcLog.info("PUSHRCVSVC", "onStartCommand");

        final String targetUrl = intent.getStringExtra("url");

        final Intent startIntent;
        if (isSessionMissing()) {
            startIntent = new Intent(this, IntroActivity.class);
        } else {
            startIntent = new Intent(this, MainActivity.class);
        }

        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP removes
        // activities above an existing instance of the target.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(targetUrl)) {
            startIntent.putExtra("url", UrlBuilder.getPageUrl(this, targetUrl));
        }

        startActivity(startIntent);
        // Stopping by startId ends the service only if no newer start request has arrived.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
