package com.cylerel.wheelseye.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.cylerel.wheelseye.R;

/**
 * Runtime permission requests and their dialogs. The answer to a request arrives in the
 * activity's onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
 */
public class PermissionUtils {

    public static final int PERMISSION_REQUEST_CODE = 1;

    public static void requestPermission(Activity activity, String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSION_REQUEST_CODE);
    }

    /**
     * Explains why the permission is needed and asks for it on OK.
     */
    public static void showRationaleMessageAsDialog(final Activity activity, final String permission, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(activity, permission);
                    }
                })
                .show();
    }

    /**
     * After a permanent refusal the permission can only be granted from the app's settings
     * screen, which this dialog offers.
     */
    public static void showPermissionDeclineDialog(final Activity activity, String permission, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.location_permission_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
