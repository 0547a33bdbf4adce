/*
 * Drives SplashScreen under Robolectric through its start-up checks and asserts which screen it
 * opens next. Each test starts the activity from the package's launch intent, moves the looper
 * clock with idle, and reads started activities, dialogs, toasts and logs through Robolectric
 * shadows. The cases cover no stored driver leading to LoginActivity, a stored driver leading to
 * MainActivity with crash keys set, location being off, a permanently refused permission, and the
 * rationale dialog.
 */
package com.cylerel.wheelseye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplashScreenTest extends AppTestCase {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /** Starts the manifest's launcher activity and lets the client connect. */
    private SplashScreen launch() {
        // Asserting that the launch intent names SplashScreen ties every test to the manifest's
        // launcher entry, so a changed launcher fails here instead of quietly testing another
        // screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // the clock is moved.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        idle(10);
        return splash;
    }

    private String nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each call sees the next start
        // and null means nothing new was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    private int progressVisibility(SplashScreen splash) {
        return splash.findViewById(R.id.progressBar).getVisibility();
    }

    @Test
    public void opensLoginOneSecondAfterTheChecksPassWithNoStoredDriver() {
        SplashScreen splash = launch();
        // With the 10 ms spent in launch, 900 ms keeps the clock at 910 ms, under one second, so
        // no screen may be open yet; 200 ms more takes it to 1110 ms, past the mark.
        idle(900);
        assertNull(nextScreen());
        idle(200);
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertTrue(splash.isFinishing());
        assertEquals(Arrays.asList("app_open"), eventNames());
    }

    @Test
    public void opensMainAndSetsTheCrashReportKeysForAStoredDriver() {
        storeDriver(7);
        // ANDROID_ID is the value the device_id key is expected to carry.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        launch();
        idle(1100);
        assertEquals(MainActivity.class.getName(), nextScreen());
        List<String> keys = new ArrayList<>();
        // Crashlytics.setString logs each key as key=value under the Crashlytics tag, so the log
        // lines give the keys in the order they were set.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            keys.add(item.msg);
        }
        assertEquals(Arrays.asList("id=7", "name=Ravi", "phone=9876543210", "device_id=device-1"), keys);
    }

    @Test
    public void locationOffAsksForTheSettingsAndGoesOnOnlyWhenAccepted() {
        setLocation(false);
        SplashScreen splash = launch();
        ShadowActivity shadow = shadowOf(splash);
        // With location off, the settings check answers RESOLUTION_REQUIRED and its resolution
        // opens the location settings screen for result; that request is read here.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Clearing the started list keeps the settings intent from being taken later as the next
        // screen.
        shadowOf(app).clearNextStartedActivities();

        // Returning the same intent with RESULT_CANCELED plays a user who leaves settings without
        // turning location on; the flow must stop with no screen opened.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, progressVisibility(splash));
        assertEquals(app.getString(R.string.enable_location_settings), ShadowToast.getTextOfLatestToast());
        idle(1100);
        assertNull(nextScreen());

        // An OK result for the same request resumes the checks, and the one-second wait before the
        // next screen is counted from here.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle(1100);
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void permissionIsRequestedWithCode1AndAPermanentRefusalShowsTheDeclineDialog() {
        // With the permission denied before launch, the activity has to request it instead of
        // going on.
        shadowOf(app).denyPermissions(FINE);
        SplashScreen splash = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{FINE}, request.requestedPermissions);

        // The callback is called directly with DENIED while shouldShowRequestPermissionRationale
        // stays false, which is how a "never ask again" refusal reaches the activity.
        splash.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog decline = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(decline.isShowing());
        assertEquals(app.getString(R.string.location_permission_never_allow), shadowOf(decline).getMessage());
        assertEquals(View.GONE, progressVisibility(splash));
        // Cleared so that the next intent read is the one the positive button starts.
        shadowOf(app).clearNextStartedActivities();
        decline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent appSettings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        // The app details screen is opened for this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), appSettings.getDataString());

        // The permission is granted before the callback so that any later permission check by the
        // activity passes too.
        shadowOf(app).grantPermissions(FINE);
        splash.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Drops anything started before the wait, so only the screen opened after one second is
        // read.
        shadowOf(app).clearNextStartedActivities();
        idle(1100);
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void aRationaleDialogAsksForThePermissionOnOk() {
        shadowOf(app).denyPermissions(FINE);
        // With the rationale flag set, the activity must show its own dialog first and request
        // nothing until OK is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        SplashScreen splash = launch();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        // The rationale message is the string resource formatted with the app name.
        assertEquals(app.getString(R.string.location_permission_rationale_msg, app.getString(R.string.app_name)),
                shadowOf(rationale).getMessage());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(1, shadowOf(splash).getLastRequestedPermission().requestCode);
    }
}
