package com.bigkoo.pickerview.lib;

/**
 * Stand-in for the Bigkoo picker's OnWheelChangedListener: told the old and new item index when
 * the user turns a wheel.
 */
public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
