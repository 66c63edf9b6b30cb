// Stand-in for the Umeng share SDK: share content for Renren (text and image only).
package com.umeng.socialize.media;

public class RenrenShareContent extends BaseShareContent {
}
