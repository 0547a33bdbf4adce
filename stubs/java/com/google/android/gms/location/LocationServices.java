/*
 * Stand-in for Google Play services' LocationServices, over the device's own location state:
 * the settings check reads android.location.LocationManager and Settings.Secure, and fused
 * location hands on to the GPS provider of android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final LocationSettingsApi SettingsApi = new LocationSettingsApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener gpsListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            listeners.put(listener, gpsListener);
            // Unlike the fused provider, updates here come only from the GPS provider, at the
            // request's interval with no minimum distance; priority and fastest interval play no
            // part.
            getLocationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.getInterval(), 0f, gpsListener, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener gpsListener = listeners.remove(listener);
            if (gpsListener != null) {
                getLocationManager(client).removeUpdates(gpsListener);
            }
        }
    }

    public static class LocationSettingsApi {
        /**
         * SUCCESS when location is on in high accuracy, RESOLUTION_REQUIRED otherwise.
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            // The request argument is ignored: the answer depends only on the GPS provider and the
            // secure location mode, whereas the real check weighs the location requests it is
            // given.
            Context context = client.getContext();
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            boolean satisfied = getLocationManager(client).isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
            return new PendingResult<>(new LocationSettingsResult(new Status(satisfied
                    ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED)));
        }
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
