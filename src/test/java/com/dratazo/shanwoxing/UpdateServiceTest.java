/*
 * Runs UpdateAppService with a download link and checks what it does next. It must flag a download
 * in progress and show a progress notification that opens the splash screen. Then it either opens
 * the package installer or, on failure, clears that state. Setup keeps the app, its config
 * preferences and the notification manager, and fakes a task list whose top activity is
 * WelcomeActivity. start() launches the service and checks the state it must set at once, and each
 * test then waits for the downLoading flag to drop.
 */
package com.dratazo.shanwoxing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dratazo.shanwoxing.common.service.UpdateAppService;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/** The forced update's download, from the server stand-in. */
public class UpdateServiceTest extends ServerTestBase {

	private Application app;
	private SharedPreferences prefs;
	private NotificationManager notifications;

	/** The splash screen is the app's top activity when the user agrees to the update. */
	@Before
	public void splashOnTop() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("config", Context.MODE_PRIVATE);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A single running task with the splash on top; the progress notification's intent is
		// expected to target that activity.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, WelcomeActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private void start(String link) {
		Robolectric.buildService(UpdateAppService.class, new Intent(app, UpdateAppService.class)
				.putExtra("updateLink", link)).create().startCommand(0, 1);
		assertTrue(prefs.getBoolean("downLoading", false));
		// The progress notification is expected under id 0.
		Notification progress = shadowOf(notifications).getNotification(0);
		assertEquals(WelcomeActivity.class.getName(),
				shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void downloadsTheUpdateThenAsksToInstallIt() throws Exception {
		server.settings.codeVersion = 2;
		// The link comes from the server's checkUpdate reply for code version 1, taken from
		// result.updateLink.
		String link = JsonParser.parseString(server.call("initial/checkUpdate.do", "{\"codeversion\":\"1\"}"))
				.getAsJsonObject().getAsJsonObject("result").get("updateLink").getAsString();
		start(link);
		// The read defaults to true, so the wait ends only once the service has stored false.
		waitUntil(() -> !prefs.getBoolean("downLoading", true));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] served;
		// The file is fetched again directly, and its bytes must equal the file at the install
		// intent's path.
		try (InputStream in = new URL(link).openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(served, Files.readAllBytes(Paths.get(install.getData().getPath())));
		assertNull(shadowOf(notifications).getNotification(0));
		// After starting the installer, the service kills its own process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void failedDownloadDoesNotLockTheSplash() throws Exception {
		// A link to a file that is not an app package leads to the failure path.
		start(server.origin() + "/AppAdmin/download/missing.txt");
		waitUntil(() -> !prefs.getBoolean("downLoading", true));
		assertNull(shadowOf(notifications).getNotification(0));
		assertNull(shadowOf(app).getNextStartedActivity());

		// A splash launched after the failed download must neither finish nor show a toast, which
		// shows the download state was cleared.
		WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(splash.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
