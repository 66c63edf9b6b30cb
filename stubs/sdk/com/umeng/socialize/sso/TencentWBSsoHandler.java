// Stand-in for the Umeng share SDK: the Tencent Weibo login handler (logs in nowhere).
package com.umeng.socialize.sso;

public class TencentWBSsoHandler extends UMSsoHandler {

    public TencentWBSsoHandler() {
    }
}
