/*
 * Gson fills the success flag and errorMessage from a fleet API answer. When a key is absent,
 * success stays false and errorMessage stays null, the field defaults. toString shows both values.
 */
package com.cylerel.wheelseye.network;

import com.google.gson.annotations.SerializedName;

/**
 * The fields every fleet API answer carries.
 */
public class BaseApiResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("errorMessage")
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "BaseApiResponse{" +
                "success=" + success +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
