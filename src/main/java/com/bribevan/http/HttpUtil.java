package com.bribevan.http;

import android.content.Context;

/**
 * One shared instance per process, made by the first detail screen that asks for it.
 */
public class HttpUtil {

    private static HttpUtil instance;

    private HttpUtil() {
    }

    public static synchronized HttpUtil getInstanceFirst(Context context) {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }
}
