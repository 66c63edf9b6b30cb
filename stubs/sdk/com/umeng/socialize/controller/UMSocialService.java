// Stand-in for the Umeng share SDK: the share controller. There is no share service here, so
// openShare shows no board, nothing is shared and registered listeners are never called.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {

    private final Config mConfig = new Config();

    UMSocialService(String descriptor) {
    }

    public Config getConfig() {
        return mConfig;
    }

    /**
     * Does nothing: there is no share board to open.
     */
    public void openShare(Activity activity, boolean forceLogin) {
    }

    public void setShareMedia(BaseShareContent content) {
    }

    /**
     * The listener is not kept: no share ever starts or completes here.
     */
    public void registerListener(SocializeListeners.SnsPostListener listener) {
    }

    /** The share board settings: platforms, their order and the login handlers. */
    public static class Config {

        public void setSsoHandler(UMSsoHandler handler) {
        }

        public void setPlatforms(SHARE_MEDIA... platforms) {
        }

        public void setPlatformOrder(SHARE_MEDIA... platforms) {
        }
    }
}
