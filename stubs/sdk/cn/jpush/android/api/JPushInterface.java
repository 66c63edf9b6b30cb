// Stand-in for the JPush push SDK: the app only reports screen resume/pause and asks for an alias.
// There is no push service here, so nothing is sent anywhere and no callback is ever made.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

    private JPushInterface() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /**
     * Does nothing: no push service answers, so the callback is not called.
     */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags,
            TagAliasCallback callback) {
    }
}
