/*
 * Tests the fund screens against the test server. The fund detail screen shows figures, the latest
 * events and a fading top bar, and links to the story, organisation, timeline and support screens.
 * The tests also cover an ended fund that refuses support, the story pager with one dot per page,
 * and the organisation profile with its website. A failed or unknown fund or organisation opens
 * nothing.
 */
package com.dratazo.shanwoxing.recipient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.common.widget.MyScrollView;
import com.dratazo.shanwoxing.rank.MoreInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FundDetailTest extends ServerTestBase {

	/**
	 * value must be an Integer or a String, because any other type fails the String cast.
	 */
	private static <T extends Activity> T open(Class<T> type, String key, Object value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		if (value instanceof Integer) intent.putExtra(key, (Integer) value);
		else intent.putExtra(key, (String) value);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * A set adapter on the events list is the sign that the fund's data has arrived.
	 */
	private static FundDetailActivity detail(int fundId) throws Exception {
		final FundDetailActivity a = open(FundDetailActivity.class, "fundId", fundId);
		waitUntil(() -> ((ListView) a.findViewById(R.id.lv)).getAdapter() != null);
		return a;
	}

	@Test
	public void fundDetailShowsTheFundAndOpensItsPages() throws Exception {
		FundDetailActivity a = detail(1);
		assertEquals("山区儿童营养午餐", text(a, R.id.tv_title));
		assertEquals("14000", text(a, R.id.tv_amount));
		assertEquals("让山区孩子每天吃上一顿热乎的营养午餐。", text(a, R.id.tv_intro));
		// The same creation date reaches the timeline raw as "2015-08-01 09:00:00" but is shown
		// here as the formatted day.
		assertEquals("2015年08月01日", text(a, R.id.tv_starttime));
		assertEquals("春晖儿童救助基金会", text(a, R.id.tv_org_name));
		// the three latest events: two HTML notes and the payment out
		ListView events = (ListView) a.findViewById(R.id.lv);
		// Only the three latest events are listed.
		assertEquals(3, events.getAdapter().getCount());
		View row = events.getAdapter().getView(0, null, events);
		assertEquals("新学期供餐计划", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		row = events.getAdapter().getView(2, null, events);
		assertEquals("3000", ((TextView) row.findViewById(R.id.tv_amount)).getText().toString());

		// the top bar fades in as the page scrolls
		View topBar = a.findViewById(R.id.top_bar_linear);
		// The bar starts fully transparent at the top; scrolling half the header image's height
		// must bring it to about 0.7, within 0.05.
		assertEquals(0f, topBar.getAlpha(), 0.001);
		MyScrollView scroll = (MyScrollView) a.findViewById(R.id.scroll);
		scroll.scrollTo(0, a.findViewById(R.id.iv_big).getHeight() / 2);
		assertEquals(0.7f, topBar.getAlpha(), 0.05);

		click(a, R.id.ll_more);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(StoryDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("fundId", 0));
		click(a, R.id.iv_org_detial);
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(OrgByIdActivity.class.getName(), next.getComponent().getClassName());
		// The organisation id is handed on as a String, while fundId goes as an int.
		assertEquals("1", next.getStringExtra("charityOrgId"));
		// the events row and an event open the timeline, with what its created page shows
		click(a, R.id.ll_action_record);
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(FundActionRecordActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("fundId", 0));
		assertEquals("fund-bg-1", next.getStringExtra("eventBackgroundPhoto"));
		assertEquals("2015-08-01 09:00:00", next.getStringExtra("createDate"));
		// Tapping an event also opens the timeline, this time with the fund title.
		events.performItemClick(null, 1, 1);
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(FundActionRecordActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("山区儿童营养午餐", next.getStringExtra("title"));
		click(a, R.id.ll_support);
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(SupportActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("山区儿童营养午餐", next.getStringExtra("fundTitle"));
	}

	@Test
	public void endedFundCannotBeSupported() throws Exception {
		// Fund 5 has ended, so the support tap shows the toast at once and starts nothing.
		FundDetailActivity a = detail(5);
		assertEquals("地震灾区校舍重建", text(a, R.id.tv_title));
		click(a, R.id.ll_support);
		assertEquals("项目已结束", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void storyShowsItsPagesWithDots() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryDetailActivity.class)
				.putExtra("fundId", 3).putExtra("fundTitle", "先天性心脏病患儿救助");
		final StoryDetailActivity a = Robolectric.buildActivity(StoryDetailActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) a.findViewById(R.id.vp);
		waitUntil(() -> pager.getAdapter() != null);
		assertEquals(3, pager.getAdapter().getCount());
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.dot_contanter);
		// There is one dot per story page.
		assertEquals(3, dots.getChildCount());
		pager.setCurrentItem(2);
		// After the move to page 2, only the third dot uses the selected drawable.
		assertEquals(R.drawable.shape_dot_selected, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.shape_dot_normal, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		waitUntil(() -> pager.getChildCount() > 1);
		// The HTML of every created page is joined, so the check does not depend on which child
		// holds which page.
		String shown = "";
		for (int i = 0; i < pager.getChildCount(); i++) {
			shown += shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL().data;
		}
		assertTrue(shown, shown.contains("感谢每一位捐助者"));

		click(a, R.id.ll_go_vote);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SupportActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("fundId", 0));
	}

	@Test
	public void organisationShowsItsProfileAndWebsite() throws Exception {
		final OrgByIdActivity a = open(OrgByIdActivity.class, "charityOrgId", "2");
		// A non-empty name is the sign that the profile has loaded.
		waitUntil(() -> text(a, R.id.org_name).length() > 0);
		assertEquals("青山助学促进会", text(a, R.id.org_name));
		assertTrue(text(a, R.id.org_long_intro).startsWith("青山助学促进会关注乡村教育"));
		assertEquals("www.qingshan-edu.example/about", text(a, R.id.org_website));
		click(a, R.id.org_website);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MoreInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://www.qingshan-edu.example/about", next.getStringExtra("webSite"));
		MoreInfoActivity web = Robolectric.buildActivity(MoreInfoActivity.class, next).setup().get();
		assertEquals("http://www.qingshan-edu.example/about", shadowOf((WebView) web.findViewById(R.id.web_site)).getLastLoadedUrl());
	}

	@Test
	public void screensNotLoadedOpenNothing() throws Exception {
		// the fund's detail cannot be had: its rows open nothing, before the answer and after it
		server.settings.failing.add("charityfund/getFundAndHistoryByID.do");
		final FundDetailActivity a = open(FundDetailActivity.class, "fundId", 1);
		int[] rows = {R.id.ll_support, R.id.ll_more, R.id.iv_org_detial, R.id.ll_action_record};
		for (int id : rows) click(a, id);
		waitUntil(() -> a.findViewById(R.id.rl_failed_load_root).getVisibility() == View.VISIBLE);
		for (int id : rows) click(a, id);
		// No tap's intent has been read yet, so a null here covers all eight taps.
		assertNull(shadowOf(a).getNextStartedActivity());
		// once the server answers, reloading shows the fund
		server.settings.failing.clear();
		// Reload asks the server again; the title appearing shows the fund was loaded.
		click(a, R.id.button_reload);
		waitUntil(() -> "山区儿童营养午餐".equals(text(a, R.id.tv_title)));

		// a fund the server does not know shows the failed view
		final FundDetailActivity unknown = open(FundDetailActivity.class, "fundId", 99);
		waitUntil(() -> unknown.findViewById(R.id.rl_failed_load_root).getVisibility() == View.VISIBLE);

		// an organisation the server does not know has no website to open
		OrgByIdActivity org = open(OrgByIdActivity.class, "charityOrgId", "99");
		// About 300 ms of due tasks and sleeps give the unknown organisation's request time to be
		// answered before the tap, since no view change is awaited.
		for (int i = 0; i < 30; i++) {
			runDueTasks();
			Thread.sleep(10);
		}
		click(org, R.id.org_website);
		assertNull(shadowOf(org).getNextStartedActivity());
	}
}
