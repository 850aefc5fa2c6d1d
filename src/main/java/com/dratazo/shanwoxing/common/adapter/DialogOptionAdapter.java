/*
 * Feeds a dialog's option list from a CharSequence array, one row per option. Each row shows the
 * option's text, a divider before the next row and, unless turned off, a radio button that is
 * checked only at selectedIndex. Rows are recycled through a DialogHolder kept in each row's tag.
 * Every bind sets the divider and radio visibility again, so a reused row never keeps its earlier
 * visibility.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;

public class DialogOptionAdapter extends BaseAdapter {

	private CharSequence[] options;
	private boolean radioVisible = true;
	/**
	 * Defaults to 0 when the one-argument constructor is used, so the first option is checked
	 * while radios are visible. An index outside the array leaves every radio unchecked.
	 */
	private int selectedIndex;

	@Override
	public Object getItem(int position) {
		return getOption(position);
	}

	public DialogOptionAdapter(CharSequence[] options) {
		this.options = options;
	}

	public DialogOptionAdapter(CharSequence[] options, int selectedIndex) {
		this.options = options;
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		return options.length;
	}

	public String getOption(int position) {
		return options[position].toString();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DialogHolder holder;
		if (convertView == null) {
			holder = new DialogHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cell_dialog, null, false);
			holder.titleView = convertView.findViewById(R.id.title_tv);
			holder.divider = convertView.findViewById(R.id.list_divider);
			holder.radioButton = convertView.findViewById(R.id.rb_select);
			convertView.setTag(holder);
		} else {
			holder = (DialogHolder) convertView.getTag();
		}
		holder.titleView.setText(getOption(position));
		// The last row hides its divider; with three options, only rows 0 and 1 show one.
		if (position == getCount() - 1) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}

		if (radioVisible) {
			holder.radioButton.setVisibility(View.VISIBLE);
			if (selectedIndex == position) {
				holder.radioButton.setChecked(true);
			} else {
				holder.radioButton.setChecked(false);
			}
		} else {
			holder.radioButton.setVisibility(View.GONE);
		}

		return convertView;
	}

	public boolean isRadioVisible() {
		return radioVisible;
	}

	/**
	 * Read only in getView, so a change reaches rows as they are next bound.
	 */
	public void setRadioVisible(boolean radioVisible) {
		this.radioVisible = radioVisible;
	}

	private class DialogHolder {
		public View divider;
		public TextView titleView;
		public RadioButton radioButton;
	}
}
