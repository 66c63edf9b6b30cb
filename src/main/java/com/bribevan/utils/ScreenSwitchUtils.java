package com.bribevan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * Turns the chart screens with the device: while started, the orientation sensor decides whether
 * the activity shows portrait, landscape or reverse landscape. Each screen keeps its own
 * instance, because the next screen starts before the previous one stops.
 */
public class ScreenSwitchUtils {

	private Activity mActivity;
	private OrientationEventListener mOrientationListener;
	/** The orientation last requested, or -1 before the first request. */
	private int mRequested = -1;

	private ScreenSwitchUtils(Context context) {
		mOrientationListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int degrees) {
				if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN || mActivity == null) {
					return;
				}
				// Angles between the ranges keep the current orientation, so a device held
				// near 45 degrees does not flip back and forth.
				int orientation;
				if (degrees < 30 || degrees > 330) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else if (degrees > 60 && degrees < 120) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				} else if (degrees > 240 && degrees < 300) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					return;
				}
				if (orientation != mRequested) {
					mRequested = orientation;
					mActivity.setRequestedOrientation(orientation);
				}
			}
		};
	}

	public static ScreenSwitchUtils init(Context context) {
		return new ScreenSwitchUtils(context);
	}

	/** Follows the sensor for the given activity until stop() is called. */
	public void start(Activity activity) {
		mActivity = activity;
		if (mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		}
	}

	public void stop() {
		mOrientationListener.disable();
		mActivity = null;
	}
}
