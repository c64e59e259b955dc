/*
 * Hands the application context to ConnectivityChecker when the process starts, so isConnected has
 * one.
 */
package com.jaltania.uzsuralar;

import android.app.Application;

public class UzsuralarApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
    }
}
