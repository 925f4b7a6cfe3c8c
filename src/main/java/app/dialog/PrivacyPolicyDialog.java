/*
 * Shows a title-less dialog with the privacy-policy layout and two buttons. Each button calls its
 * listener first and then dismisses the dialog, the reverse of SmcDialog's order. Both listeners
 * are called without a null check, so each must be non-null.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.common.FontManager;
import app.common.SmcLog;
import com.samsung.smc.R;

public class PrivacyPolicyDialog extends Dialog {
    public PrivacyPolicyDialog(Context context, final View.OnClickListener positiveListener, final View.OnClickListener negativeListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy_policy);

        FontManager.getInstance().applyBoldFont(context, findViewById(R.id.dialog_layout));

        findViewById(R.id.btn_dialog_negative).setOnClickListener( view -> onNegativeClicked(negativeListener, view));
        findViewById(R.id.btn_dialog_positive).setOnClickListener(view -> onPositiveClicked(positiveListener, view));
    }

    private void onNegativeClicked(View.OnClickListener listener, View view) {
        listener.onClick(view);
        dismiss();
    }

    private void onPositiveClicked(View.OnClickListener listener, View view) {
        listener.onClick(view);
        dismiss();
    }

    @Override
    public void show() {
        SmcLog.info("SMCPrivacyPolicyDialog", "show");
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
