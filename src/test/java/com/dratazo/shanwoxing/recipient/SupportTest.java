/*
 * Runs SupportActivity for fund 2 against the test server. openSupport registers a member, marks
 * an activity at L003 completed, stores member_id through AppDataDao so the screen acts as that
 * member, and starts the screen. pay clicks the pay button and waits for a dialog holding a given
 * view. tv_donation_amount marks the donation-done popup, and tv_account_amount marks the
 * short-balance popup. balance and fundTotal ask the server directly through answer, so the tests
 * check both what the popups show and what the server recorded.
 */
package com.dratazo.shanwoxing.recipient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.account.AccountAmountActivity;
import com.dratazo.shanwoxing.account.DetialByDecisionActivity;
import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.model.KeyValue;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SupportTest extends ServerTestBase {

	/**
	 * Set by openSupport; balance and the decision check use it.
	 */
	private String memberId;
	private SupportActivity support;

	/** A logged-in member whose balance is 20 (a sponsor's pay for a support), on the donation screen of fund 2. */
	private void openSupport() throws Exception {
		// Fixed phone and nickname; the popup later shows this nickname.
		memberId = server.register("13800000015", "secret1", "小青");
		server.call("charity/setMbrActivityCompleted.do", "{\"member_id\":\"" + memberId + "\",\"location_id\":\"L003\"}");
		new AppDataDao(RuntimeEnvironment.getApplication()).insert(new KeyValue("member_id", memberId));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SupportActivity.class)
				.putExtra("fundId", 2).putExtra("fundTitle", "乡村学校图书角");
		support = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
	}

	/**
	 * Parses the server's reply as JSON and returns its "result" object.
	 */
	private JsonObject answer(String route, String json) throws Exception {
		return JsonParser.parseString(server.call(route, json)).getAsJsonObject().getAsJsonObject("result");
	}

	private String balance() throws Exception {
		return answer("member/getMbrAccBalanceByMbrID.do", "{\"member_id\":\"" + memberId + "\"}").get("accBalance").getAsString();
	}

	private String fundTotal() throws Exception {
		return answer("charityfund/getFundAndHistoryByID.do", "{\"fund_id\":2}").get("fundTotal").getAsString();
	}

	/** Pays the amount shown and waits for the popup with this view. */
	private Dialog pay(final int popupViewId) throws Exception {
		click(support, R.id.btn_pay);
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Both popups are dialogs, so the view id is what tells the wanted one from a loading
			// dialog or an earlier popup.
			return d != null && d.isShowing() && d.findViewById(popupViewId) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void donationGoesThroughFromTheBalance() throws Exception {
		openSupport();
		// Fund 2 starts at 10100, the same total its row shows in the recipient list.
		assertEquals("10100", fundTotal());
		// This preset fills the amount field with 10.
		click(support, R.id.rl_1);
		assertEquals("10", text(support, R.id.et_amount));
		Dialog popup = pay(R.id.tv_donation_amount);
		assertEquals("10", text(popup, R.id.tv_donation_amount));
		assertEquals("小青", text(popup, R.id.tv_name));
		// 20 − 10 leaves a balance of 10, and the fund rises from 10100 to 10110.
		assertEquals("10", balance());
		assertEquals("10110", fundTotal());

		// The popup's pay link opens the decision detail with fundDecisionId. The server's record
		// for that id must name this member and fund.
		popup.findViewById(R.id.ll_go_pay).performClick();
		Intent next = shadowOf(support).getNextStartedActivity();
		assertEquals(DetialByDecisionActivity.class.getName(), next.getComponent().getClassName());
		JsonObject decision = answer("member/getDetailByDecisionId.do",
				"{\"fund_decision_id\":\"" + next.getStringExtra("fundDecisionId") + "\"}");
		assertEquals(memberId, decision.get("memberId").getAsString());
		assertEquals("乡村学校图书角", decision.get("fundTitle").getAsString());

		// a second donation shows its own amount
		((EditText) support.findViewById(R.id.et_amount)).setText("2");
		// A second donation of 2 leaves 10 − 2 = 8, and the fund reaches 10112.
		popup = pay(R.id.tv_donation_amount);
		assertEquals("2", text(popup, R.id.tv_donation_amount));
		assertEquals("8", balance());
		assertEquals("10112", fundTotal());
	}

	@Test
	public void shortBalanceAndBadAmounts() throws Exception {
		openSupport();
		// amounts that are not money are refused before anything is sent
		EditText amount = (EditText) support.findViewById(R.id.et_amount);
		// Empty, zero, non-numeric and fractional amounts each give the invalid-amount toast. The
		// toast is reset so the next case can't pass on the previous toast.
		for (String bad : new String[] {"", "0", "abc", "2.5"}) {
			amount.setText(bad);
			click(support, R.id.btn_pay);
			assertEquals("请输入有效的金额", ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}

		// This preset exceeds the balance of 20, so the short-balance popup shows 20 and nothing
		// moves on the server.
		click(support, R.id.rl_6);
		Dialog popup = pay(R.id.tv_account_amount);
		assertEquals("20", text(popup, R.id.tv_account_amount));
		assertEquals("20", balance());
		assertEquals("10100", fundTotal());
		popup.findViewById(R.id.popup_iv_delete).performClick();

		// after a donation the short-balance popup shows the balance left
		click(support, R.id.rl_2);
		// The rl_2 preset spends the whole 20 (20 − 20 = 0). The rl_1 preset of 10 then exceeds 0,
		// so the short-balance popup shows 0.
		pay(R.id.tv_donation_amount).dismiss();
		click(support, R.id.rl_1);
		popup = pay(R.id.tv_account_amount);
		assertEquals("0", text(popup, R.id.tv_account_amount));
		// The top-up link opens AccountAmountActivity with this member's id and clears the amount
		// field.
		popup.findViewById(R.id.ll_go_amount).performClick();
		Intent next = shadowOf(support).getNextStartedActivity();
		assertEquals(AccountAmountActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(memberId, next.getStringExtra("memberId"));
		assertTrue(text(support, R.id.et_amount).isEmpty());
	}

	@Test
	public void payingAsAMemberTheServerDoesNotKnowEndsTheLoading() throws Exception {
		// No registration here, so the server doesn't know this member_id and its pay request
		// fails.
		new AppDataDao(RuntimeEnvironment.getApplication()).insert(new KeyValue("member_id", "M-none"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SupportActivity.class)
				.putExtra("fundId", 2).putExtra("fundTitle", "乡村学校图书角");
		support = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
		click(support, R.id.rl_1);
		click(support, R.id.btn_pay);
		final Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof LoadingDialog);
		// The loading dialog must close even though the payment failed.
		waitUntil(() -> !loading.isShowing());
	}
}
