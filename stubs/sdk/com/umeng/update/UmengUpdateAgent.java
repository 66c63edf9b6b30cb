// Stand-in for the Umeng self-update SDK: checks nothing, sends nothing, never throws.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    private UmengUpdateAgent() {
    }

    public static void setDefault() {
    }

    public static void setAppkey(String appKey) {
    }

    public static void update(Context context) {
    }
}
