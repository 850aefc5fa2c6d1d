package com.bigkoo.pickerview.lib;

/**
 * Stand-in for the Bigkoo picker's wheel time helper, under the name the app calls it by: only its
 * shared year range, a(start) and b(end), which the library's own time wheels would use.
 */
public class i {

	private static int startYear = 1900;
	private static int endYear = 2100;

	public static void a(int year) {
		startYear = year;
	}

	public static void b(int year) {
		endYear = year;
	}
}
