package com.samsung.smc.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.samsung.smc.SMCApplication;

import notification.PushData;
import notification.PushNotifier;
import notification.PushPayloadWrapper;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BackgroundNotificationService extends IntentService {
    /**
     * Intents with any other action are ignored by onHandleIntent.
     */
    private static final String ACTION_BACKGROUND = "com.samsung.smc.push.action.BackgroundNotification";

    private static final String EXTRA_PAYLOAD = "com.samsung.smc.push.extra.PARAM1";

    public BackgroundNotificationService() {
        super("BackgroundNotificationService");
    }

    private void showNotification(PushData notificationData) {
        PushNotifier notifier = new PushNotifier();
        notifier.show(SMCApplication.getContext(), notificationData);
    }

    /**
     * Starts this service to show a notification for the given push data. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void start(Context context, PushData notificationData) {
        // PushData is wrapped so it can travel as a Serializable extra; onHandleIntent casts it
        // back to PushPayloadWrapper.
        PushPayloadWrapper payload = new PushPayloadWrapper();
        payload.setData(notificationData);

        Intent intent = new Intent(context, BackgroundNotificationService.class);
        intent.setAction(ACTION_BACKGROUND);
        intent.putExtra(EXTRA_PAYLOAD, payload);
        context.startService(intent);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so notifications are posted
     * in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_BACKGROUND.equals(action)) {
                // Only start() builds this action, and it always puts the wrapper under
                // EXTRA_PAYLOAD.
                final PushPayloadWrapper payloadWrapper = (PushPayloadWrapper) intent.getSerializableExtra(EXTRA_PAYLOAD);
                showNotification(payloadWrapper.getData());
            }
        }
    }

}
