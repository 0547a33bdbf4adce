/*
 * Declares the driver endpoints as a Retrofit interface; each method only builds a Call, and
 * nothing is sent until the caller executes or enqueues it.
 */
package com.cylerel.wheelseye.network;

import com.cylerel.wheelseye.models.PublishLocationsRequest;
import com.cylerel.wheelseye.models.UpdateConsignmentRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface NetworkService {

    @GET("/driver/getByPhoneNumber")
    Call<DriverLoginResponse> loginDriverByNumber(@Query("number") String phoneNumber);

    @POST("/driver/publishGps")
    Call<BaseApiResponse> publishLocations(@Body PublishLocationsRequest publishLocationsRequest);

    @POST("/driver/updateConsignment")
    Call<BaseApiResponse> updateConsignment(@Body UpdateConsignmentRequest updateConsignmentRequest);

    /**
     * Retrofit omits a null query value, so a null driverId sends no driverId parameter at all.
     */
    @GET("/driver/getLatestTrip")
    Call<LatestTripResponse> getLatestTrip(@Query("driverId") Integer driverId);
}
