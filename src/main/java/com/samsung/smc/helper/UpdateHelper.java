package com.samsung.smc.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.samsung.smc.R;
import com.samsung.smc.view.WebContentActivity;

import app.common.SmcLog;
import app.dialog.SmcDialog;

public final class UpdateHelper {
    /**
     * True when the installed version name sorts at or after the given one by String.compareTo;
     * equal names count, e.g. "2.1.0" against "2.1.0" gives true.
     */
    public static boolean isVersionAtLeast(Context context, String requiredMinimumVersion) {
        DeviceInfo di = DeviceInfo.getInstance();
        String curVersion = di.getVersionName(context);

        SmcLog.info("VC", curVersion + " : " + requiredMinimumVersion + " | " + (curVersion.compareTo(requiredMinimumVersion) >= 0));

        return curVersion.compareTo(requiredMinimumVersion) >= 0;
    }

    /**
     * Builds a blocking update prompt. Confirming opens the store and cancelling also leaves the
     * host, so the user cannot stay without updating. The dialog is returned even when it is not
     * shown.
     */
    public static SmcDialog showUpdateDialog(final Activity hostActivity, final String storeUrl) {
        SmcLog.info("VC", "storeUrl : " + storeUrl);

        SmcDialog updateDialog = new SmcDialog.SmcDialogBuilder(hostActivity)
                .setTitle2(R.string.guide)
                .setIconResource(R.drawable.ic_update)
                .setMessageResId(R.string.update_need_desc)
                .setPositiveButton(R.string.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(storeUrl));

                        if (hostActivity != null) {
                            hostActivity.startActivity(intent);

                            if (hostActivity instanceof WebContentActivity) {
                                ((WebContentActivity) hostActivity).exitApp(true);
                            } else {
                                hostActivity.finish();
                            }
                        }
                    }
                })
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (hostActivity != null) {
                            if (hostActivity instanceof WebContentActivity) {
                                ((WebContentActivity) hostActivity).exitApp(true);
                            } else {
                                hostActivity.finish();
                            }
                        }
                    }
                })
                .create();
        // Showing a window on a destroyed or finishing activity fails, so the dialog is shown only
        // while the host is alive.
        if (hostActivity != null && !hostActivity.isDestroyed() && !hostActivity.isFinishing()) {
            updateDialog.show();
        }

        return updateDialog;
    }
}
