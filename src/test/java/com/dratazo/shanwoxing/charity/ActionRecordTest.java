package com.dratazo.shanwoxing.charity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** A campaign's event record, from its detail, and the event pages that its rows open. */
public class ActionRecordTest extends ServerTestBase {

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** Scrolls the list to the row and gives the row as the screen shows it. */
	private static View row(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** True when some text view of the row reads this text. */
	private static boolean shows(View view, String text) {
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
		return shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data;
	}

	/** Waits as the user does: the screens show their content after delays. */
	private static void settle(Callable<Boolean> condition) throws Exception {
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	private static ListView openRecord(int campId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionRecordActivity.class).putExtra("charityId", campId);
		ListView list = (ListView) Robolectric.buildActivity(ActionRecordActivity.class, intent).setup().get().findViewById(R.id.lv_action);
		waitUntil(() -> rows(list) > 0);
		return list;
	}

	/** Taps the row and gives what it starts. */
	private static Intent tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		return shadowOf((Activity) list.getContext()).getNextStartedActivity();
	}

	@Test
	public void recordFromDetailPagesAndRefreshes() throws Exception {
		// The detail's record rows, HTML mode among them (campaign 2: an HTML progress row over a plain one)
		Activity detail = Robolectric.buildActivity(CharityDetialActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CharityDetialActivity.class).putExtra("charityId", "2")).setup().get();
		ListView detailRows = (ListView) detail.findViewById(R.id.lv_charity_detial);
		settle(() -> detailRows.getChildCount() == 3);
		assertEquals("图书漂流过半", text(detailRows.getChildAt(0), R.id.content_camp));
		assertEquals("30%", text(detailRows.getChildAt(1), R.id.tv_percent));
		assertEquals("首批图书已送达。", text(detailRows.getChildAt(2), R.id.content_camp));
		click(detail, R.id.ll_complete_action_record_show);
		Intent record = shadowOf(detail).getNextStartedActivity();
		assertEquals(ActionRecordActivity.class.getName(), record.getComponent().getClassName());
		assertEquals(2, record.getIntExtra("charityId", 0));

		// Campaign 1's record: the first page of ten, every kind of row, newest first
		ListView list = openRecord(1);
		assertEquals(10, rows(list));
		View progress = row(list, 0);
		assertEquals("28", text(progress, R.id.tv_day));
		assertEquals("2015年12月28日", text(progress, R.id.tv_date));
		assertEquals("55%", text(progress, R.id.tv_percent));
		assertEquals("3000", text(row(list, 1), R.id.tv_amount));
		View htmlRow = row(list, 2);
		assertEquals("20", text(htmlRow, R.id.tv_day));
		assertEquals("<p>冬至送温暖</p>", html(htmlRow.findViewById(R.id.web_view_camp)));
		assertEquals("第三期活动开始。", text(row(list, 4), R.id.content_camp));
		assertTrue(shows(row(list, 5), "活动未达成目标"));
		assertTrue(shows(row(list, 8), "活动成功完成"));
		assertEquals("15", text(row(list, 9), R.id.tv_day));

		// At the end of the list the next page comes, then no more
		Activity screen = (Activity) list.getContext();
		assertEquals("加载中...", text(screen, R.id.tv_footer));
		settle(() -> rows(list) == 13);
		assertEquals("35%", text(row(list, 10), R.id.tv_percent));
		assertEquals("活动正式启动，欢迎大家参与。", text(row(list, 12), R.id.content_camp));
		row(list, 13);
		assertEquals("加载中...", text(screen, R.id.tv_footer));
		settle(() -> text(screen, R.id.tv_footer).equals("已经加载全部数据"));
		assertEquals(13, rows(list));

		// Pulling down loads the first page again
		row(list, 0);
		((PtrFrameLayout) screen.findViewById(R.id.refreshLayout)).autoRefresh(true);
		settle(() -> rows(list) == 10);
		assertEquals(0, list.getFooterViewsCount());
	}
}
