package com.bigkoo.pickerview.lib;

/**
 * Stand-in for the Bigkoo picker's wheel change listener, under the name the app calls it by: told
 * the old and new item index when the user turns a wheel.
 */
public interface d_2 {

	void a(WheelView wheel, int oldValue, int newValue);
}
