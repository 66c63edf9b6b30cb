// Stand-in for the Umeng share SDK: common part of the platform login handlers. Adding one to
// the SDK does nothing here, because there is no share service.
package com.umeng.socialize.sso;

public abstract class UMSsoHandler {

    public void addToSocialSDK() {
    }
}
