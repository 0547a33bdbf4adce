/*
 * Parses the login reply, adding to the BaseApiResponse fields the "data" object as a Driver,
 * which getDriver returns, or null when that key is absent.
 */
package com.cylerel.wheelseye.network;

import com.cylerel.wheelseye.models.Driver;
import com.google.gson.annotations.SerializedName;

public class DriverLoginResponse extends BaseApiResponse {

    @SerializedName("data")
    private Driver driver;

    public Driver getDriver() {
        return driver;
    }

    @Override
    public String toString() {
        return "DriverLoginResponse{" +
                "driver=" + driver +
                '}';
    }
}
