package com.bigkoo.pickerview.lib;

/**
 * Stand-in for the Bigkoo picker's NumericWheelAdapter: the whole numbers from min to max, both
 * included.
 */
public class NumericWheelAdapter {

	private final int min;
	private final int max;

	public NumericWheelAdapter(int min, int max) {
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
