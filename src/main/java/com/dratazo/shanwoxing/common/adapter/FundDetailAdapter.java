/*
 * Turns a list of CampEventItem events into a timeline of rows: getItemViewType picks one of four
 * layouts, and getView inflates and binds it. Each layout has its own holder class, stored as the
 * row's tag. Because getViewTypeCount reports all four types, ListView hands back a recycled view
 * only to a row of the same type, which keeps each tag cast valid. Every row shows the event's day
 * and date from DateUtils. Create rows read the org from FundDetailActivity.instance, support rows
 * parse a CampSummary from the item content with Gson, and donation rows show a payment record and
 * amount.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.content.Context;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.model2.CampEventItem;
import com.dratazo.shanwoxing.common.model2.CampSummary;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.recipient.FundDetailActivity;

import java.text.ParseException;
import java.util.List;

/**
 * Lists fund events in one of four row layouts. Rows whose item has htmlIntroMode set show
 * Base64-encoded HTML in a WebView, whatever their type, and so do rows of type 4.
 */
public class FundDetailAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<CampEventItem> items;

    private Context context;

    /**
     * Type values must stay between 0 and VIEW_TYPE_COUNT - 1, since ListView uses them as indexes
     * into its per-type recycle pools.
     */
    private static final int TYPE_CREATE = 0;
    private static final int TYPE_SUPPORT = 1;
    private static final int TYPE_DONATION = 2;
    private static final int TYPE_HTML = 3;
    private static final int VIEW_TYPE_COUNT = 4;

    /**
     * Scratch value that each getView call overwrites before reading it; it carries nothing from
     * one call to the next.
     */
    private int viewType;

    /**
     * One Gson instance reused by every support-row bind to turn item content into a CampSummary.
     */
    private com.google.gson.Gson gson = new com.google.gson.Gson();

    public FundDetailAdapter(Context context, List<CampEventItem> items) {
        this.context = context;
        this.items = items;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return (0 to 3), or recycled views of one
        // layout could be handed to a row of another.
        return VIEW_TYPE_COUNT;
    }

    /**
     * Items in HTML intro mode map to TYPE_HTML.
     * Types 0, 1 and 2 map directly and 4 maps to TYPE_HTML. Every other value, including 3, falls
     * back to TYPE_CREATE.
     */
    @Override
    public int getItemViewType(int position) {
        // Checked before type, so an item with type 2 and htmlIntroMode set gets TYPE_HTML, not
        // TYPE_DONATION.
        if (items.get(position).htmlIntroMode) {
            return TYPE_HTML;
        } else if (items.get(position).type == 0) {
            return TYPE_CREATE;
        } else if (items.get(position).type == 1) {
            return TYPE_SUPPORT;
        } else if (items.get(position).type == 2) {
            return TYPE_DONATION;
        } else if (items.get(position).type == 4) {
            return TYPE_HTML;
        }

        return TYPE_CREATE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CampEventItem item = items.get(position);
        // Computed again on each call because the same field is shared by all rows.
        viewType = getItemViewType(position);

        // TYPE_HTML (htmlIntroMode, whatever the type, or type 4) takes the WebView row; the
        // switch below has the other layouts and no TYPE_HTML case.
        if (viewType == TYPE_HTML) {        //HTML模式:用WebView显示Base64解码后的内容
            WebViewHolder webViewHolder;

            // At least one of the DateUtils calls in this block throws ParseException; if one
            // does, the stack trace is printed and the row is returned with only the fields bound
            // before it.
            try {
                if (convertView == null) {
                    webViewHolder = new WebViewHolder();

                    convertView = inflater.inflate(R.layout.item_fund_html, null);

                    webViewHolder.tvDate = convertView.findViewById(R.id.tv_date);
                    webViewHolder.tvDay = convertView.findViewById(R.id.tv_day);
                    webViewHolder.webView = convertView.findViewById(R.id.web_view_camp);

                    // With focus and clicks turned off, touches and item clicks stay with the list
                    // row instead of being taken by the WebView.
                    webViewHolder.webView.setFocusable(false);
                    webViewHolder.webView.setClickable(false);
                    webViewHolder.webView.setFocusableInTouchMode(false);
                    webViewHolder.webView.setLongClickable(false);
                    webViewHolder.webView.getSettings().setJavaScriptEnabled(true);

                    convertView.setTag(webViewHolder);
                } else {
                    webViewHolder = (WebViewHolder) convertView.getTag();
                }

                // The cast requires the WebView's parent in item_fund_html to be a LinearLayout,
                // or it throws ClassCastException.
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) webViewHolder.webView.getLayoutParams(); //get the origin layout params
                // The height is set on every bind because a recycled HTML row can move between
                // type 1 and other types; on a 1920-pixel-tall screen type 1 gets 787 pixels and
                // the rest get 720.
                if (item.type == 1) {
                    linearParams.height = (int) (ScreenUtil.getScreenHeight(context) * 0.41); //set the height with total screen height * ratio
                } else {
                    linearParams.height = (int) (ScreenUtil.getScreenHeight(context) * 0.375); //set the height with total screen height * ratio
                }

                webViewHolder.webView.setLayoutParams(linearParams); // 将创建出来的LayoutParams在原有的属性上重新设定上去

                webViewHolder.tvDay.setText(DateUtils.formatDay(item.createDate));
                webViewHolder.tvDate.setText(DateUtils.formatDate(item.createDate));

                // A null htmlIntro loads an empty page, so a recycled row does not keep the
                // previous row's content.
                String data = "";
                if (item.htmlIntro != null) {
                    // The text is decoded with Base64.DEFAULT flags, and new String uses the
                    // platform default charset, which on Android is UTF-8 and matches the encoding
                    // passed to loadDataWithBaseURL below.
                    data = new String(Base64.decode(item.htmlIntro.getBytes(), Base64.DEFAULT));
                }

                // With a null base URL the page loads as about:blank, so relative links and
                // resources in the HTML have nothing to resolve against.
                webViewHolder.webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            switch (viewType) {
                case TYPE_CREATE:
                    CreateViewHolder createViewHolder;

                    try {
                        // The five views are found only when a row is first inflated; recycled
                        // rows reuse them through the tag.
                        if (convertView == null) {
                            createViewHolder = new CreateViewHolder();

                            convertView = inflater.inflate(R.layout.item_fund_create, null);

                            createViewHolder.tvDate = convertView.findViewById(R.id.tv_date);
                            createViewHolder.tvDay = convertView.findViewById(R.id.tv_day);
                            createViewHolder.ivEventPhoto = convertView.findViewById(R.id.iv_event_photo);
                            createViewHolder.ivOrgLogo = convertView.findViewById(R.id.iv_org_logo);
                            createViewHolder.tvOrgName = convertView.findViewById(R.id.tv_org_name);

                            convertView.setTag(createViewHolder);
                        } else {
                            createViewHolder = (CreateViewHolder) convertView.getTag();
                        }

                        // Logo, photo and name come from FundDetailActivity.instance rather than
                        // the item, so every create row shows the same org, and that instance must
                        // be set whenever such a row binds.
                        ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(FundDetailActivity.instance.getCharityOrgLogo()), createViewHolder.ivOrgLogo);
                        ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(FundDetailActivity.instance.getIntroMainPhoto()), createViewHolder.ivEventPhoto);
                        createViewHolder.tvOrgName.setText(FundDetailActivity.instance.getCharityOrgName());

                        // Dates are bound after the images and name, so if formatting throws,
                        // those are already shown.
                        createViewHolder.tvDay.setText(DateUtils.formatDay(item.createDate));
                        createViewHolder.tvDate.setText(DateUtils.formatDate(item.createDate));

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;

                case TYPE_SUPPORT:
                    SupportViewHolder supportViewHolder;

                    try {
                        if (convertView == null) {
                            // The seven views of item_fund_support are looked up once per inflated
                            // row and reused on recycle.
                            supportViewHolder = new SupportViewHolder();

                            convertView = inflater.inflate(R.layout.item_fund_support, null);

                            supportViewHolder.tvDate = convertView.findViewById(R.id.tv_date);
                            supportViewHolder.tvDay = convertView.findViewById(R.id.tv_day);
                            supportViewHolder.ivEventPhoto = convertView.findViewById(R.id.iv_event_photo);
                            supportViewHolder.ivSponsorLogo = convertView.findViewById(R.id.iv_sponsor_logo);
                            supportViewHolder.tvTitle = convertView.findViewById(R.id.tv_title);
                            supportViewHolder.tvAmount = convertView.findViewById(R.id.tv_amount);
                            supportViewHolder.tvSponsorName = convertView.findViewById(R.id.tv_sponsor_name);

                            convertView.setTag(supportViewHolder);
                        } else {
                            supportViewHolder = (SupportViewHolder) convertView.getTag();
                        }

                        supportViewHolder.tvDay.setText(DateUtils.formatDay(item.createDate));
                        supportViewHolder.tvDate.setText(DateUtils.formatDate(item.createDate));
                        // Day, date and amount are set on every bind; the fields below change only
                        // when content holds a map.
                        supportViewHolder.tvAmount.setText(item.amount);

                        // Non-String content is cast to com.google.gson.internal.LinkedTreeMap and turned into a CampSummary
                        // through gson. String or null content leaves the title, sponsor name,
                        // logo and photo views unchanged.
                        if (!(item.content instanceof String)) {
                            // Any non-String content must be a LinkedTreeMap, or this cast throws
                            // ClassCastException.
                            com.google.gson.internal.LinkedTreeMap content = (com.google.gson.internal.LinkedTreeMap) item.content;

                            // null is never an instance of String, so null content passes the test
                            // above, and this check is what skips it.
                            if (content != null) {
                                // Writing the map back to JSON and parsing it as CampSummary lets
                                // Gson match keys to fields by name; keys with no matching field
                                // are ignored, and fields with no key keep their defaults.
                                CampSummary data = gson.fromJson(gson.toJson(content), CampSummary.class);

                                // Both image ids are turned into addresses by
                                // AppConstants.OssUrls.resolveUrl before ImageLoader loads them.
                                ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(data.sponsorLogoId), supportViewHolder.ivSponsorLogo);
                                ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(data.introMainPhoto), supportViewHolder.ivEventPhoto);

                                supportViewHolder.tvTitle.setText(data.campTitle);
                                supportViewHolder.tvSponsorName.setText(data.sponsorName);
                            }
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    break;

                case TYPE_DONATION:
                    DonationViewHolder donationViewHolder;

                    try {
                        if (convertView == null) {
                            // A donation row has no images; its four text views are found once and
                            // kept in the tag.
                            donationViewHolder = new DonationViewHolder();

                            convertView = inflater.inflate(R.layout.item_fund_donation, null);

                            donationViewHolder.tvDate = convertView.findViewById(R.id.tv_date);
                            donationViewHolder.tvDay = convertView.findViewById(R.id.tv_day);
                            donationViewHolder.tvAmount = convertView.findViewById(R.id.tv_amount);
                            donationViewHolder.tvPaymentRecordId = convertView.findViewById(R.id.payment_record_id);

                            convertView.setTag(donationViewHolder);
                        } else {
                            donationViewHolder = (DonationViewHolder) convertView.getTag();
                        }

                        donationViewHolder.tvDay.setText(DateUtils.formatDay(item.createDate));
                        donationViewHolder.tvDate.setText(DateUtils.formatDate(item.createDate));
                        // paymentrecordId and amount come straight from the item on every bind.
                        donationViewHolder.tvPaymentRecordId.setText(item.paymentrecordId);
                        donationViewHolder.tvAmount.setText(item.amount);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        // Returns the row inflated or reused for this position, whichever branch bound it.
        return convertView;
    }

    /**
     * Views of one item_fund_create row, kept as its tag.
     */
    private class CreateViewHolder {

        private TextView tvDate;
        private TextView tvDay;

        private ImageView ivEventPhoto;
        private ImageView ivOrgLogo;

        private TextView tvOrgName;

    }

    /**
     * Views of one item_fund_support row, kept as its tag.
     */
    private class SupportViewHolder {

        private TextView tvDate;
        private TextView tvDay;

        private ImageView ivEventPhoto;
        private ImageView ivSponsorLogo;

        private TextView tvTitle;
        private TextView tvAmount;
        private TextView tvSponsorName;

    }

    /**
     * Views of one item_fund_donation row, kept as its tag.
     */
    private class DonationViewHolder {

        private TextView tvDate;
        private TextView tvDay;

        private TextView tvPaymentRecordId;
        private TextView tvAmount;

    }

    /**
     * Views of one item_fund_html row, kept as its tag; the WebView is set up once when the row is
     * inflated.
     */
    private class WebViewHolder {

        private TextView tvDate;
        private TextView tvDay;

        private WebView webView;

    }
}
