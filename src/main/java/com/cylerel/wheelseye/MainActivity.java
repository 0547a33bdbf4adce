/*
 * Shows the driver's trip controls, GPS and internet health, and logout. On resume, an idle driver
 * triggers a latest-trip fetch; a successful fetch stores the trip, enables Start and schedules a
 * SmartScheduler job whose onJobScheduled callback fetches again while the driver stays idle.
 * Start and End send the stored consignment id with the last known location. A successful update
 * flips the stored active flag, and a failed one reschedules the job. Local broadcasts for
 * location and network changes refresh the health icons while resumed, and onPause removes the job
 * and cancels any pending fetch.
 */
package com.cylerel.wheelseye;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cylerel.wheelseye.location.LocationModel;
import com.cylerel.wheelseye.location.LocationService;
import com.cylerel.wheelseye.models.LatestTrip;
import com.cylerel.wheelseye.models.UpdateConsignmentRequest;
import com.cylerel.wheelseye.network.BaseApiResponse;
import com.cylerel.wheelseye.network.LatestTripResponse;
import com.cylerel.wheelseye.network.NetworkService;
import com.cylerel.wheelseye.network.NetworkServiceGenerator;
import com.cylerel.wheelseye.receivers.GpsLocationReceiver;
import com.cylerel.wheelseye.receivers.NetworkChangeReceiver;
import com.cylerel.wheelseye.utils.AnalyticsLogger;
import com.cylerel.wheelseye.utils.BaseActivity;
import com.cylerel.wheelseye.utils.SharedPreferenceManager;
import com.cylerel.wheelseye.utils.Utils;

import io.hypertrack.smart_scheduler.Job;
import io.hypertrack.smart_scheduler.SmartScheduler;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main Activity for latest Trip details and app options
 * <p/>
 */
public class MainActivity extends BaseActivity implements SmartScheduler.JobScheduledCallback {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * One job id is shared by scheduling, the removal in onPause, logout and the removal after a
     * successful update, so all of them act on the same job.
     */
    public static final int FETCH_LATEST_TRIP_JOB_ID = 1;
    public static final String FETCH_LATEST_TRIP_JOB_TAG = "FetchLatestTripJob";

    private Button startTripBtn, endTripBtn;
    private ImageView gpsHealth;
    private ImageView internetHealth;
    private LinearLayout loadingLayout;
    /**
     * Holds the most recent latest-trip fetch so it can be cancelled before a new one starts, in
     * onPause and on logout.
     */
    private Call<LatestTripResponse> getLatestTripCall;

    /**
     * Set during logout so the finish() that follows does not log app_close from onBackPressed or
     * onDestroy.
     */
    private boolean onLoggingOut = false;

    private View.OnClickListener startTripBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateConsignment(true);
        }
    };

    private View.OnClickListener endTripBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateConsignment(false);
        }
    };

    /**
     * Both receivers only recompute both icons. They are registered in onResume and unregistered
     * in onPause, so broadcasts sent while paused are missed and onResume rechecks instead.
     */
    BroadcastReceiver locationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkForGPSAndInternetHealth();
        }
    };

    BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkForGPSAndInternetHealth();
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initToolbar(getString(R.string.app_name), false);
        checkIfServiceIsRunning();
        initUIViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Health is rechecked on every resume because broadcasts are not received while paused.
        checkForGPSAndInternetHealth();

        // For an idle driver, Start is enabled only if a trip was stored earlier, and a fresh
        // fetch begins; End stays off until a start succeeds. For an active driver, only End is
        // usable.
        if (!SharedPreferenceManager.isDriverActive(this)) {
            getLatestTrip();
            startTripBtn.setEnabled(SharedPreferenceManager.getLatestTrip(this) != null);
            endTripBtn.setEnabled(false);
        } else {
            startTripBtn.setEnabled(false);
            endTripBtn.setEnabled(true);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(locationChangedReceiver, new IntentFilter(GpsLocationReceiver.LOCATION_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(dataChangedReceiver, new IntentFilter(NetworkChangeReceiver.NETWORK_CHANGED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataChangedReceiver);
        // Polling stops while the screen is not visible; onResume restarts it through
        // getLatestTrip when the driver is idle.
        SmartScheduler.getInstance(this).removeJob(FETCH_LATEST_TRIP_JOB_ID);
        // Cancelling sends the call to onFailure as cancelled, and that callback returns early, so
        // the loader has to be hidden here instead.
        if (getLatestTripCall != null) {
            loadingLayout.setVisibility(View.GONE);
            getLatestTripCall.cancel();
        }
    }


    private void checkIfServiceIsRunning() {
        // The service's static instance being null is taken to mean it is not running in this
        // process, so the service is started only then.
        if (LocationService.locationService == null) {
            Intent locationServiceIntent = new Intent(this, LocationService.class);
            startService(locationServiceIntent);
        }
    }

    /**
     * Both buttons start disabled; onResume, which runs after onCreate, enables the right one from
     * stored state.
     */
    private void initUIViews() {
        startTripBtn = (Button) findViewById(R.id.startTripButton);
        if (startTripBtn != null) {
            startTripBtn.setOnClickListener(startTripBtnListener);
            startTripBtn.setEnabled(false);
        }

        endTripBtn = (Button) findViewById(R.id.endTripButton);
        if (endTripBtn != null) {
            endTripBtn.setOnClickListener(endTripBtnListener);
            endTripBtn.setEnabled(false);
        }

        loadingLayout = (LinearLayout) findViewById(R.id.main_loading_layout);
        gpsHealth = (ImageView) findViewById(R.id.icon_gps_health);
        internetHealth = (ImageView) findViewById(R.id.icon_internet_health);
    }

    private void getLatestTrip() {
        // Keeps at most one fetch in flight; the cancelled call's onFailure returns early because
        // it reports itself cancelled.
        if (getLatestTripCall != null) {
            getLatestTripCall.cancel();
        }

        loadingLayout.setVisibility(View.VISIBLE);

        NetworkService networkService = NetworkServiceGenerator.createService(NetworkService.class);
        getLatestTripCall = networkService.getLatestTrip(SharedPreferenceManager.getDriverID(this));
        getLatestTripCall.enqueue(new Callback<LatestTripResponse>() {

            @Override
            public void onResponse(Call<LatestTripResponse> call, Response<LatestTripResponse> response) {
                loadingLayout.setVisibility(View.GONE);

                if (response != null && response.body() != null) {

                    Log.d(TAG, "Fetch LatestTrip Response: " + response.body().toString());

                    final LatestTripResponse latestTripResponse = response.body();
                    LatestTrip latestTrip = latestTripResponse.getLatestTrip();
                    // A successful reply with no trip is handled like an error. Stored trip and
                    // buttons stay as they were, and neither this branch nor the null-body branch
                    // schedules a polling job.
                    if (latestTripResponse.isSuccess() && latestTrip != null) {
                        Toast.makeText(MainActivity.this, R.string.latest_trip_success_msg, Toast.LENGTH_SHORT).show();
                        Log.d(TAG, getString(R.string.latest_trip_success_msg));
                        onLatestTripFetch(latestTrip);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.latest_trip_failed_msg) + " " + latestTripResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        Log.d(TAG, getString(R.string.latest_trip_failed_msg) + " " + latestTripResponse.getErrorMessage());
                    }

                } else {
                    Toast.makeText(MainActivity.this, R.string.latest_trip_failed_from_server_msg, Toast.LENGTH_SHORT).show();
                    Log.d(TAG, getString(R.string.latest_trip_failed_from_server_msg));
                }
            }

            @Override
            public void onFailure(Call<LatestTripResponse> call, Throwable t) {
                // A fetch cancelled by onPause, logout or a newer fetch neither reports nor polls.
                if (call.isCanceled()) return;
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, getString(R.string.latest_trip_failed_msg) + t.getMessage(), Toast.LENGTH_SHORT).show();
                Log.d(TAG, getString(R.string.latest_trip_failed_msg) + t.getMessage());
                scheduleFetchLatestTripJob();
            }

            // Stores the trip so Start can later read its consignment id, enables Start and
            // schedules the next poll, so each successful fetch keeps polling going while idle.
            private void onLatestTripFetch(LatestTrip latestTrip) {
                SharedPreferenceManager.setLatestTrip(MainActivity.this, latestTrip);
                startTripBtn.setEnabled(true);
                endTripBtn.setEnabled(false);
                scheduleFetchLatestTripJob();
            }
        });
    }

    private void updateConsignment(final boolean start) {

        // Start and End both need a stored trip with a consignment id; without one the click
        // returns silently.
        LatestTrip latestTrip = SharedPreferenceManager.getLatestTrip(this);
        if (latestTrip == null || latestTrip.getConsignmentId() == null) return;

        LocationModel locationModel = SharedPreferenceManager.getLastKnownLocation(this);
        // A latitude or longitude of exactly 0 is treated as no fix. For example, a stored
        // location of (0.0, 77.5) is rejected with the location-unavailable toast.
        if (locationModel == null || locationModel.getLatitude() == 0 || locationModel.getLongitude() == 0) {
            Toast.makeText(this, R.string.location_unavailable_error, Toast.LENGTH_SHORT).show();
            Log.d(TAG, getString(R.string.location_unavailable_error));
            return;
        }

        // The loader is hidden again in each response and failure path below.
        loadingLayout.setVisibility(View.VISIBLE);

        UpdateConsignmentRequest request = new UpdateConsignmentRequest(latestTrip.getConsignmentId(), locationModel.getLatitude(), locationModel.getLongitude(), start);
        Log.d(TAG, "UpdateConsignment Request: " + request);

        NetworkService networkService = NetworkServiceGenerator.createService(NetworkService.class);
        Call<BaseApiResponse> call = networkService.updateConsignment(request);
        call.enqueue(new Callback<BaseApiResponse>() {

            @Override
            public void onResponse(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                loadingLayout.setVisibility(View.GONE);

                if (response != null && response.body() != null) {

                    Log.d(TAG, "UpdateConsignment Response: " + response.body().toString());

                    final BaseApiResponse baseApiResponse = response.body();

                    if (!baseApiResponse.isSuccess()) {
                        Toast.makeText(MainActivity.this, getString(R.string.update_consignment_failed_msg) + " " + baseApiResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        Log.d(TAG, getString(R.string.update_consignment_failed_msg) + " " + baseApiResponse.getErrorMessage());

                        // After a refused update, polling resumes; onJobScheduled only fetches
                        // while the driver is not active.
                        scheduleFetchLatestTripJob();
                    } else {
                        Toast.makeText(MainActivity.this, R.string.update_consignment_success_msg, Toast.LENGTH_SHORT).show();
                        Log.d(TAG, getString(R.string.update_consignment_success_msg));

                        // Stop the periodic latest trip fetch
                        SmartScheduler.getInstance(MainActivity.this).removeJob(FETCH_LATEST_TRIP_JOB_ID);

                        onConsignmentUpdated(start);
                    }

                } else {
                    Toast.makeText(MainActivity.this, R.string.update_consignment_failed_from_server_msg, Toast.LENGTH_SHORT).show();
                    Log.d(TAG, getString(R.string.update_consignment_failed_from_server_msg));

                    scheduleFetchLatestTripJob();
                }
            }

            @Override
            public void onFailure(Call<BaseApiResponse> call, Throwable t) {
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, getString(R.string.update_consignment_failed_msg) + t.getMessage(), Toast.LENGTH_SHORT).show();
                Log.d(TAG, getString(R.string.update_consignment_failed_msg) + t.getMessage());

                scheduleFetchLatestTripJob();
            }

            // Start marks the driver active and leaves only End enabled. End clears the active
            // flag and the stored trip, disables both buttons and fetches the next trip, whose
            // success re-enables Start.
            private void onConsignmentUpdated(boolean start) {
                if (start) {
                    SharedPreferenceManager.setDriverActive(MainActivity.this, true);
                    startTripBtn.setEnabled(false);
                    endTripBtn.setEnabled(true);
                } else {
                    SharedPreferenceManager.setDriverActive(MainActivity.this, false);
                    SharedPreferenceManager.clearLatestTrip(MainActivity.this);
                    startTripBtn.setEnabled(false);
                    endTripBtn.setEnabled(false);
                    getLatestTrip();
                }
            }
        });
    }

    /**
     * Removes any existing job with the same id before adding, so repeated calls from the several
     * failure paths replace the job rather than adding another.
     */
    private void scheduleFetchLatestTripJob() {
        Job fetchLatestTripJob = new Job.Builder(FETCH_LATEST_TRIP_JOB_ID,
                this,
                3,
                FETCH_LATEST_TRIP_JOB_TAG)
                .setIntervalMillis(60000L) // 60 Secs
                .setRequiredNetworkType(0)
                .build();
        SmartScheduler scheduler = SmartScheduler.getInstance(this);
        if (scheduler.contains(FETCH_LATEST_TRIP_JOB_ID)) {
            // Cancel old Job
            scheduler.removeJob(FETCH_LATEST_TRIP_JOB_ID);
        }
        // Reschedule Job
        scheduler.addJob(fetchLatestTripJob);
    }

    /**
     * May be called off the main thread, so the fetch is posted to the UI thread. It is skipped
     * once the activity is finishing or the driver is active, so polling does not reset an active
     * trip's buttons.
     */
    @Override
    public void onJobScheduled(Context context, Job job) {
        if (!isFinishing() && !SharedPreferenceManager.isDriverActive(this)) {
            Log.i(TAG, "FetchLatestTrip job scheduled");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLatestTrip();
                }
            });
        }
    }

    /**
     * The loader shown here is hidden in proceedToLoginScreen, or on Cancel.
     */
    public void onLogoutClicked(MenuItem menuItem) {
        loadingLayout.setVisibility(View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.main_logout_popup_msg);
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        proceedToLoginScreen();
                    }
                });

        builder.setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        loadingLayout.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Logout is refused while a trip is active. Otherwise the pending fetch and job are stopped
     * before the stored driver, its id, the active flag and the trip are cleared, and then the
     * location service is stopped.
     */
    public void proceedToLoginScreen() {
        loadingLayout.setVisibility(View.GONE);

        if (SharedPreferenceManager.isDriverActive(MainActivity.this)) {
            Toast.makeText(MainActivity.this, R.string.main_logout_error_active_trip_msg, Toast.LENGTH_SHORT).show();
            Log.d(TAG, getString(R.string.main_logout_error_active_trip_msg));
        } else {
            if (getLatestTripCall != null) {
                getLatestTripCall.cancel();
            }
            SmartScheduler.getInstance(MainActivity.this).removeJob(FETCH_LATEST_TRIP_JOB_ID);
            AnalyticsLogger.logEvent(MainActivity.this, AnalyticsLogger.Event.LOGOUT);
            SharedPreferenceManager.clearDriver(MainActivity.this);
            SharedPreferenceManager.clearDriverID(MainActivity.this);
            SharedPreferenceManager.clearDriverActive(MainActivity.this);
            SharedPreferenceManager.clearLatestTrip(MainActivity.this);

            if (LocationService.locationService != null) {
                LocationService.locationService.stopSelfService();
            }

            onLoggingOut = true;

            Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
            finish();
        }
    }

    private void checkForGPSAndInternetHealth() {

        // Broadcasts and resumes can arrive while the activity is going away. isDestroyed exists
        // only from API 17 (JELLY_BEAN_MR1), hence the version check.
        if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) return;

        // GPS counts as healthy only when permission is granted, location is on and accuracy is
        // high; if any of these fails, the cancel icon is shown.
        if (Utils.isLocationPermissionAvailable(this)
                && Utils.isLocationEnabled(this)
                && Utils.isLocationAccuracyHigh(this)) {
            gpsHealth.setImageResource(R.drawable.ic_check_circle);
        } else {
            gpsHealth.setImageResource(R.drawable.ic_cancel);
        }

        if (Utils.isInternetConnected(this)) {
            internetHealth.setImageResource(R.drawable.ic_check_circle);
        } else {
            internetHealth.setImageResource(R.drawable.ic_cancel);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // isAppOpen is a static shared with LoginActivity. Clearing it first means whichever of
        // back or destroy runs later does not log a second close.
        if (WheelsEyeApplication.isAppOpen && !onLoggingOut) {
            WheelsEyeApplication.isAppOpen = false;
            AnalyticsLogger.logEvent(this, AnalyticsLogger.Event.APP_CLOSE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (WheelsEyeApplication.isAppOpen && !onLoggingOut) {
            WheelsEyeApplication.isAppOpen = false;
            AnalyticsLogger.logEvent(this, AnalyticsLogger.Event.APP_CLOSE);
        }
    }
}
