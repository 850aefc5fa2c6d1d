/*
 * Drives MainActivity under Robolectric with a member already registered on the test server and
 * marked as logged in. It checks tab switching, the back key, and the extras sent to a running or
 * newly created activity. Setup writes the member id and the config flags before the activity is
 * built, because setup() creates and resumes it at once. shown() finds the single visible
 * container fragment, and assertTab checks it together with the status bar colour and the bottom
 * bar's visibility. expectExit swaps in a security manager so that an exit call becomes an
 * exception the test can catch.
 */
package com.dratazo.shanwoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.fragment.AccountFragment;
import com.dratazo.shanwoxing.common.fragment.CharityListFragment;
import com.dratazo.shanwoxing.common.fragment.MonthlyWelfareFragment;
import com.dratazo.shanwoxing.common.fragment.RankFragment;
import com.dratazo.shanwoxing.common.fragment.RecipientProjectFragment;
import com.dratazo.shanwoxing.common.model.KeyValue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** The main screen's tabs, its back key and the extras it is started with. */
public class MainTabsTest extends ServerTestBase {

	/**
	 * The four tabs that switch fragments, indexed like FRAGMENTS. ll_5 is left out because it
	 * starts an activity instead.
	 */
	private static final int[] TABS = {R.id.ll_1, R.id.ll_2, R.id.ll_3, R.id.ll_4};
	/**
	 * ICONS and LABELS hold five entries, one per bar item, but assertMarked only checks indices 0
	 * to 3.
	 */
	private static final int[] ICONS = {R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5};
	private static final int[] LABELS = {R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5};
	/**
	 * Resource ids of the pressed icons, in the same order as ICONS. assertMarked compares each
	 * icon's source resource id against these.
	 */
	private static final int[] PRESSED = {R.mipmap.main1_press, R.mipmap.recipient2_press, R.mipmap.mouth3_press,
			R.mipmap.rank4_press, R.mipmap.account5_press};
	private static final Class<?>[] FRAGMENTS = {CharityListFragment.class, RecipientProjectFragment.class,
			MonthlyWelfareFragment.class, RankFragment.class};

	/**
	 * Kept so tagAndExitExtras can deliver new intents to this same activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** A logged-in member, as the login screen leaves one. */
	@Before
	public void logIn() throws Exception {
		String memberId = server.register("13800000021", "secret1", "小明");
		// The member id goes into the app's key-value store under "member_id".
		new AppDataDao(RuntimeEnvironment.getApplication()).insert(new KeyValue("member_id", memberId));
		// commit() writes synchronously, so the flags are in place before setup() lets the
		// activity read them.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirst", false).putBoolean("isLogin", true).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** The one tab fragment shown; the others are hidden. */
	private Fragment shown() {
		Fragment shown = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// A fragment counts only if it sits in the container, is not hidden, and its view is
			// visible.
			if (f != null && f.getId() == R.id.container && !f.isHidden() && f.getView() != null && f.getView().getVisibility() == View.VISIBLE) {
				// Fails if a second fragment qualifies. If none qualifies the method returns null,
				// and assertTab then throws on getClass().
				assertNull(shown);
				shown = f;
			}
		}
		return shown;
	}

	private void assertTab(int tab, int statusColor, int barVisibility) {
		assertEquals(FRAGMENTS[tab], shown().getClass());
		assertEquals(activity.getResources().getColor(statusColor), activity.getWindow().getStatusBarColor());
		assertEquals(barVisibility, activity.findViewById(R.id.ll).getVisibility());
	}

	/** The tab bar marks this tab: its pressed icon and blue label, the others normal and gray. */
	private void assertMarked(int tab) {
		for (int i = 0; i < 4; i++) {
			// getCreatedFromResId gives the resource the drawable was loaded from, which shows
			// whether the pressed icon is set.
			int icon = shadowOf(((ImageView) activity.findViewById(ICONS[i])).getDrawable()).getCreatedFromResId();
			// Compares two booleans, so the icon must be the pressed one exactly when i equals
			// tab.
			assertEquals(i == tab, icon == PRESSED[i]);
			assertEquals(activity.getResources().getColor(i == tab ? R.color.text6_blue : R.color.text2_light_gray),
					((TextView) activity.findViewById(LABELS[i])).getCurrentTextColor());
		}
	}

	@Test
	public void tabsShowTheirFragmentsAndBackReturnsHome() throws Exception {
		assertTab(0, R.color.bg5_blue, View.VISIBLE);
		// The fifth bar item starts a new activity, whose component class name is expected to be
		// AccountFragment's, and leaves the home tab shown.
		click(activity, R.id.ll_5);
		assertEquals(AccountFragment.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTab(0, R.color.bg5_blue, View.VISIBLE);

		click(activity, TABS[1]);
		assertTab(1, R.color.bg5_blue, View.VISIBLE);
		assertMarked(1);
		click(activity, TABS[0]);
		assertTab(0, R.color.bg5_blue, View.VISIBLE);
		assertMarked(0);
		click(activity, TABS[2]);
		// Tabs 2 and 3 recolour the status bar (yellow, then red) and hide the bottom bar. Back
		// returns to tab 0 with the bar shown.
		assertTab(2, R.color.bg7_yellow, View.GONE);
		activity.onBackPressed();
		// Idling runs any work the back press posted to the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTab(0, R.color.bg5_blue, View.VISIBLE);
		assertMarked(0);
		click(activity, TABS[3]);
		assertTab(3, R.color.bg6_red, View.GONE);
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTab(0, R.color.bg5_blue, View.VISIBLE);
		// After visiting every tab, exactly four fragments are added to the container, so
		// returning to a tab must reuse its fragment rather than add another.
		assertEquals(4, activity.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f != null && f.isAdded() && f.getId() == R.id.container).count());
	}

	@Test
	public void backTwiceOnHomeLeaves() throws Exception {
		// On the home tab, the first back press only shows a toast and starts nothing.
		activity.onBackPressed();
		assertEquals("再次点击退出应用", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The second back press must exit the process, and it has already started the home screen
		// intent.
		expectExit(activity::onBackPressed);
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void tagAndExitExtras() throws Exception {
		// newIntent with "tag" 1 must switch the running activity to tab 1.
		controller.newIntent(new Intent(activity, MainActivity.class).putExtra("tag", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTab(1, R.color.bg5_blue, View.VISIBLE);
		assertMarked(1);
		expectExit(() -> controller.newIntent(new Intent(activity, MainActivity.class).putExtra("exit", true)));
		assertTrue(activity.isFinishing());

		// The "exit" extra is also honoured when the activity is first created, so exit happens
		// during create().
		ActivityController<MainActivity> exiting = Robolectric.buildActivity(MainActivity.class,
				new Intent(activity, MainActivity.class).putExtra("exit", true));
		expectExit(exiting::create);
		assertTrue(exiting.get().isFinishing());
	}

	/** Runs the action, which must end the process: System.exit is caught and turned into an exception. */
	private static void expectExit(Runnable action) {
		// The previous manager is restored in finally, so later tests run without the exit trap.
		SecurityManager before = System.getSecurityManager();
		// Every permission check is allowed; only checkExit throws.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		try {
			action.run();
			// fail() throws an AssertionError, which is not a RuntimeException, so it passes
			// through the catch below.
			fail("the app did not exit");
		} catch (RuntimeException e) {
			// Walks the cause chain because the exit exception may arrive wrapped by the code
			// between the action and System.exit. String.valueOf turns a null message into "null".
			Throwable t = e;
			while (t != null && !String.valueOf(t.getMessage()).equals("System.exit(0)")) {
				t = t.getCause();
			}
			// A wrapped exception without "System.exit(0)" anywhere in its chain, including an
			// exit with another status, is rethrown as a real failure.
			if (t == null) {
				throw e;
			}
		} finally {
			System.setSecurityManager(before);
		}
	}
}
