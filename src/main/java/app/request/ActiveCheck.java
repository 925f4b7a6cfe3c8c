/*
 * Sends the login key and the device unique id to the broker's "active" call, then turns the JSON
 * reply into a status, version, store URL and password-change flag for one ActiveCallback. The
 * version and store URL are read for every status. The user block is read only on status 200,
 * where the role is saved through UserRole and isChangePwd is derived. Parse errors and broker
 * failures both go through notifyFailure. cancel() clears the listener and stops the broker, so
 * later replies reach no one.
 */
package app.request;

import android.content.Context;

import com.samsung.smc.helper.DeviceInfo;
import com.samsung.smc.helper.ServiceBrokerHelper;
import com.samsung.smc.helper.UserRole;
import com.lansabex.mobile.servicebrokerLib.event.ResponseEvent;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.SmcLog;

public class ActiveCheck {

    // callback
    public interface ActiveCallback {
        void onSuccess(int status, String version, String url, boolean isChangePwd);
        void onFailure(ResponseEvent event);
    }

    //
    // members
    //
    private final ServiceBrokerHelper broker;
    /**
     * Not final because cancel() sets it to null, and every callback path checks it before use.
     */
    private ActiveCallback listener;

    //
    // constructor
    //
    public ActiveCheck(ActiveCallback listener) {
        this.broker = new ServiceBrokerHelper();
        this.listener = listener;
    }

    //
    // private methods
    //
    private void notifyFailure(ResponseEvent event) {
        SmcLog.warn("ACTIVE", "Ignored hello [" + ((event == null) ? null : event.getResultCode()) + "]");

        if (listener != null) {
            // without an event, report result code -109
            listener.onFailure(event == null ? new ResponseEvent(-109, null) : event);
        }
    }

    //
    // public methods
    //
    public void cancel() {
        SmcLog.info("ACTIVE", "cancel hello");
        // Cleared before broker.cancel() so that a reply delivered during or after cancellation is
        // dropped.
        listener = null;
        broker.cancel();
    }

    public void request(Context context, String loginKey) {
        // start time, logged on request and on success
        final long start = System.currentTimeMillis();
        SmcLog.info("ACTIVE", "How are you? [ " + start + " ]");

        JSONObject body = new JSONObject();

        // A JSONException here is only printed, and the request is still sent with whatever fields
        // were already put.
        try {
            body.put("loginKey", loginKey);
            body.put("uniqueKey", DeviceInfo.getInstance().getUniqueId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        broker.request(context, "active", body, new ServiceBrokerHelper.ResponseCallback() {
            @Override
            public void onSuccess(ResponseEvent event) {
                try {
                    JSONObject response = new JSONObject(event.getResultData());

                    JSONObject data = response.getJSONObject("data");
                    // Read before the status check, so a reply without data.app fails through
                    // notifyFailure even when the status is not 200.
                    String version = data.getJSONObject("app").getString("version");
                    String url = data.getJSONObject("app").getString("storeUrl");
                    SmcLog.debug("ACTIVE", "version | url : " + version + " | " + url);

                    SmcLog.info("ACTIVE", "valid version : " + version);

                    int status = response.getInt("status");
                    boolean isChangePwd = false;
                    // Any other status still reaches onSuccess, with isChangePwd left false, so
                    // callers must check status themselves.
                    if (status == 200) {
                        SmcLog.info("ACTIVE", "Fine thanks [ " + start + " ]");

                        JSONObject user = data.getJSONObject("user");

                        // save role
                        UserRole.getInstance().parseRole(user);

                        // Only "Y" in any case gives true: "y" gives true, "N" gives false. A
                        // missing key throws after the role has already been saved.
                        String isChangePwdStr = user.getString("isChangePwd");
                        isChangePwd = "Y".equalsIgnoreCase(isChangePwdStr);
                    }
                    if (listener != null) {
                        listener.onSuccess(status, version, url, isChangePwd);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyFailure(event);
                }
            }

            @Override
            public void onFailure(ResponseEvent event) {
                notifyFailure(event);
            }
        });
    }
}
