/*
 * Binds a fund's list of CampEventItem events to rows of four layouts: creation, support, donation
 * and a text-content row. getItemViewType picks the layout from each item's htmlIntroMode flag and
 * integer type. getView inflates or reuses a row through a holder stored in its tag and fills in
 * the day and date from createDate. The CharityOrgDetailResponse.Result given at construction is
 * shared by every row: creation rows take the organisation's logo and name from it and support
 * rows take its title. It must therefore be non-null before either kind of row is bound.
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
import com.dratazo.shanwoxing.common.model2.CampEventItem;
import com.dratazo.shanwoxing.common.model2.CharityOrgDetailResponse;
import com.dratazo.shanwoxing.common.system.DateUtils;

import java.text.ParseException;
import java.util.List;

public class FundActionAdapter extends BaseAdapter {

	private List<CampEventItem> items;

	private Context context;

	private LayoutInflater inflater;

	/**
	 * Fund-level data that the items don't carry. It is read on each bind of a creation or support
	 * row and is only ever assigned in the constructor.
	 */
	private CharityOrgDetailResponse.Result fundInfo;


	public FundActionAdapter(Context context, List<CampEventItem> items, CharityOrgDetailResponse.Result fundInfo) {
		super();
		this.context = context;
		this.items = items;
		this.fundInfo = fundInfo;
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
	public int getItemViewType(int position) {
		// Items in HTML intro mode use the HTML layout; otherwise types 0 to 3 map to the create,
		// support, donation and HTML layouts. Any other value falls back to the create layout.
		if (items.get(position).htmlIntroMode) {
			return TYPE_HTML;
		}
		// Worked example: type 2 gives TYPE_DONATION, while type 5 or -1 gives TYPE_CREATE and
		// renders as a creation row filled from fundInfo.
		return items.get(position).type == 0 ? TYPE_CREATE : items.get(position).type == 1 ? TYPE_SUPPORT :
				items.get(position).type == 2 ? TYPE_DONATION : items.get(position).type == 3 ? TYPE_HTML : TYPE_CREATE;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * These are compile-time constants, so using them above their declaration is legal. TYPE_COUNT
	 * must stay one past the highest type that getItemViewType returns.
	 */
	private static final int TYPE_CREATE = 0;
	private static final int TYPE_SUPPORT = 1;
	private static final int TYPE_DONATION = 2;
	private static final int TYPE_HTML = 3;
	private static final int TYPE_COUNT = 4;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CampEventItem item = items.get(position);
		int viewType = getItemViewType(position);

		// Items in HTML intro mode always use the HTML layout, whatever their type
		if (item.htmlIntroMode) {
			FundHtmlHolder holder;
			try {
				if (convertView == null) {
					holder = new FundHtmlHolder();
					convertView = inflater.inflate(R.layout.item_fund_action_html, null);
					holder.dateView = convertView.findViewById(R.id.tv_date);
					holder.dayView = convertView.findViewById(R.id.tv_day);
					holder.contentView = convertView.findViewById(R.id.tv_content);
					convertView.setTag(holder);
				} else {
					// The cast holds because htmlIntroMode items report TYPE_HTML, so the list
					// only hands back a row inflated from this same layout.
					holder = (FundHtmlHolder) convertView.getTag();
				}
				// content is an Object, and only a String is shown, as plain text through setText.
				// Any other value, null included, leaves a reused row's previous text in place.
				if (item.content instanceof String) {
					String value = (String) item.content;
					holder.contentView.setText(value);
				}
				// The dates are set after the content, so a ParseException here still leaves the
				// new content visible.
				holder.dayView.setText(DateUtils.formatDay(item.createDate));
				holder.dateView.setText(DateUtils.formatDate(item.createDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}

		} else {
			switch (viewType) {

			case TYPE_CREATE:
				CreateHolder createHolder;
				try {
					if (convertView == null) {
						createHolder = new CreateHolder();
						convertView = inflater.inflate(R.layout.item_fund_action_create, null);
						createHolder.dateView = convertView.findViewById(R.id.tv_date);
						createHolder.dayView = convertView.findViewById(R.id.tv_day);
						createHolder.orgNameView = convertView.findViewById(R.id.tv_org_name);
						createHolder.logoView = convertView.findViewById(R.id.iv_photo);
						convertView.setTag(createHolder);
					} else {
						createHolder = (CreateHolder) convertView.getTag();
					}

					// The logo and organisation name come from fundInfo rather than the item, so
					// every creation row shows the same organisation and only the dates vary. The
					// logo load starts before formatting, so it still runs if formatDay throws.
					ImageLoader.getInstance().displayImage(OssUrls.resolveUrl(fundInfo.charityOrgLogo), createHolder.logoView);
					createHolder.dayView.setText(DateUtils.formatDay(item.createDate));
					createHolder.dateView.setText(DateUtils.formatDate(item.createDate));
					createHolder.orgNameView.setText(fundInfo.charityOrgName);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;

			case TYPE_SUPPORT:
				SupportHolder supportHolder;
				try {
					if (convertView == null) {
						supportHolder = new SupportHolder();
						convertView = inflater.inflate(R.layout.item_fund_action_support, null);
						supportHolder.dateView = convertView.findViewById(R.id.tv_date);
						supportHolder.dayView = convertView.findViewById(R.id.tv_day);
						supportHolder.titleView = convertView.findViewById(R.id.tv_title);
						supportHolder.amountView = convertView.findViewById(R.id.tv_amount);
						convertView.setTag(supportHolder);
					} else {
						supportHolder = (SupportHolder) convertView.getTag();
					}
					supportHolder.dayView.setText(DateUtils.formatDay(item.createDate));
					supportHolder.dateView.setText(DateUtils.formatDate(item.createDate));
					// The title comes from fundInfo and the amount from the item. Both are set
					// after the dates, so a ParseException leaves them as the reused row had them.
					supportHolder.titleView.setText(fundInfo.title);
					supportHolder.amountView.setText(item.amount);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;

			case TYPE_DONATION:
				FundDonationHolder donationHolder;
				try {
					if (convertView == null) {
						donationHolder = new FundDonationHolder();
						convertView = inflater.inflate(R.layout.item_fund_action_donation, null);
						donationHolder.dateView = convertView.findViewById(R.id.tv_date);
						donationHolder.dayView = convertView.findViewById(R.id.tv_day);
						donationHolder.amountView = convertView.findViewById(R.id.tv_amount);
						convertView.setTag(donationHolder);
					} else {
						donationHolder = (FundDonationHolder) convertView.getTag();
					}
					donationHolder.dayView.setText(DateUtils.formatDay(item.createDate));
					donationHolder.dateView.setText(DateUtils.formatDate(item.createDate));
					donationHolder.amountView.setText(item.amount);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;

			// Reached for type 3 items that are not in htmlIntroMode. It binds the same layout and
			// ids as the htmlIntroMode branch, so a row from either path can be reused for the
			// other.
			case TYPE_HTML:
				FundHtmlHolder fundHtmlHolder;
				try {
					if (convertView == null) {
						fundHtmlHolder = new FundHtmlHolder();
						convertView = inflater.inflate(R.layout.item_fund_action_html, null);
						fundHtmlHolder.dateView = convertView.findViewById(R.id.tv_date);
						fundHtmlHolder.dayView = convertView.findViewById(R.id.tv_day);
						fundHtmlHolder.contentView = convertView.findViewById(R.id.tv_content);
						convertView.setTag(fundHtmlHolder);
					} else {
						fundHtmlHolder = (FundHtmlHolder) convertView.getTag();
					}
					if (item.content instanceof String) {
						String value = (String) item.content;
						fundHtmlHolder.contentView.setText(value);
					}
					fundHtmlHolder.dayView.setText(DateUtils.formatDay(item.createDate));
					fundHtmlHolder.dateView.setText(DateUtils.formatDate(item.createDate));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}

		return convertView;
	}

	/**
	 * Each holder caches one layout's views once, at inflation. getView casts the tag to the
	 * holder matching the current view type, so each holder must stay paired with its layout.
	 */
	private class FundHtmlHolder {
		private TextView dayView;
		private TextView dateView;
		private TextView contentView;
	}

	private class FundDonationHolder {
		private TextView dayView;
		private TextView dateView;
		private TextView amountView;
	}

	private class SupportHolder {
		private TextView dayView;
		private TextView dateView;
		private TextView titleView;
		private TextView amountView;
	}

	private class CreateHolder {
		private TextView dayView;
		private TextView dateView;
		private ImageView logoView;
		private TextView orgNameView;
	}
}
