package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Getui push SDK's PushManager (the SDK is served by no registry here). It keeps
 * whether the push service runs. initialize() starts it and hands the client id (generated once,
 * 32 hex digits) to the app's push receiver as the SDK does: a broadcast with the action
 * "com.igexin.sdk.action.PUSH", sent to the app's PushDemoReceiver, whose extras hold "action"
 * 10002 and "clientid". A pushed message is the same broadcast with "action" 10001, "payload"
 * (bytes), "taskid" and "messageid"; a test sends it in the push service's place. Feedback on a
 * message is written to the log, and counts as sent while the service runs.
 */
public class PushManager {

	private static final String ACTION = "com.igexin.sdk.action.PUSH";
	private static final String RECEIVER = "com.dratazo.shanwoxing.getui.PushDemoReceiver";
	private static final String TAG = "PushManager";
	private static PushManager instance;

	private boolean running;
	private String clientId;

	private PushManager() {
	}

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public void initialize(Context context) {
		running = true;
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
		}
		Intent intent = new Intent(ACTION);
		intent.setClassName(context, RECEIVER);
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", clientId);
		context.sendBroadcast(intent);
	}

	public void stopService(Context context) {
		running = false;
	}

	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		Log.i(TAG, "feedback taskid=" + taskid + " messageid=" + messageid + " actionid=" + actionid
				+ (running ? "" : " (service stopped)"));
		return running;
	}
}
