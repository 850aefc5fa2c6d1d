package com.dratazo.shanwoxing.rank;

import static com.dratazo.shanwoxing.rank.MonthlyWelfareTest.colour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.common.widget.RefreshLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

/** The rank tab: persons by what they donated, companies by what they paid as sponsors. */
public class RankTest extends ServerTestBase {

	private MainActivity main;
	private ListView list;

	/** Opens the rank tab and waits until the list holds this many rankings. */
	private void openRank(int rows) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.ll_4);
		list = (ListView) main.findViewById(R.id.rankList);
		waitForRows(rows);
	}

	private void waitForRows(final int rows) throws Exception {
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == rows);
	}

	/** A ranking row as its adapter builds it: rank, name, amount. */
	private String row(int index) {
		View view = list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
		return text(view, R.id.rankingNo) + " " + text(view, R.id.rankName) + " " + text(view, R.id.effortNo);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The header's three amounts, first to third. */
	private String header() {
		return text(main, R.id.maneyFirst) + " " + text(main, R.id.maneySecond) + " " + text(main, R.id.maneyThird);
	}

	private void waitForAvatar(int id, int rgb) throws Exception {
		final ImageView avatar = (ImageView) main.findViewById(id);
		waitUntil(() -> colour(avatar) == (0xFF000000 | rgb));
	}

	/** A member with a balance from sponsors' places, who gives it all to a fund. */
	private String donor(String phone, String name, int fundId, int amount, String... places) throws Exception {
		String member = server.register(phone, "secret1", name);
		give(member, fundId, amount, places);
		return member;
	}

	private void give(String member, int fundId, int amount, String... places) throws Exception {
		for (String place : places) {
			server.call("charity/setMbrActivityCompleted.do", "{\"member_id\":\"" + member + "\",\"location_id\":\"" + place + "\"}");
		}
		String answer = server.call("charityfund/donationChoice.do",
				"{\"member_id\":\"" + member + "\",\"fund_id\":" + fundId + ",\"donation_amount\":" + amount + "}");
		assertTrue(answer, answer.contains("\"resultFlag\":true"));
	}

	/** The started activity's company id, after a click on a company's row or avatar. */
	private int companyOpened() {
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(CompanyInfoActivity.class.getName(), next.getComponent().getClassName());
		return next.getIntExtra("companyId", -1);
	}

	/** A fresh server on a seed whose sponsors' supports are only the first n of the seed file's. */
	private void restartWithSupports(int n) throws Exception {
		JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
		JsonArray supports = new JsonArray();
		for (int i = 0; i < n; i++) supports.add(seed.getAsJsonArray("campSupports").get(i));
		seed.add("campSupports", supports);
		File file = File.createTempFile("seed", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
		server.stop();
		System.setProperty("stubserver.seed", file.getPath());
		try {
			server = StubServer.start(0);
		} finally {
			System.clearProperty("stubserver.seed");
		}
		System.setProperty(AppConstants.SERVER_PROPERTY, server.origin());
	}

	@Test
	public void personsAllTimeAndThisMonthAndPullToRefresh() throws Exception {
		donor("13800000041", "小王", 1, 30, "L001", "L003");
		String li = donor("13800000042", "小李", 2, 10, "L001");

		// all time by default: the seed's earlier donors above this month's
		openRank(5);
		assertEquals("5,000 2,000 1,000", header());
		waitForAvatar(R.id.imageFrist, 0xF48FB1);
		assertEquals("1 小雨 ¥5,000", row(0));
		assertEquals("4 小王 ¥30", row(3));
		assertEquals("5 小李 ¥10", row(4));

		// the toggle: this month
		ToggleButton toggle = (ToggleButton) main.findViewById(R.id.rankDate);
		toggle.performClick();
		waitForRows(2);
		assertTrue(toggle.isChecked());
		assertEquals("1 小王 ¥30", row(0));
		assertEquals("2 小李 ¥10", row(1));
		assertEquals("30", text(main, R.id.maneyFirst));
		assertEquals("10", text(main, R.id.maneySecond));

		// another gift, then a pull: the list is loaded again in place of the one shown
		give(li, 3, 25, "L002", "L003");
		((RefreshLayout) main.findViewById(R.id.refreshRank)).autoRefresh();
		runFrames(3500);
		waitUntil(() -> row(0).equals("1 小李 ¥35"));
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());
		assertEquals("2 小王 ¥30", row(1));

		toggle.performClick();
		waitForRows(5);
		assertEquals("4 小李 ¥35", row(3));
	}

	@Test
	public void companiesBySponsorPaymentsOpenTheirProfiles() throws Exception {
		// a member's support at company 1's place: company 1 pays 10 into the member's balance
		server.call("charity/setMbrActivityCompleted.do", "{\"member_id\":\""
				+ server.register("13800000043", "secret1", "小张") + "\",\"location_id\":\"L001\"}");
		openRank(3);
		click(main, R.id.radioCo);
		assertEquals(View.GONE, main.findViewById(R.id.rankDate).getVisibility());
		waitForRows(4);
		assertEquals("6,010 6,000 1,500", header());
		waitForAvatar(R.id.imageFrist, 0x1565C0);
		waitForAvatar(R.id.imageSecond, 0x6A1B9A);
		waitForAvatar(R.id.imageThird, 0x2E7D32);
		assertEquals("1 绿源科技有限公司 ¥6,010", row(0));
		assertEquals("2 星辰文化传媒 ¥6,000", row(1));
		assertEquals("4 海川物流股份公司 ¥1,000", row(3));

		list.performItemClick(null, 4, 4);
		assertEquals(3, companyOpened());
		click(main, R.id.imageSecond);
		assertEquals(4, companyOpened());
		click(main, R.id.imageThird);
		assertEquals(2, companyOpened());
	}

	@Test
	public void aRecreatedViewKeepsOneHeader() throws Exception {
		openRank(3);
		reattach(main);
		assertEquals(1, list.getHeaderViewsCount());
	}

	@Test
	public void fewerThanThreeCompanies() throws Exception {
		restartWithSupports(2);
		openRank(3);
		click(main, R.id.radioCo);
		waitForRows(2);
		assertEquals("2,000", text(main, R.id.maneyFirst));
		assertEquals("1,500", text(main, R.id.maneySecond));
		click(main, R.id.imageThird);
		assertNull(shadowOf(main).getNextStartedActivity());
		click(main, R.id.imageFrist);
		assertEquals(1, companyOpened());
	}

	@Test
	public void emptyRankingsKeepTheListAndSaySo() throws Exception {
		restartWithSupports(0);
		openRank(3);
		// nobody gave this month
		main.findViewById(R.id.rankDate).performClick();
		waitForToast("返回信息为空");
		assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());
		// no company paid as a sponsor
		org.robolectric.shadows.ShadowToast.reset();
		click(main, R.id.radioCo);
		waitForToast("返回信息为空");
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount());
	}

	@Test
	public void failedLoadsShowTheFailedViewOrTheServerStatus() throws Exception {
		server.settings.failing.add("toplist/getByPerson.do");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.ll_4);
		list = (ListView) main.findViewById(R.id.rankList);
		View root = list;
		while (((View) root.getParent()).getId() != R.id.container) root = (View) root.getParent();
		final View failed = root.findViewById(R.id.rl_failed_load_root);
		waitUntil(() -> failed.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// reload once the server answers again
		server.settings.failing.clear();
		failed.findViewById(R.id.button_reload).performClick();
		waitForRows(3);
		assertEquals(View.GONE, failed.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());

		// with a list shown, a failed toggle tells the server's status and the toggle goes back
		server.settings.failing.add("toplist/getByPerson.do");
		ToggleButton toggle = (ToggleButton) main.findViewById(R.id.rankDate);
		toggle.performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("系统正在维护", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(toggle.isChecked());
		assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());

		// the company tab's own empty list decides there
		server.settings.failing.add("toplist/getByCompany.do");
		click(main, R.id.radioCo);
		waitUntil(() -> failed.getVisibility() == View.VISIBLE);
	}
}
