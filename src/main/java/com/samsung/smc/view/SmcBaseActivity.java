/*
 * Shared base for the app's screens. On each resume, if a login key is stored and nothing blocks
 * it, it sends a heartbeat through ActiveCheck and the push token through PushTokenUpdater. The
 * heartbeat result leads to an update dialog, a login error dialog that always ends in
 * leaveToLogin, or a password change prompt. One inner LoadingDialog, built in onCreate, backs
 * startLoading and hideLoading. A pending request is held in a field so only one of each kind runs
 * at a time, and onDestroy cancels those requests and dismisses the dialogs.
 */
package com.samsung.smc.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import app.dialog.SmcDialog;
import app.common.SmcLog;
import app.request.ActiveCheck;
import app.request.PasswordModifyRequest;
import app.request.PushTokenUpdater;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.samsung.smc.R;
import com.samsung.smc.component.SMCWebView;
import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.JsCallBuilder;
import com.samsung.smc.helper.UpdateHelper;
import com.samsung.smc.helper.UrlBuilder;
import com.lansabex.mobile.servicebrokerLib.event.ResponseEvent;

/**
 * Base activity that runs the heartbeat check, the push token update and the loading dialog
 */
public class SmcBaseActivity extends AppCompatActivity {

    /**
     * Non-null only while a heartbeat is pending: requestHello skips while it is set, and both
     * callbacks reset it to null.
     */
    private ActiveCheck helloTask;
    private LoadingDialog loadingDialog;
    /**
     * Set when showLoading runs while the dialog is already showing. The next endLoading clears it
     * instead of dismissing, so each overlap swallows one hide.
     */
    private boolean loadingHidePending;
    /**
     * Non-null only while a token update is pending, and each outcome resets it to null.
     */
    private PushTokenUpdater pushTokenUpdater;
    private PasswordModifyRequest passwordChecker;

    /**
     * Kept after the prompt is shown, so showChangePasswordDialog skips while it is set.
     * leaveToLogin nulls it so the prompt can appear again after the next login.
     */
    protected SmcDialog passwordDialog;
    private SmcDialog messageDialog;
    /**
     * Read from the launching intent, or from the saved bundle after recreation. When true,
     * onResume sends nothing and openPopup passes the block on.
     */
    private boolean blockActiveCheck;
    /**
     * Skips the check for one onResume only, because onResume clears it every time it runs.
     */
    private boolean suppressResumeCheck;

    /**
     * The version gate wins: an outdated app gets only the update dialog, whatever the code.
     * Otherwise any code but 200 goes to the login error dialog, and 200 prompts for a password
     * change only when the server asks for one.
     */
    private void handleHelloResult(int code, String minVersion, String url, boolean isChangePassword) {

        //버전 체크
        if (UpdateHelper.isVersionAtLeast(this, minVersion)) {
            if (code != 200) {
                showLoginErrorDialog(code);
            } else {
                SmcLog.info("HELLO", "HB OK");
                if (isChangePassword) {
                    showChangePasswordDialog();
                } else {
                    SmcLog.info("HELLO", "All Conditions OK!!!");
                }
            }
        } else {
            UpdateHelper.showUpdateDialog(this, url);
        }
    }

    /**
     * Only builds and configures the dialog. Nothing is shown until startLoading.
     */
    private void showLoadingDialog(){
        loadingDialog = new LoadingDialog(this, R.style.ProgressBarOnly);
        loadingDialog.initLoadingDialog(this);
    }

    //패스워드 변경 다이얼로그
    private void showChangePasswordDialog() {

        // Only MainActivity shows the prompt, and only while no earlier prompt is held. The
        // positive button casts the activity to WebContentActivity to load the change-password
        // page.
        if (this instanceof MainActivity && passwordDialog == null) {
            passwordDialog = new SmcDialog.SmcDialogBuilder(this)
                .setTitle(R.string.change_password)
                .setIconResource(R.drawable.ic_alert)
                .setMessageResId(R.string.change_password_desc)
                .setNegativeButton(R.string.keep_current_password, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Keeping the current password shows a cancelable loader. Only the success
                        // callback hides it, through the delayed path of endLoading.
                        startLoading(true, null, null);
                        passwordChecker = new PasswordModifyRequest(new PasswordModifyRequest.PasswordModifyCallback() {
                            @Override
                            public void onSuccess() {
                                hideLoading(true);
                            }
                        });
                        passwordChecker.request(SmcBaseActivity.this, AppCache.getInstance().getLoginKey(SmcBaseActivity.this));
                    }
                })
                .setPositiveButton(R.string.change_password, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((WebContentActivity) SmcBaseActivity.this).loadPage(UrlBuilder.getChangePasswordUrl(SmcBaseActivity.this));
                    }
                })
                .create();
            passwordDialog.show();
        }else{
            SmcLog.debug("HELLO", "Pswd Dialog not showing!!!");
        }
    }

    //로그인 오류 다이얼로그
    private void showLoginErrorDialog(final int code) {
        SmcLog.debug("HELLO", "showDialogLeadToLogin : " + code);

        // Every route out of this dialog ends in leaveToLogin, including a back-key cancel.
        SmcDialog.SmcDialogBuilder dialogBuilder = new SmcDialog.SmcDialogBuilder(this);
        dialogBuilder
            .setTitle(R.string.guide);

        int buttonStringId;
        // The code picks the icon, message and positive label. 603 and the default share a single
        // confirm button. The -999 from a failed heartbeat takes the default. 715 adds a cancel
        // button and labels the positive button reset password.
        switch (code) {
            case 603:
                dialogBuilder
                    .setIconResource(R.drawable.ic_check)
                    .setMessageResId(R.string.notice_duplicated_login);
                buttonStringId = R.string.confirm;
                break;
            case 715:
                dialogBuilder
                    .setIconResource(R.drawable.ic_alert)
                    .setMessageResId(R.string.longterm_no_access_desc)
                    .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            leaveToLogin();
                        }
                    });
                buttonStringId = R.string.reset_password;
                break;
            default:
                dialogBuilder
                    .setIconResource(R.drawable.ic_error)
                    .setMessageResId(R.string.error_occured_to_login);
                buttonStringId = R.string.confirm;
                break;
        }

        dialogBuilder.setPositiveButton(buttonStringId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the 715 positive button marks the user as blocked in AppCache. The 715
                // cancel button leaves without setting that mark.
                if (code == 715) {
                    AppCache.getInstance().setBlockedUser(true);
                }
                leaveToLogin();
            }
        }).setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                leaveToLogin();
            }
        });

        // A message dialog that is still open is dismissed first, so only one is on screen and the
        // field always holds the visible one.
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        messageDialog = dialogBuilder.create();
        messageDialog.show();
    }

    /**
     * 푸시 토큰 업데이트 요청
     * @param loginKey
     */
    private void updatePushToken(String loginKey) {

        // Skips while an update is pending. Both callbacks clear the field so the next resume can
        // send again.
        if (pushTokenUpdater == null) {
            pushTokenUpdater = new PushTokenUpdater(new PushTokenUpdater.PushTokenCallback() {
                @Override
                public void onSuccess() {
                    SmcLog.debug("HELLO", "onUpdatePushTokenSucceeded");
                    pushTokenUpdater = null;
                }

                @Override
                public void onFailure() {
                    SmcLog.debug("HELLO", "onUpdatePushTokenFailed");
                    pushTokenUpdater = null;
                }
            });

            // With no token yet, the updater is dropped without sending, which lets the next
            // onResume try again.
            String regId = FirebaseInstanceId.getInstance().getToken();

            SmcLog.debug("HELLO", "FCMregID : " + regId);
            if (!TextUtils.isEmpty(regId)) {
                pushTokenUpdater.request(this, loginKey, regId);
            } else {
                pushTokenUpdater = null;
            }
        }
    }

    /**
     * 히어비트 요청
     * @param loginKey
     */
    public void requestHello(String loginKey) {
        // A call made while a heartbeat is pending is ignored, so repeated resumes do not stack
        // requests.
        if (helloTask == null) {
            helloTask = new ActiveCheck(new ActiveCheck.ActiveCallback() {
                @Override
                public void onSuccess(int code, String minVersion, String url, boolean isChangePassword) {
                    handleHelloResult(code, minVersion, url, isChangePassword);
                    helloTask = null;
                }
                @Override
                public void onFailure(ResponseEvent responseEvent) {
                    // A result code of 0 is treated as a login failure and shown as -999. Other
                    // failures show the error page on WebContentActivity screens and do nothing on
                    // other screens.
                    if (responseEvent.getResultCode() == 0) {
                        showLoginErrorDialog(-999);
                    } else {
                        if (SmcBaseActivity.this instanceof WebContentActivity) {
                            ((WebContentActivity) SmcBaseActivity.this).showErrorPage(true);
                        }
                    }
                    helloTask = null;
                }
            });
            helloTask.request(this, loginKey);
        }
    }

    /**
     * 로딩 종료
     * @param delayed
     */
    public void hideLoading(boolean delayed) {
        // Needs the dialog built in onCreate. With delayed true, a hide that falls on an overlap
        // still closes the dialog 700 ms later. With false, that hide only clears the overlap
        // flag.
        loadingDialog.endLoading(delayed);
    }

    /**
     * 로그인 화면으로 이동
     */
    public void leaveToLogin() {
        // MainActivity resets itself in place. Clearing the stored login key to an empty string
        // stops onResume from sending heartbeats, and nulling passwordDialog re-arms the prompt.
        // Other screens finish with result 901 for their caller to act on.
        if(this instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)this;
            mainActivity.closeAllPopups();
            mainActivity.resetWebView();
            AppCache.getInstance().setLoginKey(this, "");
            AppCache.getInstance().clearCache();
            passwordDialog = null;
            mainActivity.showLogin();
        } else {
            setResult(901);
            finish();
        }
    }

    public void setSuppressResumeCheck(boolean suppressResumeCheck) {
        this.suppressResumeCheck = suppressResumeCheck;
    }

    /**
     * 로딩 시작
     * @param cancelable
     * @param webView 로딩  취소시 실행 콜백의 웹뷰 인스턴스
     * @param callback 로딩 취소시 실행 콜백명
     */
    public void startLoading(boolean cancelable, SMCWebView webView, String callback) {
        loadingDialog.showLoading(cancelable, webView, callback);
    }

    /**
     * 팝업 열기
     * @param url
     * @param blockActiveCheck
     * @param callback
     */
    public void openPopup(String url, boolean blockActiveCheck, String callback) {
        // Popups start for result with request code 201. Because the block flag is ORed in, a
        // blocked screen never opens an unblocked popup.
        Intent intent = new Intent(this, PopupActivity.class);
        intent.putExtra("popupUrl", url);
        //만일 하위 액티비티에서 true 값을 넘겼다면 그것을 따라간다.
        intent.putExtra("blockActiveCheck", blockActiveCheck || this.blockActiveCheck);
        intent.putExtra("callback", callback);
        startActivityForResult(intent, 201);
    }

    //생성
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The loading dialog is built before super.onCreate. The block flag comes from the intent
        // on first creation and, after recreation, from the bundle written by onSaveInstanceState.
        showLoadingDialog();
        super.onCreate(savedInstanceState);
        blockActiveCheck = savedInstanceState == null ?
            getIntent().getBooleanExtra("blockActiveCheck", false) :
            savedInstanceState.getBoolean("blockActiveCheck", false);
    }

    //종료
    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed, and any request still held in its field is cancelled, before
        // the activity goes away.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (messageDialog != null) {
            messageDialog.dismiss();
        }

        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }

        if (helloTask != null) {
            helloTask.cancel();
        }

        if (pushTokenUpdater != null) {
            pushTokenUpdater.cancel();
        }

        if (passwordChecker != null) {
            passwordChecker.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        SmcLog.debug("HELLO" , "onResume");
        // Only WebContentActivity screens supply a URL. Elsewhere it stays null, which never
        // equals the change-password URL, so it does not block the check.
        String currentUrl = null;

        //HB 체크
        if (this instanceof WebContentActivity) {

            WebView webView = ((WebContentActivity) this).getWebView();
            if(webView != null) currentUrl = webView.getUrl();
        }

        String loginKey = AppCache.getInstance().getLoginKey(this);

        //로그인 되지 않았거나, 액티브 체크가 막혔거나, 비밀번호 변경 화면일 때는 히어비트를 보내지 않는다.
        if(!TextUtils.isEmpty(loginKey) && !blockActiveCheck && !suppressResumeCheck && !UrlBuilder.getChangePasswordUrl(this).equals(currentUrl) ) {
            requestHello(loginKey);
            updatePushToken(loginKey);
        }

        // Cleared whether or not the check ran, so setSuppressResumeCheck(true) covers exactly the
        // next resume.
        suppressResumeCheck = false;
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the block flag across recreation, and onCreate reads it back from this bundle.
        outState.putBoolean("blockActiveCheck", blockActiveCheck);
    }

    /**
     * 로딩 다이얼로그
     */
    private class LoadingDialog extends Dialog {

        /**
         * The web view and JavaScript callback name come from the latest showLoading. A cancel
         * runs that callback in the web view, or falls back to onBackPressed when either one is
         * missing.
         */
        private SMCWebView loadingWebView;
        private String loadingCallback;
        /**
         * Created with the thread that builds the dialog, which is the main thread from onCreate,
         * so the delayed hide runs there.
         */
        private final Handler handler = new Handler();
        //겹친 로딩을 지연 후 닫는다.
        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                endLoading(false);
            }
        };

        public LoadingDialog(Context context, int theme) {
            super(context, theme);
        }

        /**
         * Works on the outer loadingDialog field, which is this same instance once onCreate has
         * assigned it. It returns early if that field is unset.
         */
        private void showLoading(boolean cancelable,  SMCWebView webView, String callback) {

            SmcLog.debug("HELLO", "startLoading");
            loadingWebView = webView;
            loadingCallback = callback;

            if (loadingDialog == null) {
                return;
            }

            loadingDialog.setCancelable(cancelable);

            // Only a show made while the dialog is visible sets the flag, and it never counts
            // above one. For example, three shows then two hides: the first hide clears the flag
            // and the second dismisses.
            if(loadingDialog.isShowing()) {
                loadingHidePending = true;
            }

            try {
                loadingDialog.show();
                // The frame animation starts in a post to the image view, after the dialog's views
                // exist. Show failures, such as a bad window token, are printed and otherwise
                // ignored.
                ImageView imageView = loadingDialog.findViewById(R.id.iv_frame_loading);
                    final AnimationDrawable drawable = (AnimationDrawable) imageView.getBackground();
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            drawable.start();
                        }
                    });
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void dismiss() {
            // Drops any pending delayed hide, so it cannot fire after an explicit dismiss or after
            // onDestroy.
            handler.removeCallbacks(hideRunnable);
            super.dismiss();
        }

        public void endLoading(boolean noConcurrency) {

            SmcLog.debug("HELLO", "endLoading " + noConcurrency);

            //로딩이 겹쳤을 때
            if (loadingHidePending) {
                // An overlapped hide only clears the flag. With noConcurrency, hideRunnable calls
                // endLoading(false) 700 ms later, finds the flag clear and dismisses. Without it,
                // the dialog stays until the next endLoading.
                loadingHidePending = false;

                if(noConcurrency) {
                    handler.postDelayed(hideRunnable, 700);
                }
            } else {
                if (loadingDialog != null) {
                    dismiss();
                }
            }
        }

        public void initLoadingDialog(final SmcBaseActivity smcBaseActivity) {
            // Back cancels the dialog but an outside touch does not. showLoading can later change
            // whether it is cancelable.
            setContentView(R.layout.progress_loading);
            setCanceledOnTouchOutside(false);
            setCancelable(true);
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (loadingWebView != null && !TextUtils.isEmpty(loadingCallback)) {
                        loadingWebView.loadUrl(JsCallBuilder.buildVoidCall(loadingCallback));
                    } else {
                        smcBaseActivity.onBackPressed();
                    }
                    // Both are cleared so a later cancel with no new showLoading falls back to
                    // onBackPressed.
                    loadingWebView = null;
                    loadingCallback = null;
                }
            });
        }

    }

}
