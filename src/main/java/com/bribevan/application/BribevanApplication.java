package com.bribevan.application;

import android.app.Application;

/**
 * The application: gives CrashHandler the application context before any screen starts, so
 * code that runs without a screen (the session recovery of the message service) has one.
 */
public class BribevanApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(this);
    }
}
