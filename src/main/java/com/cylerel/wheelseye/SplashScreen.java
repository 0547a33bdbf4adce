/*
 * Shows a splash screen that checks fine location permission and high-accuracy location settings
 * before moving on. onCreate starts a Play services client, and its onConnected callback runs the
 * permission check. A granted permission leads to a settings check, which may open a system dialog
 * whose answer arrives in onActivityResult. Only a satisfied check or an accepted dialog reaches
 * checkIfDriverIsLoggedIn, which routes to login or the main screen and finishes. Failure paths
 * hide the progress bar and leave the user on this screen, some with a toast.
 */
package com.cylerel.wheelseye;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cylerel.wheelseye.models.Driver;
import com.cylerel.wheelseye.utils.AnalyticsLogger;
import com.cylerel.wheelseye.utils.BaseActivity;
import com.cylerel.wheelseye.utils.PermissionUtils;
import com.cylerel.wheelseye.utils.SharedPreferenceManager;
import com.cylerel.wheelseye.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class SplashScreen extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    private static final String TAG = SplashScreen.class.getSimpleName();
    /**
     * Passed to createLocationRequest as both the normal and fastest interval; LocationRequest
     * reads it in milliseconds, so 500 allows at most two updates per second.
     */
    public static final long LOCATION_UPDATE_INTERVAL_TIME = 500;

    /**
     * Request code for the settings resolution dialog; onActivityResult matches on it to pick out
     * that dialog's answer.
     */
    private final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Created once in initGoogleClient; the settings check runs against it, so that check is only
     * started from the connection callback.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Hidden on the paths that stop the flow; on the success path the activity finishes instead.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Connection is only requested here; the settings check, which also needs mLocationRequest
        // built on the next line, runs later from onConnected.
        initGoogleClient();
        createLocationRequest(LOCATION_UPDATE_INTERVAL_TIME);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        WheelsEyeApplication.isAppOpen = true;
        AnalyticsLogger.logEvent(this, AnalyticsLogger.Event.APP_OPEN);
    }

    /**
     * Waits one second on the main thread, then routes by whether a driver is stored in shared
     * preferences, and finishes this activity either way.
     */
    private void checkIfDriverIsLoggedIn() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                Driver driver = SharedPreferenceManager.getDriver(SplashScreen.this);
                // A null stored driver opens the login screen; CLEAR_TOP removes activities above
                // an existing login instance in the task.
                if (driver == null) {
                    Intent loginIntent = new Intent(SplashScreen.this, LoginActivity.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(loginIntent);
                } else {
                    Utils.setCrashlyticsKeys(SplashScreen.this);
                    // TaskStackBuilder places MainActivity's declared parent activities beneath
                    // it, so Back from the main screen follows that parent chain instead of
                    // returning here.
                    TaskStackBuilder.create(SplashScreen.this)
                            .addNextIntentWithParentStack(new Intent(SplashScreen.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                            .startActivities();
                }
                // Close the activity
                finish();
            }
        }, 1000);
    }

    /**
     * Builds the client only once; enableAutoManage ties it to this activity's lifecycle with
     * client id 0, and this activity receives connection failures. connect() runs on every call.
     */
    private void initGoogleClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, 0, this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .build();
        }
        mGoogleApiClient.connect();
    }

    /**
     * Sets the type of location request.
     */
    private void createLocationRequest(long updateInterval) {
        // The settings check asks whether the device can satisfy exactly this request: high
        // accuracy, with equal normal and fastest intervals.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(updateInterval)
                .setFastestInterval(updateInterval);
    }

    /**
     * Granted goes straight to the settings check; when the platform says a rationale should be
     * shown, a rationale dialog opens; otherwise the permission is requested and the answer
     * returns in onRequestPermissionsResult.
     */
    private void checkForLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkIfLocationIsEnabled();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionUtils.showRationaleMessageAsDialog(this, Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.location_permission_rationale_msg, getString(R.string.app_name)));
        } else {
            PermissionUtils.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Asks Play services whether current device settings satisfy mLocationRequest;
     * setAlwaysShow(true) marks location as required, which changes how the resolution dialog is
     * presented.
     */
    private void checkIfLocationIsEnabled() {

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
                .setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                final Status status = result.getStatus();
                // A status code other than these three leaves the progress bar showing, and
                // nothing further runs.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        checkIfDriverIsLoggedIn();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(SplashScreen.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // If the dialog cannot be launched, the flow stops here with a toast
                            // asking the user to enable location.
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(SplashScreen.this, R.string.enable_location_settings, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // The settings cannot be changed through a dialog, so the flow stops with a
                    // message.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(SplashScreen.this, R.string.invalid_current_location, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    /**
     * Receives the answer to the request made by PermissionUtils.requestPermission in
     * checkForLocationPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only PermissionUtils' request code is handled. Other codes are ignored.
        switch (requestCode) {
            case PermissionUtils.PERMISSION_REQUEST_CODE:
                // Granted with a connected client moves on to the settings check and breaks early,
                // which skips the progress-bar hide below. Granted but disconnected falls through
                // to that hide.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
                        checkIfLocationIsEnabled();
                        break;
                    }
                } else {
                    // A denial for which the platform no longer offers a rationale shows a decline
                    // dialog instead of asking again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        PermissionUtils.showPermissionDeclineDialog(this, Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.location_permission_never_allow, getString(R.string.app_name)));
                    }
                }
                progressBar.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Handles the answer from the resolution dialog started in checkIfLocationIsEnabled: OK
     * continues to routing, cancel stops with a toast, and other result codes do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        checkIfDriverIsLoggedIn();
                        break;
                    case Activity.RESULT_CANCELED:
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(this, R.string.enable_location_settings, Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
        }
    }


    /**
     * The whole permission-and-settings chain starts here, so nothing moves forward until the
     * client connects.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "GoogleApiClient onConnected");
        checkForLocationPermission();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "GoogleApiClient onConnectionSuspended: " + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logged; the connection is not retried, so the splash stays up with the progress bar
        // showing.
        Log.e(TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }
}
