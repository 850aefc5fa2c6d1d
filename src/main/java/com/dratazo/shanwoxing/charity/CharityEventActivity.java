/*
 * Shows one donation record. The launch intent's "paymentRecordId" extra is posted as JSON, and
 * the answer comes back through onSuccess or onFailure. Both callbacks only wrap their data in a
 * Message for resultHandler. The handler then fills in the amount, the five record-id parts, the
 * date and the photo, or shows a server status dialog for an error code. initViews must bind the
 * views before loadPaymentRecord runs, because the handler writes straight into them.
 */
package com.dratazo.shanwoxing.charity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.dratazo.shanwoxing.common.model2.CharityCampPayRecordDetail;
import com.dratazo.shanwoxing.common.system.SystemUtils;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class CharityEventActivity extends Activity implements ResponseCallback{
	/**
	 * Handler code for a failed request, kept apart from the request type below, which is also
	 * used as the success message code.
	 */
	private static final int MSG_ERROR = 0;
	
	private static final int REQUEST_CHARITY_DETAIL = 20;
	
    private TextView amountText;
    private TextView dateText;
    private TextView fundText1,fundText2,fundText3,fundText4,fundText5;
    private ImageView photoView;
    private Intent launchIntent;
    private Gson paramEncoder = new Gson();
    private String paymentRecordId;
    private TextView titleText;
	private RelativeLayout backLayout;
	private LinearLayout topBarLayout;
	
	/**
	 * Created with no Looper argument while the activity is being constructed, so view updates run
	 * on that thread whatever thread ApiClient calls back on.
	 */
	private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REQUEST_CHARITY_DETAIL:
            	CharityCampPayRecordDetail.Result item = (CharityCampPayRecordDetail.Result) msg.obj;
				// A null result or a missing id leaves the views as laid out. The id must split
				// into at least five parts, and payRecordCreateTime must be at least ten
				// characters long. The year is read from positions 0-3, the month from 5-6 and the
				// day from 8-9.
				if(item != null && item.payRecordId!=null){
					NumberFormat nf = NumberFormat.getInstance();
					String recordId = item.payRecordId;
					// the record id is shown in five dash-separated parts
					String[] recordIdParts = recordId.split("-");
					String yearDate = item.payRecordCreateTime.substring(0, 4);
					String monthDate = item.payRecordCreateTime.substring(5,7);
					String dayDate = item.payRecordCreateTime.substring(8,10);
					
					ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(item.payRecordPhotoId),photoView);
					// Formatted with the default locale's number format, so grouping and decimal
					// marks follow the device settings.
					amountText.setText(nf.format(item.payRecordAmount));
					// Each of the first four parts gets its dash back: "ab-cd-ef-gh-ij" shows as
					// "ab-", "cd-", "ef-", "gh-" and "ij". Any sixth part is not shown.
					fundText1.setText(recordIdParts[0]+"-");
					fundText2.setText(recordIdParts[1]+"-");
					fundText3.setText(recordIdParts[2]+"-");
					fundText4.setText(recordIdParts[3]+"-");
					fundText5.setText(recordIdParts[4]);
					dateText.setText(yearDate+"年"+monthDate+"月"+dayDate+"日");
				}
                break;
            case MSG_ERROR:
                // Unboxed from the Integer that onFailure stored in msg.obj.
                int ec = (Integer) msg.obj;
    			SystemUtils.showServerStatusDialog(CharityEventActivity.this, ec);
                break;
            }
        }
    };

	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charity_event);
		SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg4_dark_blackish_green));
		launchIntent = this.getIntent();
		// Read before loadPaymentRecord runs; a missing extra gives null, and that null is still
		// sent as the parameter.
		paymentRecordId = launchIntent.getStringExtra("paymentRecordId");		
		initViews();
		loadPaymentRecord(paymentRecordId);
	}



	private void initViews() {
    	amountText = findViewById(R.id.charityMoney);
    	dateText = findViewById(R.id.charityDate);
    	fundText1 = findViewById(R.id.charityFund1);
    	fundText2 = findViewById(R.id.charityFund2);
    	fundText3 = findViewById(R.id.charityFund3);
    	fundText4 = findViewById(R.id.charityFund4);
    	fundText5 = findViewById(R.id.charityFund5);
    	photoView = findViewById(R.id.paymentRecoverdPhoto);
    	
    	titleText = findViewById(R.id.tv_top);
		backLayout = findViewById(R.id.rl_back);
		topBarLayout = findViewById(R.id.top_bar_linear);
		titleText.setText("捐款事件");
		topBarLayout.setBackgroundColor(Color.TRANSPARENT);
		backLayout.setOnClickListener(new BackClickListener());
	}

	
	private void loadPaymentRecord(String paymentRecordId) {
		// Sent as a one-key JSON object with REQUEST_CHARITY_DETAIL as the request type, so
		// onSuccess can recognise the answer and ApiClient can parse it as
		// CharityCampPayRecordDetail.
		Map<String, Object> params = new HashMap<>();
        params.put("payment_record_id",paymentRecordId);
    	String json = paramEncoder.toJson(params);
    	RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);
		ApiClient.getInstance().post("https://api.charity-app.example/Admin/charity/getPaymentEventByID.do",CharityEventActivity.this,body,REQUEST_CHARITY_DETAIL,this, CharityCampPayRecordDetail.class);
    }

	@Override
	public void onSuccess(int requestType, Object response) {
		Message msg ;
		switch(requestType){
		case REQUEST_CHARITY_DETAIL:
			CharityCampPayRecordDetail resp = (CharityCampPayRecordDetail) response;
			// A null or unsuccessful response sends no message, so neither the views nor an error
			// dialog change.
			if(resp != null && resp.success){
				msg = new Message();
				msg.what = REQUEST_CHARITY_DETAIL;
				msg.obj = resp.result;
				resultHandler.sendMessage(msg);
				
			}
			break;	
		}		
	}

	@Override
	public void onFailure(int errorCode, int requestType) {
		// Every failure, whatever the request type, becomes an error message that carries the
		// code.
		Message msg = new Message();
		msg.what = MSG_ERROR;
		msg.obj = errorCode;
		resultHandler.sendMessage(msg);
	}
	/**
	 * Closes the screen only for the back area; clicks from other view ids are ignored.
	 */
	private class BackClickListener implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {

			switch(v.getId()){
			case R.id.rl_back :
				CharityEventActivity.this.finish();
				break;
			}
		}
		
	}
}
