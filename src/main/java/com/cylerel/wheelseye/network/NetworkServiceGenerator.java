package com.cylerel.wheelseye.network;

import android.os.Handler;
import android.os.Looper;

import com.cylerel.wheelseye.utils.Constants;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the fleet API services. The base URL is Constants.BASE_URL unless the system property
 * BASE_URL_PROPERTY names another one.
 */
public class NetworkServiceGenerator {

    public static final String BASE_URL_PROPERTY = "wheelseye.baseUrl";

    /**
     * Callbacks run on the main thread, where the screens update their views.
     */
    private static final Executor MAIN_THREAD_EXECUTOR = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, Constants.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN_THREAD_EXECUTOR)
                .build();
        return retrofit.create(serviceClass);
    }
}
