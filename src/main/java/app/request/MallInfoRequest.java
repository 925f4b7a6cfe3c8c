/*
 * Fetches a key, a Base64 vector and the user's sequence, name and mobile number from the broker's
 * "getMallIFInfo" call. It passes them, with the caller's product number and name, into
 * buildParam. buildParam joins the fields with colons, encrypts the string through AesCipher and
 * prefixes the result. A status other than 200, a JSON error, a failed encryption or a broker
 * failure all end in notifyFailure, while success delivers only the finished fragment. cancel()
 * clears the listener so that late replies are ignored.
 */
package app.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.samsung.smc.helper.ServiceBrokerHelper;
import com.lansabex.mobile.servicebrokerLib.event.ResponseEvent;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AesCipher;
import app.common.SmcLog;

/**
 * Gets a key and a vector for the logged-in user, then builds an encrypted "&param=" fragment from
 * the user and product fields.
 */
public class MallInfoRequest {

    // callback
    public interface MallInfoCallback {
        void onSuccess(String param);
        void onFailure(ResponseEvent event);
    }

    //
    // members
    //
    private final ServiceBrokerHelper broker;
    /**
     * Not final so that cancel() can clear it; the success and failure paths both test it.
     */
    private MallInfoCallback listener;

    //
    // constructor
    //
    public MallInfoRequest(MallInfoCallback listener) {
        this.broker = new ServiceBrokerHelper();
        this.listener = listener;
    }

    //
    // private methods
    //
    private String encrypt(String data, String key, byte[] vector) {
        // Returns null when AesCipher throws; the cause is only printed, and no parameter is built.
        String encrypted = null;
        try {
            encrypted = AesCipher.encrypt(data, true, key, vector);
        } catch (UnsupportedEncodingException |
                InvalidKeyException |
                NoSuchPaddingException |
                NoSuchAlgorithmException |
                BadPaddingException |
                InvalidAlgorithmParameterException |
                IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    private void notifyFailure(ResponseEvent event) {
        SmcLog.debug("GMI", "Failed to get mall info");

        if (listener != null) {
            // A null event becomes one with result code -109 and null data.
            listener.onFailure(event == null ? new ResponseEvent(-109, null) : event);
        }
    }

    private String buildParam(String key, String vector, int idx, String name, String telNo, String pdNo, String pdNm) {
        // One timestamp feeds both the time field and the last field; r is its last decimal digit,
        // e.g. ts = 1234567 gives r = 7.
        long ts = System.currentTimeMillis();
        long r = ts % 10;
        // smc:[time]:smc.[userSeq]:[name]:[mobileNum]:[pdNo]:[pdNm]:[time % 10]
        StringBuilder builder = new StringBuilder();
        builder.append("smc");
        builder.append(":").append(ts);
        builder.append(":smc").append(".").append(idx);
        builder.append(":").append(name);
        // An empty or null mobile number is replaced by the fixed literal, so the field still has
        // a value.
        builder.append(":").append(TextUtils.isEmpty(telNo) ? "010-0000-0000" : telNo);
        builder.append(":").append(TextUtils.isEmpty(pdNo) ? "" : pdNo);
        // The product name is written only when a product number is present too: pdNo "" with pdNm
        // "TV" gives two empty fields, and the separators stay in place.
        builder.append(":").append(TextUtils.isEmpty(pdNo) || TextUtils.isEmpty(pdNm) ? "" : pdNm);
        builder.append(":").append(r);

        String data = builder.toString();
        SmcLog.debug("GMI", "plain data length : " + data.length());

        // The vector arrives Base64-encoded and is decoded to raw bytes here, while the key is
        // passed on as received.
        String encrypted = encrypt(data, key, Base64.decode(vector, Base64.DEFAULT));
        SmcLog.debug("GMI", "data : " + encrypted);
        // A failed encryption returns null, which request() treats as empty and reports as a
        // failure.
        if (encrypted == null) {
            return null;
        }

        // A fresh builder holds only the prefix and the ciphertext, so the plain string is not
        // part of the result.
        builder = new StringBuilder();
        builder.append("&param=");
        builder.append(encrypted);

        return builder.toString();
    }

    //
    // public methods
    //
    public void cancel() {
        SmcLog.debug("GMI", "Cancel to get mall info");
        listener = null;
        broker.cancel();
    }

    /**
     * pdNo and pdNm are not sent to the server; the callback captures them and uses them unchanged
     * when the reply arrives.
     */
    public void request(Context context, String loginKey, String pdNo, String pdNm) {
        SmcLog.debug("GMI", "Request to get mall info");

        JSONObject body = new JSONObject();

        try {
            body.put("loginKey", loginKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        broker.request(context, "getMallIFInfo", body, new ServiceBrokerHelper.ResponseCallback() {
            @Override
            public void onSuccess(ResponseEvent event) {
                try {
                    JSONObject response = new JSONObject(event.getResultData());

                    int status = response.getInt("status");
                    if (status == 200) {
                        JSONObject data = response.getJSONObject("data");

                        String key = data.getString("key");
                        String vector = data.getString("vector");

                        JSONObject user = data.getJSONObject("user");
                        int idx = user.getInt("userSeq");
                        String name = user.getString("name");
                        String telNo = user.getString("mobileNum");

                        // buildParam runs before the listener check, so encryption still happens
                        // after cancel().
                        String param = buildParam(key, vector, idx, name, telNo, pdNo, pdNm);

                        if (listener != null) {
                            // TextUtils.isEmpty also covers the null that buildParam returns when
                            // encryption fails.
                            if (TextUtils.isEmpty(param)) {
                                notifyFailure(event);
                            } else {
                                listener.onSuccess(param);
                            }
                        }
                    } else {
                        notifyFailure(event);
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
