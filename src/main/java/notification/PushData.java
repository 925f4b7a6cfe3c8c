/*
 * One push message's fields, Serializable so it can travel inside an intent extra.
 */
package notification;

import java.io.Serializable;

/**
 * One push message as PushMsgService reads it.
 */
public class PushData implements Serializable {
    /**
     * Also used by PushNotifier as the notification id and the PendingIntent request code.
     */
    public int id;
    public String title;
    public String message;
    public String url;
    public String bigImage;
}
