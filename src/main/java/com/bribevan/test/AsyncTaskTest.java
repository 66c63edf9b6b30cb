/*
 * Holds a Context given at construction, and getInfo takes any number of strings but does nothing.
 */
package com.bribevan.test;

import android.content.Context;

public class AsyncTaskTest {
    private Context mContext;

    public AsyncTaskTest(Context context) {
        this.mContext = context;
    }

    public void getInfo(String... params) {
    }


}
