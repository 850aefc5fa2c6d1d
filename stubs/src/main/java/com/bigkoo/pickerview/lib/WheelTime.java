package com.bigkoo.pickerview.lib;

/**
 * Stand-in for the Bigkoo picker's WheelTime: only its shared year range, setSTART_YEAR and
 * setEND_YEAR, which the library's own time wheels would use.
 */
public class WheelTime {

	private static int startYear = 1900;
	private static int endYear = 2100;

	public static void setSTART_YEAR(int year) {
		startYear = year;
	}

	public static void setEND_YEAR(int year) {
		endYear = year;
	}
}
