/*
 * Stand-in for Google Play services' ConnectionResult (the real client binds to the Play services
 * app of a device, which this host lacks). Only the members the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
