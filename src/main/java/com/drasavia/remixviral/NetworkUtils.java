package com.drasavia.remixviral;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Whether the device has a network connection now, as Android's ConnectivityManager tells it. The application
     * context is taken from the running process, so no Context has to be passed in.
     */
    public static boolean isAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
