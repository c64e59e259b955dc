package com.jaltania.uzsuralar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether a network is up, through the application context handed on when the app starts. */
public final class ConnectivityChecker {
    private static Context context;

    static void init(Context applicationContext) {
        // Must run before isConnected, which otherwise throws NullPointerException on the null
        // context.
        context = applicationContext;
    }

    public static boolean isConnected() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return(network != null && network.isConnected());
    }
}
