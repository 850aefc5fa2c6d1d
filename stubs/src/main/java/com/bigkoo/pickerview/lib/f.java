package com.bigkoo.pickerview.lib;

import android.app.Activity;

/**
 * Stand-in for the Bigkoo picker's screen info helper, under the name the app calls it by: c() is
 * the screen's height in pixels.
 */
public class f {

	private final Activity activity;

	public f(Activity activity) {
		this.activity = activity;
	}

	public int c() {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}
}
