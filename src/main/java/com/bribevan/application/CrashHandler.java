package com.bribevan.application;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Holds what the app keeps across screens: its context, the intents of the running message and
 * download services, and the message service's handler.
 */
public class CrashHandler {

    /** The GetMessageService intent while the service runs (set by the main board). */
    public static Intent mServiceIntent;

    /** The DownloadService intent while the service runs. */
    public static Intent mServiceIntent2;

    private static CrashHandler instance;

    public Handler mGetMessageServiceHandler;

    private Context mContext;

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getmContext() {
        return mContext;
    }
}
