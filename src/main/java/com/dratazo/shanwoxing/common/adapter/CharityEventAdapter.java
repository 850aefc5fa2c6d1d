/*
 * Feeds a list with a campaign's timeline of DonationRecord entries, choosing one of six row
 * layouts for each record. A record in HTML intro mode gets a web-view row whose markup is
 * Base64-decoded from htmlIntro. Otherwise the type string 1 to 5 selects a status, success, fail,
 * donation or content row, and any other type falls back to the status row. Every row formats
 * createDate through DateUtils into a day and a date. Each layout has its own holder class stored
 * as the view tag, and getItemViewType keeps recycled views paired with the holder type they were
 * inflated with.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.model2.DonationRecord;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.widget.MyWebView;

import java.text.ParseException;
import java.util.List;

public class CharityEventAdapter extends BaseAdapter {
    /**
     * The list is held by reference, so callers that change it must notify the adapter.
     */
    private List<DonationRecord> items;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Holds the view type computed for the row currently being bound in getView.
     */
    private int viewType;

    /**
     * These values must stay within 0 to TYPE_COUNT-1, because the list uses them to index its
     * recycled-view pools.
     */
    private static final int TYPE_STATUS = 0;
    private static final int TYPE_SUCCESS = 1;
    private static final int TYPE_FAIL = 2;
    private static final int TYPE_DONATION = 3;
    private static final int TYPE_CONTENT = 4;
    private static final int TYPE_HTML = 5;
    private static final int TYPE_COUNT = 6;

    public CharityEventAdapter(Context context, List<DonationRecord> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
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
        // htmlIntroMode takes precedence over type. For example, type "4" with htmlIntroMode false
        // gives TYPE_DONATION, while a null type or "7" gives TYPE_STATUS. Writing
        // "1".equals(type) keeps a null type from throwing.
        return items.get(position).htmlIntroMode?TYPE_HTML:
                "1".equals(items.get(position).type)?TYPE_STATUS:
                "2".equals(items.get(position).type)?TYPE_SUCCESS:
                        "3".equals(items.get(position).type)?TYPE_FAIL:
                                "4".equals(items.get(position).type)?TYPE_DONATION:
                                        "5".equals(items.get(position).type)?TYPE_CONTENT:TYPE_STATUS;

    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DonationRecord record = items.get(position);
        viewType = getItemViewType(position);
        // Branches on the flag directly, which matches the TYPE_HTML that getItemViewType returned
        // for the same record.
        if (record.htmlIntroMode) {
            try {
                HtmlHolder holder;
                // The list hands back only views of the same view type, so the tag cast always
                // matches the holder created at inflate time.
                if (convertView == null) {
                    holder = new HtmlHolder();
                    convertView = inflater.inflate(R.layout.item_camp_html, null);
                    convertView.setTag(holder);
                } else {
                    holder = (HtmlHolder) convertView.getTag();
                }
                Log.i("111", "campEvent.htmlIntro: "+record.htmlIntro);
                holder.dateText = convertView.findViewById(R.id.tv_date);
                holder.dayText = convertView.findViewById(R.id.tv_day);
                holder.webView = convertView.findViewById(R.id.web_view_camp);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.webView.getLayoutParams();
                // Sets the web view height to 37.5% of the screen height, so a 1920px screen gives
                // 720px. The cast requires the web view's parent to be a LinearLayout.
                params.height = (int) (ScreenUtil.getScreenHeight(context) * 0.375);
                holder.webView.setLayoutParams(params);
                // Keeps the embedded web view from taking focus or touches, so the list row rather
                // than the page handles taps.
                holder.webView.setFocusable(false);
                holder.webView.setClickable(false);
                holder.webView.setLongClickable(false);
                holder.webView.setFocusableInTouchMode(false);
                holder.webView.getSettings().setJavaScriptEnabled(true);

                holder.dayText.setText(DateUtils.formatDay(record.createDate));
                holder.dateText.setText(DateUtils.formatDate(record.createDate));
                String text = "";
                // A null htmlIntro loads an empty page. Otherwise the text is decoded from Base64,
                // and the bytes become a string using the platform default charset.
                if (record.htmlIntro != null) {
                    text = new String(Base64.decode(record.htmlIntro.getBytes(), Base64.DEFAULT));
                }
                holder.webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            switch (viewType) {
                case TYPE_STATUS:
                    try {
                        ReportHolder holder;
                        if (convertView == null) {
                            holder = new ReportHolder();
                            convertView = inflater.inflate(R.layout.item_camp_status_report, null);
                            convertView.setTag(holder);
                        } else {
                            holder = (ReportHolder) convertView.getTag();
                        }
                        holder.dateText = convertView.findViewById(R.id.tv_date);
                        holder.dayText = convertView.findViewById(R.id.tv_day);
                        holder.percentText = convertView.findViewById(R.id.tv_percent);
                        // Shows the value followed by a percent sign, so 40 is shown as "40%".
                        holder.percentText.setText(record.percentAge + "%");
                        holder.dayText.setText(DateUtils.formatDay(record.createDate));
                        holder.dateText.setText(DateUtils.formatDate(record.createDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case TYPE_SUCCESS:
                    try {
                        SuccessHolder holder;
                        if (convertView == null) {
                            holder = new SuccessHolder();
                            convertView = inflater.inflate(R.layout.item_camp_success, null);
                            convertView.setTag(holder);
                        } else {
                            holder = (SuccessHolder) convertView.getTag();
                        }
                        holder.dateText = convertView.findViewById(R.id.tv_date);
                        holder.dayText = convertView.findViewById(R.id.tv_day);
                        holder.dayText.setText(DateUtils.formatDay(record.createDate));
                        holder.dateText.setText(DateUtils.formatDate(record.createDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case TYPE_FAIL:
                    try {
                        FailHolder holder;
                        if (convertView == null) {
                            holder = new FailHolder();
                            convertView = inflater.inflate(R.layout.item_camp_fail, null);
                            convertView.setTag(holder);
                        } else {
                            holder = (FailHolder) convertView.getTag();
                        }
                        holder.dateText = convertView.findViewById(R.id.tv_date);
                        holder.dayText = convertView.findViewById(R.id.tv_day);
                        holder.dayText.setText(DateUtils.formatDay(record.createDate));
                        holder.dateText.setText(DateUtils.formatDate(record.createDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case TYPE_DONATION:
                    try {
                        DonationHolder holder;
                        if (convertView == null) {
                            holder = new DonationHolder();
                            convertView = inflater.inflate(R.layout.item_camp_donation_event, null);
                            convertView.setTag(holder);
                        } else {
                            holder = (DonationHolder) convertView.getTag();
                        }
                        holder.dateText = convertView.findViewById(R.id.tv_date);
                        holder.dayText = convertView.findViewById(R.id.tv_day);
                        holder.amountText = convertView.findViewById(R.id.tv_amount);
                        // The donation row is the only one that shows the record's amount next to
                        // the date.
                        holder.amountText.setText(record.amount);
                        holder.dayText.setText(DateUtils.formatDay(record.createDate));
                        holder.dateText.setText(DateUtils.formatDate(record.createDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case TYPE_CONTENT:
                    try {
                        ContentHolder holder;
                        if (convertView == null) {
                            holder = new ContentHolder();
                            convertView = inflater.inflate(R.layout.item_camp_charity_content, null);
                            convertView.setTag(holder);
                        } else {
                            holder = (ContentHolder) convertView.getTag();
                        }
                        holder.dateText = convertView.findViewById(R.id.tv_date);
                        holder.dayText = convertView.findViewById(R.id.tv_day);
                        holder.contentText = convertView.findViewById(R.id.content_camp);
                        // The content row shows the record's text content as plain text.
                        holder.contentText.setText(record.content);
                        holder.dayText.setText(DateUtils.formatDay(record.createDate));
                        holder.dateText.setText(DateUtils.formatDate(record.createDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        return convertView;
    }

    /**
     * Each holder keeps the child views of one layout in the row's tag. The holder's fields are
     * reassigned on every bind rather than only when the row is inflated.
     */
    private class ReportHolder {
        private TextView dayText;
        private TextView dateText;
        private TextView percentText;
    }

    private class SuccessHolder {
        private TextView dayText;
        private TextView dateText;
    }

    private class FailHolder {
        private TextView dayText;
        private TextView dateText;
    }

    private class DonationHolder {
        private TextView dayText;
        private TextView dateText;
        private TextView amountText;
    }

    private class ContentHolder {
        private TextView dayText;
        private TextView dateText;
        private TextView contentText;
    }

    private class HtmlHolder {
        private TextView dayText;
        private TextView dateText;
        private MyWebView webView;
    }
}
