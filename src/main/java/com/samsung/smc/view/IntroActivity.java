/*
 * Splash screen that runs a chain of checks over a loading dialog before it hands off to
 * MainActivity. onCreate starts a 700 ms timer and then startIntro. startIntro runs privacy
 * consent, then checkDevice, checkNetwork, requestAppInfo and checkUserStatus, and each step moves
 * on from a callback or a dialog button. Two flags must both be true, and cancelled false, before
 * startMainIfReady launches MainActivity: delayElapsed, set by the timer, and loginChecked, set by
 * the login step. Whichever of them is set last triggers the launch. Failures end in dialogs that
 * retry, continue without a login key, or finish the activity.
 */
package com.samsung.smc.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.samsung.smc.R;
import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.DeviceInfo;
import com.samsung.smc.helper.PrefsHelper;
import com.samsung.smc.helper.UpdateHelper;
import com.lansabex.mobile.servicebrokerLib.event.ResponseEvent;

import app.common.AesCipher;
import app.common.SmcLog;
import app.dialog.PrivacyPolicyDialog;
import app.dialog.SmcDialog;
import androidx.core.app.ActivityCompat;
import app.request.ActiveCheck;
import app.request.AppInfoRequest;

public class IntroActivity extends Activity {

    /**
     * Set only when the loading dialog is cancelled, so startMainIfReady does not launch
     * MainActivity after the user has backed out.
     */
    private boolean cancelled;
    /**
     * Set by delayedStart once 700 ms have passed, so the splash stays up at least that long even
     * if every check answers at once.
     */
    private boolean delayElapsed;
    /**
     * True once the login step has settled: a status of 200, no usable key, or the user dismissing
     * a login error dialog.
     */
    private boolean loginChecked;
    /**
     * Created with the activity, so it posts to the main thread; delayedStart runs on it and
     * onDestroy removes it.
     */
    private final Handler handler = new Handler();
    /**
     * Marks the minimum delay as passed and tries the launch; if the login step is still pending,
     * that step calls startMainIfReady again when it completes.
     */
    private final Runnable delayedStart = new Runnable() {
        @Override
        public void run() {
            delayElapsed = true;
            startMainIfReady();
        }
    };

    /**
     * Called both from the timer and from each login outcome, and it acts only on the call that
     * finds both flags set. For example, if the login check ends at 300 ms, that call does nothing
     * and the launch happens at 700 ms. If the login check ends at 2 s, the 700 ms call does
     * nothing and the 2 s call launches. A "url" extra that started the intro is forwarded so
     * MainActivity can open it later.
     */
    private void startMainIfReady() {
        SmcLog.debug("INTRO", "startMain : " + this.delayElapsed + " | " + this.loginChecked);
        if (this.delayElapsed && this.loginChecked && !this.cancelled) {
            final Intent intent = new Intent(IntroActivity.this, MainActivity.class);
            if (getIntent().hasExtra("url")) {
                intent.putExtra("url", getIntent().getStringExtra("url"));
            }
            // Clear-top plus finish below leaves a single MainActivity and removes the intro from
            // the back stack, so Back never returns to the splash.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    /**
     * Only status 200 counts as a successful auto-login. Every other code goes to showLoginError,
     * whose buttons also end by setting loginChecked.
     */
    private void handleLoginResult(final int resultCode) {
        if (resultCode == 200) {
            this.loginChecked = true;
            startMainIfReady();
        } else {
            showLoginError(resultCode);
        }
    }

    /**
     * An empty unique id is treated as an unsupported device. The loading dialog is hidden so that
     * only the exit dialog remains, and no further check runs.
     */
    private void checkDevice() {
        final boolean unsupported = TextUtils.isEmpty(DeviceInfo.getInstance().getUniqueId(this));
        if (unsupported) {
            showUnsupportedDevice();
            this.loadingDialog.hide();
        } else {
            checkNetwork();
        }
    }

    /**
     * When connected, it requests app info directly on Wi-Fi, or when auto-login is enabled with a
     * stored key. Otherwise it first shows a mobile-data notice, and both confirming and
     * cancelling that notice continue the same way. With no connection, confirm calls this method
     * again and cancel finishes, so the user can retry until a network appears.
     */
    private void checkNetwork() {
        SmcLog.debug("INTRO", "checkNetwork");
        if (DeviceInfo.getInstance().isNetworkConnected(this)) {
            SmcLog.debug("INTRO", "FCM token : " + FirebaseInstanceId.getInstance().getToken());
            if (DeviceInfo.getInstance().isWifiConnected(this) || (PrefsHelper.isAutoLoginEnabled(this) && !TextUtils.isEmpty(PrefsHelper.getLoginKey(this)))) {
                requestAppInfo();
            } else {
                new SmcDialog.SmcDialogBuilder(IntroActivity.this)
                        .setTitle(R.string.notice)
                        .setIconResource(R.drawable.ic_data)
                        .setMessageResId(R.string.warning_mobile_data_charge)
                        .setPositiveButton(R.string.confirm, new OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                requestAppInfo();
                            }
                        })
                        .setCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                requestAppInfo();
                            }
                        }).create().show();
            }
        } else {
            new SmcDialog.SmcDialogBuilder(IntroActivity.this)
                    .setTitle(R.string.network_error)
                    .setIconResource(R.drawable.ic_error)
                    .setMessageResId(R.string.network_error_desc)
                    .setPositiveButton(R.string.confirm, new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            checkNetwork();
                        }
                    }).setCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    finish();
                }
            }).create().show();
        }
    }

    /**
     * Runs after app info has arrived. With a stored non-empty key it verifies the key through
     * ActiveCheck, and the returned status goes to handleLoginResult. If the key flag is set but
     * the key is empty, the stored key is cleared and the app proceeds as logged out. A request
     * failure shows the temporary error, which only finishes the activity, so loginChecked stays
     * false on that path.
     */
    private void checkUserStatus() {
        SmcLog.debug("INTRO", "checkUserStatus");
        if (AppCache.getInstance().isLoginKeySet(IntroActivity.this)) {
            final String loginKey = AppCache.getInstance().getLoginKey(IntroActivity.this);
            if (!TextUtils.isEmpty(loginKey)) {
                SmcLog.debug("INTRO", "auto login request!!!");
                autoLoginRequest = new ActiveCheck(new ActiveCheck.ActiveCallback() {
                    @Override
                    public void onSuccess(final int status, final String version, final String url, final boolean isChangePwd) {
                        SmcLog.debug("INTRO", "onAutoLogin Result : " + status + "|" + version + "|" + isChangePwd);
                        handleLoginResult(status);
                    }

                    @Override
                    public void onFailure(final ResponseEvent responseEvent) {
                        showTemporaryError();
                    }
                });
                // Held in autoLoginRequest so onDestroy can cancel it if the activity goes away
                // first.
                autoLoginRequest.request(this, loginKey);
            } else {
                SmcLog.debug("INTRO", "loginKey decrypted failed!!!");
                AppCache.getInstance().setLoginKey(IntroActivity.this, "");
                this.loginChecked = true;
                startMainIfReady();
            }
        } else {
            SmcLog.debug("INTRO", "No loginKey!!!");
            this.loginChecked = true;
            startMainIfReady();
        }
    }

    /**
     * Held so onDestroy can cancel a request still in flight.
     */
    private AppInfoRequest appInfoRequest;

    /**
     * The access key is stored from keyIndex before checkUserStatus starts the login step. If
     * isVersionAtLeast fails for serverVersion, only the update dialog with storeUrl is shown and
     * the chain stops there, so this path never launches MainActivity.
     */
    private void requestAppInfo() {
        SmcLog.debug("INTRO", "getAppInfo");
        appInfoRequest = new AppInfoRequest(new AppInfoRequest.AppInfoCallback() {
            @Override
            public void onSuccess(String serverVersion, int keyIndex, String storeUrl) {
                boolean canUpdate = UpdateHelper.isVersionAtLeast(IntroActivity.this, serverVersion);
                if (canUpdate) {
                    AppCache.getInstance().setAccessKey(AesCipher.generateAppKey(keyIndex));
                    checkUserStatus();
                } else {
                    UpdateHelper.showUpdateDialog(IntroActivity.this, storeUrl);
                }
            }

            @Override
            public void onFailure(ResponseEvent responseEvent) {
                SmcLog.debug("INTRO", "onGetAppInfoFailed : " + responseEvent.getResultCode());
                showTemporaryError();
            }
        });
        appInfoRequest.request(IntroActivity.this);
    }

    /**
     * commit writes synchronously, so consent is stored before the chain continues; checkPrivacy
     * reads the same "privacy_permit1" key to skip the dialog next time.
     */
    private static void savePrivacyAndContinue(final SharedPreferences sp, final OnClickListener clickListener, final View v) {
        sp.edit().putBoolean("privacy_permit1", true).commit();
        clickListener.onClick(v);
    }

    /**
     * This method and retryCheck ignore their View; they only let the privacy dialog and
     * startIntro listeners forward clicks.
     */
    private void closeApp(final View v) {
        finish();
    }

    private void retryCheck(final View v) {
        checkDevice();
    }

    /**
     * Progress dialog built in onCreate. Cancelling it sets cancelled and finishes the activity,
     * and onDestroy dismisses it.
     */
    private Dialog loadingDialog;

    /**
     * All three outcomes end the way a run with no key does: the stored key is cleared,
     * loginChecked is set and startMainIfReady runs, so MainActivity finds no key and shows login.
     * Code 603 shows the duplicated-login notice, 715 shows the long-term no-access text plus a
     * cancel button, and any other code shows the generic auto-login error.
     */
    private void showLoginError(final int resultCode) {
        final SmcDialog.SmcDialogBuilder dialogBuilder = new SmcDialog.SmcDialogBuilder(IntroActivity.this);
        dialogBuilder.setTitle(R.string.guide);
        switch (resultCode) {
            case 603:
                dialogBuilder.setIconResource(R.drawable.ic_check).setMessageResId(R.string.notice_duplicated_login);
                break;
            case 715:
                dialogBuilder.setIconResource(R.drawable.ic_alert).setMessageResId(R.string.longterm_no_access_desc)
                        .setNegativeButton(R.string.cancel, new OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                AppCache.getInstance().setLoginKey(IntroActivity.this, "");
                                loginChecked = true;
                                startMainIfReady();
                            }
                        });
                break;
            default:
                dialogBuilder.setIconResource(R.drawable.ic_error).setMessageResId(R.string.temporary_error_auto_login);
        }
        // For 715 the positive button reads reset password and also sets the blocked-user flag,
        // which LoginActivity checks to open the reset-password popup.
        dialogBuilder.setPositiveButton(resultCode == 715 ? R.string.reset_password : R.string.confirm, new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (resultCode == 715) {
                    AppCache.getInstance().setBlockedUser(true);
                }
                AppCache.getInstance().setLoginKey(IntroActivity.this, "");
                loginChecked = true;
                startMainIfReady();
            }
        }).setCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                AppCache.getInstance().setLoginKey(IntroActivity.this, "");
                loginChecked = true;
                startMainIfReady();
            }
        }).create().show();
    }

    /**
     * Both the button and cancelling close the activity; this dialog offers no retry.
     */
    private void showUnsupportedDevice() {
        new SmcDialog.SmcDialogBuilder(IntroActivity.this)
                .setTitle(R.string.guide)
                .setIconResource(R.drawable.ic_not_support)
                .setMessageResId(R.string.not_supported_device)
                .setPositiveButton(R.string.confirm, new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        finish();
                    }
                }).setCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                finish();
            }
        }).create().show();
    }

    /**
     * Consent is kept in the package-named preferences. Once it has been given, the continuation
     * runs immediately with a null View. Otherwise the privacy dialog saves consent and continues
     * on accept, or finishes on decline.
     */
    private void checkPrivacy(final OnClickListener clickListener) {
        final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        if (sharedPreferences.getBoolean("privacy_permit1", false)) {
            clickListener.onClick(null);
        } else {
            final PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(IntroActivity.this,
                    new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            savePrivacyAndContinue(sharedPreferences, clickListener, v);
                        }
                    },
                    new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            closeApp(v);
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Shared by failed app-info and auto-login requests; both ways out finish the activity.
     */
    private void showTemporaryError() {
        new SmcDialog.SmcDialogBuilder(IntroActivity.this)
                .setTitle(R.string.guide)
                .setIconResource(R.drawable.ic_error)
                .setMessageResId(R.string.temporary_error_app)
                .setPositiveButton(R.string.confirm, new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        finish();
                    }
                }).setCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                finish();
            }
        }).create().show();
    }

    private ActiveCheck autoLoginRequest;

    /**
     * Starts the chain: privacy consent first, then retryCheck begins the device check.
     */
    private void startIntro() {
        SmcLog.debug("INTRO", "startIntro");
        checkPrivacy(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                retryCheck(v);
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // 녹화방지
        super.onCreate(savedInstanceState);
        SmcLog.debug("INTRO", "################### [ 2ND_01 ] ###################");
        SmcLog.info("INTRO", "START SMC [ " + DeviceInfo.getInstance().getVersionName(this) + " | " + DeviceInfo.getInstance().getVersionCode(this) + " ]");

        this.getWindow().getDecorView().setBackgroundResource(R.drawable.intro);
        // Reset on every launch so values left in the AppCache singleton from an earlier run do
        // not carry over.
        AppCache.getInstance().setBlockedUser(false);
        AppCache.getInstance().setCacheInitNeeded(true);

        // init dialog
        loadingDialog = new Dialog(IntroActivity.this, R.style.ProgressBarOnly);
        loadingDialog.setContentView(R.layout.progress_loading);

        loadingDialog.setCanceledOnTouchOutside(false);
        // Not cancelled by an outside touch, but Back cancels it. Its listener sets cancelled
        // before finishing, so a pending timer or callback cannot still start MainActivity.
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                cancelled = true;
                finish();
            }
        });

        // Started before the checks so the 700 ms elapses alongside them rather than after.
        handler.postDelayed(delayedStart, 700);

        final ImageView ivFrameLoading = loadingDialog.findViewById(R.id.iv_frame_loading);
        final AnimationDrawable frameLoadingAnimation = (AnimationDrawable) ivFrameLoading.getBackground();
        // The frame animation is started from a runnable posted to the view, which runs once the
        // view is attached, rather than directly here.
        ivFrameLoading.post(new Runnable() {
            @Override
            public void run() {
                frameLoadingAnimation.start();
            }
        });

        startIntro();
    }

    @Override
    protected void onDestroy() {
        SmcLog.info("INTRO", "onDestroy");
        // Removing the timer and cancelling both requests keeps their callbacks from reaching a
        // finished activity; the null checks cover teardown before a request was built.
        this.handler.removeCallbacks(delayedStart);
        if (appInfoRequest != null) {
            appInfoRequest.cancel();
        }
        if (autoLoginRequest != null) {
            autoLoginRequest.cancel();
        }
        loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        SmcLog.info("INTRO", "onPause");
        super.onPause();
    }

    /**
     * Only request code 399 is handled. A grant restarts from the privacy step. A denial that can
     * still show a rationale shows a toast and goes straight to the device check. Any other denial
     * offers app settings, which also finishes the intro, or closing the notice to continue with
     * the device check.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == 399) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startIntro();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(getApplicationContext(), "TEST properties will be not working...", Toast.LENGTH_SHORT).show();
                checkDevice();
            } else {
                new SmcDialog.SmcDialogBuilder(IntroActivity.this)
                        .setTitle(R.string.guide)
                        .setIconResource(R.drawable.ic_alert)
                        .setMessageResId(R.string.permission_test_guide)
                        .setNegativeButton(R.string.close, new OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                checkDevice();
                            }
                        }).setPositiveButton(R.string.settings, new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }).create().show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SmcLog.info("INTRO", "onResume");
    }
}
