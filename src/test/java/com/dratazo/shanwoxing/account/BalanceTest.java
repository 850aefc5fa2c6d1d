/*
 * Tests the balance list, the two donation detail screens and the two-sided payment screen. Each
 * screen is built directly with Robolectric, either from an intent the test assembles or from the
 * one the previous screen recorded. Data is seeded with AccountSummaryTest's helpers and direct
 * stub-server calls such as donate and payOut. Loads are asynchronous, so results are polled with
 * waitUntil. The payment screen keeps its sides as children of its container; side 1 appears only
 * after the segment control's second child is tapped, which is why the waits check it for null.
 */
package com.dratazo.shanwoxing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.charity.SponsorActivity;
import com.dratazo.shanwoxing.common.system.DateUtils;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The balance and its records, a donation's detail, and the payment that carried it out. */
public class BalanceTest extends ServerTestBase {

	/** A row's text in the list (built by its adapter). */
	private static String row(ListView list, int position, int id) {
		// The adapter is asked for a fresh view with nothing to reuse, so any position can be
		// read, including rows not laid out on screen.
		View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** A finger on the list from one height to another. */
	private static void swipe(ListView list, float fromY, float toY) {
		// Both events share one down time, with UP 100 ms later at the target height. The main
		// looper is then idled 2.1 s so that delayed work set off by the gesture gets to run.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	private String donate(String memberId, int fundId, int amount) throws Exception {
		String answer = server.call("charityfund/donationChoice.do",
				"{\"member_id\":\"" + memberId + "\",\"fund_id\":" + fundId + ",\"donation_amount\":" + amount + "}");
		// The regex keeps only the fundDecisionId value from the JSON answer. With no match,
		// replaceAll returns the whole answer unchanged.
		return answer.replaceAll(".*\"fundDecisionId\":\"([^\"]+)\".*", "$1");
	}

	static void nextSecond() throws Exception {
		// Waiting for the clock string to change puts the records made next in a later second than
		// those made before.
		String second = DateUtils.getCurrentTime();
		waitUntil(() -> !DateUtils.getCurrentTime().equals(second));
	}

	/** The shown side of the payment detail: the first (recipient) or second (source) fragment's view. */
	private static View side(Activity payment, int index) {
		// Returns null while the container has fewer children than the index, for example before
		// side 1 has been opened.
		return ((ViewGroup) payment.findViewById(R.id.container)).getChildAt(index);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void balanceListOpensADonationAndItsPaymentOnBothSides() throws Exception {
		String memberId = AccountSummaryTest.login(server);
		AccountSummaryTest.supportAndDonate(server, memberId);
		// The accountAmount extra of 6 is what the screen shows as the balance.
		AccountAmountActivity balance = Robolectric.buildActivity(AccountAmountActivity.class,
				new Intent().putExtra("memberId", memberId).putExtra("accountAmount", "6")).setup().get();
		ListView list = (ListView) balance.findViewById(R.id.lv);
		// Two rows are expected, the donation and the income, with the newer donation first.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("6", text(balance, R.id.money));
		assertEquals("山区儿童营养午餐", row(list, 0, R.id.tv_company_name));
		// The donation row shows a dash and 4, and the income row shows a plus and 10.
		assertEquals("—", row(list, 0, R.id.tv_money_status));
		assertEquals("4", row(list, 0, R.id.tv_money));
		assertEquals("为山区孩子送午餐", row(list, 1, R.id.tv_company_name));
		assertEquals("+", row(list, 1, R.id.tv_money_status));
		assertEquals("10", row(list, 1, R.id.tv_money));

		// Tapping the income row opens nothing; only the donation row leads to the decision
		// detail, carrying fund id 1.
		list.performItemClick(null, 1, 1);
		assertNull(shadowOf(balance).getNextStartedActivity());
		list.performItemClick(null, 0, 0);
		Intent decision = shadowOf(balance).getNextStartedActivity();
		assertEquals(DetialByDecisionActivity.class.getName(), decision.getComponent().getClassName());
		assertEquals(1, decision.getIntExtra("fundId", 0));

		// donated, not yet paid out: no payment row
		Activity detail = Robolectric.buildActivity(DetialByDecisionActivity.class, decision).setup().get();
		waitUntil(() -> text(detail, R.id.info_status).equals("已捐款"));
		assertEquals("山区儿童营养午餐", text(detail, R.id.fund_title));
		assertEquals(decision.getStringExtra("fundDecisionId"), text(detail, R.id.info_odd_number));
		// Before a payout the detail hides implete_show, the row that leads to the payment.
		assertEquals(View.GONE, detail.findViewById(R.id.implete_show).getVisibility());

		// payOut returns the payment id that the screens should show.
		String paymentId = server.payOut(1);
		// A second detail screen built from the same intent now loads the paid state.
		Activity paid = Robolectric.buildActivity(DetialByDecisionActivity.class, decision).setup().get();
		waitUntil(() -> text(paid, R.id.info_status).equals("已执行"));
		// The expected delivery date is the first ten characters of the current time with its
		// dashes turned into dots.
		assertEquals(DateUtils.getCurrentTime().substring(0, 10).replace('-', '.'), text(paid, R.id.payment_delivery_date));
		click(paid, R.id.implete_show);
		Intent next = shadowOf(paid).getNextStartedActivity();
		assertEquals(PaymentByDonationActivity.class.getName(), next.getComponent().getClassName());
		// Opened from the decision detail the tag is 1, while from the donation detail it is 0, as
		// the next test checks.
		assertEquals(1, next.getIntExtra("tag", 0));

		Activity payment = Robolectric.buildActivity(PaymentByDonationActivity.class, next).setup().get();
		waitUntil(() -> text(side(payment, 0), R.id.payment_odd_number).equals(paymentId));
		assertEquals("山区儿童营养午餐", text(side(payment, 0), R.id.fund_title));
		// text1 holds the paid amount, here the single donation of 4.
		assertEquals("4", text(side(payment, 0), R.id.text1));
		((ViewGroup) payment.findViewById(R.id.segment_control)).getChildAt(1).performClick();
		waitUntil(() -> side(payment, 1) != null && ((ListView) side(payment, 1).findViewById(R.id.lv)).getAdapter().getCount() == 1);
		ListView donors = (ListView) side(payment, 1).findViewById(R.id.lv);
		// For a member's donation the source side shows the ll_preset block and lists the donors.
		assertEquals(View.VISIBLE, side(payment, 1).findViewById(R.id.ll_preset).getVisibility());
		assertEquals("小明", row(donors, 0, R.id.company_title));
		assertEquals("4", row(donors, 0, R.id.donation_amount));
	}

	@Test
	public void aDonationOpensItsPaymentFromTheDonationSide() throws Exception {
		String memberId = AccountSummaryTest.login(server);
		AccountSummaryTest.supportAndDonate(server, memberId);
		// A second donation of 5 to fund 2 is paid out on its own.
		String donationId = donate(memberId, 2, 5);
		String paymentId = server.payOut(2);
		Activity detail = Robolectric.buildActivity(DetialByDonationActivity.class,
				new Intent().putExtra("memberId", memberId).putExtra("donationId", donationId)).setup().get();
		waitUntil(() -> text(detail, R.id.info_status).equals("已执行"));
		assertEquals("乡村学校图书角", text(detail, R.id.fund_title));
		assertEquals(paymentId, text(detail, R.id.payment_odd_number));
		click(detail, R.id.implete_show);
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(0, next.getIntExtra("tag", 1));

		Activity payment = Robolectric.buildActivity(PaymentByDonationActivity.class, next).setup().get();
		waitUntil(() -> text(side(payment, 0), R.id.payment_odd_number).equals(paymentId));
		assertEquals("5", text(side(payment, 0), R.id.text1));
		((ViewGroup) payment.findViewById(R.id.segment_control)).getChildAt(1).performClick();
		waitUntil(() -> side(payment, 1) != null && ((ListView) side(payment, 1).findViewById(R.id.lv)).getAdapter().getCount() == 1);
		assertEquals("5", row((ListView) side(payment, 1).findViewById(R.id.lv), 0, R.id.donation_amount));
	}

	@Test
	public void aSponsorsDonationShowsTheCampaignsSponsorsAndOpensThem() throws Exception {
		// No login or seeding happens here; the screen loads a sponsor record the stub server
		// holds under this donation id.
		Activity payment = Robolectric.buildActivity(PaymentByDonationActivity.class,
				new Intent().putExtra("donationId", "F1-support-1").putExtra("tag", 0)).setup().get();
		waitUntil(() -> text(side(payment, 0), R.id.payment_odd_number).equals("PR-2015-1225-0001-01"));
		((ViewGroup) payment.findViewById(R.id.segment_control)).getChildAt(1).performClick();
		// the three sponsors' logos load one by one
		waitUntil(() -> side(payment, 1) != null && ((ImageView) side(payment, 1).findViewById(R.id.iv_sponsor1)).getDrawable() != null
				&& ((ImageView) side(payment, 1).findViewById(R.id.iv_sponsor3)).getDrawable() != null);
		// A sponsor's donation shows the company block instead of the donor list.
		assertEquals(View.VISIBLE, side(payment, 1).findViewById(R.id.ll_company).getVisibility());
		assertEquals("山区儿童营养午餐", text(side(payment, 1), R.id.fund_title));
		side(payment, 1).findViewById(R.id.ll_sponsor).performClick();
		Intent sponsors = shadowOf(payment).getNextStartedActivity();
		assertEquals(SponsorActivity.class.getName(), sponsors.getComponent().getClassName());
		// Tapping the sponsor strip opens the sponsors of campaign 1.
		assertEquals(1, sponsors.getIntExtra("charityId", 0));
	}

	@Test
	public void aSwipeUpLoadsOlderRecordsAndATapDoesNot() throws Exception {
		String memberId = AccountSummaryTest.login(server);
		// The income is recorded without a campaign id, and the one donation to fund 1 falls in
		// the same second.
		server.call("charity/setMbrActivityCompleted.do", "{\"member_id\":\"" + memberId + "\",\"location_id\":\"L001\"}");
		donate(memberId, 1, 1);
		// pages go by time, to the second: the newer records come a second later, the list a second after them
		nextSecond();
		// Six donations a second later fill exactly the first page of six, leaving the two older
		// records for the next page.
		for (int i = 0; i < 6; i++) {
			donate(memberId, 3, 1);
		}
		nextSecond();
		AccountAmountActivity balance = Robolectric.buildActivity(AccountAmountActivity.class,
				new Intent().putExtra("memberId", memberId)).setup().get();
		ListView list = (ListView) balance.findViewById(R.id.lv);
		// Eight records exist, but the first page holds only the six newest.
		waitUntil(() -> list.getAdapter().getCount() == 6);

		// A touch without movement neither adds a footer nor loads more.
		swipe(list, 900, 900);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(6, list.getAdapter().getCount());
		swipe(list, 900, 100);
		// The upward swipe appends the older two: 6 + 2 = 8 rows, with the income last.
		waitUntil(() -> list.getAdapter().getCount() == 8);
		assertEquals("先天性心脏病患儿救助", row(list, 0, R.id.tv_company_name));
		assertEquals("山区儿童营养午餐", row(list, 6, R.id.tv_company_name));
		assertEquals("为山区孩子送午餐", row(list, 7, R.id.tv_company_name));
		swipe(list, 900, 100);
		// With nothing older left, a third swipe adds a footer as the ninth item, which ends up
		// with the all-loaded text.
		View footer = list.getAdapter().getView(8, null, list);
		assertNotNull(footer);
		waitUntil(() -> "已经加载全部数据".equals(text(footer, R.id.tv_footer)));

		// pulled down: the first page again, with the newest record
		donate(memberId, 4, 1);
		((PtrFrameLayout) balance.findViewById(R.id.refreshLayout)).autoRefresh(true);
		// The refresh animation runs on posted tasks and the clock; 25 steps of 100 ms give it 2.5
		// s to finish and start the reload.
		for (int i = 0; i < 25; i++) {
			runDueTasks();
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		}
		// The refresh brings back one page of six, now headed by the fund 4 donation made just
		// before.
		waitUntil(() -> list.getAdapter().getCount() == 6 && row(list, 0, R.id.tv_company_name).equals("留守儿童冬衣计划"));
	}

	@Test
	public void aPaymentShownAgainKeepsItsDigitsAndARecreatedScreenShowsOneSide() throws Exception {
		String memberId = AccountSummaryTest.login(server);
		AccountSummaryTest.supportAndDonate(server, memberId);
		String donationId = donate(memberId, 2, 5);
		String paymentId = server.payOut(2);
		ActivityController<PaymentByDonationActivity> controller = Robolectric.buildActivity(PaymentByDonationActivity.class,
				new Intent().putExtra("memberId", memberId).putExtra("donationId", donationId).putExtra("tag", 0)).setup();
		Activity payment = controller.get();
		waitUntil(() -> text(side(payment, 0), R.id.payment_odd_number).equals(paymentId));
		TextView digit = (TextView) side(payment, 0).findViewById(R.id.text1);
		// The shown amount is cleared by hand, and reattaching must write it again as 5.
		digit.setText("");
		reattach(payment);
		waitUntil(() -> "5".equals(digit.getText().toString()));

		// the screen made again (a turn of the device): the restored side, not a second one over it
		Activity again = controller.recreate().get();
		// After recreate, side 0 is the restored fragment rather than a new one added over it.
		waitUntil(() -> side(again, 0) != null && text(side(again, 0), R.id.payment_odd_number).equals(paymentId));
		// A single child proves no second side was stacked over the restored one.
		assertEquals(1, ((ViewGroup) again.findViewById(R.id.container)).getChildCount());

		// a fund's payment, by its donation decision: 4 and 1 paid out together
		String decisionId = donate(memberId, 1, 1);
		// The second fund 1 donation of 1 is paid out with the earlier 4, so the fund's payment
		// shows 4 + 1 = 5.
		server.payOut(1);
		Activity decision = Robolectric.buildActivity(PaymentByDonationActivity.class, new Intent().putExtra("tag", 1)
				.putExtra("fundId", 1).putExtra("fundDecisionId", decisionId)).setup().get();
		waitUntil(() -> text(side(decision, 0), R.id.text1).equals("5"));
		TextView decisionDigit = (TextView) side(decision, 0).findViewById(R.id.text1);
		decisionDigit.setText("");
		reattach(decision);
		waitUntil(() -> "5".equals(decisionDigit.getText().toString()));
	}

	@Test
	public void anUnansweredBalanceOrPaymentShowsTheFailedView() throws Exception {
		// the server knows no such member or donation: it answers without success
		AccountAmountActivity balance = Robolectric.buildActivity(AccountAmountActivity.class,
				new Intent().putExtra("memberId", "9999")).setup().get();
		// Member 9999 is unknown to the server, so its unsuccessful answer shows the failed-load
		// view.
		waitUntil(() -> balance.findViewById(R.id.rl_failed_load_root).getVisibility() == View.VISIBLE);

		Activity payment = Robolectric.buildActivity(PaymentByDonationActivity.class,
				new Intent().putExtra("memberId", "9999").putExtra("donationId", "none").putExtra("tag", 0)).setup().get();
		// The same failure shows on the recipient side and, once opened, on the source side.
		waitUntil(() -> side(payment, 0).findViewById(R.id.rl_failed_load_root).getVisibility() == View.VISIBLE);
		((ViewGroup) payment.findViewById(R.id.segment_control)).getChildAt(1).performClick();
		waitUntil(() -> side(payment, 1) != null
				&& side(payment, 1).findViewById(R.id.rl_failed_load_root).getVisibility() == View.VISIBLE);
	}
}
