/*
 * Sends the login key to the broker's "updatePwdModifyDate" call and tells the listener when the
 * exchange has ended. The reply body is never parsed, so no status is checked. cancel() only
 * clears the listener, and a later reply then reaches no one.
 */
package app.request;

import android.content.Context;

import com.samsung.smc.helper.ServiceBrokerHelper;
import com.lansabex.mobile.servicebrokerLib.event.ResponseEvent;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.SmcLog;

public class PasswordModifyRequest {

    // callback
    public interface PasswordModifyCallback {
        /**
         * Takes no arguments, so callers learn only that the exchange ended.
         */
        void onSuccess();
    }

    //
    // members
    //
    private final ServiceBrokerHelper broker;
    private PasswordModifyCallback listener;

    //
    // constructor
    //
    public PasswordModifyRequest(PasswordModifyCallback listener) {
        this.broker = new ServiceBrokerHelper();
        this.listener = listener;
    }

    //
    // public methods
    //
    public void cancel() {
        SmcLog.debug("PWDMODIFY", "Cancel to change password next time");
        listener = null;
    }

    public void request(Context context, String loginKey) {
        SmcLog.debug("PWDMODIFY", "Request change password next time");

        JSONObject body = new JSONObject();
        // A JSONException is only printed, and the request goes out with an empty body.
        try {
            body.put("loginKey", loginKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        broker.request(context, "updatePwdModifyDate", body, new ServiceBrokerHelper.ResponseCallback() {
            @Override
            public void onSuccess(ResponseEvent event) {
                SmcLog.debug("PWDMODIFY", "Success to change password next time");

                // The event is not read, so any transport success counts here.
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(ResponseEvent event) {
                SmcLog.debug("PWDMODIFY", "Failed to change password next time");

                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }
}
