/*
 * Receives Firebase data messages, turns them into PushData and hands those with a title to
 * BackgroundNotificationService. Refreshed tokens are forwarded to PushRefreshService.
 * onMessageReceived drops messages outside the notify hours or without data, then calls
 * parsePushData and the isValidPayload check before starting the notification.
 */
package com.samsung.smc.push;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.samsung.smc.SMCApplication;

import app.common.SmcLog;
import notification.PushData;

import java.util.Calendar;
import java.util.Map;

public class PushMsgService extends FirebaseMessagingService {
    private PushData parsePushData(Map<String, String> data) {
        SmcLog.debug("PUSHMSGSVC", "data : " + data.toString());

        final PushData pushData = new PushData();

        // Title, message and url are read only when an "id" key is present. A map without "id"
        // leaves them unset, so onMessageReceived drops it for lack of a title.
        if (data.containsKey("id")) {
            String strPushId = data.get("id");
            try {
                // A non-numeric id such as "abc" falls into the catch and becomes 0 instead of
                // failing the whole message.
                pushData.id = Integer.parseInt(strPushId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                pushData.id = 0;
                SmcLog.debug("PUSHMSGSVC", "force set push id 0");
            }
            pushData.title = data.get("title");
            pushData.message = data.get("message");
            if (!TextUtils.isEmpty(data.get("url"))) {
                pushData.url = data.get("url");
            }
        } else {
            pushData.id = 0;
        }

        // bigImage is read whether or not an id is present; an empty value leaves the field unset.
        if (data.containsKey("bigImage")) {
            String bigImageUrl = data.get("bigImage");
            if (!TextUtils.isEmpty(bigImageUrl)) {
                pushData.bigImage = bigImageUrl;
            }
        }

        return pushData;
    }

    private boolean isWithinNotifyHours() {
        final Calendar currentTime = Calendar.getInstance();

        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, 9);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, 20);
        endTime.set(Calendar.MINUTE, 0);
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);

        // Both bounds are exclusive and use today's date, so 09:00:00.000 and 20:00:00.000 are
        // rejected, while 09:00:01 and 19:59:59 pass.
        return currentTime.after(startTime) && currentTime.before(endTime);
    }

    private boolean isValidPayload(PushData pushData) {
        // Every payload is currently accepted.
        return true;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) {
            SmcLog.warn("PUSHMSGSVC", "remoteMessage is null!!!");
            return;
        }

        final Map<String, String> msg = remoteMessage.getData();
        SmcLog.debug("PUSHMSGSVC", "from : " + remoteMessage.getFrom());

        // The hours check runs before the null-data check, so messages outside the window are
        // dropped without their data being looked at.
        if (!isWithinNotifyHours()) {
            SmcLog.info("PUSHMSGSVC", "No notify because of disabled timezone");
            return;
        }

        SmcLog.debug("PUSHMSGSVC", "IS_SUPPORT_ANYTIME_PUSH : false");

        if (msg == null) {
            SmcLog.warn("PUSHMSGSVC", "payload has no data!!!");
            return;
        }

        final PushData pushData = parsePushData(msg);
        if (!isValidPayload(pushData)) {
            SmcLog.warn("PUSHMSGSVC", "Invalid payload!!!");
            return;
        }

        // A payload with an empty title is dropped with no log.
        if (!TextUtils.isEmpty(pushData.title)) {
            BackgroundNotificationService.start(SMCApplication.getContext(), pushData);
            return;
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        SmcLog.info("PUSHMSGSVC", "onTokenRefresh");

        String newToken = FirebaseInstanceId.getInstance().getToken();
        SmcLog.debug("PUSHMSGSVC", "FCM Token : " + newToken);

        // The token goes to PushRefreshService as the "pushToken" extra, and that service sends it
        // to the server only when a login key is stored.
        Intent intent = new Intent(this, PushRefreshService.class);
        intent.putExtra("pushToken", newToken);
        startService(intent);
    }
}
