/*
 * Exercises the home tab's campaign list and the search screen against the test server's seeded
 * campaigns. The tests cover the first page, paging at the bottom, pull-to-refresh, failed loads,
 * the switch between All and Nearby, and search by word. On the home tab the first campaign of a
 * page goes to the banner and the rest go to the grid, while the search puts every result in its
 * grid. The helpers act for the user: they scroll and touch, pull down through the refresh layout
 * while advancing the fake clock, pick menu entries in the popup and give the device a location.
 * One test puts an OkHttp interceptor into the app's client to hold back an answer.
 */
package com.dratazo.shanwoxing.charity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.common.model2.CharityCampItem;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import in.srain.cube.views.ptr.PtrFrameLayout;

/** The home tab's campaign list (all and nearby) and the search screen. */
public class HomeListTest extends ServerTestBase {

	/** The campaign ids the grid shows. */
	static List<String> grid(Activity a) {
		GridView g = (GridView) a.findViewById(R.id.gridview);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			// Each grid item is a CharityCampItem; its id string is read in grid order, so the
			// list's text can be compared whole.
			ids.add(((CharityCampItem) g.getAdapter().getItem(i)).CharityCampId);
		}
		return ids;
	}

	/** Scrolls the list to its bottom and lifts (or moves) the finger there. */
	private static void scrollToBottom(Activity a, int scrollId, int action) {
		ScrollView sv = (ScrollView) a.findViewById(scrollId);
		// scrollTo clamps at the bottom, so the large value reaches the end whatever the content's
		// height.
		sv.scrollTo(0, 100000);
		long t = SystemClock.uptimeMillis();
		// The touch after the scroll is what lets the screen notice it is at the bottom; the home
		// list is driven with ACTION_MOVE and the search with ACTION_UP.
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	/** Pulls the list down: its refresh begins, and runs after its two seconds. */
	private static void pullToRefresh(Activity a) {
		((PtrFrameLayout) a.findViewById(R.id.refreshLayout)).autoRefresh(true);
		// 25 steps of 100 ms give 2.5 s of fake time, past the refresh's two seconds, with due
		// tasks run at each step so posted work runs in order.
		for (int i = 0; i < 25; i++) {
			runDueTasks();
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		}
	}

	/** Opens the menu and picks All or Nearby. */
	private static void pick(MainActivity main, int item) {
		// Clicking the drawer shows a popup window, and the menu entry is looked up in that
		// popup's content rather than in the activity.
		click(main, R.id.ll_drawer);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item)
				.performClick();
	}

	private static MainActivity openHome() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The banner title is the sign that the first page arrived.
		waitUntil(() -> text(main, R.id.tv_big).length() > 0);
		return main;
	}

	/** The device's location: a network fix that the geocoder names Shenzhen Nanshan. */
	static void locateInNanshan() {
		Context app = RuntimeEnvironment.getApplication();
		Address address = new Address(Locale.CHINA);
		address.setAdminArea("广东省");
		address.setLocality("深圳市");
		address.setSubLocality("南山区");
		// The geocoder shadow answers reverse lookups with province, city and district set.
		shadowOf(GeocodeSearch.getGeocoder(app)).setFromLocation(Collections.singletonList(address));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(22.5329);
		fix.setLongitude(113.9305);
		// The network location is stamped with the current time and delivered through the
		// LocationManager shadow.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	@Test
	public void homeListPagesRefreshesAndOpensCampaigns() throws Exception {
		MainActivity main = openHome();
		// the first campaign is the banner, the rest of the page (9 rows) the grid
		assertEquals("为山区孩子送午餐", text(main, R.id.tv_big));
		assertEquals("5000", text(main, R.id.tv_money));
		waitUntil(() -> ((ImageView) main.findViewById(R.id.iv_big)).getDrawable() != null);
		// The first page of nine: campaign 1 went to the banner, so the grid holds ids 2 to 9,
		// eight cells.
		assertEquals("[2, 3, 4, 5, 6, 7, 8, 9]", grid(main).toString());

		// the bottom loads the next page, then the end
		scrollToBottom(main, R.id.scroll, MotionEvent.ACTION_MOVE);
		assertEquals("加载中...", text(main, R.id.tv_footer));
		// The second page adds three: 8 + 3 = 11 cells, ids up to 12.
		waitUntil(() -> grid(main).size() == 11);
		assertEquals("[2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]", grid(main).toString());
		scrollToBottom(main, R.id.scroll, MotionEvent.ACTION_MOVE);
		// After campaign 12 there is nothing more, so the footer shows the all-loaded text and the
		// grid keeps 11 cells.
		waitUntil(() -> "已经加载全部数据".equals(text(main, R.id.tv_footer)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.footer_charity).getVisibility());
		assertEquals(11, grid(main).size());

		// pulling down reloads the first page
		pullToRefresh(main);
		waitUntil(() -> grid(main).size() == 8);
		// After the refresh the footer is hidden again.
		assertEquals(View.GONE, main.findViewById(R.id.footer_charity).getVisibility());

		// the banner and a grid cell open their campaign; the search field opens the search of All
		click(main, R.id.iv_big);
		// The banner opens campaign 1, whose id travels as a string extra.
		assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("charityId"));
		GridView gridView = (GridView) main.findViewById(R.id.gridview);
		// Position 2 of the grid [2, 3, 4, ...] is campaign 4.
		gridView.performItemClick(null, 2, 2);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(CharityDetialActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("4", detail.getStringExtra("charityId"));
		click(main, R.id.et_search);
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		// Index 0 is the All tab; the Nearby test below gets 1.
		assertEquals(0, search.getIntExtra("curIndex", -1));
	}

	@Test
	public void nearbyListsTheCampaignsOfTheDistrict() throws Exception {
		locateInNanshan();
		MainActivity main = openHome();
		pick(main, R.id.rl_nearby);
		// The toast names the place from the geocoder's three parts.
		assertEquals("附近活动：广东省深圳市南山区", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> grid(main).size() == 2);
		assertEquals("为山区孩子送午餐", text(main, R.id.tv_big));
		// Nearby holds campaigns 1, 2 and 12: 1 in the banner, the other two in the grid.
		assertEquals("[2, 12]", grid(main).toString());

		// the search opens in Nearby with the place
		click(main, R.id.et_search);
		Intent search = shadowOf(main).getNextStartedActivity();
		// Nearby passes its index and the place's parts, so the search looks within that district.
		assertEquals(1, search.getIntExtra("curIndex", -1));
		assertEquals("广东省", search.getStringExtra("province"));
		assertEquals("深圳市", search.getStringExtra("city"));
		assertEquals("南山区", search.getStringExtra("area"));

		// back to All
		pick(main, R.id.rl_all);
		assertEquals("全部活动", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> grid(main).size() == 8);
	}

	@Test
	public void failedLoadReloadsAndNearbyNeedsAFix() throws Exception {
		server.settings.failing.add("charity/getUncompletedCharity.do");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the banner, tapped before any campaign came, opens nothing
		click(main, R.id.iv_big);
		assertNull(shadowOf(main).getNextStartedActivity());
		View failed = main.findViewById(R.id.rl_failed_load_root);
		waitUntil(() -> failed.getVisibility() == View.VISIBLE);
		assertEquals(0, grid(main).size());

		server.settings.failing.clear();
		click(main, R.id.button_reload);
		// Checked at once: the reload hides the failed view as soon as it is clicked.
		assertEquals(View.GONE, failed.getVisibility());
		waitUntil(() -> grid(main).size() == 8);

		// no location fix: no nearby request, an empty grid
		pick(main, R.id.rl_nearby);
		// No location was given in this test, so Nearby stops at the toast, the grid stays empty
		// and the no-result view shows.
		assertEquals("没有获取到位置信息", ShadowToast.getTextOfLatestToast());
		assertEquals(0, grid(main).size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_no_search).getVisibility());

		// a failed search reloads with its word
		server.settings.failing.add("charity/getUncompletedCharity.do");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
		((EditText) search.findViewById(R.id.et_search)).setText("午餐");
		click(search, R.id.tv_determine);
		View searchFailed = search.findViewById(R.id.rl_failed_load_root);
		waitUntil(() -> searchFailed.getVisibility() == View.VISIBLE);
		server.settings.failing.clear();
		click(search, R.id.button_reload);
		// The reload keeps the typed word: the result is the same [1, 9] as a plain search for it.
		waitUntil(() -> grid(search).size() > 0);
		assertEquals("[1, 9]", grid(search).toString());
	}

	@Test
	public void aPageThatFailedLoadsOnTheNextScroll() throws Exception {
		MainActivity main = openHome();
		server.settings.failing.add("charity/getUncompletedCharity.do");
		scrollToBottom(main, R.id.scroll, MotionEvent.ACTION_MOVE);
		// The failed page leaves the grid as it was and turns the footer to the network message.
		waitUntil(() -> "请检查网络".equals(text(main, R.id.tv_footer)));
		server.settings.failing.clear();
		// The next scroll to the bottom retries page two.
		scrollToBottom(main, R.id.scroll, MotionEvent.ACTION_MOVE);
		waitUntil(() -> grid(main).size() == 11);
		assertEquals("[2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]", grid(main).toString());

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
		// An empty field lists every campaign, eight per page.
		click(search, R.id.tv_determine);
		waitUntil(() -> grid(search).size() == 8);
		server.settings.failing.add("charity/getUncompletedCharity.do");
		scrollToBottom(search, R.id.scroll_search, MotionEvent.ACTION_UP);
		waitUntil(() -> "请检查网络".equals(text(search, R.id.tv_footer)));
		server.settings.failing.clear();
		scrollToBottom(search, R.id.scroll_search, MotionEvent.ACTION_UP);
		// The second search page adds four: 8 + 4 = 12.
		waitUntil(() -> grid(search).size() == 12);
	}

	@Test
	public void aLateAnswerForTheTabLeftIsDropped() throws Exception {
		locateInNanshan();
		// All's first page is held on its way back until the user has moved to Nearby
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch returned = new CountDownLatch(1);
		Interceptor holdAll = chain -> {
			// The request proceeds first, so the server has answered; only the answer's delivery
			// to the app is held.
			Response response = chain.proceed(chain.request());
			if (chain.request().urlString().endsWith("getUncompletedCharity.do")) {
				try {
					// Waits at most ten seconds so the call cannot hang; an interruption becomes
					// an IOException, the only checked exception an interceptor may throw.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				returned.countDown();
			}
			return response;
		};
		// ApiClient's private client field is reached by reflection; the list from interceptors()
		// is the client's own, so adding to it changes later calls.
		Field client = ApiClient.class.getDeclaredField("client");
		client.setAccessible(true);
		List<Interceptor> interceptors = ((OkHttpClient) client.get(ApiClient.getInstance())).interceptors();
		interceptors.add(holdAll);
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			runFrames(200);
			// The switch to Nearby happens while All's first page is still held.
			pick(main, R.id.rl_nearby);
			waitUntil(() -> grid(main).size() == 2);
			// Only now is All's first page let through to the app.
			release.countDown();
			returned.await(10, TimeUnit.SECONDS);
			// For half a second of real time, due main-thread tasks are run so the late answer's
			// callback has its chance to reach the screen.
			long end = System.currentTimeMillis() + 500;
			while (System.currentTimeMillis() < end) {
				runDueTasks();
				Thread.sleep(10);
			}
			// The grid still shows Nearby's two campaigns: the late All page was dropped.
			assertEquals("[2, 12]", grid(main).toString());
		} finally {
			// Removing the interceptor leaves the client as it was for later tests, and releasing
			// the latch lets any call still held finish at once.
			interceptors.remove(holdAll);
			release.countDown();
		}
	}

	@Test
	public void searchFindsByWordInAllAndNearby() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
		SearchActivity all = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		EditText field = (EditText) all.findViewById(R.id.et_search);
		field.setText("午餐");
		click(all, R.id.tv_determine);
		waitUntil(() -> grid(all).size() > 0);
		assertEquals("[1, 9]", grid(all).toString());
		((GridView) all.findViewById(R.id.gridview)).performItemClick(null, 1, 1);
		// Position 1 of [1, 9] is campaign 9.
		assertEquals("9", shadowOf(all).getNextStartedActivity().getStringExtra("charityId"));

		// the clear button empties the field; every campaign comes in pages of 8, then the end
		click(all, R.id.iv_delete);
		assertEquals("", field.getText().toString());
		click(all, R.id.tv_determine);
		waitUntil(() -> grid(all).size() == 8);
		scrollToBottom(all, R.id.scroll_search, MotionEvent.ACTION_UP);
		// Twelve campaigns in two pages: 8 + 4, with campaign 1 among them since the search has no
		// banner.
		waitUntil(() -> grid(all).size() == 12);
		scrollToBottom(all, R.id.scroll_search, MotionEvent.ACTION_UP);
		waitUntil(() -> "已经加载全部数据".equals(text(all, R.id.tv_footer)));

		// nearby: the word in the place; pulling down with the field emptied lists the place's first page
		intent.putExtra("curIndex", 1).putExtra("province", "广东省").putExtra("city", "深圳市").putExtra("area", "南山区");
		SearchActivity near = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		((EditText) near.findViewById(R.id.et_search)).setText("午餐");
		click(near, R.id.tv_determine);
		waitUntil(() -> grid(near).size() > 0);
		// In that district only campaign 1 matches the word.
		assertEquals("[1]", grid(near).toString());
		click(near, R.id.iv_delete);
		pullToRefresh(near);
		waitUntil(() -> grid(near).size() == 3);
		// With the field emptied, the place's first page holds its three campaigns, 1, 2 and 12.
		assertEquals("[1, 2, 12]", grid(near).toString());
	}
}
