/*
 * Runs as a foreground service that asks a GoogleApiClient for high-accuracy fused location
 * updates every 10 seconds. Each valid fix is stored in the local DataSource, and the latest one
 * is also saved as the last known location in shared preferences. A one-minute periodic job has
 * LocationsManager upload the stored rows. onStartCommand resets earlier polling and the job, then
 * connects; polling and the job start at once if the client is already connected, or otherwise
 * from onConnected. Suspensions and failures trigger reconnects, and onDestroy undoes everything
 * through stopServices.
 */
package com.cylerel.wheelseye.location;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cylerel.wheelseye.R;
import com.cylerel.wheelseye.database.DataSource;
import com.cylerel.wheelseye.database.DatabaseHelper;
import com.cylerel.wheelseye.models.LatestTrip;
import com.cylerel.wheelseye.utils.SharedPreferenceManager;
import com.cylerel.wheelseye.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.TimeUnit;

import io.hypertrack.smart_scheduler.Job;
import io.hypertrack.smart_scheduler.SmartScheduler;

public class LocationService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, SmartScheduler.JobScheduledCallback {
    private static final String TAG = LocationService.class.getSimpleName();
    private static final int FOREGROUND_ID = 101010;
    /**
     * Milliseconds, used as both the interval and the fastest interval, so fixes are requested at
     * most once every 10000 ms.
     */
    public static final Integer MINIMUM_DURATION = 10000;
    public static final Integer MINIMUM_DISPLACEMENT = 10;
    public static final String PUBLISH_LOCATIONS_JOB_TAG = "PublishLocationsJob";
    public static final Integer PUBLISH_LOCATIONS_JOB_ID = 2;

    /**
     * Public static handle to the running instance; it is null before the first start command and
     * again after onDestroy.
     */
    public static LocationService locationService;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private DataSource dataSource;
    private LocationsManager locationsManager;

    public static final int NOTIFICATION_CLICK_INTENT_REQUEST_CODE = 111111;

    public void onDestroy() {
        try {
            Log.i(TAG, "Location Service onDestroy called");
            locationService = null;
            stopServices();
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception occurred while LocationService.onDestroy: " + e);
        }
    }

    /**
     * Updates are removed before the client disconnects because stopLocationPolling only removes
     * them while the client is connected; reversing the order would skip the removal.
     */
    private void stopServices() {
        stopForeground(true);
        stopLocationPolling();
        removePublishLocationsJob();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    public void stopSelfService() {
        Log.i(TAG, "Self stopping LocationService");
        stopSelf();
    }


    public LocationService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Left empty: onStartCommand is overridden without calling super, so IntentService never
     * passes intents here. The work runs from onStartCommand and the callbacks.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }


    /**
     * Each start rebuilds DataSource and LocationsManager and clears running updates and the
     * upload job, so repeated starts do not stack listeners or jobs. START_REDELIVER_INTENT asks
     * the system to restart the service and redeliver the last intent if its process is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "LocationService onStartCommand called");
        locationService = this;
        dataSource = DatabaseHelper.getInstance(this);
        locationsManager = new LocationsManager();

        stopLocationPolling();
        removePublishLocationsJob();

        createLocationRequest();
        // Returns true only for an already connected client; otherwise connect() runs
        // asynchronously and onConnected starts polling and the job.
        if (connectGoogleApiClient()) {
            Log.i(TAG, "GoogleAPIClient already CONNECTED");
            startLocationPolling();
            schedulePublishLocationsJob();
        }
        startForeground();
        return START_REDELIVER_INTENT;
    }

    public void onLocationChanged(Location location) {
        // A coordinate of exactly 0 on either axis is rejected; for example, a fix at latitude
        // 0.0, longitude 77.2 is only logged.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            Log.i(TAG, "Location Changed: " + location.toString());
            LocationModel locationModel = getLocationModel(location);
            dataSource.addLocation(locationModel);
            SharedPreferenceManager.setLastKnownLocation(this, locationModel);
        } else {
            Log.e(TAG, "Invalid Location received in onLocationChanged: " + (location != null ? location.toString() : "null"));
        }
    }

    /**
     * Returns null when no driver id is stored. consignmentId is attached only when the driver is
     * marked active and a latest trip is saved; otherwise the sample gets a null consignment.
     */
    private LocationModel getLocationModel(@NonNull Location location) {
        LocationModel locationModel = null;
        Integer driverId = SharedPreferenceManager.getDriverID(this);
        LatestTrip lastKnownTrip = SharedPreferenceManager.getLatestTrip(this);
        Integer consignmentId = null;
        if (SharedPreferenceManager.isDriverActive(this) && lastKnownTrip != null) {
            consignmentId = lastKnownTrip.getConsignmentId();
        }
        if (driverId == null) {
            Log.e(TAG, "Error occurred while getLocationModel: DriverId is NULL");
        } else {
            locationModel = new LocationModel(driverId, consignmentId, location);
        }
        return locationModel;
    }

    private void stopLocationPolling() {
        try {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while stopLocationPolling: " + e);
        }
    }

    /**
     * Needs a connected client, location turned on, and fine or coarse permission. A missing or
     * unconnected client only triggers re-creation and a new connect, and onConnected calls back
     * here later. Exceptions are logged, never thrown.
     */
    private void startLocationPolling() {
        try {
            if (mGoogleApiClient == null || mLocationRequest == null) {
                Log.w(TAG, "GoogleAPIClient or Location Request null. Re-initializing them.");
                createLocationRequest();
                connectGoogleApiClient();
            } else {
                if (mGoogleApiClient.isConnected()) {
                    if (Utils.isLocationEnabled(getApplicationContext())) {
                        // Fails only when both permissions are denied; either one alone is enough
                        // to start updates.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            Log.e(TAG, "Location Permission unavailable, startLocationPolling failed");
                        } else {
                            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                            Log.i(TAG, "FusedLocation Updates Initiated!");
                        }
                    } else {
                        Log.e(TAG, "Could not initiate startLocationPolling: locationEnabled: " + Utils.isLocationEnabled(getApplicationContext()));
                    }
                } else {
                    Log.w(TAG, "GoogleAPIClient not connected yet. Retrying to connect");
                    Log.w(TAG, "GoogleAPIClient or Location Request null. Re-initializing them.");
                    createLocationRequest();
                    connectGoogleApiClient();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while startLocationPolling: " + e);
        }
    }

    /**
     * Runs on each periodic tick and uploads only when the current driver has stored rows. It
     * passes no callback, so the outcome shows only in LocationsManager's logs.
     */
    @Override
    public void onJobScheduled(Context context, Job job) {
        if (locationsManager != null && locationsManager.hasPendingLocations(this, dataSource)) {
            Log.i(TAG, "PublishLocations job scheduled");
            locationsManager.postLocations(this, dataSource, null);
        }
    }

    private void schedulePublishLocationsJob() {
        // Repeats every 60000 ms. A job with the same id is removed first, so the new one replaces
        // it instead of joining it.
        Job job = new Job.Builder(PUBLISH_LOCATIONS_JOB_ID, this, PUBLISH_LOCATIONS_JOB_TAG).setPeriodic(TimeUnit.MINUTES.toMillis(1)).setRequiredNetworkType(0).build();
        SmartScheduler jobScheduler = SmartScheduler.getInstance(this);
        if (jobScheduler.contains(PUBLISH_LOCATIONS_JOB_ID)) {
            jobScheduler.removeJob(PUBLISH_LOCATIONS_JOB_ID);
        }
        jobScheduler.addJob(job);
    }

    private void removePublishLocationsJob() {
        Log.i(TAG, "PublishLocations job removed");
        SmartScheduler jobScheduler = SmartScheduler.getInstance(this);
        jobScheduler.removeJob(PUBLISH_LOCATIONS_JOB_ID);
    }

    /**
     * @return true if already connected to GoogleApiClient, false otherwise
     */
    private boolean connectGoogleApiClient() {
        // Builds the client lazily, with this service as the connection and failure listener.
        // Because connect() is asynchronous, false means a connection was just requested, not that
        // it failed.
        boolean connected = false;
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            Log.i(TAG, "Initiating GoogleAPIClient connection");
        } else {
            connected = true;
        }
        return connected;
    }

    /**
     * Creates the LocationRequest object. It's used to set the settings specifying
     * accuracy (parameter PRIORITY_HIGH_ACCURACY)
     */
    public void createLocationRequest() {
        // Reuses an existing request, so a repeat call only reapplies high accuracy and the 10000
        // ms intervals.
        if (mLocationRequest == null) {
            mLocationRequest = new LocationRequest();
        }
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(MINIMUM_DURATION);
        mLocationRequest.setFastestInterval(MINIMUM_DURATION);

    }

    /**
     * The notification uses the app label as its title and opens the launch activity with
     * FLAG_ACTIVITY_SINGLE_TOP. Any exception, including one from a null launch intent, is only
     * logged, and the service then keeps running without foreground status.
     */
    public void startForeground() {
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String notificationTitle = (String) getPackageManager().getApplicationLabel(applicationInfo);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
            notification.setSmallIcon(R.mipmap.truck_icon)
                    .setContentTitle(notificationTitle)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_CLICK_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            startForeground(FOREGROUND_ID, notification.build());
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while startForeground: " + e);
        }
    }


    /**
     * Fires when the asynchronous connect completes, which is the usual path to starting polling
     * and the upload job.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "Connection to GoogleApiClient SUCCESSFUL");
        startLocationPolling();
        schedulePublishLocationsJob();
    }

    /**
     * Whatever the cause, a reconnect is retried after 1000 ms on a Handler bound to the calling
     * thread's Looper.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        if (cause == CAUSE_NETWORK_LOST) {
            Log.i(TAG, "GoogleAPIClient Connection Suspended: Network Lost.");
        } else if (cause == CAUSE_SERVICE_DISCONNECTED) {
            Log.i(TAG, "GoogleAPIClient Connection Suspended: Service Disconnected");
        } else {
            Log.i(TAG, "GoogleAPIClient Connection Suspended");
        }
        final Handler retryConnection = new Handler();
        retryConnection.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectGoogleApiClient();
            }
        }, 1000);
    }

    /**
     * Requests a new connection immediately; the outcome returns through onConnected or this
     * method again.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(TAG, "GoogleAPIClient Connection Failed: " + connectionResult.toString());
        connectGoogleApiClient();
    }

    /**
     * Returning null makes the service unbindable, so it is used only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
