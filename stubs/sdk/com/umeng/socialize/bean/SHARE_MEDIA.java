// Stand-in for the Umeng share SDK: the platforms the share board is configured with.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    SINA,
    TENCENT,
    QQ,
    QZONE,
    RENREN,
    DOUBAN,
    FACEBOOK
}
