/*
 * Shows a fund's story as swipeable HTML pages. The fund id is posted with no response class, so
 * onSuccess receives raw JSON text, checks its success flag and passes the result object to the
 * handler. The handler reads the page count, id and title, Base64-decodes each page, adds one dot
 * per kept page, and attaches WebPagerAdapter2 and the support link. The fundId and fundTitle
 * fields start from the intent, are replaced by the server's values, and are what the support link
 * sends. Selecting a page highlights the dot at the same index.
 */
package com.dratazo.shanwoxing.recipient;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.adapter.WebPagerAdapter2;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.system.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryDetailActivity extends Activity implements View.OnClickListener, 
        ResponseCallback {
	
	private ViewPager pager;
	private WebPagerAdapter2 pagerAdapter;
	private List<String> introPages = new ArrayList<String>();
	private LinearLayout goVoteLayout;
	private Intent intent;
	private int fundId;
	private String fundTitle;
	private WebView webView;
	private LinearLayout dotContainer;
	private RelativeLayout backButton;
	private TextView titleText;
	private int introPageCount;
	private LinearLayout topBar;
	
	private Gson mapSerializer = new Gson();
	
	private static final int MSG_DETAIL_LOADED = 10;
	/**
	 * MSG_DETAIL_LOADED doubles as the request id; MSG_ERROR is used only as a message code.
	 */
	private static final int MSG_ERROR = 0;
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_DETAIL_LOADED:
				try {
					JSONObject result = (JSONObject) msg.obj;
					if (result != null) {
						// getInt and getString throw JSONException on a missing key; the catch
						// prints it and skips everything after that point.
						introPageCount = result.getInt("introPageNum");
						fundId = result.getInt("fundId");
						fundTitle = result.getString("title");
						// A count of zero leaves the pager empty and the support link hidden.
						if(introPageCount > 0){
							// Pages come Base64-encoded, keyed by page number starting at 1
							JSONObject object = result.getJSONObject("htmlIntroList");
							if( object != null ) {
								// Page keys run "1" to introPageCount; a missing key throws, and
								// the pager and dots are then never set up.
								for(int i = 1; i <= introPageCount; i++) {
									String encodedString = object.getString(Integer.toString(i));
									String decodedString = "";
									if( encodedString != null ) {
										byte[] bytes = Base64.decode(encodedString.getBytes(), Base64.DEFAULT);
										// Decoded with the platform default charset.
										decodedString = new String(bytes);
									}
									// Empty pages are dropped, so the dots match the kept pages: a
									// count of 3 with one empty page gives 2 pages and 2 dots.
									if( !decodedString.isEmpty() ) {
										introPages.add(decodedString);
									}
								}
							}
							// Each dot is a 12 dp square with 5 dp margins on its left and right.
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									ScreenUtil.dpToPx(StoryDetailActivity.this, 12.0f),ScreenUtil.dpToPx(StoryDetailActivity.this, 12.0f));
							params.setMargins(ScreenUtil.dpToPx(StoryDetailActivity.this, 5.0f), 0, ScreenUtil.dpToPx(StoryDetailActivity.this,5.0f),0);
							for(int i = 1; i <= introPages.size(); i ++){
								View dotView = new View(StoryDetailActivity.this);
			        			dotView.setLayoutParams(params);
			        			dotView.setBackgroundResource(R.drawable.shape_dot_normal);
			        			dotContainer.addView(dotView);
							}
							if(introPages.size() >= 1){
								// The first dot is selected to match the pager's starting page 0.
								dotContainer.getChildAt(0).setBackgroundResource(R.drawable.shape_dot_selected);
							}
							if (introPages != null && introPages.size() > 0) {
								pagerAdapter = new WebPagerAdapter2(StoryDetailActivity.this,introPages);
						        pager.setAdapter(pagerAdapter);
						        goVoteLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
				
			case MSG_ERROR:
				Integer errorResult = (Integer) msg.obj;
				SystemUtils.showServerStatusDialog(StoryDetailActivity.this, errorResult);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story_detail);
		
		intent = getIntent();
		// Defaults to 1 when the extra is absent.
		fundId = intent.getIntExtra("fundId", 1);
		fundTitle = intent.getStringExtra("fundTitle");
		
		initViews();
		
		// On API 19 and later the status bar is translucent, so the top bar is padded by its
		// height.
		if (Build.VERSION.SDK_INT > 18) {
			SystemUtils.setTranslucentStatusBar(this);
			topBar.setPadding(0, SystemUtils.getStatusBarHeight(this), 0, 0);
		}
		
		loadDetail();
	}
	
	private void initViews() {
		pager = findViewById(R.id.vp);
		goVoteLayout = findViewById(R.id.ll_go_vote);
		dotContainer = findViewById(R.id.dot_contanter);
		backButton = findViewById(R.id.rl_back);
		titleText = findViewById(R.id.tv_top);
		topBar = findViewById(R.id.top_bar_linear);
		topBar.setBackgroundColor(getResources().getColor(R.color.transp));
		
		backButton.setOnClickListener(this);
		goVoteLayout.setOnClickListener(this);
		
		// Shows the title from the intent; the handler later updates the field but not this view.
		titleText.setText(fundTitle);
		
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				 for(int i=0;i<dotContainer.getChildCount();i++){
					 if(position == i){
						 // The position matches the dot index because one dot is added per page,
						 // in page order.
						 dotContainer.getChildAt(i).setBackgroundResource(R.drawable.shape_dot_selected);
					 }else{
						 dotContainer.getChildAt(i).setBackgroundResource(R.drawable.shape_dot_normal);
					 }
				 }
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.ll_go_vote: {
			Intent intent = new Intent(this, SupportActivity.class);
			intent.putExtra("fundId", fundId);
			intent.putExtra("fundTitle", fundTitle);
			startActivity(intent);
			// This screen closes after it opens the support screen.
			finish();
			break;
		}
		}
	}
	
 	public void loadDetail() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fund_id", fundId);
		String paramsStr = mapSerializer.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType,
				paramsStr);
		
		// No response class is given here, which is why onSuccess casts the result to String.
		ApiClient.getInstance().post("https://api.charity.example/CharityAdmin//charityfund/getDetailByFundID.do", this, body, MSG_DETAIL_LOADED, this);
	}

	@Override
	public void onSuccess(int requestId, Object result) {
		try {
			switch(requestId) {
			case MSG_DETAIL_LOADED:
				String jsonString = (String) result;
				JSONObject json;
					json = new JSONObject(jsonString);
				
				// A reply whose success flag is false is dropped with no dialog.
				if(json != null && json.getBoolean("success")) {
					Message msg = new Message();
					msg.what = MSG_DETAIL_LOADED;
					msg.obj = json.getJSONObject("result");
					handler.sendMessage(msg);
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(int statusCode, int requestId) {
		Message msg = new Message();
		msg.what = MSG_ERROR;
		msg.obj = statusCode;
		handler.sendMessage(msg);
	}
	
}
