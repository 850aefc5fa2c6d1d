package com.bigkoo.pickerview.lib;

/**
 * Stand-in for the Bigkoo picker's numeric wheel adapter, under the name the app calls it by: the
 * whole numbers from min to max, both included.
 */
public class c_2 {

	private final int min;
	private final int max;

	public c_2(int min, int max) {
		this.min = min;
		this.max = max;
	}

	String[] items() {
		String[] items = new String[max - min + 1];
		for (int n = min; n <= max; n++) {
			items[n - min] = String.valueOf(n);
		}
		return items;
	}
}
