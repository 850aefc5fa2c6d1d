/*
 * Tests the account screen in Robolectric against a stub server. login stores a registered member
 * the way the app reads it, and supportAndDonate records activity for that member on the server.
 * openAccount reaches the account screen through the main screen's tab and waits until its data
 * has loaded. Both tests call login first, so the screen has a member id to load. The two static
 * helpers are also used by the other account tests.
 */
package com.dratazo.shanwoxing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.fragment.AccountFragment;
import com.dratazo.shanwoxing.common.model.KeyValue;
import com.dratazo.shanwoxing.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The account tab: its figures, its rows, and log off. */
public class AccountSummaryTest extends ServerTestBase {

	/** Registers a member and keeps it logged in as LoginActivity stores it; its member id. */
	static String login(StubServer server) throws Exception {
		// register returns the new member's id, and the screens later read it back from the store
		// under member_id.
		String memberId = server.register("13800000001", "secret1", "小明");
		Context app = RuntimeEnvironment.getApplication();
		// The id and the isLogin flag are kept in two places, the data store and the config
		// preferences, and both are seeded. commit writes synchronously, so an activity built
		// right after sees the flag.
		new AppDataDao(app).insert(new KeyValue("member_id", memberId));
		app.getSharedPreferences("config", 0).edit().putBoolean("isLogin", true).commit();
		return memberId;
	}

	/** What the other screens record: a support of campaign 1, 10 from sponsor place L001, 4 donated to fund 1. */
	static void supportAndDonate(StubServer server, String memberId) throws Exception {
		// The three calls record a support, an income of 10 at place L001 and a donation of 4, in
		// that order.
		server.call("charity/setCharityCompleted.do", "{\"member_id\":\"" + memberId
				+ "\",\"camp_id\":1,\"action_type\":1,\"action_content\":\"A\"}");
		server.call("charity/setMbrActivityCompleted.do", "{\"member_id\":\"" + memberId
				+ "\",\"d_camp_id\":1,\"location_id\":\"L001\"}");
		server.call("charityfund/donationChoice.do", "{\"member_id\":\"" + memberId
				+ "\",\"fund_id\":1,\"donation_amount\":4}");
	}

	/** Opens the account tab from the main screen and waits for its figures. */
	private static AccountFragment openAccount() throws Exception {
		// The tab click only records the start of the account screen, so the screen is then built
		// by hand from the recorded intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		click(main, R.id.ll_5);
		Intent intent = waitForStarted(main);
		assertEquals(AccountFragment.class.getName(), intent.getComponent().getClassName());
		AccountFragment account = Robolectric.buildActivity(AccountFragment.class, intent).setup().get();
		// A non-empty nickname is taken as the sign that the server's answer has been shown.
		waitUntil(() -> text(account, R.id.tv_nickname).length() > 0);
		return account;
	}

	@Test
	public void summaryShowsTheFiguresAfterASupportAndADonation() throws Exception {
		String memberId = login(server);
		supportAndDonate(server, memberId);
		AccountFragment account = openAccount();
		assertEquals("小明", text(account, R.id.tv_nickname));
		// Worked figures: income 10 minus donated 4 leaves the balance of 6, and the single
		// support call gives 1.
		assertEquals("10", text(account, R.id.tv_donations));
		assertEquals("4", text(account, R.id.tv_donate_money));
		assertEquals("6", text(account, R.id.tv_account_amount));
		assertEquals("1", text(account, R.id.tv_support_activities));

		// another donation elsewhere: the "updateaccount" broadcast reloads the figures
		server.call("charityfund/donationChoice.do", "{\"member_id\":\"" + memberId + "\",\"fund_id\":2,\"donation_amount\":1}");
		// After a further donation of 1 elsewhere, the update broadcast makes the screen reload:
		// the balance falls from 6 to 5 and the donated total rises from 4 to 5.
		account.sendBroadcast(new Intent(AccountFragment.updateAction));
		waitUntil(() -> text(account, R.id.tv_account_amount).equals("5"));
		assertEquals("5", text(account, R.id.tv_donate_money));

		// rows and screens are parallel arrays, so the i-th row must start the i-th screen. Two
		// pairs of rows share a target screen.
		int[] rows = {R.id.rl_photo, R.id.ll_account_amount, R.id.account_amount, R.id.ll_support_activities,
				R.id.my_activities, R.id.help, R.id.setting, R.id.about_app, R.id.about_us};
		@SuppressWarnings("unchecked")
		Class<? extends Activity>[] screens = new Class[] {AccountInfoActivity.class, AccountAmountActivity.class, AccountAmountActivity.class,
				MyActivitiesActivity.class, MyActivitiesActivity.class, HelpActivity.class, SettingActivity.class,
				AboutAppActivity.class, AboutUsActivity.class};
		for (int i = 0; i < rows.length; i++) {
			click(account, rows[i]);
			Intent next = shadowOf(account).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// The help and the two about screens are not given the member id, so the extra is
			// checked only for the others.
			if (screens[i] != HelpActivity.class && screens[i] != AboutAppActivity.class && screens[i] != AboutUsActivity.class) {
				assertEquals(memberId, next.getStringExtra("memberId"));
			}
			// Building each started screen checks that it sets up from the intent it was handed.
			Robolectric.buildActivity(screens[i], next).setup();
		}
		click(account, R.id.donation_record);
		// The donation record row starts nothing and answers with a toast instead.
		assertNull(shadowOf(account).getNextStartedActivity());
		waitForToast("本功能暂未开放，敬请期待");
	}

	@Test
	public void logOffAsksThenClearsTheLoginAndOpensLogin() throws Exception {
		login(server);
		AccountFragment account = openAccount();
		click(account, R.id.btn_exit);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定注销并退出吗?", shadowOf(ask).getMessage().toString());
		// The negative button only closes the dialog, and the screen stays open.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(account.isFinishing());

		click(account, R.id.btn_exit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the positive button logs off, and it starts the login screen and finishes the
		// account screen.
		Intent next = waitForStarted(account);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(account.isFinishing());
		Context app = RuntimeEnvironment.getApplication();
		// The default passed to getBoolean is true, so this passes only if false was actually
		// stored.
		assertFalse(app.getSharedPreferences("config", 0).getBoolean("isLogin", true));
		assertEquals("", new AppDataDao(app).getValue("member_id"));
	}
}
