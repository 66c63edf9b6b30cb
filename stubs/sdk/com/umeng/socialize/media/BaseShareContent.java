// Stand-in for the Umeng share SDK: common part of the per-platform share contents (text and
// image), the type UMSocialService.setShareMedia takes. Nothing is shared, so values are dropped.
package com.umeng.socialize.media;

public abstract class BaseShareContent {

    public void setShareContent(String text) {
    }

    public void setShareImage(UMImage image) {
    }

    public void setShareMedia(UMImage image) {
    }
}
