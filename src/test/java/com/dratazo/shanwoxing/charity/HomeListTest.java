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

	@Test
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
		((in.srain.cube.views.ptr.PtrFrameLayout) main.findViewById(R.id.refreshLayout)).autoRefresh(true);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		waitUntil(() -> grid(main).size() == 8);
		System.out.println("grid " + grid(main)+ main.findViewById(R.id.footer_charity).getVisibility());
		main.findViewById(R.id.et_search).performClick();
		android.content.Intent i = shadowOf(main).getNextStartedActivity();
		System.out.println(i + " " + i.getExtras());
	}
}
