/*
 * Shows one charity fund's detail screen. It reads the fund id from the launching intent and posts
 * it to the detail endpoint; a successful reply starts a request for the first three history
 * events. onSuccess and onFailure never touch views: they pass results as Messages to the handler,
 * which binds the detail, fills the event list or shows the reload view. The fundDetail field is
 * the shared state that clicks and list taps read to build intents for the support, story,
 * organisation and record screens. A scroll listener fades the top bar in as the header image
 * scrolls away.
 */
package com.dratazo.shanwoxing.recipient;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.adapter.FundActionAdapter;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.CampEventItem;
import com.dratazo.shanwoxing.common.model2.CampEventListResponse;
import com.dratazo.shanwoxing.common.model2.CharityOrgDetailResponse;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.MyListView;
import com.dratazo.shanwoxing.common.widget.MyScrollView;
import com.dratazo.shanwoxing.common.widget.OnScrollChangedListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FundDetailActivity extends Activity implements
		View.OnClickListener,
		ResponseCallback {
	
	/**
	 * Assigned in onCreate to the most recently created instance of this screen.
	 */
	public static FundDetailActivity instance = null;
	/**
	 * Each constant is both a request id and a message code: it is passed to ApiClient.post, comes
	 * back as requestId in onSuccess, and is reused as msg.what.
	 */
	private static final int MSG_DETAIL_LOADED = 10;
	private static final int MSG_LOAD_FAILED = 0;
	private static final int MSG_HISTORY_LOADED = 20;
	
	private MyScrollView scrollView;
	private FundActionAdapter eventAdapter;
	private MyListView listView;
	private Intent intent;
	private int id;
	private RelativeLayout detailContainer;
	
	private RelativeLayout backButton;
	private TextView topTitle;
	private CharityOrgDetailResponse.Result fundDetail;
	private ImageView bigImage;
	private TextView titleText;
	private TextView amountText;
	private TextView introText;
	private TextView startTimeText;
	private TextView endTimeText;
	private LinearLayout supportLayout;
	private LinearLayout moreLayout;
	private ImageView orgLogo;
	private TextView orgNameText;
	private ImageView orgDetailIcon;
	private LinearLayout actionRecordLayout;
	private List<CampEventItem> events = new ArrayList<CampEventItem>();
	private RelativeLayout backView;
	private float scrollAlpha;
	private View topBarLinear;
	private View progressRoot;
	private LoadingHelper loadingHelper;
	private View failedLoadRoot;
	private View reloadButton;
	private Gson mapSerializer = new Gson();
	
	/**
	 * Created with the constructing thread's looper, which for an activity is the main thread, so
	 * every view change below runs there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DETAIL_LOADED:
				detailContainer.setVisibility(View.VISIBLE);
				// The container is shown at once, and 2000 ms later the loading helper's switch is
				// repeated with the same arguments initViews used.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {	
						loadingHelper.switchViews(true, true, progressRoot, detailContainer);
					}
				}, 2000);
				detailContainer.setVisibility(View.VISIBLE);
				// This local shadows the field; only a non-null result replaces the field, so a
				// successful reply with no result keeps any earlier detail.
				CharityOrgDetailResponse.Result fundDetail = (CharityOrgDetailResponse.Result) msg.obj;
				if (fundDetail != null) {
					FundDetailActivity.this.fundDetail = fundDetail;
					bindDetail();
				}
				break;
			case MSG_HISTORY_LOADED:
				detailContainer.setVisibility(View.VISIBLE);
				// A null result does nothing; an empty or missing event list hides the whole
				// record section.
				CampEventListResponse.Result result = (CampEventListResponse.Result) msg.obj;
				if (result != null) {
					if (result.eventList != null
							&& result.eventList.size() > 0) {
						// Appends to the list kept across replies, and the new adapter is built
						// over the whole list with the detail held at that moment.
						for (int i = 0; i < result.eventList.size(); i++) {
							events.add(result.eventList.get(i));
						}
						eventAdapter = new FundActionAdapter(FundDetailActivity.this, events, FundDetailActivity.this.fundDetail);
						listView.setAdapter(eventAdapter);
						
					} else {
						actionRecordLayout.setVisibility(View.GONE);
					}
				}
				break;
			// Reached from onFailure with its status code, or from onSuccess with 200 when the
			// detail reply is not a success.
			case MSG_LOAD_FAILED:
				int errorCode = (int) msg.obj;
				failedLoadRoot.setVisibility(View.VISIBLE);
				detailContainer.setVisibility(View.GONE);
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fund_detail);
		instance = FundDetailActivity.this;
		
		intent = getIntent();
		// Defaults to 0 when the extra is absent, and that 0 is sent as fund_id.
		id = intent.getIntExtra("fundId", 0);
		
		initViews();
		
		// On API 19 and later the status bar is translucent, so the top bar starts fully
		// transparent and both bars are padded by the status bar height to keep their content
		// below it.
		if (Build.VERSION.SDK_INT > 18) {
			topBarLinear.setAlpha(0);
			SystemUtils.setTranslucentStatusBar(this);		
			topBarLinear.setPadding(0, SystemUtils.getStatusBarHeight(this), 0, 0);
			LinearLayout topBar = findViewById(R.id.top_bar);
			topBar.setPadding(0, SystemUtils.getStatusBarHeight(this), 0, 0);
		} else {
			// Below API 19 the header image is pushed down by the top bar and status bar heights;
			// these are the LinearLayout params initViews set.
			LinearLayout.LayoutParams bigImageParams=(LinearLayout.LayoutParams) bigImage.getLayoutParams();
			bigImageParams.topMargin = topBarLinear.getHeight() + SystemUtils.getStatusBarHeight(this);
			bigImage.setLayoutParams(bigImageParams); 
            
		}
		// Must follow initViews, because loadDetail hides failedLoadRoot.
		loadDetail();
		
	}

	private void initViews() {
		topBarLinear = findViewById(R.id.top_bar_linear);
		scrollView = findViewById(R.id.scroll);
		backView = findViewById(R.id.back);
		
		detailContainer = findViewById(R.id.fund_detail);
		detailContainer.setVisibility(View.VISIBLE);
		progressRoot = findViewById(R.id.rl_progress_loading_root);
        loadingHelper = new LoadingHelper(this, progressRoot);
        // Starts with the progress view shown; the handler repeats this call after the detail
        // arrives.
        loadingHelper.switchViews(true, true, progressRoot, detailContainer);
        
        failedLoadRoot = findViewById(R.id.rl_failed_load_root);
		reloadButton = failedLoadRoot.findViewById(R.id.button_reload);
		failedLoadRoot.setVisibility(View.GONE);
		reloadButton.setOnClickListener(this);
        
        topTitle = findViewById(R.id.tv_top);
        backButton = findViewById(R.id.rl_back);
		bigImage = findViewById(R.id.iv_big);
		// The header is screen-wide with a height of 0.65 of that width, e.g. 1080 px wide gives
		// 702 px tall.
		bigImage.setLayoutParams(new LinearLayout.LayoutParams(
				ScreenUtil.getScreenWidth(this),
				(int) (ScreenUtil.getScreenWidth(this) * 0.65)));
		
		titleText = findViewById(R.id.tv_title);
		amountText = findViewById(R.id.tv_amount);
		introText = findViewById(R.id.tv_intro);
		startTimeText = findViewById(R.id.tv_starttime);
		endTimeText = findViewById(R.id.tv_endtime);
		moreLayout = findViewById(R.id.ll_more);
		supportLayout = findViewById(R.id.ll_support);
		
		orgLogo = findViewById(R.id.iv_org_logo);
		orgNameText = findViewById(R.id.tv_org_name);
		orgDetailIcon = findViewById(R.id.iv_org_detial);
		actionRecordLayout = findViewById(R.id.ll_action_record);
		actionRecordLayout.setVisibility(View.VISIBLE);
		listView = findViewById(R.id.lv);
		scrollView.smoothScrollTo(0, 0);
		
		topTitle.setText("慈善受助项目");	
		backButton.setOnClickListener(this);
		orgDetailIcon.setOnClickListener(this);
		actionRecordLayout.setOnClickListener(this);
		moreLayout.setOnClickListener(this);
		supportLayout.setOnClickListener(this);
		
		
		scrollView.setScrollViewListener(new OnScrollChangedListener() {
			
			@Override
			public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
				// Fade the top bar in as the header image scrolls away
				scrollAlpha = (float) ((float) y / bigImage.getHeight() * 1.4);
				if(scrollAlpha > 1.0f){
					scrollAlpha = 1.0f;
				}
				if (Build.VERSION.SDK_INT > 18) {	
					topBarLinear.setAlpha(scrollAlpha);
					backView.setAlpha(1.0f - scrollAlpha);
					SystemUtils.setTranslucentStatusBar(FundDetailActivity.this);	  
					topBarLinear.setPadding(0, SystemUtils.getStatusBarHeight(FundDetailActivity.this), 0, 0);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				Intent intent = new Intent(FundDetailActivity.this, FundActionRecordActivity.class);
				// The three display extras are passed as strings only when all three are non-null;
				// otherwise each is the literal text "null".
				if(fundDetail.eventBackgroundPhoto != null && fundDetail.title != null && fundDetail.createDate != null){
					intent.putExtra("eventBackgroundPhoto", String.valueOf(fundDetail.eventBackgroundPhoto));
					intent.putExtra("title", String.valueOf(fundDetail.title));
					intent.putExtra("createDate", String.valueOf(fundDetail.createDate));
				} else {
					intent.putExtra("eventBackgroundPhoto", "null");
					intent.putExtra("title", "null");
					intent.putExtra("createDate", "null");
				}
				// fundId arrives as a string and is parsed here; a non-numeric value throws
				// NumberFormatException.
				intent.putExtra("fundId", Integer.parseInt(fundDetail.fundId));
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Support, story, organisation and record open with what the detail gave: nothing before it has loaded
		if (fundDetail == null && v.getId() != R.id.rl_back && v.getId() != R.id.button_reload) {
			return;
		}
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.ll_support:
			// Only status 1 opens the support screen; any other status shows a message dialog
			// instead.
			if(fundDetail.status == 1 ){
				
				Intent intent = new Intent(this, SupportActivity.class);
				intent.putExtra("fundId", Integer.parseInt(fundDetail.fundId));
				intent.putExtra("fundTitle", fundDetail.title);
				startActivity(intent);
			}else {
				LoadingDialog.showMessage(this, true, false, "项目已结束");
			}
			break;
		case R.id.ll_more: {
			Intent intent = new Intent(this, StoryDetailActivity.class);
			intent.putExtra("fundId", Integer.parseInt(fundDetail.fundId));
			intent.putExtra("fundTitle", fundDetail.title);
			startActivity(intent);
			break;
		}
		case R.id.iv_org_detial: {
			Intent intent = new Intent(this, OrgByIdActivity.class);
			intent.putExtra("charityOrgId", fundDetail.charityOrgId);
			startActivity(intent);
			break;
		}
		case R.id.ll_action_record: {
			Intent intent = new Intent(this, FundActionRecordActivity.class);
			// Unlike the list tap, these extras are passed as they are, null included.
			intent.putExtra("eventBackgroundPhoto", fundDetail.eventBackgroundPhoto);
			intent.putExtra("title", fundDetail.title);
			intent.putExtra("createDate", fundDetail.createDate);
			intent.putExtra("fundId", Integer.parseInt(fundDetail.fundId));
			startActivity(intent);
			break;
		}
		case R.id.button_reload:
		    // Reissues only the detail request; the history request follows when the detail reply
		    // succeeds.
		    loadDetail();
			break;
		}
	}
	
	private void bindDetail() {
		try{
			// Image paths are turned into full URLs by AppConstants.OssUrls before loading.
			ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(fundDetail.introMainPhoto), bigImage);
			ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(fundDetail.charityOrgLogo),orgLogo);
			introText.setText(fundDetail.introdShort);
			titleText.setText(fundDetail.title);
			amountText.setText(fundDetail.fundTotal);
			// A ParseException from either date is printed, and every setter after the failing
			// line is skipped, so a bad start date also leaves the end date and organisation name
			// unset.
			startTimeText.setText(DateUtils.formatDate(fundDetail.createDate));
			endTimeText.setText(DateUtils.formatDate(fundDetail.endDate));
			orgNameText.setText(fundDetail.charityOrgName);
		}catch(ParseException e){
			e.printStackTrace();
		}
	}
	
	private void loadDetail() {
	    failedLoadRoot.setVisibility(View.GONE);
		// The body is the JSON object {"fund_id": id} made by Gson; the reply comes back to
		// onSuccess as a CharityOrgDetailResponse.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fund_id", this.id);
		String paramsStr = mapSerializer.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, paramsStr);
		ApiClient.getInstance().post("https://api.charity.example/CharityAdmin//charityfund/getFundAndHistoryByID.do",
				                        this, body, MSG_DETAIL_LOADED, this, CharityOrgDetailResponse.class);
	}
	
	/**
	 * startIndex is sent as a string and numOfRow as a number, e.g. ("0", 3) asks for the first
	 * three events.
	 */
	private void loadHistory(int fundId, String startIndex, int numOfRow){
		failedLoadRoot.setVisibility(View.GONE);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fund_id", fundId);
		params.put("start_index", startIndex);
		params.put("num_of_row", numOfRow);
		String paramsStr = mapSerializer.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, paramsStr);
		ApiClient.getInstance().post("https://api.charity.example/CharityAdmin//charityfund/getFundHistoryByID.do",
				                        this, body, MSG_HISTORY_LOADED, this, CampEventListResponse.class);
	}
	

	@Override
	public void onSuccess(int requestId, Object result) {
		switch(requestId) {
			case MSG_DETAIL_LOADED:
				CharityOrgDetailResponse response = (CharityOrgDetailResponse) result;
				
				if (response != null && response.success) {
					// The history request starts before the detail message is queued; its reply
					// goes through onSuccess under MSG_HISTORY_LOADED.
					loadHistory(this.id, "0", 3);
					Message msg = new Message();
					msg.what = MSG_DETAIL_LOADED;
					msg.obj = response.result;
					handler.sendMessage(msg);
				} else {
					// an answer without the detail shows the failed view, as a failed request does
					handler.obtainMessage(MSG_LOAD_FAILED, 200).sendToTarget();
				}
				break;
			case MSG_HISTORY_LOADED:
				CampEventListResponse res = (CampEventListResponse) result;
				// A failed or unsuccessful history reply is dropped here, so the record section
				// keeps its visible state.
				if (res != null && res.success) {
					Message msg = new Message();
					msg.what = MSG_HISTORY_LOADED;
					msg.obj = res.result;
					handler.sendMessage(msg);
				}
				
				break;
		}
	}

	@Override
	public void onFailure(int statusCode, int requestId) {
		Message msg = new Message();
		msg.what = MSG_LOAD_FAILED;
		msg.obj = statusCode;
		handler.sendMessage(msg);
	}
	
	/**
	 * The getters below return "" until a detail has been stored.
	 */
	public String getCharityOrgLogo() {
		return fundDetail != null ? 
			fundDetail.charityOrgLogo : "";
	}
	
	public String getCharityOrgName() {
		return fundDetail != null ?
			fundDetail.charityOrgName : "";
	}
	
	public String getIntroMainPhoto() {
		return fundDetail != null ?
			fundDetail.introMainPhoto : "";
	}
	
}
