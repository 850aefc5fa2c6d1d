/*
 * Walks the forgot-password flow through three screens against the test server, then checks logins
 * with the old and the new password. The flow screens are phone plus image code, SMS code, and new
 * password. Each later screen is started from the intent that the one before it recorded, so the
 * "phone" extra is checked at every hop. The other tests start one screen directly with a
 * hand-built intent and check its refusal toasts one by one.
 */
package com.dratazo.shanwoxing.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.common.model2.PhoneActionResponse;
import com.dratazo.shanwoxing.common.model2.PhoneRequestResponse;
import com.dratazo.shanwoxing.common.widget.CaptchaProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ForgotPasswordTest extends ServerTestBase {

	/**
	 * Eleven digits, so it passes the phone format check; it is registered in the full-flow test
	 * and handed on as the "phone" extra.
	 */
	private static final String PHONE = "13800000001";

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks and waits for this toast (shown anew). */
	private static void clickForToast(Activity activity, int id, String toast) throws Exception {
		// Without the reset, a matching toast from an earlier click could satisfy the wait before
		// this click's toast appears.
		ShadowToast.reset();
		click(activity, id);
		waitForToast(toast);
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views exist and can be
	 * clicked at once.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static Intent withPhone(String phone) {
		return new Intent().putExtra("phone", phone);
	}

	@Test
	public void forgottenPasswordIsResetAndTheNewOneLogsIn() throws Exception {
		// The account exists with a known old password, so the final logins can show that the old
		// one is refused after the reset.
		server.register(PHONE, "oldpass1", "小明");

		ForgetPswActivity forget = start(ForgetPswActivity.class, new Intent());
		type(forget, R.id.et_phone, PHONE);
		// The provider's current code is typed in lower case, so this step passes only if the
		// screen accepts it in that case.
		type(forget, R.id.et_confirm, CaptchaProvider.getInstance().getCode().toLowerCase());
		click(forget, R.id.btn_continue);
		// getNextStartedActivity removes the intent it returns, so it is read once and reused
		// below.
		Intent next = shadowOf(forget).getNextStartedActivity();
		assertEquals(VerificationCodeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(PHONE, next.getStringExtra("phone"));

		VerificationCodeActivity verify = start(VerificationCodeActivity.class, next);
		final Button send = (Button) verify.findViewById(R.id.btn_verification);
		click(verify, R.id.btn_verification);
		// The send goes through the server, so the test waits for the button to disable, which
		// marks the start of the countdown.
		waitUntil(() -> !send.isEnabled());
		assertEquals("30秒后重发", send.getText().toString());
		// The code is the one the server actually issued for this phone, read from its outbox.
		type(verify, R.id.et_verification, server.outbox.lastCode(PHONE));
		click(verify, R.id.btn_continue);
		next = waitForStarted(verify);
		assertEquals(FindPswActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(PHONE, next.getStringExtra("phone"));

		FindPswActivity find = start(FindPswActivity.class, next);
		type(find, R.id.et_psw, "newpass1");
		type(find, R.id.et_confirm_psw, "newpass1");
		click(find, R.id.btn_continue);
		// Requiring ll_confirm in the latest dialog makes sure the wait ends on the confirmation
		// popup and not on another dialog.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.ll_confirm) != null);
		Dialog popup = ShadowDialog.getLatestDialog();
		popup.findViewById(R.id.ll_confirm).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(find).getNextStartedActivity().getComponent().getClassName());
		assertTrue(find.isFinishing());

		// Only the toast is awaited here; no started activity shows that the old password no
		// longer logs in.
		LoginActivity old = LoginActivityTest.login(PHONE, "oldpass1");
		waitForToast("密码错误");
		assertNull(shadowOf(old).getNextStartedActivity());
		LoginActivityTest.loginOpensMain(PHONE, "newpass1");
	}

	@Test
	public void phoneAndImageCodeChecks() throws Exception {
		ForgetPswActivity forget = start(ForgetPswActivity.class, new Intent());
		String first = CaptchaProvider.getInstance().getCode();
		clickForToast(forget, R.id.btn_continue, "请输入手机号");
		type(forget, R.id.et_phone, "1380000");
		clickForToast(forget, R.id.btn_continue, "请核对手机号");
		type(forget, R.id.et_phone, PHONE);
		// The guess always differs from the current code: for example, "abce" is typed if the code
		// is "abcd", and "abcd" is typed otherwise.
		type(forget, R.id.et_confirm, first.equals("abcd") ? "abce" : "abcd");
		clickForToast(forget, R.id.btn_continue, "验证码不正确");

		// a new image: the old code no longer passes, the new one does
		click(forget, R.id.rl_change);
		// Tapping rl_change replaced the image, so the provider now returns a different code.
		String second = CaptchaProvider.getInstance().getCode();
		assertNotEquals(first, second);
		type(forget, R.id.et_confirm, first);
		clickForToast(forget, R.id.btn_continue, "验证码不正确");
		type(forget, R.id.et_confirm, second);
		// The correct new code passes without a toast to wait for, and the next intent carries the
		// phone.
		click(forget, R.id.btn_continue);
		assertEquals(PHONE, shadowOf(forget).getNextStartedActivity().getStringExtra("phone"));
	}

	@Test
	public void smsCodeIsRefusedWhenWrongOrSentToAnotherPhone() throws Exception {
		VerificationCodeActivity verify = start(VerificationCodeActivity.class, withPhone(PHONE));
		final Button send = (Button) verify.findViewById(R.id.btn_verification);
		// The empty code is refused before any send has happened.
		clickForToast(verify, R.id.btn_continue, "请输入验证码");

		click(verify, R.id.btn_verification);
		waitUntil(() -> !send.isEnabled());
		String code = server.outbox.lastCode(PHONE);
		// This is the same trick as the image code: "000001" is typed if the issued code is
		// "000000", so the typed code is always wrong.
		type(verify, R.id.et_verification, code.equals("000000") ? "000001" : "000000");
		clickForToast(verify, R.id.btn_continue, "验证码不正确");

		// a code sent to another phone
		server.call("member/sendSMS.do", "{\"phone\":\"13800000002\",\"mbr_exist_check\":false}");
		type(verify, R.id.et_verification, server.outbox.lastCode("13800000002"));
		clickForToast(verify, R.id.btn_continue, "验证码不正确");
		assertNull(shadowOf(verify).getNextStartedActivity());

		// the countdown ends and the button may send again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(send.isEnabled());

		// the server refuses to send: the failure is said and no countdown starts
		VerificationCodeActivity bad = start(VerificationCodeActivity.class, withPhone("12345"));
		Button badSend = (Button) bad.findViewById(R.id.btn_verification);
		clickForToast(bad, R.id.btn_verification, "获取验证码失败");
		assertTrue(badSend.isEnabled());
		assertFalse(badSend.getText().toString().contains("秒"));

		// answers without success, as ApiClient hands them on: the failure is said for the send and the check
		ShadowToast.reset();
		// onSuccess is called directly with a response whose success is false; request code 10
		// must give the send-failure toast and 30 the check-failure toast.
		bad.onSuccess(10, new Gson().fromJson("{\"success\":false}", PhoneRequestResponse.class));
		waitForToast("获取验证码失败");
		ShadowToast.reset();
		bad.onSuccess(30, new Gson().fromJson("{\"success\":false}", PhoneActionResponse.class));
		waitForToast("验证码不正确");
		assertNull(shadowOf(bad).getNextStartedActivity());
	}

	@Test
	public void newPasswordChecks() throws Exception {
		FindPswActivity find = start(FindPswActivity.class, withPhone(PHONE));
		// Each row holds a password, its confirmation and the expected toast. The 19-character row
		// has an empty confirmation yet gets the length toast, so length is checked before the
		// confirmation.
		String[][] cases = {
				{"", "", "请设置密码"},
				{"12345", "12345", "密码长度为6-18位"},
				{"1234567890123456789", "", "密码长度为6-18位"},
				{"123456", "", "请确认密码"},
				{"123456", "123457", "密码不一致"},
		};
		for (String[] c : cases) {
			type(find, R.id.et_psw, c[0]);
			type(find, R.id.et_confirm_psw, c[1]);
			// The toast is read right after the click with no wait, so these checks must run at
			// once on the click.
			ShadowToast.reset();
			click(find, R.id.btn_continue);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// No case starts another screen.
		assertNull(shadowOf(find).getNextStartedActivity());
	}
}
