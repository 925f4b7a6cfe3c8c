/*
 * Shows one popup page over the main page in its own SMCWebView. The view is rebuilt each time the
 * fragment's view is created. A url set before or between views is remembered and loaded once a
 * view exists; while a view exists it is loaded at once. Name, callback name and parent popup are
 * plain holders for the code that stacks popups.
 */
package popup;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.samsung.smc.component.SMCWebView;
import com.samsung.smc.view.WebContentActivity;

/**
 * A popup page over the main page: its own SMCWebView loading the popup's url. A url set later
 * (javascript: calls among them) is loaded into that web view.
 */
public class PopupFragment extends Fragment {
    private String name;
    private String callbackName;
    private PopupFragment parentPopup;
    private String url;
    private SMCWebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new SMCWebView(getActivity());
        webView.setBackgroundColor(Color.WHITE);
        // The host activity must be a WebContentActivity, or this cast throws ClassCastException.
        webView.initialize((WebContentActivity) getActivity());
        // A url set before the view existed is loaded here.
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        // Dropped so that setUrl made after the view is gone only stores the url for the next
        // onCreateView.
        webView = null;
        super.onDestroyView();
    }

    public void setUrl(String url) {
        this.url = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public String getBackCallback() {
        // null while there is no view, as well as when the page registered no back handler.
        return webView == null ? null : webView.getOnBackPressed();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCallbackName() {
        return callbackName;
    }

    public void setCallbackName(String callbackName) {
        this.callbackName = callbackName;
    }

    public PopupFragment getParentPopup() {
        return parentPopup;
    }

    public void setParentPopup(PopupFragment parentPopup) {
        this.parentPopup = parentPopup;
    }

    public SMCWebView getWebView() {
        return webView;
    }
}
