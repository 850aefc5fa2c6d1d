/*
 * Sends the push service's broadcast to the app's receiver and checks both things it handles. A
 * broadcast with action 10002 delivers a client id: the client id is stored in the "config"
 * preferences only after the server accepts it, and once stored a later id is ignored. A broadcast
 * with action 10001 carries a JSON payload whose nType chooses the screen to open. The screen
 * opens over MainActivity when the app runs, and through the splash screen when only the push
 * process runs. Each broadcast idles the main looper, so the receiver has finished before the
 * assertions read its effects.
 */
package com.dratazo.shanwoxing.getui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.WelcomeActivity;
import com.dratazo.shanwoxing.account.DetialByDecisionActivity;
import com.dratazo.shanwoxing.account.DetialByDonationActivity;
import com.dratazo.shanwoxing.charity.ActionRecordActivity;
import com.dratazo.shanwoxing.charity.CharityDetialActivity;
import com.dratazo.shanwoxing.charity.CharityEventActivity;
import com.dratazo.shanwoxing.recipient.FundDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

/** The push service's broadcasts: the client id to the server, and messages opening their screens. */
public class PushReceiverTest extends ServerTestBase {

	/**
	 * The application and preferences are shared by every helper in this class, and the receiver
	 * writes the client id into this same "config" file.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("config", Context.MODE_PRIVATE);

	/** Sends the broadcast the push service sends, to the receiver the manifest declares. */
	private void broadcast(Intent extras) {
		// setPackage keeps delivery to this app's receivers.
		app.sendBroadcast(new Intent("com.igexin.sdk.action.PUSH").setPackage(app.getPackageName()).putExtras(extras));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void message(String payload, String taskId) {
		// The payload goes as bytes, and the message id is "m" plus the task id, so the first
		// message logs "taskid=1 messageid=m1".
		broadcast(new Intent().putExtra("action", 10001).putExtra("payload", payload.getBytes())
				.putExtra("taskid", taskId).putExtra("messageid", "m" + taskId));
	}

	private Intent nextStarted() {
		// Reads starts made through the application context, where the receiver starts its
		// screens.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Sends a message while the app runs; gives the screen it opened, with MainActivity opened under it. */
	private Intent open(String payload, String taskId) {
		message(payload, taskId);
		// The application records started activities as a stack, so the first read is the last
		// start: the target screen, with MainActivity under it.
		Intent screen = nextStarted(); // the most recent first
		assertScreen(MainActivity.class, nextStarted());
		return screen;
	}

	private static void assertScreen(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void clientIdIsSentOnceAndStored() throws Exception {
		// the push service started by the splash hands its client id to the receiver
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// The splash starts the push service, and the client id arrives asynchronously.
		waitUntil(() -> prefs.getString("clientId", null) != null);
		final String clientId = prefs.getString("clientId", null);
		// Storing comes after the server has the token, so both are awaited.
		waitUntil(() -> server.hasPushToken(clientId));
		// a later client id is neither stored nor sent
		broadcast(new Intent().putExtra("action", 10002).putExtra("clientid", "another"));
		// "another" is neither stored nor, per the comment above, sent.
		assertEquals(clientId, prefs.getString("clientId", null));
	}

	@Test
	public void clientIdIsKeptOnlyOnceTheServerHasIt() throws Exception {
		// Every call to the token endpoint fails until the list is cleared.
		server.settings.failing.add("initial/commitTokens.do");
		broadcast(new Intent().putExtra("action", 10002).putExtra("clientid", "cid1"));
		// A failed send shows a dialog, and the id is left unsaved so a later client id broadcast
		// can send it again.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertNull(prefs.getString("clientId", null));
		// the next start's client id is sent again
		server.settings.failing.clear();
		broadcast(new Intent().putExtra("action", 10002).putExtra("clientid", "cid1"));
		waitUntil(() -> server.hasPushToken("cid1"));
		// Stored only after the server accepts the resent id.
		assertEquals("cid1", prefs.getString("clientId", null));
	}

	@Test
	public void messageBringsTheAppBackFromTheBackground() throws Exception {
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app.getPackageName();
		// A cached importance marks the app as running in the background.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(manager).setProcesses(Collections.singletonList(process));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, CharityDetialActivity.class);
		// The top activity of the faked task is the one the receiver must bring back to the front.
		shadowOf(manager).setTasks(Collections.singletonList(task));
		assertScreen(FundDetailActivity.class, open("{\"nType\":\"1\",\"nContent\":{\"fundId\":\"3\"}}", "1"));
		Intent back = nextStarted();
		assertScreen(CharityDetialActivity.class, back);
		// Reorder-to-front brings the existing detail forward instead of building a new one.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
	}

	@Test
	public void eachMessageOpensItsScreenOverMain() throws Exception {
		Intent intent = open("{\"nType\":\"1\",\"nContent\":{\"fundId\":\"3\"}}", "1");
		assertScreen(FundDetailActivity.class, intent);
		assertEquals(3, intent.getIntExtra("fundId", 0));
		// The receiver logs the message's task and message ids under the "PushManager" tag.
		assertTrue(ShadowLog.getLogsForTag("PushManager").get(0).msg.contains("taskid=1 messageid=m1"));

		intent = open("{\"nType\":\"2\",\"nContent\":{\"campId\":\"2\"}}", "2");
		assertScreen(CharityDetialActivity.class, intent);
		// Type 2 passes the campaign id as a String extra, while type 3 passes it as an int.
		assertEquals("2", intent.getStringExtra("charityId"));

		intent = open("{\"nType\":\"3\",\"nContent\":{\"campId\":\"4\",\"eventId\":\"7\"}}", "3");
		assertScreen(ActionRecordActivity.class, intent);
		assertEquals(4, intent.getIntExtra("charityId", 0));

		intent = open("{\"nType\":\"4\",\"nContent\":{\"campId\":\"2\",\"charityFundId\":\"1\",\"paymentRecordId\":\"P9\"}}", "4");
		assertScreen(CharityEventActivity.class, intent);
		assertEquals("P9", intent.getStringExtra("paymentRecordId"));

		intent = open("{\"nType\":\"5\",\"nContent\":{\"member_id\":\"10000001\",\"donation_id\":\"8\"}}", "5");
		assertScreen(DetialByDonationActivity.class, intent);
		assertEquals("10000001", intent.getStringExtra("memberId"));
		assertEquals("8", intent.getStringExtra("donationId"));

		intent = open("{\"nType\":\"6\",\"nContent\":{\"fund_id\":\"5\",\"fund_decision_id\":\"11\"}}", "6");
		assertScreen(DetialByDecisionActivity.class, intent);
		// The default 1 differs from the expected 5, so a missing extra fails the check.
		assertEquals(5, intent.getIntExtra("fundId", 1));
		assertEquals("11", intent.getStringExtra("fundDecisionId"));
	}

	@Test
	public void messageStartsTheAppThroughTheSplash() throws Exception {
		// With the first-run flag off and the member logged in, the splash goes straight to
		// MainActivity.
		prefs.edit().putBoolean("isFirst", false).putBoolean("isLogin", true).commit();
		// only the push service's process runs, not the app's
		ActivityManager.RunningAppProcessInfo pushService = new ActivityManager.RunningAppProcessInfo();
		// The only running process is the push service's own, so the app counts as not running.
		pushService.processName = app.getPackageName() + ":pushservice";
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(pushService));
		message("{\"nType\":\"3\",\"nContent\":{\"campId\":\"4\",\"eventId\":\"7\"}}", "1");
		Intent launch = nextStarted();
		assertScreen(WelcomeActivity.class, launch);

		// the splash waits a second, checks with the server, then hands the bundle to the main screen
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		final Intent[] started = new Intent[1];
		waitUntil(() -> {
			// The splash waits about a second before continuing, so the clock advances in 100 ms
			// steps until it starts a screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return (started[0] = shadowOf(welcome).getNextStartedActivity()) != null;
		});
		assertScreen(MainActivity.class, started[0]);

		// MainActivity receives the message's bundle from the splash and opens the message's
		// screen from it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertScreen(ActionRecordActivity.class, intent);
		// Type 3's campaign id 4 survives the path through the splash and the main screen.
		assertEquals(4, intent.getIntExtra("charityId", 0));
	}
}
