// Stand-in for the Umeng share SDK: share content for WeChat Moments (text and image only).
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
