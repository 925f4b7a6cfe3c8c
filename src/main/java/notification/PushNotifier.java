/*
 * Turns one PushData into a posted notification. Tapping it starts PushRedirectService with the
 * push's url. show reads the sound preference, picks or creates the matching channel, builds the
 * tap intent, optionally downloads a big picture, and posts under data.id. The picture download
 * blocks the calling thread, so show must not run on the main thread.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import com.samsung.smc.R;
import com.samsung.smc.helper.PrefsHelper;
import com.samsung.smc.push.PushRedirectService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.common.SmcLog;

/**
 * Posts a push message as a notification whose tap starts PushRedirectService with its url. It
 * runs on a worker thread, so the big picture is fetched here.
 */
public class PushNotifier {
    /**
     * There are two channel ids because the sound of an existing channel cannot be changed by the
     * app on Android O and later. Turning the preference on or off switches between the channels
     * instead.
     */
    private static final String CHANNEL_SOUND = "smc_push";
    private static final String CHANNEL_SILENT = "smc_push_silent";

    /**
     * The image is downloaded on the calling thread with 5-second connect and read timeouts. An
     * IOException gives null, and decodeStream also gives null for data that is not an image.
     */
    private Bitmap loadBigImage(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // The stream is closed by try-with-resources, and the finally then disconnects, even
            // when decoding throws.
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            SmcLog.warn("PUSHNOTI", "bigImage not loaded : " + e.getMessage());
            return null;
        }
    }

    public void show(Context context, PushData data) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean sound = PrefsHelper.isNotificationSoundEnabled(context);
        String channelId = sound ? CHANNEL_SOUND : CHANNEL_SILENT;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves its sound and importance as they
            // are, so repeating this call for each push is harmless.
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            if (!sound) {
                // A null sound makes the silent channel play nothing.
                channel.setSound(null, null);
            }
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
            // Before O, sound is set per notification instead of per channel.
            if (sound) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        }

        Intent intent = new Intent(context, PushRedirectService.class);
        intent.putExtra("url", data.url);
        // Using data.id as the request code keeps PendingIntents for different pushes apart.
        // FLAG_UPDATE_CURRENT puts the newest url into a repeated id, and FLAG_IMMUTABLE is
        // required when targeting Android 12 or later.
        PendingIntent tap = PendingIntent.getService(context, data.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setSmallIcon(R.drawable.ic_alert)
                .setContentTitle(data.title)
                .setContentText(data.message)
                .setAutoCancel(true)
                .setContentIntent(tap);

        // When the image is absent or fails to load, the notification is posted as plain text.
        if (!TextUtils.isEmpty(data.bigImage)) {
            Bitmap picture = loadBigImage(data.bigImage);
            if (picture != null) {
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture).setSummaryText(data.message));
            }
        }
        // Posting with data.id means a later push with the same id, say two pushes with id 7,
        // replaces the shown notification.
        manager.notify(data.id, builder.build());
    }
}
