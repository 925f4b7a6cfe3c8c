/*
 * Hooks the WebView's page events: console messages go to the app log, JavaScript alerts appear as
 * the app's own SmcDialog, and load progress is logged.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.common.SmcLog;
import com.samsung.smc.R;
import com.samsung.smc.view.WebContentActivity;

public class SmcChromeClient extends WebChromeClient {
    private final WebContentActivity activity;

    public SmcChromeClient(WebContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if(ConsoleMessage.MessageLevel.ERROR == consoleMessage.messageLevel()) {
            SmcLog.error("SMC_CHROME", "!!! WEB ERROR !!!" + consoleMessage.message());
        } else {
            SmcLog.debug("SMC_CHROME", consoleMessage.message());
        }

        // Returning true marks the message as handled.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The page's script waits until result is confirmed or cancelled, so every path ends in
        // one of them: OK confirms, a cancel such as the back key cancels, and a dialog that
        // failed to show is cancelled at once below.
        SmcDialog.SmcDialogBuilder builder = new SmcDialog.SmcDialogBuilder(activity);
        builder.setTitle(R.string.message)
                .setIconResource(R.drawable.ic_alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        result.confirm();
                    }
                })
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        result.cancel();
                    }
                });

        SmcDialog smcDialog = builder.create();
        smcDialog.show();
        // SmcDialog.show swallows window errors, so isShowing is the only sign that the alert
        // never appeared.
        if (!smcDialog.isShowing()) {
            result.cancel();
        }

        // Returning true tells the WebView the alert is handled here, so it shows no dialog of its
        // own.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        SmcLog.debug("SMC_CHROME", view.getUrl() + " [ " + newProgress + " ]");
        super.onProgressChanged(view, newProgress);
    }
}
