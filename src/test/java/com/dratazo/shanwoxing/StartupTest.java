/*
 * Launches WelcomeActivity against the test server and checks where the splash leads: the
 * tutorial, login or main screen, a maintenance or update dialog, or straight on when there is no
 * connection. Each test sets config flags, server settings or connectivity before launch, because
 * the checks run as the activity starts. runUntil advances both real time and the main looper's
 * clock, and runUntilStarted and runUntilDialog build on it to wait for the next started intent or
 * the latest alert dialog.
 */
package com.dratazo.shanwoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.model.KeyValue;
import com.dratazo.shanwoxing.common.service.UpdateAppService;
import com.dratazo.shanwoxing.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

/** The splash screen's start-up checks against the server stand-in. */
public class StartupTest extends ServerTestBase {

	/**
	 * Builds a fresh activity on each call. Started intents are read from that activity's shadow.
	 */
	private WelcomeActivity launch() {
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	/** Like waitUntil, with the main looper's clock running (the splash waits a second before it checks). */
	private static void runUntil(final Callable<Boolean> condition) throws Exception {
		// Each poll moves the looper clock on 100 ms, so the one-second splash delay passes after
		// about ten polls. Meanwhile waitUntil's real sleeps give network replies time to arrive.
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	private static Intent runUntilStarted(final WelcomeActivity activity) throws Exception {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent from the shadow's queue, so the one found is
		// kept in the array instead of being asked for again.
		runUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	private static AlertDialog runUntilDialog() throws Exception {
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void setPrefs(boolean first, boolean loggedIn) {
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirst", first).putBoolean("isLogin", loggedIn).commit();
	}

	@Test
	public void firstLaunchGoesToTutorial() throws Exception {
		// With no flags stored, the splash is expected to start the tutorial and finish itself.
		WelcomeActivity activity = launch();
		assertEquals(NavagationActivity.class.getName(), runUntilStarted(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void laterLaunchGoesToLoginOrMain() throws Exception {
		// With isFirst false, the target follows isLogin: login when false, main when true.
		setPrefs(false, false);
		assertEquals(LoginActivity.class.getName(), runUntilStarted(launch()).getComponent().getClassName());
		setPrefs(false, true);
		assertEquals(MainActivity.class.getName(), runUntilStarted(launch()).getComponent().getClassName());
	}

	@Test
	public void withoutConnectionGoesStraightOn() throws Exception {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Both mobile and wifi are marked disconnected.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		// Maintenance is switched on, so a dialog would appear if its answer were used. The last
		// assertion shows none did.
		server.settings.maintenance = true;
		// isFirst is true here, yet the expected targets are main and then login, following
		// isLogin alone.
		setPrefs(true, true);
		assertEquals(MainActivity.class.getName(), runUntilStarted(launch()).getComponent().getClassName());
		setPrefs(true, false);
		assertEquals(LoginActivity.class.getName(), runUntilStarted(launch()).getComponent().getClassName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void maintenanceBlocksAndOkClosesTheApp() throws Exception {
		server.settings.maintenance = true;
		WelcomeActivity activity = launch();
		AlertDialog dialog = runUntilDialog();
		assertEquals("系统正在维护", message(dialog));
		// The maintenance dialog offers only OK; the negative button is hidden.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertFalse(activity.isFinishing());
		// Pressing OK finishes the splash without starting any activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void presetWindowIsStoredAndBlocksWhileInside() throws Exception {
		// The window runs from one hour before now to one hour after, so now lies inside it and
		// the dialog is expected.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = new Date().getTime();
		server.settings.presetMaintenance = true;
		server.settings.maintFrom = format.format(new Date(now - 3600000));
		server.settings.maintTo = format.format(new Date(now + 3600000));
		launch();
		assertEquals("系统正在维护", message(runUntilDialog()));
		AppDataDao store = new AppDataDao(RuntimeEnvironment.getApplication());
		// The window's flag and both dates are written to the key-value store.
		assertEquals("true", store.getValue("serverMaintFlag"));
		assertEquals(server.settings.maintFrom, store.getValue("serverMaintFrom"));
		assertEquals(server.settings.maintTo, store.getValue("serverMaintTo"));

		// a window later on is stored too, and the start goes on
		server.settings.maintFrom = format.format(new Date(now + 3600000));
		// The new window runs from one to two hours ahead, so now lies outside it. The stored
		// start date is replaced with the new one.
		server.settings.maintTo = format.format(new Date(now + 7200000));
		// isFirst false and isLogin false make login the expected target once start-up goes on.
		setPrefs(false, false);
		assertEquals(LoginActivity.class.getName(), runUntilStarted(launch()).getComponent().getClassName());
		assertEquals(server.settings.maintFrom, store.getValue("serverMaintFrom"));
	}

	@Test
	public void presetWindowWithUnreadableOrNoDatesGoesOn() throws Exception {
		server.settings.presetMaintenance = true;
		// Dates the format cannot parse, and later null dates, must both let start-up continue
		// with no dialog.
		server.settings.maintFrom = "明天";
		server.settings.maintTo = "后天";
		setPrefs(false, false);
		assertEquals(LoginActivity.class.getName(), runUntilStarted(launch()).getComponent().getClassName());
		server.settings.maintFrom = null;
		server.settings.maintTo = null;
		assertEquals(LoginActivity.class.getName(), runUntilStarted(launch()).getComponent().getClassName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void forcedUpdateYesDownloads() throws Exception {
		// A server code version of 2 brings up the update dialog.
		server.settings.codeVersion = 2;
		WelcomeActivity activity = launch();
		AlertDialog dialog = runUntilDialog();
		assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(UpdateAppService.class.getName(), service.getComponent().getClassName());
		// The download link passed to the service is built from the server origin and the version
		// number.
		assertEquals(server.origin() + "/AppAdmin/download/shanwoxing-2.apk", service.getStringExtra("updateLink"));
		// After agreeing, a toast shows, the splash finishes, and no activity is started.
		assertEquals("请安装新版本后再来使用", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void forcedUpdateNoLeaves() throws Exception {
		server.settings.codeVersion = 2;
		WelcomeActivity activity = launch();
		// Declining shows a toast, starts the home screen, finishes the splash, and starts no
		// download service.
		runUntilDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("升级后才可以使用", ShadowToast.getTextOfLatestToast());
		Intent home = runUntilStarted(activity);
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void dataUpdateWritesTheStore() throws Exception {
		AppDataDao store = new AppDataDao(RuntimeEnvironment.getApplication());
		// CurrentMonth is removed so that its reappearance proves the data update wrote it. The
		// maintenance flag is set so the update can be seen clearing it to "".
		store.deleteByKey("CurrentMonth");
		store.insert(new KeyValue("serverMaintFlag", "true"));
		server.settings.dataVersion = 3;
		runUntilStarted(launch());
		assertEquals("3", store.getValue("DataVersion"));
		// Calendar.MONTH counts from 0, so in March it returns 2 and the store should hold "3".
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1), store.getValue("CurrentMonth"));
		assertEquals("", store.getValue("serverMaintFlag"));
	}
}
