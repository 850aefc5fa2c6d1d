/*
 * Tests the login screen against the test server, by 11-digit phone number and by 8-digit member
 * number. Its static login and loginOpensMain helpers are public so other tests can reuse them.
 * After a login, the test checks the "config" preferences and the member id that AppDataDao
 * stores. It also covers the form's refusal toasts, unknown accounts, the register and
 * forgot-password links, and the double back press that leaves the app.
 */
package com.dratazo.shanwoxing.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.system.ToastUtil;
import com.dratazo.shanwoxing.register.RegisterPhoneActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class LoginActivityTest extends ServerTestBase {

	/** Types the account and password on a new login screen and taps login. */
	public static LoginActivity login(String account, String password) {
		// A new screen for each call, so repeated logins in one test do not share field state.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		((EditText) activity.findViewById(R.id.et_phone)).setText(account);
		((EditText) activity.findViewById(R.id.et_psw)).setText(password);
		// A new screen for each call, so repeated logins in one test do not share field state.
		ShadowToast.reset();
		// intents that earlier steps started are not this login's
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		// The click returns before the server answers; callers wait for a toast or for a started
		// screen.
		click(activity, R.id.login);
		return activity;
	}

	/** Logs in and waits for the main screen. */
	public static void loginOpensMain(String account, String password) throws Exception {
		LoginActivity activity = login(account, password);
		// waitForStarted is needed because the main screen opens only after the server's answer.
		assertEquals(MainActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	private static SharedPreferences config() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
	}

	@Test
	public void loginByPhoneStoresTheMemberAndOpensMain() throws Exception {
		// register returns the new member's id, which must match the id the app stored after
		// login.
		String memberId = server.register("13800000001", "secret1", "小明");
		loginOpensMain("13800000001", "secret1");
		assertTrue(config().getBoolean("isLogin", false));
		// The default is true, so a false result proves a false value was actually stored.
		assertFalse(config().getBoolean("isWechat", true));
		assertEquals(memberId, new AppDataDao(RuntimeEnvironment.getApplication()).getValue("member_id"));
	}

	@Test
	public void loginByMemberNumberStoresTheMemberAndOpensMain() throws Exception {
		server.register("13800000001", "secret1", "小明");
		String memberId = server.register("13800000002", "secret2", "小红");
		// The second registration is reached as member number 10000002, and the first as 10000001
		// in wrongPasswordIsRefused.
		loginOpensMain("10000002", "secret2");
		assertTrue(config().getBoolean("isLogin", false));
		assertEquals(memberId, new AppDataDao(RuntimeEnvironment.getApplication()).getValue("member_id"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		server.register("13800000001", "secret1", "小明");
		LoginActivity byPhone = login("13800000001", "secret9");
		waitForToast("密码错误");
		LoginActivity byNumber = login("10000001", "secret9");
		waitForToast("密码错误");
		assertNull(shadowOf(byPhone).getNextStartedActivity());
		assertNull(shadowOf(byNumber).getNextStartedActivity());
		// Neither refused login set the logged-in flag.
		assertFalse(config().getBoolean("isLogin", false));
	}

	@Test
	public void formChecksAndUnknownAccounts() throws Exception {
		// Each row holds an account, a password and the toast. Empty, 10 digits and an 11-digit
		// number starting with 2 all fail the account format, and the last row fails only for the
		// empty password.
		String[][] cases = {
				{"", "secret1", "请输入11位手机号或8位会员号"},
				{"1380000000", "secret1", "请输入11位手机号或8位会员号"},
				{"23800000001", "secret1", "请输入11位手机号或8位会员号"},
				{"13800000001", "", "请输入密码"},
		};
		for (String[] c : cases) {
			LoginActivity activity = login(c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
		// A well-formed but unregistered phone reaches the server, so this toast is awaited rather
		// than read at once.
		login("13800000009", "secret1");
		waitForToast("该手机号不存在");
		login("10000009", "secret1");
		waitForToast("该会员号不存在");
	}

	@Test
	public void linksOpenTheirScreensAndBackTwiceLeaves() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		click(activity, R.id.rl_register);
		assertEquals(RegisterPhoneActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		click(activity, R.id.rl_forget_psw);
		assertEquals(ForgetPswActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// a back press left over from another test's screen must not count
		Field pending = ToastUtil.class.getDeclaredField("exitPending");
		pending.setAccessible(true);
		pending.set(null, false);
		activity.onBackPressed();
		assertEquals("再次点击退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Leaving starts an intent whose first category is HOME.
		assertEquals(Intent.CATEGORY_HOME, shadowOf(activity).getNextStartedActivity().getCategories().iterator().next());
	}
}
