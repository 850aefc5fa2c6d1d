/*
 * Binds a list of DonationRecord entries to rows of five layouts for a list view. getItemViewType
 * picks a layout from each record's htmlIntroMode flag and its string type. getViewTypeCount
 * reports five types, so the list reuses a row only for another item of the same type. getView
 * inflates or reuses a row, keeps a holder in the row's tag, and fills in the day and date from
 * createDate plus one field per type: percentage, amount or content text. The list is kept by
 * reference, so getCount and getView always read its current contents.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.model2.DonationRecord;
import com.dratazo.shanwoxing.common.system.DateUtils;

import java.text.ParseException;
import java.util.List;

public class CharityItemAdapter extends BaseAdapter {

    /**
     * Must equal the number of distinct values getItemViewType can return, which is 0 to 4. The
     * list sizes its recycling pools from this count, so a type at or above it would be out of
     * range.
     */
    private static final int TYPE_COUNT = 5;
    private static final int TYPE_STATUS = 0;
    private static final int TYPE_SUCCESS = 1;
    private static final int TYPE_FAIL = 2;
    private static final int TYPE_DONATION = 3;
    private static final int TYPE_CONTENT = 4;

    /**
     * The caller's list itself, not a copy; getCount, getItem and getView all read from it.
     */
    private List<DonationRecord> items;

    private Context context;

    private LayoutInflater inflater;

    public CharityItemAdapter(Context context, List<DonationRecord> items) {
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
        // The position doubles as the id, so an id follows the slot rather than the record when
        // the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Items in HTML intro mode take the content layout; otherwise type "1" to "5" maps to view
        // types 0 to 4. Any other value, including null, falls back to the status layout. Calling
        // equals on the literal keeps a null type from throwing.
        return  items.get(position).htmlIntroMode ? TYPE_CONTENT : "1".equals(items.get(position).type) ? TYPE_STATUS : "2".equals(items.get(position).type) ? TYPE_SUCCESS :
                "3".equals(items.get(position).type) ? TYPE_FAIL : "4".equals(items.get(position).type) ? TYPE_DONATION :
                        "5".equals(items.get(position).type)? TYPE_CONTENT : TYPE_STATUS;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DonationRecord item = items.get(position);
        // Worked example: a record with type "4" and htmlIntroMode false gets 3 and takes the
        // donation branch. A record with type "7" gets 0 and renders as a status row.
        int viewType = getItemViewType(position);

        // Items in HTML intro mode always use the content layout, whatever their type
        if (item.htmlIntroMode) {
            ContentHolder holder;
            try {
                if (convertView == null) {
                    holder = new ContentHolder();
                    convertView = inflater.inflate(R.layout.item_camp_charity_content, null);
                    holder.dateView = convertView.findViewById(R.id.tv_date);
                    holder.dayView = convertView.findViewById(R.id.tv_day);
                    holder.contentView = convertView.findViewById(R.id.content_camp);
                    convertView.setTag(holder);
                } else {
                    // The list only hands back a row built for the same view type, and
                    // htmlIntroMode rows always report TYPE_CONTENT, so this tag is a
                    // ContentHolder and the cast holds.
                    holder = (ContentHolder) convertView.getTag();
                }
                // If DateUtils throws ParseException on createDate, the rest of this block is
                // skipped. A reused row then keeps the previous record's date and content text.
                holder.dayView.setText(DateUtils.formatDay(item.createDate));
                holder.dateView.setText(DateUtils.formatDate(item.createDate));
                holder.contentView.setText(item.content);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return convertView;
        } else {
            // Cases mirror getItemViewType. That method only returns 0 to 4, so the default branch
            // is not reached; if it were, the row would be returned unchanged.
            switch (viewType) {
                case TYPE_STATUS:
                    StatusHolder statusHolder;
                    try {
                        if (convertView == null) {
                            statusHolder = new StatusHolder();
                            convertView = inflater.inflate(R.layout.item_camp_charity_status, null);
                            convertView.setTag(statusHolder);
                        } else {
                            statusHolder = (StatusHolder) convertView.getTag();
                        }
                        // Here the holder's views are looked up from the row on every bind, not
                        // only at inflation. This way they are set before use whether the row is
                        // new or reused.
                        statusHolder.dateView = convertView.findViewById(R.id.tv_date);
                        statusHolder.dayView = convertView.findViewById(R.id.tv_day);
                        statusHolder.percentView = convertView.findViewById(R.id.tv_percent);
                        // percentAge is shown as is with a percent sign appended, so a value of 45
                        // reads "45%". This text is set before the dates, so a ParseException
                        // still leaves it updated.
                        statusHolder.percentView.setText(item.percentAge + "%");
                        statusHolder.dayView.setText(DateUtils.formatDay(item.createDate));
                        statusHolder.dateView.setText(DateUtils.formatDate(item.createDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case TYPE_SUCCESS:
                    SuccessHolder successHolder;
                    try {
                        if (convertView == null) {
                            successHolder = new SuccessHolder();
                            convertView = inflater.inflate(R.layout.item_camp_charity_success, null);
                            convertView.setTag(successHolder);
                        } else {
                            successHolder = (SuccessHolder) convertView.getTag();
                        }
                        successHolder.dateView = convertView.findViewById(R.id.tv_date);
                        successHolder.dayView = convertView.findViewById(R.id.tv_day);
                        // Only the day and date change between success rows; any other text comes
                        // from the layout itself.
                        successHolder.dayView.setText(DateUtils.formatDay(item.createDate));
                        successHolder.dateView.setText(DateUtils.formatDate(item.createDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case TYPE_FAIL:
                    FailHolder failHolder;
                    try {
                        if (convertView == null) {
                            failHolder = new FailHolder();
                            convertView = inflater.inflate(R.layout.item_camp_charity_fail, null);
                            convertView.setTag(failHolder);
                        } else {
                            failHolder = (FailHolder) convertView.getTag();
                        }
                        failHolder.dateView = convertView.findViewById(R.id.tv_date);
                        failHolder.dayView = convertView.findViewById(R.id.tv_day);
                        failHolder.dayView.setText(DateUtils.formatDay(item.createDate));
                        failHolder.dateView.setText(DateUtils.formatDate(item.createDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case TYPE_DONATION:
                    DonationHolder donationHolder;
                    try {
                        if (convertView == null) {
                            donationHolder = new DonationHolder();
                            convertView = inflater.inflate(R.layout.item_camp_charity_donation, null);
                            convertView.setTag(donationHolder);
                        } else {
                            donationHolder = (DonationHolder) convertView.getTag();
                        }
                        donationHolder.dateView = convertView.findViewById(R.id.tv_date);
                        donationHolder.dayView = convertView.findViewById(R.id.tv_day);
                        donationHolder.amountView = convertView.findViewById(R.id.tv_amount);
                        // The amount is shown exactly as it arrives, with no formatting.
                        donationHolder.amountView.setText(item.amount);
                        donationHolder.dayView.setText(DateUtils.formatDay(item.createDate));
                        donationHolder.dateView.setText(DateUtils.formatDate(item.createDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                // Reached both for type "5" and through getItemViewType's htmlIntroMode rule. In
                // practice it only handles type "5", because htmlIntroMode items are caught by the
                // branch above.
                case TYPE_CONTENT:
                    ContentHolder contentHolder;
                    try {
                        if (convertView == null) {
                            contentHolder = new ContentHolder();
                            convertView = inflater.inflate(R.layout.item_camp_charity_content, null);
                            convertView.setTag(contentHolder);
                        } else {
                            contentHolder = (ContentHolder) convertView.getTag();
                        }
                        contentHolder.dateView = convertView.findViewById(R.id.tv_date);
                        contentHolder.dayView = convertView.findViewById(R.id.tv_day);
                        contentHolder.contentView = convertView.findViewById(R.id.content_camp);
                        contentHolder.dayView.setText(DateUtils.formatDay(item.createDate));
                        contentHolder.dateView.setText(DateUtils.formatDate(item.createDate));
                        // Content is set last, so if either date fails to parse, a reused row
                        // keeps its old content.
                        contentHolder.contentView.setText(item.content);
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
     * Each holder caches the views of one layout in the row's tag. getView casts the tag to the
     * holder that matches the current view type, so the holder classes and layouts must stay
     * paired.
     */
    private class StatusHolder {
        private TextView dayView;
        private TextView dateView;
        private TextView percentView;
    }

    private class SuccessHolder {
        private TextView dayView;
        private TextView dateView;
    }

    private class FailHolder {
        private TextView dayView;
        private TextView dateView;
    }

    private class DonationHolder {
        private TextView dayView;
        private TextView dateView;
        private TextView amountView;
    }

    private class ContentHolder {
        private TextView dayView;
        private TextView dateView;
        private TextView contentView;
    }
}
