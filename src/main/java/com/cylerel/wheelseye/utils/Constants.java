/*
 * Holds the server URL strings used for network calls: a base address plus full endpoint URLs.
 */
package com.cylerel.wheelseye.utils;

public class Constants {

    public static final String BASE_URL = "https://fleet-api.example/";
    public static final String GET_SERVER_TIME_URL = "https://fleet-api.example/api/getServerTime";
    public static final String GET_GPS_FREQUENCY_URL = "https://fleet-api.example/api/getGpsFreq";
    /**
     * END_TRIP_URL, START_TRIP_URL and UPDATE_GPS_URL are the same driver path prefix.
     */
    public static final String END_TRIP_URL = "https://fleet-api.example/driver/";
    public static final String START_TRIP_URL = "https://fleet-api.example/driver/";
    public static final String UPDATE_GPS_URL = "https://fleet-api.example/driver/";
    public static final String LATEST_TRIP_DETAILS_URL = "https://fleet-api.example/driver/getLatestTrip";
    public static final String GET_BY_PHONE_NO_URL = "https://fleet-api.example/driver/getByPhoneNumber";

}
