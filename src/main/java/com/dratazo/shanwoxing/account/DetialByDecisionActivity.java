/*
 * Shows the detail of one donation decision for a fund: its photo, title, id, amount, decision
 * number and a status-dependent block of dates and links. onCreate reads fundId (default 1) and
 * fundDecisionId from the intent, prepares the views and sends both ids to the server. onSuccess
 * forwards a successful result to the handler, which stores it in decisionDetail and calls
 * bindDetail; onFailure makes the handler show a server-status dialog. The layout is shared with
 * the donation-based detail screen, so the Alipay block is hidden here and bindDetail toggles the
 * remaining sections by status.
 */
package com.dratazo.shanwoxing.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.PayRecordStatusResponse;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.system.SystemUtils;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class DetialByDecisionActivity extends Activity implements View.OnClickListener,  ResponseCallback{

	/**
	 * Serves as both the ApiClient request code and the handler code for a loaded result.
	 */
	private static final int MSG_DECISION_LOADED = 10;
	/**
	 * Handler code for a failed request; the message carries the status code.
	 */
	private static final int MSG_ERROR = 20;

	private LinearLayout alipayLayout;
	private LinearLayout donationInfoLayout; // 捐款信息布局
	private RelativeLayout backLayout; // 返回按钮布局
	private TextView titleView; // 顶部标题
	private ImageView fundPhoto; // 项目图片
	private TextView fundTitle; // 项目标题
	private TextView fundIdView; // 项目标号
	private LinearLayout implementLayout; // 执行明细布局
	private TextView paymentOddNumber; // 执行单号
	private TextView paymentDeliveryDate; // 执行单日期
	private TextView infoOddNumber; // 捐款单号
	private TextView infoDate; // 捐款日期
	private TextView infoAmount; // 捐款金额
	private TextView infoStatus; // 捐款状态
	private LinearLayout dateLayout;
	private Button noDonationButton; // 未捐款按钮

	private Intent intent;
	private int fundId;
	private String fundDecisionId;
	
	/**
	 * Filled only by the handler, just before bindDetail reads it.
	 */
	private PayRecordStatusResponse.Result decisionDetail;
	private Gson gson = new Gson();
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DECISION_LOADED:
				PayRecordStatusResponse.Result resResult = (PayRecordStatusResponse.Result) msg.obj;
				// A null result leaves the screen as initViews set it up.
				if (resResult != null) {
					decisionDetail = resResult;
					bindDetail();
				}
				break;
			case MSG_ERROR:
				int errorCode = (int) msg.obj;
				SystemUtils.showServerStatusDialog(DetialByDecisionActivity.this, errorCode);
				break;
			}
		}
	};
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detial_donation);
		SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue)); // 让状态栏变色
		intent = getIntent();
		// Read as an int with a default of 1, which matches how AccountAmountActivity passes 1
		// when the transaction has no fund id.
		fundId = intent.getIntExtra("fundId", 1);
		fundDecisionId = intent.getStringExtra("fundDecisionId");

		initViews();
		loadDetail();
	}

	private void initViews() {
		alipayLayout = findViewById(R.id.ll_alipay);
		donationInfoLayout = findViewById(R.id.ll_donation_info);
		backLayout = findViewById(R.id.rl_back);
		titleView = findViewById(R.id.tv_top);
		fundPhoto = findViewById(R.id.fund_photo);
		fundTitle = findViewById(R.id.fund_title);
		fundIdView = findViewById(R.id.fund_id);
		implementLayout = findViewById(R.id.implete_show);
		paymentOddNumber = findViewById(R.id.payment_odd_number);
		paymentDeliveryDate = findViewById(R.id.payment_delivery_date);
		infoOddNumber = findViewById(R.id.info_odd_number);
		infoDate = findViewById(R.id.info_date);
		infoAmount = findViewById(R.id.info_amount);
		infoStatus = findViewById(R.id.info_status);
		dateLayout = findViewById(R.id.ll_date);
		noDonationButton = findViewById(R.id.no_donation_show);
		// The Alipay section of the shared layout is not used on this screen.
		alipayLayout.setVisibility(View.GONE);
		// The photo spans the screen width with a height of 0.6 times that width; on a
		// 1080-pixel-wide screen that is 648 pixels.
		fundPhoto.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.getScreenWidth(DetialByDecisionActivity.this),
				(int) (ScreenUtil.getScreenWidth(DetialByDecisionActivity.this) * 0.6)));
		titleView.setText("捐款记录明细");
		backLayout.setOnClickListener(this);
		// The execution-details row always has a click listener, but bindDetail makes it visible
		// only for status 2.
		implementLayout.setOnClickListener(this);
	}

	private void loadDetail() {
		Map<String, Object> params = new HashMap<String, Object>();
		// The JSON body holds fund_id as a number and fund_decision_id as received. The reply
		// returns to this activity's onSuccess or onFailure tagged MSG_DECISION_LOADED.
		params.put("fund_id", fundId);
		params.put("fund_decision_id", fundDecisionId);
		String paramJson = gson.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType,
				paramJson);
		ApiClient.getInstance().post(
				"https://api.donation.example/DonationAdmin/member/getDetailByDecisionId.do", this,
				body, MSG_DECISION_LOADED, this,
				PayRecordStatusResponse.class);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.implete_show:
			Intent intent = new Intent(this, PaymentByDonationActivity.class);
			intent.putExtra("fundId", fundId);
			intent.putExtra("fundDecisionId", fundDecisionId);
			// tag 1 goes with the fundId and fundDecisionId extras here, while
			// DetialByDonationActivity sends memberId and donationId with tag 0.
			intent.putExtra("tag", 1);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	private void bindDetail() {
		if (decisionDetail != null) {
			// The photo path is passed through AppConstants.OssUrls.resolveUrl before ImageLoader
			// loads it into the resized ImageView.
			ImageLoader.getInstance().displayImage(
					AppConstants.OssUrls.resolveUrl(decisionDetail.fundPhoto),
					fundPhoto);
			fundTitle.setText(decisionDetail.fundTitle);
			fundIdView.setText(decisionDetail.fundId);
			// Concatenating with an empty string turns the amount into text, so the CharSequence
			// overload of setText is used rather than the one that takes a resource id.
			infoAmount.setText("" + decisionDetail.amount);
			infoOddNumber.setText(decisionDetail.fundDecisionId);
			if (String.valueOf(decisionDetail.status) == null
					|| String.valueOf(decisionDetail.status).isEmpty())
				return;
			LinearLayout.LayoutParams params;
			// Statuses 1 and 2 both add a 40 dp bottom margin below the donation info block and
			// show the date row; other values leave the sections as the layout declares them.
			switch (decisionDetail.status) {
			case 1:
				try {
					params = (LinearLayout.LayoutParams) donationInfoLayout
							.getLayoutParams();
					params.bottomMargin = ScreenUtil.dpToPx(
							DetialByDecisionActivity.this, 40);
					donationInfoLayout.setLayoutParams(params);
					implementLayout.setVisibility(View.GONE);
					dateLayout.setVisibility(View.VISIBLE);
					paymentOddNumber.setText(decisionDetail.fundDecisionId);
					noDonationButton.setVisibility(View.GONE);
					// A null createTime shows an empty date. A ParseException from formatting
					// skips the status text on the next line.
					infoDate.setText(decisionDetail.createTime == null?"":DateUtils.formatInfoDate(decisionDetail.createTime));
					infoStatus.setText("已捐款");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					params = (LinearLayout.LayoutParams) donationInfoLayout
							.getLayoutParams();
					params.bottomMargin = ScreenUtil.dpToPx(
							DetialByDecisionActivity.this, 40);
					donationInfoLayout.setLayoutParams(params);
					// Only this status shows the execution-details row that opens
					// PaymentByDonationActivity.
					implementLayout.setVisibility(View.VISIBLE);
					dateLayout.setVisibility(View.VISIBLE);
					noDonationButton.setVisibility(View.GONE);
					paymentOddNumber.setText(decisionDetail.fundDecisionId);
					// The delivery date comes from payRecordPaidTime and is empty when that is
					// null; on a ParseException the status text below is not set.
					paymentDeliveryDate.setText(decisionDetail.payRecordPaidTime == null?"":DateUtils.formatDeliveryDate(decisionDetail.payRecordPaidTime));
					infoStatus.setText("已执行");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}


	@Override
	public void onSuccess(int requestCode, Object info) {
		switch (requestCode) {
		case MSG_DECISION_LOADED:
			PayRecordStatusResponse response = (PayRecordStatusResponse) info;
			// A reply whose success flag is false sends no message, so neither the detail nor an
			// error dialog appears.
			if (response != null && response.success) {
				Message message = new Message();
				message.what = MSG_DECISION_LOADED;
				message.obj = response.result;
				handler.sendMessage(message);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailure(int statusCode, int tag) {
		// The status code is boxed into msg.obj and unboxed in the handler for
		// showServerStatusDialog.
		Message msg = new Message();
		msg.what = MSG_ERROR;
		msg.obj = statusCode;
		handler.sendMessage(msg);
	}

}
