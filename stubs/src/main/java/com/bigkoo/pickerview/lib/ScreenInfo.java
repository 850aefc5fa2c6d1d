package com.bigkoo.pickerview.lib;

import android.app.Activity;

/**
 * Stand-in for the Bigkoo picker's ScreenInfo: getHeight() is the screen's height in pixels.
 */
public class ScreenInfo {

	private final Activity activity;

	public ScreenInfo(Activity activity) {
		this.activity = activity;
	}

	public int getHeight() {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}
}
