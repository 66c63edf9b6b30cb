// Stand-in for the Umeng share SDK: the share session handed to listeners (never handed out here).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
