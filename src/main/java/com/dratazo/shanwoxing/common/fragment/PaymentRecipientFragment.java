/*
 * Shows the details of one payment record, either a donation (intent extra tag 0) or a fund
 * decision (tag 1), and passes the ids it reads to the host PaymentByDonationActivity.
 * onCreateView reads the intent and binds the views, then onActivityCreated posts a JSON request
 * through ApiClient. The ResponseCallback methods wrap each result in a Message for
 * messageHandler. The handler stores the record, fills the header texts and the digit boxes, and
 * swaps the loading view for the content one second later. onFailure, and a null or unsuccessful
 * response, show the failed view, whose reload button repeats the same request.
 */
package com.dratazo.shanwoxing.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.RequestBody;
import com.google.gson.Gson;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.account.PaymentByDonationActivity;
import com.dratazo.shanwoxing.common.model2.FundPayRecordResponse;
import com.dratazo.shanwoxing.common.model2.CharityCampPayRecordResponse;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.ScreenUtil;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 显示支付记录详情，根据 Intent 中的 tag 区分捐赠（0）与基金资助（1）
 */
public class PaymentRecipientFragment extends Fragment implements ResponseCallback {
    /**
     * Cached across onCreateView calls, so the layout is inflated and the intent is read only on
     * the first call.
     */
    private View rootView;
    private Intent intent;
    /**
     * 0 means a donation record and 1 a fund-decision record, read from the intent extra "tag"
     * with default 0; any other value leads to no request.
     */
    private int requestType;

    private LoadingHelper loadingController;
    private View loadingView;
    private LinearLayout contentLayout;
    private View failedView;
    private View reloadButton;

    /**
     * Ids for the donation request, filled only when requestType is 0.
     */
    private String memberId;
    private String donationId;
    private String fundId;         // 基金ID
    private String fundDecisionId; // 该资助记录的ID

    /**
     * Encodes the String-to-String parameter maps into the JSON request bodies.
     */
    private Gson paramsEncoder = new Gson();
    /**
     * These codes are both the tag handed to ApiClient.post, which onSuccess switches on, and the
     * what field of the Messages the handler switches on.
     */
    private static final int failureMessage = 0;
    private static final int donationMessage = 10;
    private static final int decisionMessage = 20;

    /**
     * The last record delivered by the handler; it is set before the matching show method reads
     * it.
     */
    private CharityCampPayRecordResponse.Result donationPayment;
    private FundPayRecordResponse.Result decisionPayment;

    private ImageView fundPhoto;
    private TextView fundTitle;
    private TextView fundIdText;
    /**
     * digit5 holds the leading digit of a five-digit amount and digit1 always holds the last
     * digit; each filled box hides its blank view, and digit5 hides the dollar icon instead.
     */
    private TextView digit5Text;
    private ImageView dollarIcon;
    private TextView digit4Text;
    private TextView digit4Blank;
    private TextView digit3Text;
    private TextView digit3Blank;
    private TextView digit2Text;
    private TextView digit2Blank;
    private TextView digit1Text;
    private TextView digit1Blank;
    private TextView oddNumberText;
    private TextView paymentDateText;

    /**
     * Created in a field initializer, so it runs on the looper of the thread that built the
     * fragment; the callbacks send Messages here so that view changes happen on that thread
     * whichever thread the callbacks are called on.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case failureMessage:
                    // onFailure boxes the error code into an Integer, and this cast unboxes it.
                    int code = (int) msg.obj;
                    failedView.setVisibility(View.VISIBLE);
                    break;

                case donationMessage:
                    // The loading view stays up for a fixed 1000 ms before switchViews shows
                    // contentLayout; this is posted even when the record is null, so the layout
                    // can then appear with its default texts.
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingController.switchViews(true, true, loadingView, contentLayout);
                        }
                    }, 1000);
                    CharityCampPayRecordResponse.Result donationPayRecord = (CharityCampPayRecordResponse.Result) msg.obj;
                    // A null result leaves the previous record and the current texts unchanged.
                    if (donationPayRecord != null) {
                        donationPayment = donationPayRecord;
                        showDonationPayment();
                    }
                    break;

                case decisionMessage:
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingController.switchViews(true, true, loadingView, contentLayout);
                        }
                    }, 1000);
                    FundPayRecordResponse.Result fundPayRecord = (FundPayRecordResponse.Result) msg.obj;
                    if (fundPayRecord != null) {
                        decisionPayment = fundPayRecord;
                        showDecisionPayment();
                    }
                    break;
            }
        }
    };

    private int donationDigitIndex = 0;
    private int decisionDigitIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_account_recipient, container, false);
            // This cast requires the host activity to be a PaymentByDonationActivity; any other
            // host throws ClassCastException.
            PaymentByDonationActivity activity = (PaymentByDonationActivity) getActivity();
            intent = getActivity().getIntent();
            requestType = intent.getIntExtra("tag", 0);
            activity.setRequestType(requestType);
            if (requestType == 0) {
                memberId = intent.getStringExtra("memberId");
                donationId = intent.getStringExtra("donationId");
                activity.setMemberId(memberId);
                activity.setDonationId(donationId);
            } else if (requestType == 1) {
                // The fund id arrives as an int extra with default 1 and is turned into a string
                // so it fits the String parameter map, e.g. 42 becomes "42".
                fundId = "" + intent.getIntExtra("fundId", 1);
                fundDecisionId = intent.getStringExtra("fundDecisionId");
                activity.setFundId(fundId);
                activity.setFundDecisionId(fundDecisionId);
            }
            initViews();
        }

        // A reused view may still be attached to its previous container; removing it first avoids
        // the IllegalStateException thrown when a view with a parent is added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (requestType == 0) {
            loadDonationPayment();
        } else if (requestType == 1) {
            loadDecisionPayment();
        }
    }

    private void initViews() {
        fundPhoto = rootView.findViewById(R.id.fund_photo);
        fundTitle = rootView.findViewById(R.id.fund_title);
        fundIdText = rootView.findViewById(R.id.fund_id);
        digit5Text = rootView.findViewById(R.id.text5);
        dollarIcon = rootView.findViewById(R.id.iv_dollars);
        digit4Text = rootView.findViewById(R.id.text4);
        digit4Blank = rootView.findViewById(R.id.text4_zero);
        digit3Text = rootView.findViewById(R.id.text3);
        digit3Blank = rootView.findViewById(R.id.text3_zero);
        digit2Text = rootView.findViewById(R.id.text2);
        digit2Blank = rootView.findViewById(R.id.text2_zero);
        digit1Text = rootView.findViewById(R.id.text1);
        digit1Blank = rootView.findViewById(R.id.text1_zero);
        oddNumberText = rootView.findViewById(R.id.payment_odd_number);
        paymentDateText = rootView.findViewById(R.id.payment_date);
        loadingView = rootView.findViewById(R.id.rl_progress_loading_root);
        loadingController = new LoadingHelper(getActivity(), loadingView);
        failedView = rootView.findViewById(R.id.rl_failed_load_root);
        reloadButton = failedView.findViewById(R.id.button_reload);
        contentLayout = rootView.findViewById(R.id.account_recipient);

        failedView.setVisibility(View.GONE);
        reloadButton.setOnClickListener(new ReloadClickListener());

        // Sets the photo to the full screen width and a height of 0.625 times that width, e.g.
        // 1080 px wide gives 675 px tall.
        fundPhoto.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.getScreenWidth(getActivity()),
                (int) (ScreenUtil.getScreenWidth(getActivity()) * 0.625)));
    }

    /**
     * Hides the failed view and posts {"member_id", "donation_id"} as JSON; ApiClient parses the
     * reply as a CharityCampPayRecordResponse and hands it to onSuccess under the tag
     * donationMessage.
     */
    private void loadDonationPayment() {
        failedView.setVisibility(View.GONE);
        // 请求参数
        Map<String, String> params = new HashMap<>();
        params.put("member_id", memberId);
        params.put("donation_id", donationId);
        String json = paramsEncoder.toJson(params);
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);

        ApiClient.getInstance()
                .post("https://api.payments.example/AdminService/member/getPaymentByDonationID.do",
                        getActivity(),
                        body,
                        donationMessage,
                        this,
                        CharityCampPayRecordResponse.class);
    }

    /**
     * Same flow as loadDonationPayment, with the keys "fund_id" and "funddecision_id" and the tag
     * decisionMessage; the reply is parsed as FundPayRecordResponse.
     */
    private void loadDecisionPayment() {
        failedView.setVisibility(View.GONE);
        // 请求参数
        Map<String, String> params = new HashMap<>();
        params.put("fund_id", fundId);
        params.put("funddecision_id", fundDecisionId);
        String json = paramsEncoder.toJson(params);
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);

        ApiClient.getInstance()
                .post("https://api.payments.example/AdminService/member/getPaymentByDecisionID.do",
                        getActivity(),
                        body,
                        decisionMessage,
                        this,
                        FundPayRecordResponse.class);
    }

    /**
     * Fills the header from donationPayment, then spreads the amount over the digit boxes from the
     * right.
     */
    private void showDonationPayment() {
        if (donationPayment != null) {
            try {
                ImageLoader.getInstance().displayImage(
                        AppConstants.OssUrls.resolveUrl(donationPayment.fundPhoto), fundPhoto);
                fundTitle.setText(donationPayment.fundTitle);
                fundIdText.setText(donationPayment.fundId);
                oddNumberText.setText(donationPayment.payRecordId);
                // If formatDate throws ParseException, the texts set above keep their new values,
                // the date keeps its old one, and the amount is still filled below.
                paymentDateText.setText(DateUtils.formatDate(donationPayment.payRecordPaidTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (donationPayment.payRecordAmount != null &&
                    !donationPayment.payRecordAmount.isEmpty()) {
                // 去掉金额前导零，按位逐个填入数字框
                String amount = donationPayment.payRecordAmount;
                // Strips leading zeros but always keeps one character, e.g. "00250" becomes "250"
                // and "000" becomes "0".
                while (amount.length() > 1 && amount.charAt(0) == '0')
                    amount = amount.substring(1);
                int length = amount.length();
                donationDigitIndex = 0;
                // Cases 5, 4 and 3 have no break, so a longer amount fills the boxes from its
                // first digit down to digit2, and digit1 takes the next character after the
                // switch; e.g. "250" enters at case 3, giving digit3 '2', digit2 '5' and digit1
                // '0'. Length 1 goes straight to digit1.
                switch (length) {
                    case 1 :
                        break;
                    case 5 :
                        digit5Text.setVisibility(View.VISIBLE);
                        dollarIcon.setVisibility(View.INVISIBLE);
                        digit5Text.setText(amount.charAt(donationDigitIndex++) + "");
                    case 4 :
                        digit4Text.setVisibility(View.VISIBLE);
                        digit4Blank.setVisibility(View.INVISIBLE);
                        digit4Text.setText(amount.charAt(donationDigitIndex++) + "");
                    case 3 :
                        digit3Text.setVisibility(View.VISIBLE);
                        digit3Blank.setVisibility(View.INVISIBLE);
                        digit3Text.setText(amount.charAt(donationDigitIndex++) + "");
                    case 2 :
                        digit2Text.setVisibility(View.VISIBLE);
                        digit2Blank.setVisibility(View.INVISIBLE);
                        digit2Text.setText(amount.charAt(donationDigitIndex++) + "");
                        break;
                    // Only amounts longer than five characters get here, because empty strings are
                    // rejected above; no digit box is filled for them.
                    default :
                        if (donationDigitIndex >= length - 1)
                            donationDigitIndex = 0;
                        return;
                }
                // For lengths 1 to 5 the index now equals length − 1, so digit1 always receives
                // the last character.
                digit1Text.setVisibility(View.VISIBLE);
                digit1Blank.setVisibility(View.INVISIBLE);
                digit1Text.setText(amount.charAt(donationDigitIndex++) + "");
            }
        }
    }

    /**
     * Same steps as showDonationPayment, except that a null paid time gives an empty date text
     * instead of calling formatDate.
     */
    private void showDecisionPayment() {
        if (decisionPayment != null) {
            try {
                ImageLoader.getInstance().displayImage(
                        AppConstants.OssUrls.resolveUrl(decisionPayment.fundPhoto), fundPhoto);
                fundTitle.setText(decisionPayment.fundTitle);
                fundIdText.setText(decisionPayment.fundId);
                oddNumberText.setText(decisionPayment.payRecordId);
                paymentDateText.setText(decisionPayment.payRecordPaidTime == null ? "" : DateUtils.formatDate(decisionPayment.payRecordPaidTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (decisionPayment.payRecordAmount != null &&
                    !decisionPayment.payRecordAmount.isEmpty()) {
                // 去掉金额前导零，按位逐个填入数字框
                String amount = decisionPayment.payRecordAmount;
                while (amount.length() > 1 && amount.charAt(0) == '0')
                    amount = amount.substring(1);
                int length = amount.length();
                decisionDigitIndex = 0;
                switch (length) {
                    case 1 :
                        break;
                    case 5 :
                        digit5Text.setVisibility(View.VISIBLE);
                        dollarIcon.setVisibility(View.INVISIBLE);
                        digit5Text.setText(amount.charAt(decisionDigitIndex++) + "");
                    case 4 :
                        digit4Text.setVisibility(View.VISIBLE);
                        digit4Blank.setVisibility(View.INVISIBLE);
                        digit4Text.setText(amount.charAt(decisionDigitIndex++) + "");
                    case 3 :
                        digit3Text.setVisibility(View.VISIBLE);
                        digit3Blank.setVisibility(View.INVISIBLE);
                        digit3Text.setText(amount.charAt(decisionDigitIndex++) + "");
                    case 2 :
                        digit2Text.setVisibility(View.VISIBLE);
                        digit2Blank.setVisibility(View.INVISIBLE);
                        digit2Text.setText(amount.charAt(decisionDigitIndex++) + "");
                        break;
                    default :
                        if (decisionDigitIndex >= length - 1)
                            decisionDigitIndex = 0;
                        return;
                }
                digit1Text.setVisibility(View.VISIBLE);
                digit1Blank.setVisibility(View.INVISIBLE);
                digit1Text.setText(amount.charAt(decisionDigitIndex++) + "");
            }
        }
    }

    @Override
    public void onSuccess(int tag, Object result) {
        switch (tag) {
            case donationMessage:
                CharityCampPayRecordResponse donationPayRecordResponse = (CharityCampPayRecordResponse) result;
                if (donationPayRecordResponse != null && donationPayRecordResponse.success) {
                    {
                        Message msg = new Message();
                        msg.what = donationMessage;
                        msg.obj = donationPayRecordResponse.result;
                        messageHandler.sendMessage(msg);
                    }
                } else {
                    // A null or unsuccessful response is sent to onFailure with code 200, so it
                    // shows the same failed view as a failed request.
                    onFailure(200, tag);
                }
                break;

            case decisionMessage:
                FundPayRecordResponse fundPayRecordResponse = (FundPayRecordResponse) result;
                if (fundPayRecordResponse != null && fundPayRecordResponse.success) {
                    Message msg = new Message();
                    msg.what = decisionMessage;
                    msg.obj = fundPayRecordResponse.result;
                    messageHandler.sendMessage(msg);
                } else {
                    onFailure(200, tag);
                }
                break;
        }
    }

    @Override
    public void onFailure(int errorCode, int type) {
        Message msg = new Message();
        msg.what = failureMessage;
        msg.obj = errorCode;
        messageHandler.sendMessage(msg);
    }

    /**
     * Repeats the request that matches requestType; the load method hides the failed view again
     * before sending.
     */
    private class ReloadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_reload :
                    if (requestType == 0)
                        loadDonationPayment();
                    else if (requestType == 1)
                        loadDecisionPayment();
                    break;
            }
        }
    }

}
