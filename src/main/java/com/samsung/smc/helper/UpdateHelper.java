/*
 * Decides whether the installed app version meets a required minimum, and shows a dialog that
 * sends the user to a store page when it does not. isVersionAtLeast reads the current version
 * name, and compareVersions walks both names part by part, with versionPart turning each
 * dot-separated piece into a number. showUpdateDialog builds a dialog whose confirm and cancel
 * actions both end the host activity; confirm first opens the store URL.
 */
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
     * True when the installed version name is at or after the given one, its dot-separated parts
     * compared as numbers (a missing part counts as 0); equal names count, e.g. "2.1.0" against
     * "2.1.0" gives true, and "2.10.0" is after "2.9.0".
     */
    public static boolean isVersionAtLeast(Context context, String requiredMinimumVersion) {
        DeviceInfo di = DeviceInfo.getInstance();
        String curVersion = di.getVersionName(context);

        int comparison = compareVersions(curVersion, requiredMinimumVersion);
        SmcLog.info("VC", curVersion + " : " + requiredMinimumVersion + " | " + (comparison >= 0));

        return comparison >= 0;
    }

    /**
     * Returns negative, zero or positive like a comparator. The loop runs to the longer part
     * count, so "2.1" against "2.1.0" compares the missing third part as 0 and gives 0.
     */
    private static int compareVersions(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            // For "2.10" against "2.9", the second parts give 10 against 9, so the result is 1.
            // The first part that differs decides the comparison.
            int difference = Long.compare(versionPart(firstParts, i), versionPart(secondParts, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    /** The digits of the part at the index as a number; a missing part or one without digits is 0. */
    private static long versionPart(String[] parts, int index) {
        // Non-digit characters are stripped, so "3-beta" counts as 3 and "rc" counts as 0.
        String digits = index < parts.length ? parts[index].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static SmcDialog showUpdateDialog(final Activity hostActivity, final String storeUrl) {
        SmcLog.info("VC", "storeUrl : " + storeUrl);

        SmcDialog updateDialog = new SmcDialog.SmcDialogBuilder(hostActivity)
                .setTitle(R.string.guide)
                .setIconResource(R.drawable.ic_update)
                .setMessageResId(R.string.update_need_desc)
                .setPositiveButton(R.string.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_VIEW with the store URL lets the system pick the app that handles
                        // it.
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(storeUrl));

                        if (hostActivity != null) {
                            hostActivity.startActivity(intent);

                            // A WebContentActivity host leaves the app through exitApp(true)
                            // instead of only finishing itself. The cancel listener below makes
                            // the same choice, so dismissing the dialog also leaves.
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
        // The dialog is shown only on a live activity but is returned either way, so a finishing
        // or destroyed host gets back a dialog that was never shown.
        if (hostActivity != null && !hostActivity.isDestroyed() && !hostActivity.isFinishing()) {
            updateDialog.show();
        }

        return updateDialog;
    }
}
