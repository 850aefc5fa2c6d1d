package com.dratazo.shanwoxing.charity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.common.widget.MyArcProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;

public class CharityDetailTest extends ServerTestBase {

	private static Activity open(int id) throws Exception {
		Activity d = Robolectric.buildActivity(CharityDetialActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CharityDetialActivity.class).putExtra("charityId", String.valueOf(id))).setup().get();
		waitUntil(() -> text(d, R.id.tv_action_title).length() > 0);
		return d;
	}

	private static String vis(Activity a, int id) {
		int v = a.findViewById(id).getVisibility();
		return v == View.VISIBLE ? "V" : v == View.GONE ? "G" : "I";
	}

	static int arc(Activity d) throws Exception {
		java.lang.reflect.Field f = MyArcProgress.class.getDeclaredField("progress");
		f.setAccessible(true);
		return f.getInt(d.findViewById(R.id.complete_action_arc_progress));
	}

	@Test
	public void explore() throws Exception {
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, "广东省深圳市南山区科技园");
		shadowOf(GeocodeSearch.getGeocoder(RuntimeEnvironment.getApplication())).setFromLocation(Collections.singletonList(a));
		for (int id : new int[] {12, 13, 14, 15}) {
			Activity d = open(id);
			waitUntil(() -> text(d, R.id.tv_address).length() > 0);
			System.out.println(id + " " + text(d, R.id.tv_action_title) + " | " + text(d, R.id.tv_intro_long) + " | " + text(d, R.id.tv_is_join_desc)
					+ " | " + text(d, R.id.tv_is_private_desc) + " | " + text(d, R.id.tv_period_show_starttime) + "-" + text(d, R.id.tv_period_show_endtime)
					+ " | addr " + text(d, R.id.tv_address) + " | mode " + text(d, R.id.tv_action_mode) + " " + text(d, R.id.tv_action_mode_desc)
					+ " | sponsors " + vis(d, R.id.rl_goSponsor) + " | donation " + text(d, R.id.tv_donation_amount)
					+ " | complete " + vis(d, R.id.ll_complete_action_show) + " arc " + arc(d)
					+ " " + text(d, R.id.tv_complete_action_money)
					+ " | inaction " + vis(d, R.id.ll_in_action_show) + " " + text(d, R.id.tv_first_stage_proportion) + "/" + text(d, R.id.tv_second_stage_proportion) + "/" + text(d, R.id.tv_third_stage_proportion)
					+ " " + text(d, R.id.tv_first_stage_money) + "/" + text(d, R.id.tv_second_stage_money) + "/" + text(d, R.id.tv_third_stage_money)
					+ " | period " + vis(d, R.id.ll_period_show) + " " + text(d, R.id.tv_period_action_all_money) + " " + text(d, R.id.period_action_high_money) + " " + text(d, R.id.period_action_everyone_money) + " " + text(d, R.id.period_action_support_amount)
					+ " | actionbtn " + vis(d, R.id.period_action_show) + " " + text(d, R.id.period_action_btn_support)
					+ " | vote " + vis(d, R.id.ll_complete_action_vote_result_show) + " " + text(d, R.id.tv_complete_result_desc) + " " + text(d, R.id.tv_complete_vote_progress)
					+ " | icon " + vis(d, R.id.iv_complete_action_icon) + " showbtn " + vis(d, R.id.complete_action_btn_show)
					+ " | records " + vis(d, R.id.ll_complete_action_record_show) + " " + (((android.widget.ListView) d.findViewById(R.id.lv_charity_detial)).getAdapter() == null ? -1 : ((android.widget.ListView) d.findViewById(R.id.lv_charity_detial)).getAdapter().getCount()));
			ImageView s1 = (ImageView) d.findViewById(R.id.iv_first_sponsor_photo);
			System.out.println("   sponsor drawable " + s1.getDrawable() + " " + ((ImageView) d.findViewById(R.id.iv_third_sponsor_photo)).getDrawable());
		}
	}
}
