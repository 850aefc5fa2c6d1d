/*
 * Drives each way a logged-in member supports a campaign (watching an ad, answering a question,
 * typing a slogan, scanning the campaign's code) and scanning a sponsor's code from the home tab,
 * with `server` from ServerTestBase as the backend. Most tests call login(), then support(), which
 * opens the campaign's detail, keeps it in `detail` and builds the screen its support button
 * starts. After the action completes, each test waits for the resulting popup and checks its
 * buttons, the broadcasts sent and what the server recorded. login() must run before support() and
 * assertGoesToVote(), because both read `memberId`.
 */
package com.dratazo.shanwoxing.charity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.model.KeyValue;
import com.zbar.lib.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The ways of supporting a campaign, from its detail (and the home tab's QR button), to their popups. */
public class SupportActionsTest extends ServerTestBase {

	/**
	 * Set by login(); null until then, so assertGoesToVote() expects a logged-in member.
	 */
	private String memberId;
	/** The campaign's detail that support() opened. */
	private Activity detail;

	/** Registers a member and keeps it logged in, as LoginActivity stores it. */
	private void login() throws Exception {
		// Gives the id the server assigned; each test class uses its own phone number, so
		// registrations don't collide.
		memberId = server.register("13800000001", "secret1", "小明");
		Context app = RuntimeEnvironment.getApplication();
		// The screens read the member id from this key-value store, so it is written before any
		// screen is built.
		new AppDataDao(app).insert(new KeyValue("member_id", memberId));
		// commit() writes synchronously, so the flag is already set when the next screen reads the
		// "config" preferences.
		app.getSharedPreferences("config", 0).edit().putBoolean("isLogin", true).commit();
	}

	/** Opens a campaign's detail and waits until it shows the campaign. */
	private static Activity openDetail(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume, but the campaign arrives
		// later from the server.
		Activity screen = Robolectric.buildActivity(CharityDetialActivity.class, intent).setup().get();
		// An empty title means the campaign hasn't loaded yet; any later text check would race the
		// load.
		waitUntil(() -> text(screen, R.id.tv_action_title).length() > 0);
		return screen;
	}

	/** Opens the campaign's detail, taps its support button and opens the screen that it starts. */
	private <T extends Activity> T support(int campId, Class<T> screen) throws Exception {
		// The campaign id goes in as a String extra named "charityId".
		detail = openDetail(new Intent(RuntimeEnvironment.getApplication(), CharityDetialActivity.class)
				.putExtra("charityId", String.valueOf(campId)));
		// "支持" is the label before this member has supported the current period; the tests later
		// wait for it to become "已支持".
		assertEquals("支持", text(detail, R.id.period_action_btn_support));
		click(detail, R.id.period_action_btn_support);
		// Returns and removes the intent the click started, so each call sees only the newest
		// unconsumed start.
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The started screen is built from that exact intent, so it gets the extras the detail put
		// there.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Waits for the popup holding this view, and gives it. */
	private static Dialog waitForPopup(int viewId) throws Exception {
		// The latest dialog can be another one, or one already dismissed, so all three conditions
		// must hold before the popup is returned.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(viewId) != null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Throws ClassCastException if the view isn't a TextView, and NullPointerException if the
	 * popup lacks it.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The support popup's vote button opens the vote of the campaign's period. */
	private void assertGoesToVote(Activity screen, Dialog popup, int campId, int periodNum) {
		// The click targets the popup's own view, but the vote is started from the screen under
		// it, which is why `screen` is passed in.
		popup.findViewById(R.id.ll_go_vote).performClick();
		Intent vote = shadowOf(screen).getNextStartedActivity();
		assertEquals(VoteActivity.class.getName(), vote.getComponent().getClassName());
		// The vote receives the campaign id as an int extra, unlike the String "charityId" the
		// detail is opened with.
		assertEquals(campId, vote.getIntExtra("charityId", 0));
		assertEquals(memberId, vote.getStringExtra("memberId"));
		assertEquals(periodNum, vote.getIntExtra("periodNum", 0));
		// The supporting screen finishes itself, so returning from the vote skips it.
		assertTrue(screen.isFinishing());
	}

	/**
	 * Depth-first, pre-order search: the view itself is tested first, then each child subtree in
	 * index order, so the first matching descendant wins.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		// No match anywhere below `view`; scan() would then fail with a NullPointerException.
		return null;
	}

	/** Types the code's text into the scanner stand-in and confirms it. */
	private static void scan(Activity scanner, String code) {
		// Searches from the content root, so only the layout the scanner set is searched, not
		// window decoration.
		View root = scanner.findViewById(android.R.id.content);
		find(root, EditText.class).setText(code);
		find(root, Button.class).performClick();
	}

	private static boolean hasBroadcast(String action) {
		// Covers every broadcast the application sent during this test, in any order, so one match
		// is enough.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) return true;
		}
		return false;
	}

	@Test
	public void watchingTheAdSupportsTheCampaign() throws Exception {
		login();
		WatchAdsActivity ads = support(1, WatchAdsActivity.class);
		Intent adIntent = ads.getIntent();
		// The continue button stays hidden until the ad has played, so it is polled instead of
		// clicked at once.
		waitUntil(() -> ads.findViewById(R.id.ads_next).getVisibility() == View.VISIBLE);
		click(ads, R.id.ads_next);

		Dialog popup = waitForPopup(R.id.ll_go_vote);
		assertEquals("为山区孩子送午餐", text(popup, R.id.tv_action_title));
		// The server stores a text per member and campaign naming how they supported; for an ad it
		// is "观看广告".
		assertEquals("观看广告", server.supportContent(memberId, 1));
		// the "support" broadcast reloads the open detail and refreshes the account
		waitUntil(() -> "已支持".equals(text(detail, R.id.period_action_btn_support)));
		// Checks the account-refresh broadcast separately, since reloading the detail doesn't
		// prove the account was told.
		assertTrue(hasBroadcast(CharityDetialActivity.UPDATE_ACCOUNT_ACTION));
		// Campaign 1's current period is 3, the value the vote must receive.
		assertGoesToVote(ads, popup, 1, 3);

		// a second support of the period is refused
		WatchAdsActivity again = Robolectric.buildActivity(WatchAdsActivity.class, adIntent).setup().get();
		// Rebuilt from the first ad's intent, so the same campaign and period are supported a
		// second time.
		waitUntil(() -> again.findViewById(R.id.ads_next).getVisibility() == View.VISIBLE);
		click(again, R.id.ads_next);
		waitForToast("支持失败");
	}

	@Test
	public void answeringTheQuestionSupportsTheCampaign() throws Exception {
		login();
		AnswerQuestionActivity answer = support(2, AnswerQuestionActivity.class);
		assertEquals("我国的全民阅读日是哪一天？", text(answer, R.id.tv_question));
		assertEquals("4月23日", text(answer, R.id.tv_answer_a));
		assertEquals("10月1日", text(answer, R.id.tv_answer_d));

		// Confirming with no option chosen must stop at a toast and send nothing.
		click(answer, R.id.iv_sure);
		waitForToast("请先选择答案");
		// Null means the server holds no support for this member and campaign.
		assertNull(server.supportContent(memberId, 2));

		click(answer, R.id.ll_b);
		View chosen = answer.findViewById(R.id.rl_option_bg_b);
		// The chosen option's circle switches to the pressed drawable; the next check confirms
		// option A keeps the normal one, so only one option looks selected.
		assertEquals(R.drawable.shape_circle_press_bg, shadowOf(chosen.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.shape_circle_normal_bg,
				shadowOf(answer.findViewById(R.id.rl_option_bg_a).getBackground()).getCreatedFromResId());
		click(answer, R.id.iv_sure);

		Dialog popup = waitForPopup(R.id.ll_go_vote);
		// The recorded content is the chosen option's text, here option B's "6月1日", not its
		// letter.
		assertEquals("6月1日", server.supportContent(memberId, 2));
		assertTrue(hasBroadcast(AnswerQuestionActivity.SUPPORT_ACTION));
		assertGoesToVote(answer, popup, 2, 1);
	}

	@Test
	public void typingASloganSupportsTheCampaign() throws Exception {
		login();
		AdvLanguageActivity slogan = support(3, AdvLanguageActivity.class);
		click(slogan, R.id.iv_sure);
		waitForToast("请输出内容后提交");
		((EditText) slogan.findViewById(R.id.et_adv_content)).setText("  ");
		// Whitespace-only input counts as empty; the assertion below shows nothing reaches the
		// server.
		click(slogan, R.id.iv_sure);
		assertNull(server.supportContent(memberId, 3));

		((EditText) slogan.findViewById(R.id.et_adv_content)).setText("冬天不再冷");
		click(slogan, R.id.iv_sure);
		Dialog popup = waitForPopup(R.id.ll_go_vote);
		assertEquals("冬日暖衣行动", text(popup, R.id.tv_action_title));
		assertEquals("冬天不再冷", server.supportContent(memberId, 3));
		assertTrue(hasBroadcast(AdvLanguageActivity.SUPPORT_ACTION));
		assertGoesToVote(slogan, popup, 3, 1);
	}

	@Test
	public void scanningTheCampaignsCodeSupportsIt() throws Exception {
		login();
		CaptureActivity scanner = support(4, CaptureActivity.class);
		// The scanned text carries only the campaign id.
		scan(scanner, "charityId=4");
		Intent again = shadowOf(scanner).getNextStartedActivity();
		// Tag 1 marks a detail opened by scanning, which offers voting instead of supporting.
		assertEquals(1, again.getIntExtra("tag", 0));

		// Reuses openDetail, so this second detail also loads its campaign before it is used.
		Activity voteDetail = openDetail(again);
		assertEquals("投票", text(voteDetail, R.id.period_action_btn_support));
		click(voteDetail, R.id.period_action_btn_support);
		Intent vote = shadowOf(voteDetail).getNextStartedActivity();
		assertEquals(VoteActivity.class.getName(), vote.getComponent().getClassName());
		assertEquals(4, vote.getIntExtra("charityId", 0));
		assertEquals(1, vote.getIntExtra("periodNum", 0));

		// the completion's "support" broadcast reloads the details
		waitUntil(() -> "已支持".equals(text(voteDetail, R.id.period_action_btn_support))
				&& "已支持".equals(text(detail, R.id.period_action_btn_support)));
		// The scan itself is recorded as the support, with content "扫描二维码".
		assertEquals("扫描二维码", server.supportContent(memberId, 4));
	}

	@Test
	public void scanningASponsorsCodePaysTheMember() throws Exception {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> main.findViewById(R.id.ll_qr_code) != null);
		click(main, R.id.ll_qr_code);
		Intent scan = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// A sponsor's code is a query string that also names an ad, title, sponsor, logo and
		// location; the encoded values are passed through as they are.
		scan(scanner, "charityId=1&actionAdvPhoto=ad-loc-1&campTitle=%E5%8D%88%E9%A4%90"
				+ "&sponsorName=%E7%BB%BF%E6%BA%90&sponsorLogo=co-1&locationId=L001");
		Intent adIntent = shadowOf(scanner).getNextStartedActivity();
		// Tag 2 routes the scan to the ad screen instead of a campaign detail.
		assertEquals(2, adIntent.getIntExtra("tag", 0));

		WatchAdsActivity ads = Robolectric.buildActivity(WatchAdsActivity.class, adIntent).setup().get();
		waitUntil(() -> ads.findViewById(R.id.ads_next).getVisibility() == View.VISIBLE);
		click(ads, R.id.ads_next);
		// A sponsor's popup has a go-to-charity button instead of a vote button, so it is the view
		// waited for.
		Dialog popup = waitForPopup(R.id.ll_go_charity);
		assertEquals("绿源科技有限公司", text(popup, R.id.tv_sponsor_name));
		// The per-support amount and the new balance are both 10.0 because the account started
		// empty and this is its first payment.
		assertEquals("10.0", text(popup, R.id.tv_amount_persupport));
		assertEquals("10.0", text(popup, R.id.tv_acc_balance));
		assertTrue(server.call("member/getMbrAccBalanceByMbrID.do", "{\"member_id\":\"" + memberId + "\"}")
				.contains("\"accBalance\":\"10\""));

		// Returns home with tag 1, which selects a tab on MainActivity.
		popup.findViewById(R.id.ll_go_charity).performClick();
		Intent home = shadowOf(ads).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(1, home.getIntExtra("tag", 0));
		// Checks the tab label on the MainActivity already built, coloured text6_blue.
		assertEquals(main.getResources().getColor(R.color.text6_blue), ((TextView) main.findViewById(R.id.tv2)).getCurrentTextColor());

		// the place pays a member once
		WatchAdsActivity again = Robolectric.buildActivity(WatchAdsActivity.class, adIntent).setup().get();
		// The ad is replayed from the same intent, so the same location is scanned twice.
		waitUntil(() -> again.findViewById(R.id.ads_next).getVisibility() == View.VISIBLE);
		click(again, R.id.ads_next);
		// Any popup that appears must be closed again; a shown sponsor popup would keep this
		// false.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Runs pending main-thread tasks, so a popup posted late would be showing by the next
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The balance is still 10, so the second viewing paid nothing.
		assertTrue(server.call("member/getMbrAccBalanceByMbrID.do", "{\"member_id\":\"" + memberId + "\"}")
				.contains("\"accBalance\":\"10\""));
	}
}
