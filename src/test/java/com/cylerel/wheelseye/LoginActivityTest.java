/*
 * Drives LoginActivity through its login button against the mock fleet API. Each test checks what
 * the outcome leaves behind: the stored driver, analytics events, toasts, the loader and the next
 * screen. The cases are a known number, an empty number, which of the permission and
 * location-setting checks comes first, server refusals and failures, and app_close logging when
 * the user leaves.
 */
package com.cylerel.wheelseye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import com.cylerel.wheelseye.utils.SharedPreferenceManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class LoginActivityTest extends AppTestCase {

    /**
     * Builds a fresh LoginActivity through setup, then types the number, so each test starts from
     * a resumed screen with the field already filled.
     */
    private ActivityController<LoginActivity> login(String number) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.login_phone_number)).setText(number);
        return controller;
    }

    private void clickLogin(LoginActivity login) {
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void aKnownNumberStoresTheDriverAndOpensMain() throws Exception {
        enqueue(200, "{\"success\":true,\"data\":{\"driverId\":7,\"driverName\":\"Ravi\",\"phoneNumber\":\"9876543210\"}}");
        // isAppOpen is set beforehand so the test can show that finishing the screen after a
        // successful login does not count as closing the app: the flag is still true after
        // destroy.
        WheelsEyeApplication.isAppOpen = true;
        ActivityController<LoginActivity> controller = login("9876543210");
        LoginActivity login = controller.get();
        clickLogin(login);
        // The loader is checked right after the click, before any idling, so it must become
        // visible at once while the request is still outstanding.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_driver_login_btn_loader).getVisibility());
        waitFor(() -> login.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(WheelsEyeApplication.isAppOpen);

        // The number travels as the number query parameter of the driver lookup path.
        assertEquals("/driver/getByPhoneNumber?number=9876543210", server.takeRequest().getPath());
        assertEquals(Integer.valueOf(7), SharedPreferenceManager.getDriverID(app));
        assertEquals("Ravi", SharedPreferenceManager.getDriver(app).getDriverName());
        // Only login is logged. app_close is absent even though the activity was destroyed, which
        // matches isAppOpen staying true.
        assertEquals(Arrays.asList("login"), eventNames());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.login_success_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyNumberShowsTheFieldErrorUntilTyping() {
        // An empty field fails before any network call. The error shows on the TextInputLayout,
        // and typing a single character clears it.
        LoginActivity login = login("").get();
        clickLogin(login);
        TextInputLayout header = (TextInputLayout) login.findViewById(R.id.login_phone_number_header);
        assertEquals(app.getString(R.string.login_phone_number_empty_error), header.getError());
        ((EditText) login.findViewById(R.id.login_phone_number)).setText("9");
        assertNull(header.getError());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void thePermissionIsCheckedBeforeTheLocationSettingAndNeitherSendsARequest() {
        LoginActivity login = login("9876543210").get();
        // Both checks fail at once here, location off and permission denied, so the first toast
        // reveals that the permission check runs first. Granting the permission then exposes the
        // location-setting toast.
        setLocation(false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        clickLogin(login);
        assertEquals(app.getString(R.string.location_permission_never_allow), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        clickLogin(login);
        assertEquals(app.getString(R.string.enable_location_settings), ShadowToast.getTextOfLatestToast());
        // Neither blocked click reached the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aRefusalAnHttpErrorAndANetworkFailureEachShowTheirToast() throws Exception {
        // One screen gets three clicks, each with its own queued answer. Waiting for the loader to
        // hide marks the end of each callback.
        LoginActivity login = login("1").get();
        View loader = login.findViewById(R.id.login_driver_login_btn_loader);
        String failed = app.getString(R.string.login_failed_msg);

        // A 200 answer with success false produces login_failed_msg, a space, and then the
        // server's errorMessage.
        enqueue(200, "{\"success\":false,\"errorMessage\":\"No driver with phone number 1\"}");
        clickLogin(login);
        waitFor(() -> loader.getVisibility() == View.GONE);
        assertEquals(failed + " No driver with phone number 1", ShadowToast.getTextOfLatestToast());

        // An HTTP 500 shows a fixed message instead of anything from the body.
        enqueue(500, "{}");
        clickLogin(login);
        waitFor(() -> loader.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.login_failed_from_server_msg), ShadowToast.getTextOfLatestToast());

        // DISCONNECT_AT_START drops the connection so the call fails outright. Only the toast's
        // prefix is checked.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        clickLogin(login);
        waitFor(() -> loader.getVisibility() == View.GONE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(failed));
        // None of the three outcomes stored a driver or logged an event.
        assertNull(SharedPreferenceManager.getDriver(app));
        assertEquals(Collections.emptyList(), eventNames());
    }

    @Test
    public void appCloseIsLoggedOnceOnBackAndDestroy() {
        // The test expects a single app_close even though back is pressed and the activity is then
        // destroyed.
        WheelsEyeApplication.isAppOpen = true;
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("app_close"), eventNames());
    }
}
