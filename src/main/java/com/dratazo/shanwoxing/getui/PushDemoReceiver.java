/*
 * Handles broadcasts from the push SDK, using the integer "action" extra to choose between a
 * pass-through message and a newly assigned client id. A message is acknowledged to the SDK,
 * turned into text and given to handlePushPayload, which reads a JSON body and opens the screen
 * named by its nType. A client id is uploaded by uploadToken only when none is stored in the
 * "config" preferences, and it is stored right after the upload is started. If the upload fails,
 * onFailure removes the stored id so that the next client-id broadcast uploads again, and it shows
 * a server status dialog through messageHandler. onReceive sets prefs and context, which
 * uploadToken and both callbacks then use, so it has to run before them.
 */
package com.dratazo.shanwoxing.getui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.igexin.sdk.PushManager;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.account.DetialByDecisionActivity;
import com.dratazo.shanwoxing.account.DetialByDonationActivity;
import com.dratazo.shanwoxing.charity.ActionRecordActivity;
import com.dratazo.shanwoxing.charity.CharityDetialActivity;
import com.dratazo.shanwoxing.charity.CharityEventActivity;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.ReasonResponse;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.recipient.FundDetailActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushDemoReceiver extends BroadcastReceiver implements ResponseCallback {

	/**
	 * Public and static, so it is shared by every receiver instance; each decoded payload is
	 * appended to it, followed by a newline.
	 */
	public static StringBuilder messageLog = new StringBuilder();
	/**
	 * Assigned on every onReceive and used later by onFailure, which clears the stored client id.
	 */
	private SharedPreferences prefs;
	/**
	 * Kept from the last onReceive because uploadToken passes it to ApiClient and messageHandler
	 * shows its dialog with it.
	 */
	private Context context;
	public Gson requestEncoder = new Gson();
	/**
	 * Tags the token upload so that onSuccess can tell its response apart from others.
	 */
	private static final int REQUEST_CODE = 10;
	private static final int MSG_NOTIFY = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// An action value with no matching case falls through to default, and nothing happens.
		Bundle bundle = intent.getExtras();
		// Both fields are set before the switch because the upload started below and its later
		// callbacks read them.
		prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		this.context = context;
		switch (bundle.getInt("action")) {
		// pass-through message data
		case 10001:
			byte[] payload = bundle.getByteArray("payload");
			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");

			/** 第三方回执调用接口 */
			boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
			// The feedback result is only logged; payload handling below goes ahead either way.
			System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));

			// A broadcast without a payload is only acknowledged. Otherwise the bytes are decoded
			// with the platform default charset and routed before being logged; routing errors are
			// caught inside handlePushPayload, so the log line is still written.
			if (payload != null) {
				String str = new String(payload);
				handlePushPayload(context, str);
				messageLog.append(str);
				messageLog.append("\n");
			}
			break;

		// client id assigned by the push service
		case 10002:
			String clientid = bundle.getString("clientid");
			String myClientId = prefs.getString("clientId", null);
			// The stored id works as a marker: while any id is saved, later broadcasts are
			// ignored, even ones that carry a different id.
			if (myClientId == null) {
				uploadToken(clientid);
				prefs.edit().putString("clientId", clientid).commit();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sends the id as {"notification_token": token, "platform": 2} in a JSON body. The reply is
	 * parsed as ReasonResponse and comes back to onSuccess or onFailure with REQUEST_CODE.
	 */
	public void uploadToken(String token) {
		Map<String, Object> initMap = new HashMap<>();
		initMap.put("notification_token", token);
		initMap.put("platform", 2);
		String parameters = requestEncoder.toJson(initMap);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, parameters);
		ApiClient.getInstance().post("https://api.service.example/AdminService/initial/commitTokens.do", context, body,
				REQUEST_CODE, this, ReasonResponse.class);
	}

	/**
	 * Expects a JSON object with a string "nType" and an object "nContent". For example,
	 * {"nType":"1","nContent":{"fundId":"42"}} opens FundDetailActivity with the int extra fundId
	 * 42. A missing key or a non-numeric id throws and is caught below, so nothing opens. An nType
	 * outside 1 to 6 matches no case.
	 */
	private void handlePushPayload(Context context, String payload) {
		try {
			JSONObject json = new JSONObject(payload);
			String nType = json.getString("nType");
			JSONObject jsonObject = json.getJSONObject("nContent");
			switch (Integer.parseInt(nType)) {
			case 1:
				String fundId = jsonObject.getString("fundId");
				// If the app process is alive, every case brings a backgrounded app forward first.
				// It then starts MainActivity and the target together, so the target sits on top
				// and Back returns to MainActivity. NEW_TASK is needed because a receiver context
				// is not an activity.
				if (SystemUtils.isAppAlive(context, "com.dratazo.shanwoxing")) {
					if (SystemUtils.isAppInBackground(context)) {
						SystemUtils.relaunchTopActivity(context);
					}
					Intent startActivityIntent = new Intent(context, MainActivity.class);
					startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Intent intent = new Intent(context, FundDetailActivity.class);
					intent.putExtra("fundId", Integer.parseInt(fundId));
					context.startActivities(new Intent[] { startActivityIntent, intent });
				} else {
					// If the process is not alive, the package launch intent is used. It carries a
					// "launchBundle" holding the target class name under "screen" plus the ids. If
					// the launcher intent is null, setFlags throws and the catch ends the routing.
					Intent startMyAppIntent = context.getPackageManager()
							.getLaunchIntentForPackage("com.dratazo.shanwoxing");
					startMyAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					Bundle bundle = new Bundle();
					bundle.putInt("fundId", Integer.parseInt(fundId));
					bundle.putString("screen", FundDetailActivity.class.getName());
					startMyAppIntent.putExtra("launchBundle", bundle);
					context.startActivity(startMyAppIntent);
				}
				break;
			case 2:
				// Here the id stays a string in both paths, unlike case 3, which parses its campId
				// to an int.
				String campId2 = jsonObject.getString("campId");
				if (SystemUtils.isAppAlive(context, "com.dratazo.shanwoxing")) {
					if (SystemUtils.isAppInBackground(context)) {
						SystemUtils.relaunchTopActivity(context);
					}
					Intent startActivityIntent = new Intent(context, MainActivity.class);
					 startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Intent intent = new Intent(context, CharityDetialActivity.class);
					intent.putExtra("charityId", campId2);
					context.startActivities(new Intent[] { startActivityIntent, intent });
				} else {
					Intent startMyAppIntent = context.getPackageManager()
							.getLaunchIntentForPackage("com.dratazo.shanwoxing");
					startMyAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					Bundle bundle = new Bundle();
					bundle.putString("charityId", campId2);
					bundle.putString("screen", CharityDetialActivity.class.getName());
					startMyAppIntent.putExtra("launchBundle", bundle);
					context.startActivity(startMyAppIntent);
				}
				break;
			case 3:
				String campId3 = jsonObject.getString("campId");
				// eventId must be present or getString throws, even though only campId is passed
				// on.
				String eventId = jsonObject.getString("eventId");
				if (SystemUtils.isAppAlive(context, "com.dratazo.shanwoxing")) {
					if (SystemUtils.isAppInBackground(context)) {
						SystemUtils.relaunchTopActivity(context);
					}
					Intent startActivityIntent = new Intent(context, MainActivity.class);
					startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Intent intent = new Intent(context, ActionRecordActivity.class);
					intent.putExtra("charityId", Integer.parseInt(campId3));
					context.startActivities(new Intent[] { startActivityIntent, intent });
				} else {
					Intent startMyAppIntent = context.getPackageManager()
							.getLaunchIntentForPackage("com.dratazo.shanwoxing");
					startMyAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					Bundle bundle = new Bundle();
					bundle.putInt("charityId", Integer.parseInt(campId3));
					bundle.putString("screen", ActionRecordActivity.class.getName());
					startMyAppIntent.putExtra("launchBundle", bundle);
					context.startActivity(startMyAppIntent);
				}
				break;
			case 4:
				// campId and charityFundId are required in the same way; paymentRecordId is the
				// value forwarded as a string.
				String campId4 = jsonObject.getString("campId");
				String charityFundId = jsonObject.getString("charityFundId");
				String paymentRecordId = jsonObject.getString("paymentRecordId");
				if (SystemUtils.isAppAlive(context, "com.dratazo.shanwoxing")) {
					if (SystemUtils.isAppInBackground(context)) {
						SystemUtils.relaunchTopActivity(context);
					}
					Intent startActivityIntent = new Intent(context, MainActivity.class);
					startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Intent intent = new Intent(context, CharityEventActivity.class);
					intent.putExtra("paymentRecordId", paymentRecordId);
					context.startActivities(new Intent[] { startActivityIntent, intent });
				} else {
					Intent startMyAppIntent = context.getPackageManager()
							.getLaunchIntentForPackage("com.dratazo.shanwoxing");
					startMyAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					Bundle bundle = new Bundle();
					bundle.putString("paymentRecordId", paymentRecordId);
					bundle.putString("screen", CharityEventActivity.class.getName());
					startMyAppIntent.putExtra("launchBundle", bundle);
					context.startActivity(startMyAppIntent);
				}
				break;
			case 5:
				// Snake-case payload keys are renamed to camelCase extras, and both stay strings.
				String memberId = jsonObject.getString("member_id");
				String donationId = jsonObject.getString("donation_id");
				if (SystemUtils.isAppAlive(context, "com.dratazo.shanwoxing")) {
					if (SystemUtils.isAppInBackground(context)) {
						SystemUtils.relaunchTopActivity(context);
					}
					Intent startActivityIntent = new Intent(context, MainActivity.class);
					startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Intent intent = new Intent(context, DetialByDonationActivity.class);
					intent.putExtra("memberId", memberId);
					intent.putExtra("donationId", donationId);
					context.startActivities(new Intent[] { startActivityIntent, intent });
				} else {
					Intent startMyAppIntent = context.getPackageManager()
							.getLaunchIntentForPackage("com.dratazo.shanwoxing");
					startMyAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					Bundle bundle = new Bundle();
					bundle.putString("memberId", memberId);
					bundle.putString("donationId", donationId);
					bundle.putString("screen", DetialByDonationActivity.class.getName());
					startMyAppIntent.putExtra("launchBundle", bundle);
					context.startActivity(startMyAppIntent);
				}
				break;
			case 6:
				// fund_id is parsed to an int, so "7" becomes the extra 7, while fund_decision_id
				// stays a string.
				String fundId6 = jsonObject.getString("fund_id");
				String fundDecisionId = jsonObject.getString("fund_decision_id");
				if (SystemUtils.isAppAlive(context, "com.dratazo.shanwoxing")) {
					if (SystemUtils.isAppInBackground(context)) {
						SystemUtils.relaunchTopActivity(context);
					}
					Intent startActivityIntent = new Intent(context, MainActivity.class);
					startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Intent intent = new Intent(context, DetialByDecisionActivity.class);
					intent.putExtra("fundId", Integer.parseInt(fundId6));
					intent.putExtra("fundDecisionId", fundDecisionId);
					context.startActivities(new Intent[] { startActivityIntent, intent });
				} else {
					Intent startMyAppIntent = context.getPackageManager()
							.getLaunchIntentForPackage("com.dratazo.shanwoxing");
					startMyAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					Bundle bundle = new Bundle();
					bundle.putInt("fundId", Integer.parseInt(fundId6));
					bundle.putString("fundDecisionId", fundDecisionId);
					bundle.putString("screen", DetialByDecisionActivity.class.getName());
					startMyAppIntent.putExtra("launchBundle", bundle);
					context.startActivity(startMyAppIntent);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onSuccess(int requestCode, Object response) {
		// Only the token-upload request code is recognised; the id was already stored in
		// onReceive, so success changes no state here.
		switch (requestCode) {
		case REQUEST_CODE:
			ReasonResponse uploadResponse = (ReasonResponse) response;
			if (uploadResponse != null && uploadResponse.success) {
				if (uploadResponse.result != null && uploadResponse.result.success) {

				}
			}
			break;
		}

	}

	@Override
	public void onFailure(int errorCode, int requestCode) {
		// Clearing the marker lets the null check in onReceive pass on the next client-id
		// broadcast, so the upload is retried.
		prefs.edit().remove("clientId").commit();
		Message msg = new Message();
		msg.what = MSG_NOTIFY;
		// The error code is boxed into the message and handed to messageHandler, so the dialog is
		// shown on the handler's thread rather than on the thread that called onFailure.
		msg.obj=errorCode;
		messageHandler.sendMessage(msg);
	}
	/**
	 * Built with no Looper argument, so it is bound to the thread that constructs the receiver.
	 */
	private Handler messageHandler = new Handler() {


		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NOTIFY:
				// Unboxes the Integer that onFailure stored in obj.
				int code=(int) msg.obj;
				SystemUtils.showServerStatusDialog(context, code);
				break;
			default:
				break;
			}
		}
	};
}
