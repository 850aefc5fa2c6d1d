/*
 * Checks how the campaign detail lays itself out for each target type and status, using the
 * campaigns seeded on the test server, and how it leads to the map, the sponsor list and a share
 * chooser. A @Before step gives the platform geocoder one address, so the detail and the map have
 * a place to name. Each test opens a detail through open, which waits for the title and a second
 * of looper time. It then reads text, visibility, drawables through their shadows, and the arc's
 * private progress field by reflection. The failure test marks endpoints as failing on the server,
 * then clears them and presses reload.
 */
package com.dratazo.shanwoxing.charity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.model.KeyValue;
import com.dratazo.shanwoxing.common.widget.MyArcProgress;
import com.dratazo.shanwoxing.rank.CompanyInfoActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

/** A campaign's detail as each kind of campaign draws it, and the map, sponsors and share it leads to. */
public class CharityDetailTest extends ServerTestBase {

	@Before
	public void placeHasAnAddress() {
		Address address = new Address(Locale.CHINA);
		// The geocoder shadow answers every reverse lookup with this single address; the screens
		// add their own suffix to it, as "附近" in the checks below.
		address.setAddressLine(0, "广东省广州市天河区体育西路");
		shadowOf(GeocodeSearch.getGeocoder(RuntimeEnvironment.getApplication()))
				.setFromLocation(Collections.singletonList(address));
	}

	/** Opens the campaign's detail and waits until it shows its campaign. */
	private static Activity open(int campId) throws Exception {
		Activity detail = Robolectric.buildActivity(CharityDetialActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CharityDetialActivity.class)
						.putExtra("charityId", String.valueOf(campId))).setup().get();
		// A non-empty title is taken as the sign that the campaign data has arrived.
		waitUntil(() -> text(detail, R.id.tv_action_title).length() > 0);
		// A further second of fake time on the main looper lets work that the screen posts with a
		// delay run before the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The main layout being visible shows that the failed view did not take its place.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_main).getVisibility());
		return detail;
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static Integer imageRes(Activity a, int id) {
		ImageView v = (ImageView) a.findViewById(id);
		// Gives null when no image was set, so callers can tell an empty slot from a resource
		// image.
		return v.getDrawable() == null ? null : shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static boolean loaded(Activity a, int imageId) {
		// A sponsor photo counts as loaded once any drawable is set on its view.
		return ((ImageView) a.findViewById(imageId)).getDrawable() != null;
	}

	/** The share the arc draws. */
	private static int arc(Activity a) throws Exception {
		// The arc's share is read from its private field named progress by reflection, so renaming
		// that field breaks this helper.
		Field progress = MyArcProgress.class.getDeclaredField("progress");
		progress.setAccessible(true);
		return progress.getInt(a.findViewById(R.id.complete_action_arc_progress));
	}

	@Test
	public void supportedCampaignOfTargetType0() throws Exception {
		String memberId = server.register("13800000012", "secret1", "小红");
		Context app = RuntimeEnvironment.getApplication();
		// Storing the id under member_id makes this member the one the detail reads, as the joined
		// text below shows.
		new AppDataDao(app).insert(new KeyValue("member_id", memberId));
		// The support of campaign 4 is recorded before the screen opens, so the detail shows the
		// campaign as joined and the button as already supported.
		server.call("charity/setCharityCompleted.do", "{\"member_id\":\"" + memberId
				+ "\",\"camp_id\":4,\"action_type\":0,\"action_content\":\"扫描二维码\"}");
		// The campaign is read straight from the server, so the date checks follow whatever dates
		// were seeded.
		JsonObject camp = JsonParser.parseString(server.call("charity/getCharityByID.do", "{\"charity_camp_id\":4}"))
				.getAsJsonObject().getAsJsonObject("result").getAsJsonObject("charityCamp");

		Activity detail = open(4);
		assertEquals("点亮心愿", text(detail, R.id.tv_action_title));
		// The screen indents the introduction with two full-width spaces; the share text below
		// carries it without them.
		assertEquals("　　扫描活动海报上的二维码即可支持。", text(detail, R.id.tv_intro_long));
		assertEquals("活动已加入", text(detail, R.id.tv_is_join_desc));
		assertEquals("公开活动", text(detail, R.id.tv_is_private_desc));
		// The shown date is the first ten characters of the server's value with dashes turned to
		// dots.
		assertEquals(camp.get("startdate").getAsString().substring(0, 10).replace('-', '.'),
				text(detail, R.id.tv_period_show_starttime));
		assertEquals(camp.get("enddate").getAsString().substring(0, 10).replace('-', '.'),
				text(detail, R.id.tv_period_show_endtime));
		assertEquals("二维码", text(detail, R.id.tv_action_mode));
		assertEquals("参加者以本APP扫描活动广告中的二维码即可", text(detail, R.id.tv_action_mode_desc));
		// the goal: 11 supports of 300 people for 6000 yuan
		assertEquals(View.VISIBLE, visibility(detail, R.id.ll_complete_action_show));
		assertEquals(View.GONE, visibility(detail, R.id.ll_in_action_show));
		assertEquals(View.GONE, visibility(detail, R.id.ll_period_show));
		// 11 × 100 / 300 = 3.67, which the arc holds as 3.
		assertEquals(3, arc(detail));
		assertEquals("6000 元", text(detail, R.id.tv_complete_action_money));
		assertEquals("6000 元", text(detail, R.id.tv_donation_amount));
		assertEquals("已支持", text(detail, R.id.period_action_btn_support));
		assertEquals(View.GONE, visibility(detail, R.id.ll_complete_action_vote_result_show));
		assertEquals(View.GONE, visibility(detail, R.id.ll_complete_action_record_show));
		// two sponsors' logos, the place's address
		waitUntil(() -> loaded(detail, R.id.iv_first_sponsor_photo) && loaded(detail, R.id.iv_second_sponsor_photo));
		// The campaign has two sponsors, so the third slot stays empty.
		assertTrue(!loaded(detail, R.id.iv_third_sponsor_photo));
		waitUntil(() -> text(detail, R.id.tv_address).length() > 0);
		assertEquals("广东省广州市天河区体育西路附近", text(detail, R.id.tv_address));

		// the blurred header fades in as the page scrolls
		ImageView blurred = (ImageView) detail.findViewById(R.id.blurred_image1);
		waitUntil(() -> blurred.getDrawable() != null);
		// The header's fade is measured against the top padding of the detail container.
		int top = detail.findViewById(R.id.rl_action_detial).getPaddingTop();
		assertTrue(top > 0);
		detail.findViewById(R.id.scroll).scrollTo(0, top / 2);
		// Scrolling half of that padding gives an alpha of 0.5, so the alpha follows scroll ÷
		// padding within 0.02.
		assertEquals(0.5f, blurred.getAlpha(), 0.02f);

		// share offers the title, the introduction and the campaign's link
		click(detail, R.id.period_action_btn_share);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("分享到", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		// The chooser wraps the real send intent, which carries the subject and text.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("点亮心愿", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the introduction without its indent, a space, then the campaign's link with
		// its id.
		assertEquals("扫描活动海报上的二维码即可支持。 http://www.charity.example/campinfo.html?campid=4",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stagesOfTargetType1() throws Exception {
		Activity detail = open(2);
		assertEquals(View.VISIBLE, visibility(detail, R.id.ll_in_action_show));
		assertEquals(View.GONE, visibility(detail, R.id.ll_complete_action_show));
		assertEquals("50 100 200", text(detail, R.id.tv_first_stage_proportion) + " "
				+ text(detail, R.id.tv_second_stage_proportion) + " " + text(detail, R.id.tv_third_stage_proportion));
		assertEquals("1000 2000 5000", text(detail, R.id.tv_first_stage_money) + " "
				+ text(detail, R.id.tv_second_stage_money) + " " + text(detail, R.id.tv_third_stage_money));
		assertEquals("5000 元", text(detail, R.id.tv_donation_amount));
		// 64 supports reach the first stage
		assertEquals(Integer.valueOf(R.mipmap.target1), imageRes(detail, R.id.iv_in_action_stage_icon));
		int blue = detail.getResources().getColor(R.color.text6_blue);
		assertEquals(blue, ((TextView) detail.findViewById(R.id.tv_first_stage_proportion)).getCurrentTextColor());
		assertTrue(blue != ((TextView) detail.findViewById(R.id.tv_second_stage_proportion)).getCurrentTextColor());
		assertEquals("选择题", text(detail, R.id.tv_action_mode));
		assertEquals("支持", text(detail, R.id.period_action_btn_support));
		assertEquals("活动未加入", text(detail, R.id.tv_is_join_desc));
		// its events, three at most
		ListView events = (ListView) detail.findViewById(R.id.lv_charity_detial);
		assertEquals(View.VISIBLE, visibility(detail, R.id.ll_complete_action_record_show));
		// The detail lists the campaign's events, three at most, and shows the record row beside
		// them.
		assertTrue(events.getAdapter().getCount() > 0 && events.getAdapter().getCount() <= 3);
	}

	@Test
	public void amountsOfTargetType2UpToTheCap() throws Exception {
		Activity detail = open(9);
		assertEquals(View.VISIBLE, visibility(detail, R.id.ll_period_show));
		assertEquals(View.GONE, visibility(detail, R.id.ll_in_action_show));
		assertEquals("1.0 (元)", text(detail, R.id.period_action_everyone_money));
		assertEquals("2000 元", text(detail, R.id.period_action_high_money));
		assertEquals("260 (人)", text(detail, R.id.period_action_support_amount));
		// 260 supports × 1.0 yuan = 260.0, under the cap of 2000.
		assertEquals("260.0", text(detail, R.id.tv_period_action_all_money));
		waitUntil(() -> loaded(detail, R.id.iv_first_sponsor_photo) && loaded(detail, R.id.iv_second_sponsor_photo)
				&& loaded(detail, R.id.iv_third_sponsor_photo));

		// 520 supports of 3 yuan pass the cap of 1500: the total is the cap
		Activity capped = open(12);
		assertEquals("520 (人)", text(capped, R.id.period_action_support_amount));
		// 520 × 3 = 1560 passes 1500, so the cap is shown; the capped total has no decimal, while
		// the uncapped one keeps ".0".
		assertEquals("1500", text(capped, R.id.tv_period_action_all_money));
	}

	@Test
	public void finishedCampaignsShowTheirVoteResult() throws Exception {
		// success (status 3): the mark and the leading fund, 45 of 57 votes
		Activity success = open(14);
		assertEquals(View.VISIBLE, visibility(success, R.id.iv_complete_action_icon));
		assertEquals(Integer.valueOf(R.mipmap.icon_success), imageRes(success, R.id.iv_complete_action_icon));
		assertEquals(View.GONE, visibility(success, R.id.period_action_show));
		assertEquals(View.VISIBLE, visibility(success, R.id.complete_action_btn_show));
		assertEquals(View.VISIBLE, visibility(success, R.id.ll_complete_action_vote_result_show));
		assertEquals("白内障复明行动", text(success, R.id.tv_complete_result_desc));
		// 45 / 57 = 0.789, shown as 78% with the fraction dropped.
		assertEquals("78%", text(success, R.id.tv_complete_vote_progress));

		// voting (status 2): 30 of 48; a vote cast and its "support" broadcast reload the shares anew
		Activity voting = open(13);
		// INVISIBLE rather than GONE, so the icon's space stays in the layout while voting.
		assertEquals(View.INVISIBLE, visibility(voting, R.id.iv_complete_action_icon));
		assertEquals("地震灾区校舍重建", text(voting, R.id.tv_complete_result_desc));
		// 30 / 48 = 0.625, shown as 62%.
		assertEquals("62%", text(voting, R.id.tv_complete_vote_progress));
		String memberId = server.register("13800000013", "secret1", "小刚");
		server.call("charity/choiceVote.do", "{\"member_id\":\"" + memberId
				+ "\",\"camp_id\":13,\"fund_id\":7,\"period_num\":1}");
		// The broadcast makes the detail that is already open reload its vote shares.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CharityDetialActivity.SUPPORT_ACTION));
		// The new vote went to another fund: the leader's 30 of now 49 votes is 0.612, shown as
		// 61%, so the leader stays the same.
		waitUntil(() -> "61%".equals(text(voting, R.id.tv_complete_vote_progress)));
		assertEquals("地震灾区校舍重建", text(voting, R.id.tv_complete_result_desc));

		// failed (status 4), private, without sponsors, events or votes
		Activity failed = open(16);
		assertEquals(Integer.valueOf(R.mipmap.icon_fail), imageRes(failed, R.id.iv_complete_action_icon));
		assertEquals("私密活动", text(failed, R.id.tv_is_private_desc));
		assertEquals(View.GONE, visibility(failed, R.id.rl_goSponsor));
		assertEquals(View.GONE, visibility(failed, R.id.ll_complete_action_record_show));
		// Without votes the result description is an empty string.
		assertEquals("", text(failed, R.id.tv_complete_result_desc));
	}

	@Test
	public void failuresShowTheFailedViewAndReload() throws Exception {
		// the server answers "no success" for a campaign it doesn't have: the detail and its sponsors fail
		Activity detail = Robolectric.buildActivity(CharityDetialActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CharityDetialActivity.class)
						.putExtra("charityId", "999")).setup().get();
		// Campaign 999 is not seeded, so the server answers without success and the failed view
		// takes the screen.
		waitUntil(() -> visibility(detail, R.id.rl_failed_load_root) == View.VISIBLE);

		// the votes fail after the events came: reloading shows the events once
		server.settings.failing.add("charity/getVoteDataList.do");
		Activity events = Robolectric.buildActivity(CharityDetialActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CharityDetialActivity.class)
						.putExtra("charityId", "2")).setup().get();
		waitUntil(() -> visibility(events, R.id.rl_failed_load_root) == View.VISIBLE);
		server.settings.failing.clear();
		click(events, R.id.button_reload);
		waitUntil(() -> text(events, R.id.tv_action_title).length() > 0);
		// Three, not six: the reload replaces rather than adds to the events of the failed
		// attempt.
		assertEquals(3, ((ListView) events.findViewById(R.id.lv_charity_detial)).getAdapter().getCount());

		// The sponsor screen reads the campaign id as an int extra.
		SponsorActivity sponsors = Robolectric.buildActivity(SponsorActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SponsorActivity.class).putExtra("charityId", 999))
				.setup().get();
		waitUntil(() -> visibility(sponsors, R.id.rl_failed_load_root) == View.VISIBLE);
	}

	@Test
	public void mapAndSponsorsFromTheDetail() throws Exception {
		Activity detail = open(4);
		click(detail, R.id.ll_map);
		Intent mapIntent = shadowOf(detail).getNextStartedActivity();
		MapActivity map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
		waitUntil(() -> text(map, R.id.tv_address).length() > 0);
		// The map names the place from the same geocoder answer, with the same suffix as the
		// detail.
		assertEquals("广东省广州市天河区体育西路附近", text(map, R.id.tv_address));
		// The map view's first child is a text view whose text begins with the marker's
		// coordinates to six decimals.
		assertTrue(((TextView) ((android.view.ViewGroup) map.findViewById(R.id.map)).getChildAt(0)).getText().toString()
				.startsWith("标记：纬度 23.124700，经度 113.361200"));

		click(detail, R.id.rl_goSponsor);
		SponsorActivity sponsors = Robolectric.buildActivity(SponsorActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		ListView list = (ListView) sponsors.findViewById(R.id.lv_sponsor);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// getView with a null convert view builds a fresh row, so the names are read without a
		// layout pass.
		assertEquals("海川物流股份公司", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.tv_sponsor_name)).getText().toString());
		assertEquals("星辰文化传媒", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.tv_sponsor_name)).getText().toString());
		// Clicking position 1 with no view opens the second sponsor, whose company id is 4.
		list.performItemClick(null, 1, 1);
		Intent company = shadowOf(sponsors).getNextStartedActivity();
		assertEquals(CompanyInfoActivity.class.getName(), company.getComponent().getClassName());
		assertEquals(4, company.getIntExtra("companyId", 0));
		// Only the company screen was started by the click.
		assertNull(shadowOf(sponsors).getNextStartedActivity());
	}
}
