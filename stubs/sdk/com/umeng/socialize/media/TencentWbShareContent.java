// Stand-in for the Umeng share SDK: share content for Tencent Weibo (text and image only).
package com.umeng.socialize.media;

public class TencentWbShareContent extends BaseShareContent {
}
