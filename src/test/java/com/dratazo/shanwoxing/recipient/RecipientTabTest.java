/*
 * Drives the main screen's recipient tab against the test server and checks its two fund lists.
 * openTab builds MainActivity, clicks the tab, and waits until both ViewPager pages hold rows.
 * list reaches a page's ListView through the pager's FragmentArrayAdapter, and rows turns that
 * list into "title total" strings for comparison. The tests cover the listed funds, opening a
 * fund's detail, paging past the end, pull-to-refresh after a donation, receivers gone after
 * destroy, and recreation. openTab sets controller and main, so it must run before list or rows
 * are used.
 */
package com.dratazo.shanwoxing.recipient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.common.adapter.FragmentArrayAdapter;
import com.dratazo.shanwoxing.common.fragment.RecipientProjectFragment;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.common.widget.RefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class RecipientTabTest extends ServerTestBase {

	/**
	 * Kept so the tests can drive the lifecycle (pause, stop, destroy, recreate) after openTab.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	/**
	 * Page 0 is the page the completed-tab click selects; page 1 is the other. Fragment.getView is
	 * null until the fragment's view exists, so callers only use this once openTab has waited for
	 * it.
	 */
	private ListView list(int page) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		Fragment f = ((FragmentArrayAdapter) pager.getAdapter()).getItem(page);
		return (ListView) f.getView().findViewById(R.id.lv);
	}

	/** Each row's title and total, as the list shows them. */
	private static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<>();
		// The ListView's adapter counts footer rows too, so the loading footer is subtracted. For
		// example, four funds plus a footer give a count of 5, and the loop reads rows 0 to 3.
		for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			// A null convertView makes each row be inflated and bound afresh, so the text read is
			// this position's own.
			View row = lv.getAdapter().getView(i, null, lv);
			rows.add(((TextView) row.findViewById(R.id.tv_title)).getText() + " "
					+ ((TextView) row.findViewById(R.id.tv_money)).getText());
		}
		return rows;
	}

	private MainActivity openTab() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		click(main, R.id.ll_2);
		// The viewpager check comes first so that && stops before list() runs on a tab whose
		// layout is not there yet.
		waitUntil(() -> main.findViewById(R.id.viewpager) != null && list(1).getAdapter().getCount() > 0
				&& list(0).getAdapter().getCount() > 0);
		return main;
	}

	/**
	 * Sends only DOWN and UP with no MOVE between them. Then it idles the main looper so any load
	 * the gesture starts gets posted. A 600→600 call is a tap; a 900→100 call is an 800-pixel
	 * upward swipe.
	 */
	private static void swipe(ListView lv, float fromY, float toY) {
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bothTabsListTheFunds() throws Exception {
		openTab();
		// The server's funds split across the pages: four on page 1 and three on page 0, each with
		// its current total.
		assertEquals("[山区儿童营养午餐 14000, 乡村学校图书角 10100, 先天性心脏病患儿救助 31500, 留守儿童冬衣计划 4200]",
				rows(list(1)).toString());
		assertEquals("[地震灾区校舍重建 56000, 白内障复明行动 32000, 贫困大学生助学金 18000]", rows(list(0)).toString());

		// the completed tab refreshes its list under the loading dialog
		ShadowDialog.reset();
		// ShadowDialog was reset just before, so getLatestDialog below can only be a dialog this
		// click opened.
		click(main, R.id.rl_complete);
		assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
		// The dialog closes when the refresh answer has been handled, so the row count is checked
		// only after that.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, rows(list(0)).size());

		// a fund opens its detail
		list(0).performItemClick(null, 1, 1);
		// The row at position 1 of page 0 must start FundDetailActivity with fundId 6 in its
		// extras.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FundDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(6, next.getIntExtra("fundId", 0));
	}

	@Test
	public void theEndOfAListLoadsNoMore() throws Exception {
		openTab();
		for (int page = 0; page < 2; page++) {
			final ListView lv = list(page);
			int count = rows(lv).size();
			// a tap loads nothing
			swipe(lv, 600, 600);
			// A zero-length gesture must not add the loading footer.
			assertEquals(0, lv.getFooterViewsCount());
			// a long swipe up asks for the rows after those shown; there are none
			swipe(lv, 900, 100);
			// Right after the swipe the footer shows the loading text. idleFor advances the looper
			// clock 2 s so delayed posts run, then the test waits for the all-loaded text.
			assertEquals("加载中...", ((TextView) lv.findViewById(R.id.tv_footer)).getText().toString());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			waitUntil(() -> "已经加载全部数据".equals(((TextView) lv.findViewById(R.id.tv_footer)).getText().toString()));
			// An empty next page appends nothing, so the count is unchanged.
			assertEquals(count, rows(lv).size());
		}
	}

	@Test
	public void pullToRefreshShowsNewTotals() throws Exception {
		openTab();
		// A new member completes an activity at L001 and then donates 6 to fund 4. That fund is
		// the last row on page 1, so its 4200 should become 4206 after the refresh.
		String member = server.register("13800000016", "secret1", "小林");
		server.call("charity/setMbrActivityCompleted.do", "{\"member_id\":\"" + member + "\",\"location_id\":\"L001\"}");
		server.call("charityfund/donationChoice.do", "{\"fund_id\":4,\"member_id\":\"" + member + "\",\"donation_amount\":\"6\"}");
		((RefreshLayout) list(1).getParent()).autoRefresh();
		// Lets the refresh layout's frames run so its refresh starts and the request goes out.
		runFrames(4000);
		waitUntil(() -> rows(list(1)).contains("留守儿童冬衣计划 4206"));
		// A refresh replaces the rows rather than appending, so there are still four.
		assertEquals(4, rows(list(1)).size());
	}

	@Test
	public void leavingTheAppStopsTheTabs() throws Exception {
		openTab();
		// both lists ask for more rows, and the app is gone before the answers arrive
		swipe(list(0), 900, 100);
		swipe(list(1), 900, 100);
		// Advances the looper so both load-more requests are under way before the activity is
		// destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		controller.pause().stop().destroy();
		// Thirty 10 ms sleeps give about 300 ms of real time for the server answers to arrive and
		// their main-thread tasks to run after destroy.
		for (int i = 0; i < 30; i++) {
			runDueTasks();
			Thread.sleep(10);
		}
		// None of these three broadcast actions may still have a registered receiver once the
		// activity is destroyed.
		for (String action : new String[] {"com.dratazo.shanwoxing.refreshCompleteProject",
				"com.dratazo.shanwoxing.refreshInProject", "com.dratazo.shanwoxing.refreshComplete"}) {
			assertFalse(action, shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
		}
	}

	@Test
	public void theTabShowsItsListsAfterTheScreenIsMadeAgain() throws Exception {
		openTab();
		// recreate makes a new MainActivity, so main is read again and the tab clicked on the new
		// instance.
		controller.recreate();
		main = controller.get();
		click(main, R.id.ll_2);
		// every recipient tab the screen holds shows its lists
		final List<ViewPager> pagers = new ArrayList<>();
		// Collects every RecipientProjectFragment the manager holds after recreation, so each one
		// is checked, not just the first.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof RecipientProjectFragment) pagers.add((ViewPager) f.getView().findViewById(R.id.viewpager));
		}
		assertTrue(pagers.size() > 0);
		waitUntil(() -> {
			for (ViewPager pager : pagers) {
				ListView lv = (ListView) pager.findViewById(R.id.lv);
				// A null list means the pager page is not laid out yet, so polling continues.
				if (lv == null || lv.getAdapter().getCount() == 0) return false;
			}
			return true;
		});
	}
}
