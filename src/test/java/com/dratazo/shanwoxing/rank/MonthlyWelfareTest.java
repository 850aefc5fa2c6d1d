package com.dratazo.shanwoxing.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.WelcomeActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The monthly welfare tab: the figures and charts that the start-up's data update stored. */
public class MonthlyWelfareTest extends ServerTestBase {

	/** The colour of the image an ImageView shows, or 0 while it shows none from a bitmap. */
	static int colour(ImageView view) {
		Drawable d = view.getDrawable();
		if (!(d instanceof BitmapDrawable)) return 0;
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void figuresAndChartsFromTheDataUpdate() throws Exception {
		// a donation this month, before the app starts
		String member = server.register("13800000031", "secret1", "小王");
		server.call("charity/setMbrActivityCompleted.do", "{\"member_id\":\"" + member + "\",\"location_id\":\"L003\"}");
		server.call("charityfund/donationChoice.do", "{\"member_id\":\"" + member + "\",\"fund_id\":1,\"donation_amount\":20}");
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirst", false).putBoolean("isLogin", true).commit();
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(welcome).getNextStartedActivity() != null;
		});

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.ll_3);
		JsonObject figures = JsonParser.parseString(server.call("initial/dataUpdate.do", "{}")).getAsJsonObject()
				.getAsJsonObject("result").getAsJsonArray("updateAction").get(0).getAsJsonObject().getAsJsonObject("value");
		System.out.println(figures);
		System.out.println(text(main, R.id.project_number) + " " + text(main, R.id.amount_num) + " " + text(main, R.id.this_month) + " " + text(main, R.id.month_amount) + " " + text(main, R.id.done_project) + " " + text(main, R.id.doing_project));
		final ImageView amount = (ImageView) main.findViewById(R.id.chart_amount);
		final ImageView project = (ImageView) main.findViewById(R.id.chart_project);
		waitUntil(() -> colour(amount) != 0 && colour(project) != 0);
		System.out.println(Integer.toHexString(colour(amount)) + " " + Integer.toHexString(colour(project)));
	}
}
