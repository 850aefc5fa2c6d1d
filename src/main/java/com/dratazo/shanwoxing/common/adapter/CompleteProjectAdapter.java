/*
 * Shows each CharityFund as a row with its small photo, its title and a money line that appears
 * only for a nonzero fundTotal. getView reuses a row and its cached CompleteHolder when the list
 * supplies one. It hands the photo path, resolved through OssUrls, to the shared ImageLoader,
 * which loads it into the row's image view.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratazo.shanwoxing.AppConstants.OssUrls;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.model2.CharityFund;

import java.util.List;

public class CompleteProjectAdapter extends BaseAdapter {

	private List<CharityFund> items;
	private Context context;
	private LayoutInflater inflater;

	public CompleteProjectAdapter(Context context, List<CharityFund> items) {
		super();
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CompleteHolder holder;
		if (convertView == null) {
			holder = new CompleteHolder();
			convertView = inflater.inflate(R.layout.item_listview_complete_project, null);
			holder.photoView = convertView.findViewById(R.id.iv_mainphoto_id);
			holder.titleView = convertView.findViewById(R.id.tv_title);
			holder.moneyView = convertView.findViewById(R.id.tv_money);
			holder.moneyLayout = convertView.findViewById(R.id.ll_money);
			convertView.setTag(holder);
		} else {
			holder = (CompleteHolder) convertView.getTag();
		}

		CharityFund item=items.get(position);
		String fundTotal=item.fundTotal;
		// Null, empty or the literal "0" hide the money line but keep its space (INVISIBLE). Other
		// zero spellings such as "0.00" parse to 0 below and remove the line from the layout
		// (GONE). For example, "12.5" shows the line with the text "12.5". A value that Float
		// cannot parse throws NumberFormatException out of getView.
		if(fundTotal == null || fundTotal.isEmpty() || fundTotal.equals("0")){
			holder.moneyLayout.setVisibility(View.INVISIBLE);
		}else{
			if(Float.valueOf(fundTotal) != 0){
				holder.moneyLayout.setVisibility(View.VISIBLE);
				holder.moneyView.setText(fundTotal);
			}else{
				holder.moneyLayout.setVisibility(View.GONE);
			}
		}
		holder.titleView.setText(item.title);
		// The photo path is resolved before loading; ImageLoader fills the view itself, so getView
		// returns without waiting for the image.
		ImageLoader.getInstance().displayImage(OssUrls.resolveUrl(item.mainSmallPhoto), holder.photoView);
		return convertView;
	}

	private class CompleteHolder {
		private ImageView photoView;
		private TextView titleView;
		private TextView moneyView;
		private LinearLayout moneyLayout;
	}
}
