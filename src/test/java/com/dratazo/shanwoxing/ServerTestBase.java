package com.dratazo.shanwoxing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.dratazo.shanwoxing.common.database.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Runs each test against a fresh server stand-in on 127.0.0.1, with the app's server setting
 * pointed at it. Network answers arrive off the main thread: waitUntil idles the main looper
 * until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// Each test gets its own database file: drop the singleton that still holds the last one.
		Field instance = DatabaseManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = StubServer.start(0);
		System.setProperty(AppConstants.SERVER_PROPERTY, server.origin());
	}

	@After
	public void stopServer() {
		System.clearProperty(AppConstants.SERVER_PROPERTY);
		server.stop();
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			runDueTasks();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Runs the main looper's tasks that are due. Pull-to-refresh's scroller posts itself again at the
	 * same time until the clock moves, so a looper still busy after many tasks gets 16 ms more.
	 */
	protected static void runDueTasks() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
		if (!looper.isIdle()) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		}
	}

	/** Moves the clock on by this many milliseconds in 16 ms frames, running the tasks due in each. */
	protected static void runFrames(long millis) {
		for (long t = 0; t < millis; t += 16) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			runDueTasks();
		}
	}

	/** Waits for the activity to start another one, and gives that intent. */
	protected static Intent waitForStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Waits until this text is the latest toast. */
	protected static void waitForToast(final String text) throws Exception {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		runDueTasks();
	}

	/** Takes the container's fragment off the screen and puts it back, as the fragment manager does. */
	protected static void reattach(Activity activity) {
		FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
		Fragment fragment = manager.findFragmentById(R.id.container);
		manager.beginTransaction().detach(fragment).commit();
		manager.executePendingTransactions();
		manager.beginTransaction().attach(fragment).commit();
		manager.executePendingTransactions();
	}
}
