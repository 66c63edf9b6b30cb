/*
 * Holds shared static state: an int initialised to 9 and an Activity list.
 */
package com.bribevan.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 共通参数
 * 
 * 
 */
public class PublicWay {

	public static int num = 9;

	public static List<Activity> activityList = new ArrayList<Activity>();

}
