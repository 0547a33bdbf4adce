/*
 * Collects a driver's phone number and sends it to the login endpoint through Retrofit, but only
 * once the number is non-empty and location permission and settings are on. A successful reply
 * that carries a driver with an id stores that driver in shared preferences, logs a login event,
 * starts MainActivity with its parent stack and finishes this screen. The loader view is shown
 * while the request is pending and hidden on every reply path. Back and destroy both consult the
 * application-wide isAppOpen flag when deciding whether to log app_close.
 */
package com.cylerel.wheelseye;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.TaskStackBuilder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cylerel.wheelseye.models.Driver;
import com.cylerel.wheelseye.network.DriverLoginResponse;
import com.cylerel.wheelseye.network.NetworkService;
import com.cylerel.wheelseye.network.NetworkServiceGenerator;
import com.cylerel.wheelseye.utils.AnalyticsLogger;
import com.cylerel.wheelseye.utils.BaseActivity;
import com.cylerel.wheelseye.utils.SharedPreferenceManager;
import com.cylerel.wheelseye.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login Activity for Driver Authentication.
 * <p/>
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private TextInputLayout phoneNumberHeader;
    private EditText phoneNumberText;
    private LinearLayout loginBtnLoader;

    /**
     * Set just before finishing on login so onDestroy does not log app_close.
     */
    private boolean onLoggingIn = false;

    /**
     * Clears the field's error as soon as the user types something, so the empty-number message
     * from validation goes away without another button press.
     */
    private TextWatcher phoneNumberTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null && s.length() > 0) {
                phoneNumberHeader.setError(null);
            }
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initToolbar(getString(R.string.login_activity_title), false);
        initUIViews();
    }


    private void initUIViews() {
        phoneNumberHeader = (TextInputLayout) findViewById(R.id.login_phone_number_header);
        phoneNumberText = (EditText) findViewById(R.id.login_phone_number);
        // The watcher is attached only when the field exists in the inflated layout.
        if (phoneNumberText != null) {
            phoneNumberText.addTextChangedListener(phoneNumberTextWatcher);
        }

        loginBtnLoader = (LinearLayout) findViewById(R.id.login_driver_login_btn_loader);
    }

    /**
     * Order matters. The number is validated first, so its error shows even when location is off.
     * Permission is checked before the location setting, and a network request starts only when
     * all three checks pass.
     */
    public void onLoginButtonClick(View view) {
        if (validateDriverCredentials()) {
            if (!Utils.isLocationPermissionAvailable(this)) {
                Toast.makeText(this, R.string.location_permission_never_allow, Toast.LENGTH_SHORT).show();
            } else if (!Utils.isLocationEnabled(this)) {
                Toast.makeText(this, R.string.enable_location_settings, Toast.LENGTH_SHORT).show();
            } else {
                attemptDriverLogin();
            }
        }
    }

    /**
     * Returns false and shows an error under the field only when the text is empty; any other
     * text, even spaces, passes and is sent as is.
     */
    private boolean validateDriverCredentials() {
        boolean isValid = true;
        if (TextUtils.isEmpty(phoneNumberText.getText())) {
            phoneNumberHeader.setError(getString(R.string.login_phone_number_empty_error));
            isValid = false;
        }

        return isValid;
    }

    private void attemptDriverLogin() {
        loginBtnLoader.setVisibility(View.VISIBLE);

        // Retrofit delivers enqueue callbacks on the Android main thread, which is why the
        // callbacks below update views and show toasts directly.
        final NetworkService networkService = NetworkServiceGenerator.createService(NetworkService.class);
        Call<DriverLoginResponse> call = networkService.loginDriverByNumber(phoneNumberText.getText().toString());
        call.enqueue(new Callback<DriverLoginResponse>() {

            @Override
            public void onResponse(Call<DriverLoginResponse> call, Response<DriverLoginResponse> response) {
                loginBtnLoader.setVisibility(View.GONE);
                if (response != null && response.body() != null) {

                    Log.d(TAG, "Driver Login Response: " + response.body().toString());

                    final DriverLoginResponse loginResponse = response.body();
                    Driver driver = loginResponse.getDriver();
                    // All three are needed: the server's success flag, a driver object and a
                    // non-null driver id. For example, success true with a null driver id is
                    // reported as a failure with the server's error message appended.
                    if (loginResponse.isSuccess() && driver != null && driver.getDriverId() != null) {
                        Toast.makeText(LoginActivity.this, R.string.login_success_msg, Toast.LENGTH_SHORT).show();
                        onDriverLoginSuccess(driver);
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.login_failed_msg) + " " + loginResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // A null body, which Retrofit returns for a non-2xx HTTP status, lands here
                    // rather than in onFailure.
                    Toast.makeText(LoginActivity.this, R.string.login_failed_from_server_msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<DriverLoginResponse> call, Throwable t) {
                loginBtnLoader.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, getString(R.string.login_failed_msg) + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Persists the driver and logs the login event, then opens MainActivity together with any
     * parent activities declared for it in the manifest.
     */
    private void onDriverLoginSuccess(Driver driver) {
        loginBtnLoader.setVisibility(View.GONE);

        SharedPreferenceManager.setDriver(this, driver);
        AnalyticsLogger.logEvent(this, AnalyticsLogger.Event.LOGIN);
        TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                .startActivities();
        // Set before finish(), so the onDestroy that follows sees it and skips app_close.
        onLoggingIn = true;
        finish();
    }

    /**
     * app_close is logged at most once, and not when a login finishes this screen. The flag is
     * cleared first, so whichever of back or destroy runs second skips logging.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (WheelsEyeApplication.isAppOpen) {
            WheelsEyeApplication.isAppOpen = false;
            AnalyticsLogger.logEvent(this, AnalyticsLogger.Event.APP_CLOSE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isAppOpen is a static on the application class, so clearing it here also stops
        // MainActivity's back and destroy handlers from logging a second close.
        if (WheelsEyeApplication.isAppOpen && !onLoggingIn) {
            WheelsEyeApplication.isAppOpen = false;
            AnalyticsLogger.logEvent(this, AnalyticsLogger.Event.APP_CLOSE);
        }
    }

}
