/*
 * Wraps one PushData for passing as a Serializable extra. data stays null until setData.
 */
package notification;

import java.io.Serializable;

/**
 * Carries one PushData as a Serializable intent extra.
 */
public class PushPayloadWrapper implements Serializable {
    private PushData data;

    public PushData getData() {
        return data;
    }

    public void setData(PushData data) {
        this.data = data;
    }
}
