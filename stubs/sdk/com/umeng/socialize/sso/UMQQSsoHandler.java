// Stand-in for the Umeng share SDK: the QQ login handler (logs in nowhere).
package com.umeng.socialize.sso;

import android.content.Context;

public class UMQQSsoHandler extends UMSsoHandler {

    public UMQQSsoHandler(Context context, String appId, String appKey) {
    }

    public void setTargetUrl(String url) {
    }
}
