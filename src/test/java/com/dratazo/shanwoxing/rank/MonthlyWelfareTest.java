package com.dratazo.shanwoxing.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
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
import java.util.Calendar;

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
		// what the data update wrote: the server's figures, this month's donation among them
		JsonObject figures = JsonParser.parseString(server.call("initial/dataUpdate.do", "{}")).getAsJsonObject()
				.getAsJsonObject("result").getAsJsonArray("updateAction").get(0).getAsJsonObject().getAsJsonObject("value");
		assertEquals("7", text(main, R.id.project_number));
		assertEquals(figures.get("TotalDonationAmount").getAsString(), text(main, R.id.amount_num));
		String month = String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);
		for (int id : new int[] {R.id.this_month, R.id.this_month1, R.id.this_month2}) assertEquals(month, text(main, id));
		assertEquals(figures.get("CurrentMonthDonation").getAsString(), text(main, R.id.month_amount));
		assertTrue(Double.parseDouble(text(main, R.id.month_amount)) >= 20);
		assertEquals(figures.get("CurrentMonthSuccessCampNum").getAsString(), text(main, R.id.done_project));
		assertEquals("4", text(main, R.id.doing_project));
		// the two charts, as the server serves the images the update named
		final ImageView amount = (ImageView) main.findViewById(R.id.chart_amount);
		final ImageView project = (ImageView) main.findViewById(R.id.chart_project);
		waitUntil(() -> colour(amount) == 0xFF42A5F5 && colour(project) == 0xFFEF5350);

		// back: to the home tab, with the tab bar again
		View bar = main.findViewById(R.id.ll);
		assertEquals(View.GONE, bar.getVisibility());
		View page = amount;
		while (((View) page.getParent()).getId() != R.id.container) page = (View) page.getParent();
		page.findViewById(R.id.rl_back).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.GONE, page.getVisibility());
	}
}
