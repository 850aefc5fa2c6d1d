/*
 * Shows one charity organisation's profile. The organisation id string from the intent is posted
 * to the server, and a successful reply is handed to the handler. The handler stores the result in
 * org and binds the logo, name, long introduction and website. A failure shows a server status
 * dialog with the status code, and tapping the website opens MoreInfoActivity with the full
 * address.
 */
package com.dratazo.shanwoxing.recipient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.rank.MoreInfoActivity;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.CharityOrgResponse;
import com.dratazo.shanwoxing.common.system.SystemUtils;

import java.util.HashMap;
import java.util.Map;

public class OrgByIdActivity extends Activity implements View.OnClickListener,
		ResponseCallback {

	private Intent intent;
	private String orgId;

	private TextView titleText;
	private RelativeLayout backButton;
	private ImageView orgPhoto;
	private TextView nameText;
	private TextView longIntroText;
	private TextView websiteText;
	private CharityOrgResponse.Result org;

	private Gson mapSerializer = new Gson();

	/**
	 * Used as the request id for ApiClient.post and again as the message code.
	 */
	private static final int MSG_ORG_LOADED = 10;
	private static final int MSG_LOAD_FAILED = 0;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_FAILED:
				Integer errorCode = (Integer) msg.obj;
				SystemUtils.showServerStatusDialog(OrgByIdActivity.this, errorCode);
				break;
			case MSG_ORG_LOADED:
				CharityOrgResponse.Result org = (CharityOrgResponse.Result) msg.obj;
				// A null result leaves the views as the layout defines them.
				if (org != null) {
					OrgByIdActivity.this.org = org;
					bindOrg();
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_org_by_id);
		
		// Colours the status bar to match this screen.
		SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));
        
		intent = getIntent();
		orgId = intent.getStringExtra("charityOrgId");

		initViews();
		loadOrg();
	}

	private void initViews() {
		titleText = findViewById(R.id.tv_top);
		backButton = findViewById(R.id.rl_back);
		orgPhoto = findViewById(R.id.org_photo);
		nameText = findViewById(R.id.org_name);
		longIntroText = findViewById(R.id.org_long_intro);
		websiteText = findViewById(R.id.org_website);

		titleText.setText("慈善机构简介");
		backButton.setOnClickListener(this);
		websiteText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.org_website: {
			if (org == null) {
				break; // no address before the organisation has loaded
			}
			Intent intent = new Intent(this, MoreInfoActivity.class);
			intent.putExtra("webSite", org.website);
			startActivity(intent);
			break;
		}
		}
	}

	private void bindOrg() {
		// The logo path is turned into a full URL by AppConstants.OssUrls before loading.
		ImageLoader.getInstance().displayImage(
				AppConstants.OssUrls.resolveUrl(org.squareLogoPhoto), orgPhoto);
		nameText.setText(org.name);
		longIntroText.setText(org.longIntro);
		// A null or empty website leaves the text view unchanged; the click handler still passes
		// the full address, scheme included.
		if( org.website != null && !org.website.isEmpty() ) {
			// Show the address without its scheme
			int schemeEnd = org.website.indexOf("//");
			String websiteHost = schemeEnd >= 0 ? org.website.substring(schemeEnd + 2) : org.website;
			websiteText.setText(websiteHost);
		}
	}

	private void loadOrg() {
		Map<String, Object> params = new HashMap<String, Object>();
		// The id is sent as the string it arrived as, in the body {"charity_org_id": orgId}.
		params.put("charity_org_id", orgId);
		String paramsStr = mapSerializer.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, paramsStr);
		ApiClient.getInstance().post(
				"https://api.charity.example/CharityAdmin//charityfund/getOrgByID.do", OrgByIdActivity.this,
				body, MSG_ORG_LOADED, this, CharityOrgResponse.class);
	}

	@Override
	public void onSuccess(int requestId, Object result) {
		switch (requestId) {
		case MSG_ORG_LOADED:
			CharityOrgResponse res = (CharityOrgResponse) result;
			// A reply that is not a success is dropped here, with no dialog.
			if (res != null && res.success) {
				Message msg = new Message();
				msg.what = MSG_ORG_LOADED;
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

}
