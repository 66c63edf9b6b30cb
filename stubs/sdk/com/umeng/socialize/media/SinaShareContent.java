// Stand-in for the Umeng share SDK: share content for Sina Weibo (text and image only).
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
