/*
 * Lets the user switch push notifications on or off and reports the choice to the server. The
 * toggle starts from the "isGeTuiServiceRunning" flag in the "config" preferences. Each change
 * calls requestPushStatus, which records the requested direction in pushStatus and posts member
 * id, client id, platform and status as JSON. onSuccess and onFailure forward the outcome as
 * Messages to messageHandler. On a confirmed update the handler starts or stops the push SDK and
 * rewrites the stored flag; on failure it shows a server status dialog.
 */
package com.dratazo.shanwoxing.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.igexin.sdk.PushManager;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.UpdateFlagResponse;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.getui.PushDemoReceiver;

import java.util.HashMap;

public class SettingActivity extends Activity implements View.OnClickListener, ResponseCallback
{
	private TextView titleView;

	private RelativeLayout backLayout;

	private ToggleButton pushToggle;

	private int flags;

	private Intent intent;
	private String memberId;

	/**
	 * Defaults to true, so the toggle shows on when no flag has been saved yet.
	 */
	private boolean pushEnabled = true;

	private Gson paramEncoder = new Gson();

	private SharedPreferences prefs;

	/**
	 * 0 asks the server to turn push on and 1 to turn it off. requestPushStatus sets it, and the
	 * handler reads it when the reply arrives to know which way to go.
	 */
	private int pushStatus;

	private String clientId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));

		intent = getIntent();

		memberId = intent.getStringExtra("memberId");

		prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
		pushEnabled = prefs.getBoolean("isGeTuiServiceRunning", true);
		clientId = prefs.getString("clientId", "");

		initViews();
	}

	private void initViews()
	{
		titleView = findViewById(R.id.tv_top);
		backLayout = findViewById(R.id.rl_back);
		pushToggle = findViewById(R.id.setting_toggle);

		titleView.setText("设置");
		backLayout.setOnClickListener(this);
		pushToggle.setChecked(pushEnabled);
		pushToggle.setOnCheckedChangeListener(new PushToggleListener());

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.rl_back:
				finish();
				break;
		}
	}

	/**
	 * Records the requested status before posting, because the reply carries only an update flag,
	 * not the direction.
	 */
	private void requestPushStatus(int status)
	{
		pushStatus = status;

		HashMap<String, Object> params = new HashMap<>();
		params.put("member_id", memberId);
		params.put("notification_token", clientId);
		params.put("platform", 2);
		params.put("status", status);
		String jsonParams = paramEncoder.toJson(params);
		RequestBody jsonBody = RequestBody.create(AppConstants.jsonMediaType, jsonParams);

		// MSG_PUSH_RESULT is the tag ApiClient hands back to onSuccess to select the response
		// branch.
		ApiClient.getInstance().post("https://api.charity.example/CharityAdmin/member/setPushStatus.do", this, jsonBody, MSG_PUSH_RESULT, this, UpdateFlagResponse.class);
	}

	private static final int MSG_PUSH_RESULT = 10;

	@Override
	public void onSuccess(int tag, Object data)
	{
		switch (tag)
		{
			case MSG_PUSH_RESULT:
				UpdateFlagResponse response = (UpdateFlagResponse) data;
				// A null or unsuccessful response is dropped with no message. The toggle keeps its
				// new position and the stored flag is left unchanged.
				if (response == null || !response.success)
					return;

				// Posting to messageHandler runs the follow-up on the looper of the thread that
				// created the activity, whatever thread ApiClient calls back on.
				Message msg = new Message();
				msg.what = MSG_PUSH_RESULT;
				msg.obj = response.result;

				messageHandler.sendMessage(msg);
				break;
		}
	}

	private static final int MSG_SHOW_ERROR = 0;

	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_SHOW_ERROR:
					// obj holds the boxed int status that onFailure stored.
					final int status = (int) msg.obj;

					SystemUtils.showServerStatusDialog(SettingActivity.this, status);

					break;

				case MSG_PUSH_RESULT:
					UpdateFlagResponse.Result res = (UpdateFlagResponse.Result) msg.obj;

					// Only a result whose update is true changes anything, and pushStatus decides
					// which way.
					if (res != null && res.update == true)
					{
						// Status 0 accepted: start the SDK and store true, so the next launch
						// shows the toggle on.
						if (pushStatus == 0)
						{
							Toast.makeText(SettingActivity.this, "开启个推服务成功", Toast.LENGTH_SHORT).show();
							initGeTuiService();
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("isGeTuiServiceRunning", true);
							editor.commit();
						}
						else if (pushStatus == 1)
						{
							Toast.makeText(SettingActivity.this, "关闭个推服务成功", Toast.LENGTH_SHORT).show();
							// Status 1 accepted: stop the SDK service and store false.
							PushManager.getInstance().stopService(getApplicationContext());
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("isGeTuiServiceRunning", false);
							editor.commit();
						}
					}

					break;
			}
		}
	};

	@Override
	public void onFailure(int status, int tag)
	{
		// The tag is ignored, so every failed request ends in the same status dialog.
		Message msg = new Message();
		msg.what = MSG_SHOW_ERROR;
		msg.obj = status;

		messageHandler.sendMessage(msg);
	}

	/**
	 * Marks the flag true, initializes PushManager with the application context, and returns the
	 * text of PushDemoReceiver.messageLog. The caller in this class discards the returned value.
	 */
	private String initGeTuiService()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isGeTuiServiceRunning", true);
		editor.commit();
		PushManager.getInstance().initialize(this.getApplicationContext());

		String payload = PushDemoReceiver.messageLog.toString();

		return payload;

	}

	private class PushToggleListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Unchecked sends status 1 and checked sends 0. The toggle stays at its new position
			// before the server answers.
			if (!isChecked)
			{
				requestPushStatus(1);
				pushToggle.setChecked(false);
			}
			else
			{
				requestPushStatus(0);
				pushToggle.setChecked(true);
			}
		}
	}
}
