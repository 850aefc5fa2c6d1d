/*
 * Shows the detail of one donation record for a member: fund photo, title, id, amount, payment
 * record number and a status-dependent section. onCreate reads memberId and donationId from the
 * intent, builds the views and requests the record. A successful reply goes through the handler
 * into donationDetail and is drawn by bindDetail; a failure shows a server-status dialog. The
 * numeric status string selects one of four presentations. Only status 2 exposes the row that
 * opens PaymentByDonationActivity.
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
import com.dratazo.shanwoxing.common.model2.DonationRecordDetailResponse;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.system.SystemUtils;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class DetialByDonationActivity extends Activity implements View.OnClickListener, ResponseCallback{
	
	/**
	 * Request code for ApiClient and handler code for a loaded record.
	 */
	private static final int MSG_DONATION_LOADED = 10;
	/**
	 * Handler code for failures; msg.obj holds the status code as an Integer.
	 */
	private static final int MSG_ERROR = 20;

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
	private String memberId , donationId;
	
	/**
	 * Set only by the handler, just before bindDetail reads it.
	 */
	private DonationRecordDetailResponse.Result donationDetail;
	private Gson gson = new Gson();
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DONATION_LOADED:
				DonationRecordDetailResponse.Result resResult = (DonationRecordDetailResponse.Result) msg.obj;
				if (resResult != null) {
					donationDetail = resResult;
					bindDetail();
				}
				break;
			case MSG_ERROR:
				int errorCode = (int) msg.obj;
				SystemUtils.showServerStatusDialog(DetialByDonationActivity.this, errorCode);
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
		
		memberId = intent.getStringExtra("memberId");
		donationId = intent.getStringExtra("donationId");
		
		initViews();
		loadDetail();
	}

	private void initViews() {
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
		// Width equals the screen width and height is 0.625 of it; a 1080-pixel screen gives 675
		// pixels.
		fundPhoto.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.getScreenWidth(DetialByDonationActivity.this),
				(int) (ScreenUtil.getScreenWidth(DetialByDonationActivity.this) * 0.625)));
		titleView.setText("捐款记录明细");
		backLayout.setOnClickListener(this);
		// Clicks on the execution row are always handled, but bindDetail shows that row only for
		// status 2.
		implementLayout.setOnClickListener(this);
	}

	private void loadDetail() {
		Map<String, Object> params = new HashMap<String, Object>();
		// The JSON body carries member_id and donation_id from the intent; the reply returns
		// tagged MSG_DONATION_LOADED.
		params.put("member_id", memberId);
		params.put("donation_id", donationId);
		String paramJson = gson.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType,
				paramJson);
		ApiClient.getInstance().post(
				"https://api.donation.example/DonationAdmin/member/getDetailByDonationID.do", this,
				body, MSG_DONATION_LOADED, this,
				DonationRecordDetailResponse.class);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.implete_show:
			Intent intent = new Intent(this, PaymentByDonationActivity.class);
			intent.putExtra("memberId", memberId);
			intent.putExtra("donationId", donationId);
			// tag 0 goes with memberId and donationId, whereas DetialByDecisionActivity sends
			// fundId and fundDecisionId with tag 1.
			intent.putExtra("tag", 0);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	private void bindDetail() {
		if (donationDetail != null) {
			ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(donationDetail.fundPhoto),
					fundPhoto);
			fundTitle.setText(donationDetail.fundTitle);
			fundIdView.setText(donationDetail.fundId);
			infoAmount.setText(donationDetail.amount);
			// The payment record id fills the donation number field and is reused as the execution
			// number for status 2.
			infoOddNumber.setText(donationDetail.payRecordId);
			// With no status, the basic fields stay filled and the status-dependent sections keep
			// their layout defaults.
			if (donationDetail.status == null
					|| donationDetail.status.isEmpty())
				return;
			LinearLayout.LayoutParams params;
			// Values 0 to 3 each choose the status text and which of the date row, execution row
			// and no-donation button are visible; any other value changes nothing.
			switch (Integer.parseInt(donationDetail.status)) {
			case 0:
				// Status 0 hides both the date and execution rows and is the only case that shows
				// the no-donation button; it adds no bottom margin.
				dateLayout.setVisibility(View.GONE);
				implementLayout.setVisibility(View.GONE);
				noDonationButton.setVisibility(View.VISIBLE);
				infoStatus.setText("待捐款");
				break;
			case 1:
				try {
					params = (LinearLayout.LayoutParams) donationInfoLayout
							.getLayoutParams();
					params.bottomMargin = ScreenUtil.dpToPx(
							DetialByDonationActivity.this, 40);
					donationInfoLayout.setLayoutParams(params);
					implementLayout.setVisibility(View.GONE);
					dateLayout.setVisibility(View.VISIBLE);
					noDonationButton.setVisibility(View.GONE);
					// The date comes from paidTime; a ParseException skips the status text that
					// follows.
					infoDate.setText(DateUtils.formatInfoDate(donationDetail.paidTime));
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
							DetialByDonationActivity.this, 40);
					donationInfoLayout.setLayoutParams(params);
					implementLayout.setVisibility(View.VISIBLE);
					dateLayout.setVisibility(View.VISIBLE);
					noDonationButton.setVisibility(View.GONE);
					// For status 2 the execution number is the payment record id, and the delivery
					// date comes from payRecordPaidTime.
					paymentOddNumber.setText(donationDetail.payRecordId);
					paymentDeliveryDate.setText(DateUtils.formatDeliveryDate(donationDetail.payRecordPaidTime));
					infoStatus.setText("已执行");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				// Status 3 keeps the 40 dp margin but hides all three optional sections. No date
				// is formatted here, so no try block surrounds it.
				params = (LinearLayout.LayoutParams) donationInfoLayout
						.getLayoutParams();
				params.bottomMargin = ScreenUtil.dpToPx(
						DetialByDonationActivity.this, 40);
				donationInfoLayout.setLayoutParams(params);
				dateLayout.setVisibility(View.GONE);
				implementLayout.setVisibility(View.GONE);
				noDonationButton.setVisibility(View.GONE);
				infoStatus.setText("已失效");
				break;
			default:
				break;
			}
		}
	}


	@Override
	public void onSuccess(int requestCode, Object info) {
		switch (requestCode) {
		case MSG_DONATION_LOADED:
			DonationRecordDetailResponse response = (DonationRecordDetailResponse) info;
			// A reply without the success flag sends nothing, which leaves the screen unfilled and
			// shows no dialog.
			if (response != null && response.success) {
				Message message = new Message();
				message.what = MSG_DONATION_LOADED;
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
		// The handler receives the status code boxed in msg.obj and shows it through
		// SystemUtils.showServerStatusDialog.
		Message msg = new Message();
		msg.what = MSG_ERROR;
		msg.obj = statusCode;
		handler.sendMessage(msg);
	}

}
