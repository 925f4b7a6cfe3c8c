/*
 * Sends the login key and a push token to the broker's "updatePushToken" call and reduces the
 * outcome to onSuccess or onFailure, with no detail. Only a parsed reply with status 200 counts as
 * success. Any other status, a JSON error or a broker failure calls onFailure. cancel() clears the
 * listener and stops the broker, so this object fires no callback afterwards.
 */
package app.request;

import android.content.Context;

import com.samsung.smc.helper.ServiceBrokerHelper;
import com.lansabex.mobile.servicebrokerLib.event.ResponseEvent;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.SmcLog;

public class PushTokenUpdater {

    // callback
    public interface PushTokenCallback {
        void onSuccess();
        void onFailure();
    }

    //
    // members
    //
    private final ServiceBrokerHelper broker;
    /**
     * Set to null by cancel(), and each callback path checks it before calling.
     */
    private PushTokenCallback listener;

    //
    // constructor
    //
    public PushTokenUpdater(PushTokenCallback listener) {
        this.broker = new ServiceBrokerHelper();
        this.listener = listener;
    }

    //
    // public method
    //
    public void cancel() {
        SmcLog.debug("UPT", "Cancel update pushToken");
        listener = null;
        broker.cancel();
    }

    public void request(Context context, String loginKey, String pushToken) {
        SmcLog.debug("UPT", "Request update pushToken succeeded");

        JSONObject body = new JSONObject();

        // If put throws, the error is only printed, and the request is still sent with the fields
        // already added.
        try {
            body.put("loginKey", loginKey);
            body.put("pushToken", pushToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        broker.request(context, "updatePushToken", body, new ServiceBrokerHelper.ResponseCallback() {
            @Override
            public void onSuccess(ResponseEvent event) {
                try {
                    JSONObject response = new JSONObject(event.getResultData());
                    int status = response.getInt("status");
                    // The status is only logged, so the listener cannot tell a 500 from a parse
                    // error.
                    if (status != 200) {
                        SmcLog.debug("UPT", "Update pushToken failed : " + status);
                        if (listener != null) {
                            listener.onFailure();
                        }
                    } else {
                        SmcLog.debug("UPT", "Update pushToken succeeded");
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks a status, ends here as a failure.
                    e.printStackTrace();
                    SmcLog.debug("UPT", "Update pushToken failed");
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(ResponseEvent event) {
                // The broker's event is discarded, so callers cannot tell this path from a non-200
                // status.
                SmcLog.debug("UPT", "Failed to update pushToken");
                if (listener != null) {
                    listener.onFailure();
                }
            }
        });
    }
}
