package com.bigkoo.pickerview;

/**
 * Stand-in for the Bigkoo picker's TimePickerView (the library is served by no registry here):
 * the app has its own time picker popup and takes from this class only the kinds of picker and
 * the name of its select listener.
 */
public class TimePickerView {

	public enum Type {
		ALL, YEAR_MONTH_DAY, HOURS_MINS, MONTH_DAY_HOUR_MIN
	}

	public interface OnTimeSelectListener {
	}
}
