/*
 * Exposes miscellaneous calls to page JavaScript: opening a URI in another app, hiding notices for
 * the day, and starting a session on the host activity. JavascriptInterface methods run on a
 * WebView background thread, so calls that start activities or sessions are posted with
 * runOnUiThread. The notice calls work directly against PrefsHelper without posting. A notice is
 * filtered out by getNoticePopupList only after setNoShowToday has recorded its sequence number.
 */
package app.webbridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import app.common.SmcLog;
import com.samsung.smc.helper.PrefsHelper;
import com.samsung.smc.view.WebContentActivity;

/**
 * etc
 * 기타용 js bridge
 */
public class EtcBridge {

    /**
     * Host activity, shared by every method. It is the context for preferences and intents and the
     * target of the posted UI work.
     */
    private final WebContentActivity activity;


    public EtcBridge(final WebContentActivity activity) {
        this.activity = activity;
    }

    /**
     * 외부 앱 또는 홈페이지 실행
     * @param url
     */
    @JavascriptInterface
    public void link(final String url) {
        SmcLog.info("ETCBRDG", "link");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ACTION_VIEW lets the system choose a handler from the URI scheme, so the same
                // call can open a web page or another app.
                final Intent inIntent = new Intent(Intent.ACTION_VIEW);
                inIntent.setData(Uri.parse(url));
                try {
                    activity.startActivity(inIntent);
                } catch (ActivityNotFoundException e) {
                    SmcLog.warn("ETCBRDG", "no app for the link");
                }
            }
        });
    }

    /**
     * 오늘 하루 이 공지를 더 이상 보지 않기 설정
     * @param noticeSeq
     */
    @JavascriptInterface
    public void setNoShowToday(int noticeSeq) {
        SmcLog.info("ETCBRDG", "setNoShowToday");
        // The sequence number is stored as its decimal string, the same key form that
        // getNoticePopupList builds when it checks notices.
        PrefsHelper.setNoShowToday(activity, Integer.toString(noticeSeq));
    }

    /**
     * 공지 목록에서 오늘 보지 않기로 설정된 공지를 제외
     * @param inNoticeList  공지 목록(json array)
     * @return  걸러진 공지 목록, 파싱 실패 시 null
     */
    @JavascriptInterface
    public String getNoticePopupList(final String inNoticeList) {
        SmcLog.info("ETCBRDG", "getNoticePopupList");
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(inNoticeList);
            final Map<String, String> noShowTodayMap = PrefsHelper.getNoShowTodayAll(activity);
            // Walks backwards so that removing index i never shifts an element that is still
            // unchecked. With three notices where only index 1 is hidden, index 2 is kept, index 1
            // is removed, and index 0 is then checked at its unchanged position.
            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                // Every element must be an object with an integer noticeSeq. Any other element
                // throws JSONException, which aborts the whole filter and makes the method return
                // null.
                if(noShowTodayMap.containsKey(Integer.toString(jsonArray.getJSONObject(i).getInt("noticeSeq")))) {
                    jsonArray.remove(i);
                }
            }
            SmcLog.debug("ETCBRDG", "return getNoticePopupList : " + jsonArray.toString());
            return jsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSON failure, for example when inNoticeList is not a JSON array.
        return null;
    }

    /**
     * 웰스토리몰연결
     */
    @JavascriptInterface
    public void startWelstoryMall() {
        SmcLog.info("ETCBRDG", "startWelstoryMall");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both arguments are null here, which is the only difference from
                // startWelstoryMallWithCoupon.
                activity.startSession(null, null);
            }
        });
    }

    /**
     * 웰스토리몰 연결(쿠폰)
     * @param couponUserId
     * @param couponData
     */
    @JavascriptInterface
    public void startWelstoryMallWithCoupon(final String couponUserId, final String couponData) {
        SmcLog.info("ETCBRDG", "startWelstoryMallWithCoupon");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startSession(couponUserId, couponData);
            }
        });
    }
}
