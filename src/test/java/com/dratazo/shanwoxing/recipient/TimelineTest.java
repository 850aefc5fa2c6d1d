package com.dratazo.shanwoxing.recipient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.charity.ActionHtmlActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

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
}
