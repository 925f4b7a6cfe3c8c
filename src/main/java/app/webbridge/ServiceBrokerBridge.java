/*
 * Runs service-broker requests for page JavaScript, with one ServiceBrokerHelper per request
 * token. A page may first call setProtocol and setTimeout with a token to configure that helper,
 * then call request with the same token. Each result is delivered by calling the named JavaScript
 * function with the token, the result code and the Base64 result data. The helper is dropped after
 * that call. Successful responses are also checked for login role data, and for a cache flag that
 * can clear the WebView cache.
 */
package app.webbridge;

import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.samsung.smc.R;
import com.samsung.smc.component.SMCWebView;
import com.samsung.smc.helper.JsCallBuilder;
import com.samsung.smc.helper.PrefsHelper;
import com.samsung.smc.helper.ServiceBrokerHelper;
import com.samsung.smc.helper.UserRole;
import com.samsung.smc.view.WebContentActivity;
import com.lansabex.mobile.servicebrokerLib.event.ResponseEvent;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.SmcLog;

/**
 * service broker
 */
public class ServiceBrokerBridge {

    private final WebContentActivity activity;

    private final SMCWebView webView;

    /**
     * Keyed by request token. Entries are created on first use by any public method and removed
     * only in sendCallback, so a token that is configured but never requested stays in the map.
     */
    private final ConcurrentHashMap<String, ServiceBrokerHelper> helperMap = new ConcurrentHashMap<String, ServiceBrokerHelper>();

    /**
     * Single shared response used when param is not valid JSON; the page receives its result code
     * with null data.
     */
    private static final ResponseEvent errorEvent = new ResponseEvent(-109, null);


    public ServiceBrokerBridge(final WebContentActivity activity, final SMCWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * base64 인코딩
     * @param msg
     * @return
     */
    private String encodeBase64(String msg) {
        // NO_WRAP keeps the encoded text on one line, so it fits inside a single JavaScript call
        // string.
        return new String(Base64.encode(msg.getBytes(), Base64.NO_WRAP));
    }

    /**
     * 요청 id별 ServiceBrokerHelper 생성/관리
     * @param reqToken
     * @return
     */
    private ServiceBrokerHelper getHelper(String reqToken) {
        // Lazy creation means setProtocol, setTimeout and request, in any order, all reach the
        // same helper for a given token.
        if (!helperMap.containsKey(reqToken)) {
            helperMap.put(reqToken, new ServiceBrokerHelper());
        }
        return helperMap.get(reqToken);
    }

    /**
     * 응답 결과를 callback function으로 전달
     * @param requestToken
     * @param responseEvent
     * @param cbFunc
     */
    private void sendCallback(final String requestToken, final ResponseEvent responseEvent, final String cbFunc) {
        // Without a callback name or a WebView nothing is sent, but the helper is still removed
        // below.
        if (!TextUtils.isEmpty(cbFunc) && webView != null) {
            // The log shows the raw result data, while the call actually loaded below carries the
            // Base64 form.
            SmcLog.debug("SEMPBRDG", "callback : "+
                    JsCallBuilder.buildIntCall(cbFunc, requestToken, responseEvent.getResultCode(), responseEvent.getResultData()));
            // Loading the built JavaScript call runs the named function in the page. Base64 stops
            // quotes or line breaks in the result data from interfering with the script text.
            webView.loadUrl(JsCallBuilder.buildIntCall(cbFunc, requestToken,
                    responseEvent.getResultCode(), encodeBase64(responseEvent.getResultData())));
        }
        // Frees the token, so a later call with the same token starts with a fresh helper.
        helperMap.remove(requestToken);
    }

    /**
     * service 요청
     * @param requestToken  요청 id
     * @param serviceId     서비스 id
     * @param param         request data
     * @param cbFunc        callback function name.
     */
    @JavascriptInterface
    public void request(final String requestToken, final String serviceId, final String param,
            final String cbFunc) {
        SmcLog.info("SEMPBRDG", "request");
        SmcLog.debug("SEMPBRDG", "param : "+param);
        final ServiceBrokerHelper helper = getHelper(requestToken);
        JSONObject obj = null;
        try {
            // A null or empty param sends no body object. Any other value must parse as a JSON
            // object; if it does not, the catch below replies with errorEvent.
            obj = TextUtils.isEmpty(param) ? null : new JSONObject(param);

            // serviceId is trimmed both here and in the login comparison, so surrounding spaces
            // never change which service is called or matched.
            helper.request(activity, serviceId.trim(), obj,
                    new ServiceBrokerHelper.ResponseCallback() {
                        @Override
                        public void onSuccess(ResponseEvent responseEvent) {
                            SmcLog.debug("SEMPBRDG", "onSucceeded : " + serviceId);
                            // 사용자 role 정보는 따로 관리
                            try {
                                // The result data must be a JSON object. If it is not, role and
                                // cache handling are skipped, but the callback below still runs.
                                final JSONObject retObj = new JSONObject(responseEvent.getResultData());
                                // Only the response to the service whose id equals the login
                                // string resource updates UserRole, using the "data" object.
                                if (activity != null && activity.getString(R.string.login).equals(serviceId.trim())) {
                                    UserRole.getInstance().parseRole(retObj.getJSONObject("data"));
                                }

                                if (retObj.has("cache")) {
                                    String cacheFlag = retObj.getString("cache");
                                    if (activity != null && !TextUtils.isEmpty(cacheFlag)) {
                                        // The cache is cleared only when the flag differs from the
                                        // stored one, and the new flag is saved right after
                                        // clearing. A flag changing from "a" to "b" clears the
                                        // cache once; later "b" responses do nothing.
                                        if (!cacheFlag.equals(PrefsHelper.getCacheFlag(activity))) {
                                            if (webView != null) {
                                                SmcLog.debug("SEMPBRDG", "clearWebCache : " + cacheFlag);
                                                webView.clearWebCache(true);
                                                PrefsHelper.setCacheFlag(activity, cacheFlag);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Runs after the role and cache work, so both are already updated when
                            // the page callback fires.
                            sendCallback(requestToken, responseEvent, cbFunc);
                        }

                        @Override
                        public void onFailure(ResponseEvent responseEvent) {
                            SmcLog.debug("SEMPBRDG", "onFailed : " + serviceId);
                            sendCallback(requestToken, responseEvent, cbFunc);
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
            sendCallback(requestToken, errorEvent, cbFunc);
        }
    }

    /**
     * 통신 설정: 프로토콜
     * @param requestToken
     * @param connectionType
     */
    @JavascriptInterface
    public void setProtocol(final String requestToken, String connectionType) {
        SmcLog.info("SEMPBRDG", "setProtocol");
        final ServiceBrokerHelper helper = getHelper(requestToken);
        // Only configures the helper; it takes effect on a later request that uses the same token.
        helper.setConnectionType(connectionType);
    }

    /**
     * 통신 timeout 설정
     * @param requestToken
     * @param timeout
     */
    @JavascriptInterface
    public void setTimeout(final String requestToken, int timeout) {
        SmcLog.info("SEMPBRDG", "setTimeout");
        final ServiceBrokerHelper helper = getHelper(requestToken);
        // Like setProtocol, this affects only a request made afterwards with this token.
        helper.setTimeoutInterval(timeout);
    }

}
