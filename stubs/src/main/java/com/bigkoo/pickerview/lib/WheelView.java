package com.bigkoo.pickerview.lib;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Bigkoo picker's WheelView (the library is served by no registry here), usable in
 * layouts: a small working wheel on Android's own NumberPicker, with its label beside it. Items are
 * the adapter's numbers, picked by index from 0; setting an adapter keeps the index where it still
 * fits (else the last item). Listeners are told when the user turns the wheel. TEXT_SIZE is the
 * text size in pixels for items and label (0 leaves Android's size).
 */
public class WheelView extends LinearLayout {

	public int TEXT_SIZE;

	private final NumberPicker picker;
	private final TextView labelView;
	private final List<OnWheelChangedListener> listeners = new ArrayList<>();
	private int appliedTextSize;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		picker = new NumberPicker(context);
		picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
				for (OnWheelChangedListener listener : new ArrayList<>(listeners)) {
					listener.onChanged(WheelView.this, oldVal, newVal);
				}
			}
		});
		addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		labelView = new TextView(context);
		addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		String[] items = adapter.items();
		int index = picker.getValue();
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue(items.length - 1);
		picker.setDisplayedValues(items);
		picker.setValue(Math.min(index, items.length - 1));
	}

	public void setLabel(String label) {
		labelView.setText(label);
	}

	public void setCurrentItem(int index) {
		picker.setValue(index);
	}

	public int getCurrentItem() {
		return picker.getValue();
	}

	public void setCyclic(boolean cyclic) {
		picker.setWrapSelectorWheel(cyclic);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (TEXT_SIZE > 0 && TEXT_SIZE != appliedTextSize) {
			appliedTextSize = TEXT_SIZE;
			if (Build.VERSION.SDK_INT >= 29) {
				picker.setTextSize(TEXT_SIZE);
			}
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
