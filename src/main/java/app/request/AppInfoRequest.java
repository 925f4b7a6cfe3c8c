/*
 * Asks the broker's "getAppInfo" call for the current app version, store URL and an integer key,
 * sending only the device unique id. On status 200 the reply is parsed, the version is cached in
 * AppCache and the three values go to the listener. Any other status, a JSON error or a broker
 * failure goes through notifyFailure. cancel() clears the listener and stops the broker.
 */
package app.request;

import android.content.Context;

import com.samsung.smc.R;
import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.DeviceInfo;
import com.samsung.smc.helper.ServiceBrokerHelper;
import com.lansabex.mobile.servicebrokerLib.event.ResponseEvent;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.SmcLog;

public class AppInfoRequest {

    // callback
    public interface AppInfoCallback {
        void onSuccess(String version, int key, String url);
        void onFailure(ResponseEvent event);
    }

    //
    // members
    //
    private final ServiceBrokerHelper broker;
    private AppInfoCallback listener;

    //
    // constructor
    //
    public AppInfoRequest(AppInfoCallback listener) {
        this.broker = new ServiceBrokerHelper();
        this.listener = listener;
    }

    //
    // private methods
    //
    private void notifyFailure(ResponseEvent event) {
        SmcLog.debug("GAI", "Failed to get default info");

        if (listener != null) {
            // A null event is replaced by one with result code -109 and null data, so onFailure
            // never receives null.
            listener.onFailure(event == null ? new ResponseEvent(-109, null) : event);
        }
    }

    //
    // public methods
    //
    public void cancel() {
        SmcLog.debug("GAI", "Cancel to get default info");
        listener = null;
        broker.cancel();
    }

    public void request(final Context context) {
        JSONObject body = new JSONObject();
        try {
            body.put("uniqueKey", DeviceInfo.getInstance().getUniqueId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        broker.request(context, "getAppInfo", body, new ServiceBrokerHelper.ResponseCallback() {
            @Override
            public void onSuccess(ResponseEvent event) {
                try {
                    JSONObject response = new JSONObject(event.getResultData());

                    int status = response.getInt("status");
                    // A non-200 reply is reported as a failure carrying the same event the broker
                    // delivered.
                    if (status != 200) {
                        notifyFailure(event);
                    } else {
                        JSONObject data = response.getJSONObject("data");

                        String version = data.getString("version");
                        // The field name comes from the app_key string resource, and its value
                        // must parse as an int, or the whole reply fails.
                        int key = data.getInt(context.getResources().getString(R.string.app_key));
                        String url = data.getString("storeUrl");
                        SmcLog.debug("GAI", "version|url : " + version + " | " + url);

                        // caching valid version name
                        AppCache.getInstance().setValidVersion(version);

                        // The version is cached before this check, so it is stored even after
                        // cancel() has cleared the listener.
                        if (listener != null) {
                            listener.onSuccess(version, key, url);
                        }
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
