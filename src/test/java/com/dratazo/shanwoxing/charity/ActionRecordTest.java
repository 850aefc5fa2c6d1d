/*
 * Drives the campaign event record screen end to end against the test server. A campaign's detail
 * leads into the record, and the record pages in its rows, refreshes on a pull and recovers from
 * failed loads. Each kind of row opens its own page. The helpers follow one pattern: scroll or
 * tap, then poll with settle or waitUntil while Robolectric's fake clock moves, then read the
 * views. The record screen takes the campaign id as an int extra while the detail takes it as a
 * string, so openRecord and openDetail build different intents for the same id.
 */
package com.dratazo.shanwoxing.charity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;

/** A campaign's event record, from its detail, and the event pages that its rows open. */
public class ActionRecordTest extends ServerTestBase {

	private static int rows(ListView list) {
		// The adapter count includes footer views, so subtracting them leaves only event rows: a
		// page of ten with its loading footer gives 11 − 1 = 10.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** Scrolls the list to the row and gives the row as the screen shows it. */
	private static View row(ListView list, int position) {
		// setSelection only asks for the scroll; running the due tasks lets the list lay out, so
		// the row exists as a child before it is read.
		list.setSelection(position);
		runDueTasks();
		// getChildAt indexes only the children on screen, so the adapter position is shifted by
		// the first visible one: position 9 with rows 4 onward showing is child 5.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** True when some text view of the row reads this text. */
	private static boolean shows(View view, String text) {
		// Depth-first over the view tree, where only a TextView whose whole text equals the wanted
		// text ends the search, so a partial match never counts.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/** The HTML that the row's web view was given. */
	private static String html(View webView) {
		// Reads the data of the latest loadDataWithBaseURL call that the WebView's shadow
		// recorded, which is the HTML handed to the view rather than anything rendered.
		return shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data;
	}

	/** Waits as the user does: the screens show their content after delays. */
	private static void settle(Callable<Boolean> condition) throws Exception {
		waitUntil(() -> {
			// Each poll first moves the fake clock 100 ms, so work posted with a delay becomes
			// due: a two-second delay is passed after twenty polls.
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			return condition.call();
		});
	}

	private static ListView openRecord(int campId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionRecordActivity.class).putExtra("charityId", campId);
		// setup() takes the activity through its creation and resume, so the list view exists to
		// be looked up.
		ListView list = (ListView) Robolectric.buildActivity(ActionRecordActivity.class, intent).setup().get().findViewById(R.id.lv_action);
		// Returns only once the first page has arrived, so callers can index rows at once.
		waitUntil(() -> rows(list) > 0);
		return list;
	}

	/** Taps the row and gives what it starts. */
	private static Intent tap(ListView list, int position) {
		// The row is scrolled into view first so the click carries the real child view; the
		// position doubles as the item id.
		list.performItemClick(row(list, position), position, position);
		// Gives null when the click started nothing, which is how the plain text row is checked.
		return shadowOf((Activity) list.getContext()).getNextStartedActivity();
	}

	private static Activity openDetail(int campId) {
		// Unlike the record screen, the detail reads the campaign id as a string extra.
		return Robolectric.buildActivity(CharityDetialActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CharityDetialActivity.class).putExtra("charityId", String.valueOf(campId))).setup().get();
	}

	private static void assertRecordOf(int campId, Intent intent) {
		// The target class and the int id together show that the record was opened for that
		// campaign; a missing extra reads as 0 and fails for any seeded id.
		assertEquals(ActionRecordActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(campId, intent.getIntExtra("charityId", 0));
	}

	@Test
	public void recordFromDetailPagesAndRefreshes() throws Exception {
		// The detail's event rows, HTML mode among them (campaign 2: an HTML progress row over a plain one)
		Activity detail = openDetail(2);
		ListView detailRows = (ListView) detail.findViewById(R.id.lv_charity_detial);
		settle(() -> detailRows.getChildCount() == 3);
		assertEquals("图书漂流过半", text(detailRows.getChildAt(0), R.id.content_camp));
		assertEquals("30%", text(detailRows.getChildAt(1), R.id.tv_percent));
		assertEquals("首批图书已送达。", text(detailRows.getChildAt(2), R.id.content_camp));
		// its record row and its events open the record; so does a finished campaign's "show" button
		click(detail, R.id.ll_complete_action_record_show);
		assertRecordOf(2, shadowOf(detail).getNextStartedActivity());
		detailRows.performItemClick(detailRows.getChildAt(1), 1, 1);
		assertRecordOf(2, shadowOf(detail).getNextStartedActivity());
		Activity finished = openDetail(14);
		View recordBar = finished.findViewById(R.id.complete_action_btn_show);
		// Waits until the bar is both shown and laid out with a height, since the position checks
		// below read tops and bottoms that stay zero before layout.
		settle(() -> recordBar.getVisibility() == View.VISIBLE && recordBar.getHeight() > 0);
		// The scrolling content and the status icon must end at or above the bar's top, so the bar
		// never covers them.
		assertTrue(finished.findViewById(R.id.scroll).getBottom() <= recordBar.getTop());
		assertTrue(finished.findViewById(R.id.iv_complete_action_icon).getBottom() <= recordBar.getTop());
		click(finished, R.id.complete_action_btn_show);
		assertRecordOf(14, shadowOf(finished).getNextStartedActivity());

		// Campaign 1's record: the first page of ten, every kind of row, newest first
		ListView list = openRecord(1);
		assertEquals(10, rows(list));
		View progress = row(list, 0);
		// The day field holds only the day of the month, taken from the full date on the next
		// line.
		assertEquals("28", text(progress, R.id.tv_day));
		assertEquals("2015年12月28日", text(progress, R.id.tv_date));
		assertEquals("55%", text(progress, R.id.tv_percent));
		// The row shows the amount unformatted, while the payment page groups its digits as 3,000.
		assertEquals("3000", text(row(list, 1), R.id.tv_amount));
		View htmlRow = row(list, 2);
		assertEquals("20", text(htmlRow, R.id.tv_day));
		assertEquals("<p>冬至送温暖</p>", html(htmlRow.findViewById(R.id.web_view_camp)));
		assertEquals("第三期活动开始。", text(row(list, 4), R.id.content_camp));
		// shows searches the row's whole tree, so the check does not depend on which view holds
		// the status text.
		assertTrue(shows(row(list, 5), "活动未达成目标"));
		assertTrue(shows(row(list, 8), "活动成功完成"));
		assertEquals("15", text(row(list, 9), R.id.tv_day));

		// At the end of the list the next page comes, then no more
		Activity screen = (Activity) list.getContext();
		// Scrolling to row 9 reached the end of the first page, so the footer reads the loading
		// text before the second page arrives.
		assertEquals("加载中...", text(screen, R.id.tv_footer));
		// The second page adds three rows: 10 + 3 = 13.
		settle(() -> rows(list) == 13);
		assertEquals("35%", text(row(list, 10), R.id.tv_percent));
		assertEquals("活动正式启动，欢迎大家参与。", text(row(list, 12), R.id.content_camp));
		// Position 13 is past the last event row, the footer itself; reaching it asks for a third
		// page.
		row(list, 13);
		assertEquals("加载中...", text(screen, R.id.tv_footer));
		// The server has no third page, so the footer turns to the all-loaded text and the row
		// count stays at 13.
		settle(() -> text(screen, R.id.tv_footer).equals("已经加载全部数据"));
		assertEquals(13, rows(list));

		// Pulling down loads the first page again
		row(list, 0);
		View refresh = screen.findViewById(R.id.refreshLayout);
		long t = SystemClock.uptimeMillis();
		// One finger drag from y = 50 down to 450 in 10-pixel steps, every event stamped with the
		// same time t: a 400-pixel pull.
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 60; y <= 450; y += 10) refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 450, 0));
		// The refresh replaces the thirteen rows with a first page of ten, and the footer is gone
		// afterwards.
		settle(() -> rows(list) == 10);
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void aPageThatFailedLoadsOnTheNextScroll() throws Exception {
		ListView list = openRecord(1);
		// From here, requests to the event endpoint fail until the set is cleared.
		server.settings.failing.add("charity/getEventByCampID.do");
		// Reaching row 9 asks for page two, which fails and brings up an alert dialog.
		row(list, 9);
		settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		server.settings.failing.clear();
		// Scrolling away and back to the end is what retries page two; the first page stayed, so
		// the retried page brings the total to 13.
		row(list, 0);
		row(list, 9);
		settle(() -> rows(list) == 13);
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// Checks that the tap started the expected screen before building that screen from the
		// very same intent.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static int imageRes(Activity screen, int id) {
		// The drawable's shadow keeps the resource id it was made from, so the mark can be
		// compared with a mipmap id.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void eventsOpenTheirPages() throws Exception {
		ListView list = openRecord(1);

		// Progress: the ring's percentage and the date
		Intent progressIntent = tap(list, 0);
		// The percentage travels as a string without the percent sign: the row shows 55% and the
		// extra is "55".
		assertEquals("55", progressIntent.getStringExtra("percentage"));
		Activity progress = open(ActionStatusActivity.class, progressIntent);
		assertEquals("目标完成度", text(progress, R.id.tv_top));
		assertEquals("2015年12月28日", text(progress, R.id.cationDate));

		// A payment: its photo, amount, record number in its parts and date, from the server
		Activity payment = open(CharityEventActivity.class, tap(list, 1));
		// The payment page fetches its own data from the server, so it is read only after the
		// money text appears.
		settle(() -> text(payment, R.id.charityMoney).length() > 0);
		assertEquals("3,000", text(payment, R.id.charityMoney));
		// The record number is split over five text views; joined, they must give the whole
		// number, and the second piece is checked on its own to pin where the split falls.
		assertEquals("PR-2015-1225-0001-01", text(payment, R.id.charityFund1) + text(payment, R.id.charityFund2)
				+ text(payment, R.id.charityFund3) + text(payment, R.id.charityFund4) + text(payment, R.id.charityFund5));
		assertEquals("2015-", text(payment, R.id.charityFund2));
		assertEquals("2015年12月20日", text(payment, R.id.charityDate));
		// The photo arrives separately and after the text, so it gets its own wait.
		settle(() -> ((ImageView) payment.findViewById(R.id.paymentRecoverdPhoto)).getDrawable() != null);

		// HTML: the decoded page
		Activity html = open(ActionHtmlActivity.class, tap(list, 2));
		// The page shows different HTML from the row's short excerpt.
		assertEquals("<h2>冬至</h2><p>志愿者为孩子们包饺子。</p>", html((View) html.findViewById(R.id.actionWebview)));

		// A text row opens nothing
		assertNull(tap(list, 4));

		// Failure and success: their marks
		Activity failure = open(ActionStatusActivity.class, tap(list, 5));
		assertEquals("活动失败", text(failure, R.id.tv_top));
		assertEquals(R.mipmap.true_failure, imageRes(failure, R.id.falseAction));
		assertEquals("2015年11月30日", text(failure, R.id.cationDate));
		Activity success = open(ActionStatusActivity.class, tap(list, 8));
		assertEquals("活动完结", text(success, R.id.tv_top));
		assertEquals(R.mipmap.true_success, imageRes(success, R.id.trueAction));
		assertEquals("2015年10月31日", text(success, R.id.cationDate));

		// A status page of no known type closes
		Intent unknown = new Intent(RuntimeEnvironment.getApplication(), ActionStatusActivity.class).putExtra("type", 5);
		// Type 5 matches none of the status kinds, so the screen is already finishing when setup
		// returns.
		assertTrue(Robolectric.buildActivity(ActionStatusActivity.class, unknown).setup().get().isFinishing());
	}

	@Test
	public void failedFirstLoadReloads() throws Exception {
		server.settings.failing.add("charity/getEventByCampID.do");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionRecordActivity.class).putExtra("charityId", 2);
		Activity screen = Robolectric.buildActivity(ActionRecordActivity.class, intent).setup().get();
		View failed = screen.findViewById(R.id.rl_failed_load_root);
		settle(() -> failed.getVisibility() == View.VISIBLE);

		server.settings.failing.clear();
		click(screen, R.id.button_reload);
		// Checked at once, before any answer comes: the reload hides the failed view as soon as it
		// is clicked.
		assertEquals(View.GONE, failed.getVisibility());
		ListView list = (ListView) screen.findViewById(R.id.lv_action);
		// Campaign 2 has three events in all, so one page holds them.
		settle(() -> rows(list) == 3);

		// An HTML row whose page is not HTML opens by its type
		assertEquals("<p>图书漂流过半</p>", html(row(list, 0).findViewById(R.id.web_view_camp)));
		Intent status = tap(list, 0);
		assertEquals(ActionStatusActivity.class.getName(), status.getComponent().getClassName());
		// The HTML row keeps its progress type, so the status page receives campaign 2's
		// percentage, 50.
		assertEquals("50", status.getStringExtra("percentage"));
	}
}
