/*
 * Lists donation records, each row showing the fund's photo and title, a status label, the
 * creation time and the amount. getView reuses rows through a RecordHolder kept in the tag and
 * maps the numeric status string to one of four fixed labels. It formats createTime with DateUtils
 * and loads fundPhoto, resolved through OssUrls, with the shared ImageLoader.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratazo.shanwoxing.AppConstants.OssUrls;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.model2.DonationListResponse;
import com.dratazo.shanwoxing.common.system.DateUtils;

import java.text.ParseException;
import java.util.List;

public class DonationRecordAdapter extends BaseAdapter {

	private List<DonationListResponse.Result.Donation> records;
	private Context context;
	private LayoutInflater inflater;

	public DonationRecordAdapter(Context context, List<DonationListResponse.Result.Donation> records) {
		super();
		this.context = context;
		this.records = records;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordHolder holder;
		if (convertView == null) {
			holder = new RecordHolder();
			convertView = inflater.inflate(R.layout.item_listview_donation_record, null);
			holder.photoView = convertView.findViewById(R.id.iv_mainphoto_id);
			holder.statusView = convertView.findViewById(R.id.tv_status);
			holder.titleView = convertView.findViewById(R.id.tv_title);
			holder.dateView = convertView.findViewById(R.id.tv_date);
			holder.moneyView = convertView.findViewById(R.id.tv_money);
			convertView.setTag(holder);
		} else {
			holder = (RecordHolder) convertView.getTag();
		}

		DonationListResponse.Result.Donation item = records.get(position);
		// A null or empty status, or a code outside 0 to 3, leaves the status text untouched, so a
		// reused row keeps the previous record's label. A status that is not a number throws
		// NumberFormatException from parseInt.
		if (item.status != null && !item.status.isEmpty()) {
			int status = Integer.parseInt(item.status);
			if (status == 0) {
				holder.statusView.setText("待捐款");
			} else if (status == 1) {
				holder.statusView.setText("已捐款");
			} else if (status == 2) {
				holder.statusView.setText("已执行");
			} else if (status == 3) {
				holder.statusView.setText("已失效");
			}
		}

		// The title is set first. If formatDateTime throws ParseException, the date and amount are
		// skipped and keep what the row last showed, while the photo below still loads.
		try {
			holder.titleView.setText(item.fundTitle);
			holder.dateView.setText(DateUtils.formatDateTime(item.createTime));
			holder.moneyView.setText(item.amount);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		ImageLoader.getInstance().displayImage(OssUrls.resolveUrl(item.fundPhoto), holder.photoView);
		return convertView;
	}

	/**
	 * Caches the row's five views once at inflation, so reused rows skip the lookups.
	 */
	private class RecordHolder {
		private ImageView photoView;
		private TextView titleView;
		private TextView dateView;
		private TextView statusView;
		private TextView moneyView;
	}
}
