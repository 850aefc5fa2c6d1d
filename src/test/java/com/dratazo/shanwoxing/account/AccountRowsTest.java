/*
 * Covers account screens against the test server: the member's campaign list with its failed-load
 * and reload views, the help list and its question pages, the push setting toggle, and the footer
 * of paged lists when a next page fails. Members and their records are created through
 * AccountSummaryTest's helpers and direct server calls before each activity is built. Adding an
 * endpoint to server.settings.failing makes it fail until the set is cleared. footer reads the
 * last adapter row to report the footer text and whether its spinner shows.
 */
package com.dratazo.shanwoxing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.charity.CharityDetialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** My activities, help, and the push setting. */
public class AccountRowsTest extends ServerTestBase {

	@Test
	public void myActivitiesListsTheSupportedCampaignsAndOpensOne() throws Exception {
		// Logs a member in and records support for a campaign; the list later expects exactly one
		// row.
		String memberId = AccountSummaryTest.login(server);
		AccountSummaryTest.supportAndDonate(server, memberId);
		// The first load fails, so the failed-load view must appear.
		server.settings.failing.add("member/getMbrActionByMbrID.do");
		MyActivitiesActivity mine = Robolectric.buildActivity(MyActivitiesActivity.class,
				new Intent().putExtra("memberId", memberId)).setup().get();
		waitUntil(() -> mine.findViewById(R.id.rl_failed_load_root).getVisibility() == View.VISIBLE);

		// Clearing the failures and then pressing reload must fill the list.
		server.settings.failing.clear();
		click(mine, R.id.button_reload);
		ListView list = (ListView) mine.findViewById(R.id.lv);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		// getView builds the row directly, so it can be checked without laying out the list.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("为山区孩子送午餐", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("周期性", ((TextView) row.findViewById(R.id.tv_periodcamp)).getText().toString());
		list.performItemClick(row, 0, 0);
		Intent next = shadowOf(mine).getNextStartedActivity();
		assertEquals(CharityDetialActivity.class.getName(), next.getComponent().getClassName());
		// Opening the row passes the campaign id as the string "1".
		assertEquals("1", next.getStringExtra("charityId"));
	}

	@Test
	public void helpOpensAQuestionsPageAndReloadsAFailedOne() throws Exception {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ListView list = (ListView) help.findViewById(R.id.lv_help);
		assertEquals(20, list.getAdapter().getCount());
		// Position 6 is the seventh question, and its page is 7.html, position plus one.
		View row = list.getAdapter().getView(6, null, list);
		assertEquals("7.账号金额从哪获得？", ((TextView) row.findViewById(R.id.question_help)).getText().toString());
		list.performItemClick(row, 6, 6);
		Intent next = shadowOf(help).getNextStartedActivity();
		assertEquals(QaaActivity.class.getName(), next.getComponent().getClassName());

		QaaActivity qaa = Robolectric.buildActivity(QaaActivity.class, next).setup().get();
		WebView page = (WebView) qaa.findViewById(R.id.qaa_site);
		String url = server.origin() + "/admin/doc/support/7.html";
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// Error code -2 stands in for a failed load, which must show the failed view.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "failed", url);
		assertEquals(View.VISIBLE, qaa.findViewById(R.id.rl_failed_load_root).getVisibility());
		// Loading a blank page first means the URL check after reload proves the question page was
		// loaded again.
		page.loadUrl("about:blank");
		click(qaa, R.id.button_reload);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void pushSettingTurnsThePushServiceOffAndOnAndHolds() throws Exception {
		String memberId = AccountSummaryTest.login(server);
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent().putExtra("memberId", memberId);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		ToggleButton toggle = (ToggleButton) setting.findViewById(R.id.setting_toggle);
		// The toggle starts checked.
		assertTrue(toggle.isChecked());
		// Cleared so that an earlier toast cannot satisfy waitForToast.
		ShadowToast.reset();
		toggle.performClick();
		waitForToast("关闭个推服务成功");
		// Mode 0 is MODE_PRIVATE. Turning the toggle off stores false for the push service flag.
		assertFalse(app.getSharedPreferences("config", 0).getBoolean("isGeTuiServiceRunning", true));

		// A new activity must read the stored setting and show the toggle off. The third launch
		// must show it on again.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		ToggleButton toggle2 = (ToggleButton) again.findViewById(R.id.setting_toggle);
		assertFalse(toggle2.isChecked());
		toggle2.performClick();
		waitForToast("开启个推服务成功");
		assertTrue(app.getSharedPreferences("config", 0).getBoolean("isGeTuiServiceRunning", false));
		assertTrue(Robolectric.buildActivity(SettingActivity.class, intent).setup().get()
				.<ToggleButton>findViewById(R.id.setting_toggle).isChecked());
	}

	/** The list's footer: its text, and whether its spinner shows. */
	private static String footer(ListView list) {
		// The adapter includes the footer as its last item, so getCount() - 1 selects it.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		boolean spinning = footer.findViewById(R.id.pb_footer).getVisibility() == View.VISIBLE;
		// Returns, for example, "加载中... (spinning)" while loading.
		return ((TextView) footer.findViewById(R.id.tv_footer)).getText() + (spinning ? " (spinning)" : "");
	}

	@Test
	public void aNextPageThatFailsStopsTheFooterSpinner() throws Exception {
		// a member the server doesn't know: no list, the failed view
		MyActivitiesActivity unknown = Robolectric.buildActivity(MyActivitiesActivity.class,
				new Intent().putExtra("memberId", "9999")).setup().get();
		// An id the server does not know gives no list, only the failed-load view.
		waitUntil(() -> unknown.findViewById(R.id.rl_failed_load_root).getVisibility() == View.VISIBLE);

		String memberId = AccountSummaryTest.login(server);
		// One location activity, plus three campaigns completed and three donations, gives three
		// rows in each list.
		server.call("charity/setMbrActivityCompleted.do", "{\"member_id\":\"" + memberId + "\",\"location_id\":\"L001\"}");
		for (int i = 1; i <= 3; i++) {
			server.call("charity/setCharityCompleted.do", "{\"member_id\":\"" + memberId + "\",\"camp_id\":" + i + "}");
			server.call("charityfund/donationChoice.do", "{\"member_id\":\"" + memberId + "\",\"fund_id\":" + i + ",\"donation_amount\":1}");
		}
		BalanceTest.nextSecond();
		Intent intent = new Intent().putExtra("memberId", memberId);
		MyActivitiesActivity mine = Robolectric.buildActivity(MyActivitiesActivity.class, intent).setup().get();
		ListView camps = (ListView) mine.findViewById(R.id.lv);
		// all three rows shown: the next page is asked for, and fails
		waitUntil(() -> camps.getFooterViewsCount() == 1);
		assertEquals("加载中... (spinning)", footer(camps));
		// The endpoint fails from here on. Moving the clock 2000 ms lets any delayed next-page
		// request run and fail, which must stop the spinner and change the text.
		server.settings.failing.add("member/getMbrActionByMbrID.do");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		waitUntil(() -> footer(camps).equals("请检查网络"));
		// Three rows plus the footer: the failed page adds nothing.
		assertEquals(3, camps.getAdapter().getCount() - 1);

		DonationRecordActivity records = Robolectric.buildActivity(DonationRecordActivity.class, intent).setup().get();
		ListView donations = (ListView) records.findViewById(R.id.lv);
		waitUntil(() -> donations.getFooterViewsCount() == 1);
		// The same check for donation records, with the clock moved 1000 ms.
		server.settings.failing.add("member/getMbrDonationByMbrID.do");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		waitUntil(() -> footer(donations).equals("请检查网络"));
		assertEquals(3, donations.getAdapter().getCount() - 1);
	}
}
