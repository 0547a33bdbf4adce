/*
 * Uploads the locally stored location samples of the driver saved in shared preferences, and
 * deletes them only after the server confirms. postLocations reads the whole batch from DataSource
 * and passes it to postLocationsToServer, which sends it in a Retrofit call and reports back
 * through a private SuccessErrorCallback. On any failure the rows stay stored, so the next run
 * sends them again.
 */
package com.cylerel.wheelseye.location;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.cylerel.wheelseye.database.DataSource;
import com.cylerel.wheelseye.models.PublishLocationsRequest;
import com.cylerel.wheelseye.network.BaseApiResponse;
import com.cylerel.wheelseye.network.NetworkService;
import com.cylerel.wheelseye.network.NetworkServiceGenerator;
import com.cylerel.wheelseye.utils.SharedPreferenceManager;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationsManager {
    private static final String TAG = LocationsManager.class.getSimpleName();

    /**
     * Holds the in-flight request so that a new upload cancels it. Retrofit reports a cancelled
     * call through onFailure, so that call's rows are kept.
     */
    private Call<BaseApiResponse> publishLocationsCall;

    /**
     * Returns false when no driver id is stored; otherwise it is true only if DataSource counts at
     * least one row for that id.
     */
    public boolean hasPendingLocations(Context context, DataSource dataSource) {
        boolean hasPendingLocations = false;
        Integer userId = SharedPreferenceManager.getDriverID(context);
        if (userId != null) {
            hasPendingLocations = dataSource.getCount(userId) > 0;
        }
        return hasPendingLocations;
    }

    /**
     * A null or empty batch counts as success without any network call. callback may be null, as
     * it is from LocationService's periodic job.
     */
    public void postLocations(Context context, final DataSource dataSource, final SuccessErrorCallback callback) {
        Integer userId = SharedPreferenceManager.getDriverID(context);
        if (userId == null) {
            if (callback != null) {
                callback.onError(new RuntimeException("UserId is NULL"));
            }
            return;
        }
        final List<LocationModel> locationsList = dataSource.getLocationsForDriverID(userId);
        if (locationsList == null || locationsList.isEmpty()) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            postLocationsToServer(locationsList, new SuccessErrorCallback() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "Pushed " + locationsList.size() + " locations");
                    // Deletes exactly the rows that were sent, so samples stored during the
                    // request wait for the next upload. The list is cleared afterwards.
                    dataSource.deleteLocations(locationsList);
                    locationsList.clear();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "OnPostingLocations Failure. Count: " + locationsList.size() + " Exception: " + (e != null ? e : "null"));
                    if (callback != null) {
                        // A null error, which comes from a response with no body, becomes a
                        // generic RuntimeException, so callers get a non-null exception.
                        if (e == null) {
                            e = new RuntimeException("All locations weren't posted successfully!");
                        }
                        callback.onError(e);
                    }
                }
            });
        }
    }

    private void postLocationsToServer(@NonNull final List<LocationModel> locationsList, final SuccessErrorCallback callback) {

        try {
            if (publishLocationsCall != null) {
                publishLocationsCall.cancel();
            }
            PublishLocationsRequest publishLocationsRequest = new PublishLocationsRequest(locationsList);
            NetworkService networkService = NetworkServiceGenerator.createService(NetworkService.class);
            publishLocationsCall = networkService.publishLocations(publishLocationsRequest);
            publishLocationsCall.enqueue(new Callback<BaseApiResponse>() {
                @Override
                public void onResponse(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                    // Retrofit leaves the body null for non-2xx responses, so an HTTP error ends
                    // here and is reported with a null exception.
                    if (response == null || response.body() == null) {
                        if (callback != null) {
                            callback.onError(null);
                        }
                    } else {
                        Log.d(TAG, "PublishLocations Response: " + response.body().toString());
                        BaseApiResponse baseApiResponse = response.body();
                        // A 2xx response still counts as failure when the server's isSuccess flag
                        // is false, and the server's error message becomes the exception text.
                        if (baseApiResponse.isSuccess()) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(new RuntimeException(baseApiResponse.getErrorMessage()));
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseApiResponse> call, Throwable t) {
                    Log.e(TAG, "Error occurred while postLocationsToServer: " + t.getMessage());
                    if (callback != null) {
                        // Throwables that are not Exceptions, such as Errors, are wrapped so they
                        // fit onError's parameter.
                        callback.onError(t instanceof Exception ? (Exception) t : new RuntimeException(t));
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-static inner class instantiated only inside this manager. onError may receive null from
     * postLocationsToServer.
     */
    private abstract class SuccessErrorCallback {
        public abstract void onSuccess();

        public abstract void onError(Exception exception);
    }
}
