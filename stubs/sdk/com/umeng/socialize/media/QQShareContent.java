// Stand-in for the Umeng share SDK: share content for QQ (text and image only).
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
