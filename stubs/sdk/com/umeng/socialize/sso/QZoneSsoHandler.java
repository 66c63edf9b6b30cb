// Stand-in for the Umeng share SDK: the QQ Zone login handler (logs in nowhere).
package com.umeng.socialize.sso;

import android.content.Context;

public class QZoneSsoHandler extends UMSsoHandler {

    public QZoneSsoHandler(Context context, String appId, String appKey) {
    }
}
