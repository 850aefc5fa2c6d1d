package com.dratazo.shanwoxing.recipient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.charity.ActionHtmlActivity;
import com.dratazo.shanwoxing.common.adapter.FundDetailAdapter;
import com.dratazo.shanwoxing.common.model2.CampEventItem;
import com.dratazo.shanwoxing.common.widget.RefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

public class TimelineTest extends ServerTestBase {

	private FundActionRecordActivity timeline;

	/** Clicks the event at the position and opens the page it starts. */
	private Activity open(int position, Class<? extends Activity> type) {
		ListView lv = (ListView) timeline.findViewById(R.id.lv);
		lv.performItemClick(null, position, position);
		Intent next = shadowOf(timeline).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static String html(Activity a, int id) {
		return shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void timelineListsTheEventsAndOpensEachPage() throws Exception {
		// opened from the fund's detail by its events row
		final FundDetailActivity detail = Robolectric.buildActivity(FundDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FundDetailActivity.class).putExtra("fundId", 1)).setup().get();
		waitUntil(() -> "山区儿童营养午餐".equals(text(detail, R.id.tv_title)));
		click(detail, R.id.ll_action_record);
		timeline = Robolectric.buildActivity(FundActionRecordActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		final ListView lv = (ListView) timeline.findViewById(R.id.lv);
		waitUntil(() -> lv.getAdapter().getCount() >= 5);

		// scrolled row by row to the end (rows reuse the views of rows gone by): the next page is asked for and is empty
		for (int p = 1; p <= 4; p++) {
			lv.setSelection(p);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil(() -> lv.getFooterViewsCount() > 0 && "已经加载全部数据".equals(((TextView) lv.getAdapter()
				.getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.tv_footer)).getText().toString()));

		// back at the top, the rows are laid out again from recycled views of their own kind
		lv.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(5, lv.getAdapter().getCount() - lv.getFooterViewsCount());

		// newest first: an HTML note opened by its type, an HTML page, the payment, the campaign's support, the start
		Activity page = open(0, ActionHtmlActivity.class);
		assertTrue(html(page, R.id.actionWebview).contains("新增三所学校"));
		page = open(1, ActionRecordHtmlActivity.class);
		assertTrue(html(page, R.id.web_view).contains("全年供餐二十万份"));
		page = open(2, DonationEventActivity.class);
		assertEquals("2015年12月25日", text(page, R.id.createDateDonathion));
		assertEquals("3,000", text(page, R.id.amountDonathion));
		assertEquals("PR-2015-1225-0001-01", text(page, R.id.paymentrecordId));
		page = open(3, CampSupportedActivity.class);
		assertEquals("为山区孩子送午餐", text(page, R.id.campTitleSupport));
		assertEquals("2015年11月20日", text(page, R.id.createDateSupport));
		assertEquals("2,000", text(page, R.id.amountSupport));
		assertEquals("绿源科技有限公司", text(page, R.id.sponsorNameSupport));
		page = open(4, FundCreatedActivity.class);
		assertEquals("山区儿童营养午餐", text(page, R.id.titleFund));
		assertEquals("2015年8月1日", text(page, R.id.createDateFund));
	}

	private static FundActionRecordActivity timelineOf(int fundId) {
		return Robolectric.buildActivity(FundActionRecordActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FundActionRecordActivity.class).putExtra("fundId", fundId)).setup().get();
	}

	private static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	/** Scrolls from the top to the last row and lets the next page be asked for. */
	private static void toEnd(ListView lv) {
		lv.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		lv.setSelection(lv.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	/** Runs the main looper for a moment of real time, long enough for the server to answer. */
	private static void settle() throws Exception {
		for (int i = 0; i < 30; i++) {
			runDueTasks();
			Thread.sleep(10);
		}
	}

	@Test
	public void failedLoadsAreAskedForAgain() throws Exception {
		// a fund the server does not know shows the failed view
		final FundActionRecordActivity unknown = timelineOf(99);
		waitUntil(() -> unknown.findViewById(R.id.rl_failed_load_root).getVisibility() == View.VISIBLE);

		// fund 1 with sixteen payments more: 21 events, ten to a page
		String member = server.register("13800000017", "secret1", "小周");
		server.call("charity/setMbrActivityCompleted.do", "{\"member_id\":\"" + member + "\",\"location_id\":\"L003\"}");
		for (int i = 0; i < 16; i++) {
			server.call("charityfund/donationChoice.do", "{\"fund_id\":1,\"member_id\":\"" + member + "\",\"donation_amount\":\"1\"}");
			server.payOut(1);
		}
		timeline = timelineOf(1);
		final ListView lv = (ListView) timeline.findViewById(R.id.lv);
		waitUntil(() -> rows(lv) == 10);

		// the second page fails, and is the one asked for next
		server.settings.failing.add("charityfund/getFundHistoryByID.do");
		toEnd(lv);
		waitUntil(() -> lv.getFooterViewsCount() == 0);
		server.settings.failing.clear();
		toEnd(lv);
		waitUntil(() -> rows(lv) == 20);

		// a refresh fails: the rows stay, and the third page follows them
		server.settings.failing.add("charityfund/getFundHistoryByID.do");
		((RefreshLayout) lv.getParent()).autoRefresh();
		runFrames(4000);
		settle();
		server.settings.failing.clear();
		toEnd(lv);
		settle();
		assertEquals(21, rows(lv));
	}

	@Test
	public void anEventOfType4WithoutHtmlHasItsRow() throws Exception {
		timeline = timelineOf(1);
		CampEventItem item = new CampEventItem();
		item.type = 4;
		item.createDate = "2016-01-05 10:00:00";
		ListView lv = (ListView) timeline.findViewById(R.id.lv);
		View row = new FundDetailAdapter(timeline, Collections.singletonList(item)).getView(0, null, lv);
		assertEquals("05", ((TextView) row.findViewById(R.id.tv_day)).getText().toString());
	}
}
