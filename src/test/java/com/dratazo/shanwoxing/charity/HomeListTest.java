package com.dratazo.shanwoxing.charity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.common.model2.CharityCampItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class HomeListTest extends ServerTestBase {

	private static List<String> grid(android.app.Activity a) {
		GridView g = (GridView) a.findViewById(R.id.gridview);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < g.getAdapter().getCount(); i++) ids.add(((CharityCampItem) g.getAdapter().getItem(i)).CharityCampId);
		return ids;
	}

	static void pull(View layout) throws Exception {
		java.lang.reflect.Field f = in.srain.cube.views.ptr.PtrFrameLayout.class.getDeclaredField("mPtrHandler");
		f.setAccessible(true);
		((in.srain.cube.views.ptr.PtrHandler) f.get(layout)).onRefreshBegin((in.srain.cube.views.ptr.PtrFrameLayout) layout);
	}

	@Test
	public void nearby() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		android.location.Address a = new android.location.Address(java.util.Locale.CHINA);
		a.setAdminArea("广东省"); a.setLocality("深圳市"); a.setSubLocality("南山区");
		shadowOf(com.amap.api.services.geocoder.GeocodeSearch.getGeocoder(app)).setFromLocation(java.util.Collections.singletonList(a));
		android.location.Location l = new android.location.Location("network");
		l.setLatitude(22.53); l.setLongitude(113.93); l.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> text(main, R.id.tv_big).length() > 0);
		main.findViewById(R.id.ll_drawer).performClick();
		android.widget.PopupWindow pw = org.robolectric.shadows.ShadowPopupWindow.class != null ? shadowOf(main.getApplication()).getLatestPopupWindow() : null;
		pw.getContentView().findViewById(R.id.rl_nearby).performClick();
		System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		waitUntil(() -> grid(main).size() == 2);
		System.out.println("banner " + text(main, R.id.tv_big) + " grid " + grid(main));
		main.findViewById(R.id.et_search).performClick();
		android.content.Intent i = shadowOf(main).getNextStartedActivity();
		System.out.println(i + " " + i.getExtras());
	}

	@Test
	public void failed() throws Exception {
		server.settings.failing.add("charity/getUncompletedCharity.do");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> main.findViewById(R.id.rl_failed_load_root).getVisibility() == View.VISIBLE);
		server.settings.failing.clear();
		click(main, R.id.button_reload);
		waitUntil(() -> text(main, R.id.tv_big).length() > 0);
		System.out.println("after reload " + main.findViewById(R.id.rl_failed_load_root).getVisibility() + " " + grid(main));
		main.findViewById(R.id.ll_drawer).performClick();
		shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_nearby).performClick();
		System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + grid(main));
	}

	public void explore() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> text(main, R.id.tv_big).length() > 0);
		System.out.println("banner " + text(main, R.id.tv_big) + " " + text(main, R.id.tv_money) + " grid " + grid(main));
		ScrollView sv = (ScrollView) main.findViewById(R.id.scroll);
		View lin = main.findViewById(R.id.charity_linear);
		System.out.println("heights " + sv.getHeight() + " " + lin.getHeight());
		sv.scrollTo(0, 100000);
		System.out.println("scrollY " + sv.getScrollY());
		long t = SystemClock.uptimeMillis();
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10, 0));
		System.out.println("footer " + text(main, R.id.tv_footer));
		waitUntil(() -> grid(main).size() > 8);
		System.out.println("grid " + grid(main));
		sv.scrollTo(0, 100000);
		t = SystemClock.uptimeMillis();
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10, 0));
		waitUntil(() -> text(main, R.id.tv_footer).equals("已经加载全部数据"));
		System.out.println("footer " + text(main, R.id.tv_footer) + main.findViewById(R.id.footer_charity).getVisibility());
		pull(main.findViewById(R.id.refreshLayout));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		waitUntil(() -> grid(main).size() == 8);
		System.out.println("grid " + grid(main)+ main.findViewById(R.id.footer_charity).getVisibility());
		main.findViewById(R.id.et_search).performClick();
		android.content.Intent i = shadowOf(main).getNextStartedActivity();
		System.out.println(i + " " + i.getExtras());
	}
}
