/*
 * Shows a title-less dialog built on one shared layout and configured through SmcDialogBuilder.
 * The builder only records values. create builds the dialog, fills in title and message, sets an
 * icon and buttons only when they were given, wraps any cancel listener with a log line, and makes
 * the dialog cancelable. Each button dismisses the dialog before calling its listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.FontManager;
import app.common.SmcLog;
import com.samsung.smc.R;

public class SmcDialog extends Dialog {
    public SmcDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);

        FontManager.getInstance().applyBoldFont(context, findViewById(R.id.dialog_layout));
    }

    public void setMessage(String msg) {
        TextView content = findViewById(R.id.dialog_contents);
        content.setText(msg);
    }

    public void setIconResource(int resId) {
        ImageView icon = findViewById(R.id.dialog_icon);
        icon.setImageResource(resId);
    }

    public void setNegativeButton(int msgId, final View.OnClickListener listener) {
        Button button = findViewById(R.id.btn_dialog_negative);
        // The button is made visible only here, so a button that was never configured keeps the
        // layout's own visibility.
        button.setVisibility(View.VISIBLE);
        button.setText(msgId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means a null listener still closes the dialog; dismiss does not
                // trigger the cancel listener.
                dismiss();
                if (listener != null) {
                    SmcLog.info("SMCDialog", "negative btn clicked");
                    listener.onClick(v);
                }
            }
        });
    }

    public void setPositiveButton(int msgId, final View.OnClickListener listener) {
        Button button = findViewById(R.id.btn_dialog_positive);
        button.setVisibility(View.VISIBLE);
        button.setText(msgId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    SmcLog.info("SMCDialog", "positive btn clicked");
                    listener.onClick(v);
                }
            }
        });
    }

    /**
     * Overrides Dialog.setTitle to write into the layout's title view, since the constructor turns
     * off the window title feature.
     */
    @Override
    public void setTitle(int titleId) {
        TextView tv = findViewById(R.id.dialog_title);
        tv.setText(titleId);
    }

    @Override
    public void show() {
        SmcLog.info("SMCDialog", "show");
        // BadTokenException is thrown when the owning activity's window is gone. Any failure to
        // show is logged and swallowed; a caller that must know checks isShowing().
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public static class SmcDialogBuilder {
        private final Context context;
        private int titleRes;
        private String message;
        private DialogInterface.OnCancelListener cancelListener;
        /**
         * -1 marks no icon; create applies only positive resource ids.
         */
        private int iconRes = -1;
        private int positiveTextRes;
        private View.OnClickListener positiveListener;
        private boolean hasPositive;
        private boolean hasNegative;
        private View.OnClickListener negativeListener;
        private int negativeTextRes;
        /**
         * No builder method sets this, so outside touches never cancel a dialog from this builder,
         * while the back key still does through setCancelable(true).
         */
        private boolean cancelOnTouchOutside;

        public SmcDialogBuilder(Context context) {
            this.context = context;
        }

        public SmcDialog create() {
            final SmcDialog dialog = new SmcDialog(context);
            // setTitle is always called, with 0 when the builder's setTitle was not used.
            dialog.setTitle(titleRes);

            // A null message leaves the text view empty.
            dialog.setMessage(message);

            if (iconRes > 0) {
                dialog.setIconResource(iconRes);
            }

            if (hasPositive) {
                dialog.setPositiveButton(positiveTextRes, positiveListener);
            }

            if (hasNegative) {
                dialog.setNegativeButton(negativeTextRes, negativeListener);
            }

            if (cancelListener != null) {
                // The wrapper adds a log line and forwards to the caller's listener; with no
                // listener, cancelling just closes the dialog.
                DialogInterface.OnCancelListener internalCancelListener = new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        SmcLog.info("SMCDialog", "cancel");
                        cancelListener.onCancel(dialogInterface);
                    }
                };

                dialog.setOnCancelListener(internalCancelListener);
            }
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);

            return dialog;
        }

        public SmcDialogBuilder setMessageResId(int resId) {
            // The string is resolved now, at build time, and overwrites any text from setMessage;
            // the later of the two calls wins.
            this.message = context.getString(resId);
            return this;
        }

        public SmcDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public SmcDialogBuilder setIconResource(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public SmcDialogBuilder setNegativeButton(int resId, final View.OnClickListener listener) {
            // Each setter overwrites the previous value, so calling a button setter twice keeps
            // only the last text and listener.
            hasNegative = true;
            negativeTextRes = resId;
            negativeListener = listener;
            return this;
        }

        public SmcDialogBuilder setCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public SmcDialogBuilder setPositiveButton(int resId, final View.OnClickListener listener) {
            hasPositive = true;
            positiveTextRes = resId;
            positiveListener = listener;
            return this;
        }

        public SmcDialogBuilder setTitle(int titleResId) {
            this.titleRes = titleResId;
            return this;
        }
    }
}
