/*
 * Stand-in for Google Play services' GoogleApiClient. There is no Play services app to bind to:
 * connect() reports onConnected later on the main looper, as the real client does once bound.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The real builder connects and disconnects the client with the activity's lifecycle; this
         * one only records the listener, so connect() must still be called.
         */
        public Builder enableAutoManage(FragmentActivity activity, int clientId, OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * The api is ignored here.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    connecting = false;
                    connected = true;
                    for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                        callback.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
