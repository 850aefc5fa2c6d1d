/*
 * Tests the profile screen against the stub server. It edits the nickname, gender, birthday and
 * photo and saves them, checks the birthday range and a failed save, and goes through the password
 * and phone changes. openProfile waits until the member id field is filled, so every later step
 * acts on a loaded screen. popup and submit drive the dialogs the screen opens. pickBirthYear and
 * pickPhoto walk the picker popup and the album-then-crop results in the order the screen asks for
 * them, and saved values are read back with getMemberByID.
 */
package com.dratazo.shanwoxing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.common.fragment.AccountFragment;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

/** The profile: its changes saved, the password and the phone changed, and their checks. */
public class ProfileTest extends ServerTestBase {

	/** Opens the profile for the member and waits until it shows the member. */
	private static AccountInfoActivity openProfile(String memberId) throws Exception {
		AccountInfoActivity profile = Robolectric.buildActivity(AccountInfoActivity.class,
				new Intent().putExtra("memberId", memberId)).setup().get();
		// tv_vid is filled only from the server's answer, so it marks the end of loading.
		waitUntil(() -> text(profile, R.id.tv_vid).length() > 0);
		return profile;
	}

	/** The shown dialog that holds this view. */
	private static Dialog popup(int viewId) throws Exception {
		// The latest dialog can change, for example when the password check hands over to the
		// phone dialog, so this waits for one that is shown and holds the view.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(viewId) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Types into a popup's fields (ids and texts in turn), taps its button and waits for this toast. */
	private static void submit(Dialog popup, int button, String toast, Object... fields) throws Exception {
		// fields alternate an id and its text, so they must come in pairs. Fields left out keep
		// whatever the previous submit typed.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) popup.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		// Earlier toasts are cleared first, so the expected one has to come from this tap.
		ShadowToast.reset();
		popup.findViewById(button).performClick();
		// A null toast skips the wait; it is used where success moves on to another dialog instead
		// of showing a toast.
		if (toast != null) {
			waitForToast(toast);
		}
	}

	/** Taps the birthday row and turns the picker's year wheel by the given years. */
	private static void pickBirthYear(Activity profile, int yearsBack) {
		click(profile, R.id.ll_change_birthday);
		// The picker popup is shown after a short delay, so 200 ms are idled before reading it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(picker.isShowing());
		if (yearsBack > 0) {
			// The year container's first child is taken to be the wheel itself.
			NumberPicker year = (NumberPicker) ((ViewGroup) picker.getContentView().findViewById(R.id.year)).getChildAt(0);
			int old = year.getValue();
			year.setValue(old - yearsBack);
			// NumberPicker.setValue does not notify its listener, so the change callback is called
			// by hand with the old and new years.
			shadowOf(year).getOnValueChangeListener().onValueChange(year, old, old - yearsBack);
		}
		click(profile, R.id.complete);
	}

	/** Picks a photo from the album and crops it, as the picker and crop screens answer. */
	private static void pickPhoto(Activity profile) {
		click(profile, R.id.ll_change_photo);
		ArrayList<View> album = new ArrayList<>();
		// The album choice is found by the text on its button in the dialog.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(album, "从相册中选择", View.FIND_VIEWS_WITH_TEXT);
		album.get(0).performClick();
		ShadowActivity shadow = shadowOf(profile);
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The pick result returns an image URI, and the screen answers by asking for a crop.
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF3366CC);
		// The crop result carries a 250 by 250 bitmap in the data extra.
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
	}

	@Test
	public void profileChangesAreSavedAndReadBack() throws Exception {
		String memberId = AccountSummaryTest.login(server);
		// The account screen is opened first so that it can catch the broadcast sent on save.
		AccountFragment account = Robolectric.buildActivity(AccountFragment.class).setup().get();
		waitUntil(() -> text(account, R.id.tv_nickname).equals("小明"));
		AccountInfoActivity profile = openProfile(memberId);
		// The id, phone and birthday shown are the values the stub server gave the registered
		// member.
		assertEquals("10000001", text(profile, R.id.tv_vid));
		assertEquals("13800000001", text(profile, R.id.tv_phone_number));
		assertEquals("1990年01月01日", text(profile, R.id.tv_birthday));
		// The save bar stays hidden until something is edited.
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.ll_save_is_show).getVisibility());

		click(profile, R.id.tv_nickname);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.ll_save_is_show).getVisibility());
		((EditText) profile.findViewById(R.id.tv_nickname)).setText("小明明");
		click(profile, R.id.radioFemale);
		pickBirthYear(profile, 20);
		// The expected year is computed the same way: the current year minus the 20 turned back on
		// the wheel.
		int year = Calendar.getInstance().get(Calendar.YEAR) - 20;
		assertTrue(text(profile, R.id.tv_birthday).startsWith(year + "年"));
		pickPhoto(profile);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.ll_save_is_show).getVisibility());
		click(profile, R.id.rl_save);
		waitForToast("保存成功");
		// the save bar goes; a further change brings it back
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.ll_save_is_show).getVisibility());
		click(profile, R.id.tv_nickname);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.ll_save_is_show).getVisibility());

		// The saved record must hold the new nickname, gender f, a birthday in the chosen year and
		// an uploaded photo id.
		String saved = server.call("member/getMemberByID.do", "{\"member_id\":\"" + memberId + "\"}");
		assertTrue(saved, saved.contains("\"nickname\":\"小明明\"") && saved.contains("\"gender\":\"f\"")
				&& saved.contains("\"birthday\":\"" + year + "-") && saved.contains("\"photoId\":\"upload-"));
		// the summary refreshes on the broadcast, and a new profile screen reads the changes back
		waitUntil(() -> text(account, R.id.tv_nickname).equals("小明明")
				&& account.findViewById(R.id.iv_default_photo).getVisibility() == View.INVISIBLE);
		AccountInfoActivity again = openProfile(memberId);
		assertEquals("小明明", text(again, R.id.tv_nickname));
		assertTrue(text(again, R.id.tv_birthday).startsWith(year + "年"));
	}

	@Test
	public void birthdayOutsideTenToHundredAndAFailedSaveAreTold() throws Exception {
		String memberId = AccountSummaryTest.login(server);
		AccountInfoActivity profile = openProfile(memberId);
		// Confirming the picker without turning the wheel gives an age outside the range in the
		// test's name, so the save is refused and the stored birthday stays 1990-01-01.
		pickBirthYear(profile, 0);
		click(profile, R.id.rl_save);
		waitForToast("请核对输入日期");
		assertTrue(server.call("member/getMemberByID.do", "{\"member_id\":\"" + memberId + "\"}").contains("1990-01-01"));

		// a member the server doesn't know: the save fails, and with a photo picked the loading dialog goes too
		AccountInfoActivity unknown = Robolectric.buildActivity(AccountInfoActivity.class,
				new Intent().putExtra("memberId", "9999")).setup().get();
		// The screen for an unknown member shows the failed-load view but still lets the member
		// edit and save.
		waitUntil(() -> unknown.findViewById(R.id.rl_failed_load_root).getVisibility() == View.VISIBLE);
		// Thirty years back is inside the range, so the failure comes from the server's answer.
		pickBirthYear(unknown, 30);
		pickPhoto(unknown);
		click(unknown, R.id.rl_save);
		waitForToast("保存失败");
		Dialog loading = null;
		// The last loading dialog ever shown is kept, and it must be closed after the failed save.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof LoadingDialog) loading = d;
		}
		assertNotNull(loading);
		assertFalse(loading.isShowing());

		// a member who never gave a birthday: saving says so
		server.call("member/sendSMS.do", "{\"phone\":\"13800000003\",\"mbr_exist_check\":true}");
		// A new phone goes through the SMS check before it can register. The regex keeps only the
		// member_id value of the answer.
		server.call("member/validationSMS.do", "{\"phone_num\":\"13800000003\",\"sms_code\":\"" + server.outbox.lastCode("13800000003") + "\"}");
		String noBirthday = server.call("member/register.do", "{\"phone\":\"13800000003\",\"nickname\":\"小华\",\"pw\":\"x\"}")
				.replaceAll(".*\"member_id\":\"([^\"]+)\".*", "$1");
		AccountInfoActivity plain = openProfile(noBirthday);
		// A member registered without a birthday shows an empty birthday field.
		assertEquals("", text(plain, R.id.tv_birthday));
		// Tapping the nickname shows the save bar, so that save can be tapped without changing the
		// birthday.
		click(plain, R.id.tv_nickname);
		ShadowToast.reset();
		click(plain, R.id.rl_save);
		waitForToast("请核对输入日期");
	}

	@Test
	public void passwordIsChangedAndTheNewOneLogsIn() throws Exception {
		String memberId = AccountSummaryTest.login(server);
		AccountInfoActivity profile = openProfile(memberId);
		click(profile, R.id.reset_psw);
		Dialog psw = popup(R.id.old_psw);
		// The checks fire one at a time: empty fields, then 5 characters (fewer than 6), then a
		// mismatch, then a wrong old password, and last a valid change.
		submit(psw, R.id.rl_confirm, "请输入密码", R.id.old_psw, "", R.id.new_psw, "", R.id.confirm_psw, "");
		submit(psw, R.id.rl_confirm, "密码是6-18位", R.id.old_psw, "secret1", R.id.new_psw, "12345", R.id.confirm_psw, "12345");
		submit(psw, R.id.rl_confirm, "密码不一致", R.id.new_psw, "newpass1", R.id.confirm_psw, "newpass2");
		// The confirmation is set back to match newpass1, so only the old password is wrong.
		submit(psw, R.id.rl_confirm, "原密码错误", R.id.old_psw, "secret9", R.id.confirm_psw, "newpass1");
		submit(psw, R.id.rl_confirm, null, R.id.old_psw, "secret1");
		// A success dialog appears; its confirm button closes both it and the password dialog.
		popup(R.id.ll_confirm).findViewById(R.id.ll_confirm).performClick();
		assertFalse(psw.isShowing());

		// Logging in with the new password must reach the main screen.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		((EditText) login.findViewById(R.id.et_phone)).setText("13800000001");
		((EditText) login.findViewById(R.id.et_psw)).setText("newpass1");
		click(login, R.id.login);
		assertEquals(MainActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
	}

	@Test
	public void phoneIsChangedAfterThePasswordAndAnSmsCode() throws Exception {
		String memberId = AccountSummaryTest.login(server);
		server.register("13800000002", "secret2", "小红");
		AccountInfoActivity profile = openProfile(memberId);
		click(profile, R.id.reset_phone_number);
		Dialog confirm = popup(R.id.psw);
		// A short password and a wrong password are told apart by two different messages; only the
		// right one moves on to the phone dialog.
		submit(confirm, R.id.rl_confirm, "密码错误", R.id.psw, "123");
		submit(confirm, R.id.rl_confirm, "密码验证失败", R.id.psw, "secret9");
		submit(confirm, R.id.rl_confirm, null, R.id.psw, "secret1");
		Dialog phone = popup(R.id.phone_number);
		assertFalse(confirm.isShowing());

		// An empty or 5-digit number is refused, as is a number another member already holds.
		submit(phone, R.id.btn_verification, "请输入正确手机号", R.id.phone_number, "");
		submit(phone, R.id.btn_verification, "请输入正确手机号", R.id.phone_number, "12345");
		submit(phone, R.id.btn_verification, "该手机号已注册", R.id.phone_number, "13800000002");
		submit(phone, R.id.reset_phone_confirm, "请输入验证码", R.id.phone_number, "13900000001", R.id.verif_code, "");
		// the code is sent; meanwhile another member registers that phone
		phone.findViewById(R.id.btn_verification).performClick();
		waitUntil(() -> server.outbox.lastCode("13900000001") != null && !phone.findViewById(R.id.btn_verification).isEnabled());
		submit(phone, R.id.reset_phone_confirm, "验证码错误", R.id.verif_code, "abc");
		// Registering the number between sending the code and confirming makes even the right code
		// fail.
		server.register("13900000001", "secret3", "小刚");
		submit(phone, R.id.reset_phone_confirm, "更改手机号码失败", R.id.verif_code, server.outbox.lastCode("13900000001"));

		// Idling 31 s outlasts the countdown, which enables the button again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(phone.findViewById(R.id.btn_verification).isEnabled());
		submit(phone, R.id.btn_verification, null, R.id.phone_number, "13900000005");
		waitUntil(() -> server.outbox.lastCode("13900000005") != null && !phone.findViewById(R.id.btn_verification).isEnabled());
		// With a fresh number and its code the change succeeds: the profile shows the new number,
		// a confirm dialog appears and the server stores it.
		submit(phone, R.id.reset_phone_confirm, null, R.id.verif_code, server.outbox.lastCode("13900000005"));
		waitUntil(() -> text(profile, R.id.tv_phone_number).equals("13900000005"));
		assertNotNull(popup(R.id.ll_confirm));
		assertFalse(phone.isShowing());
		assertTrue(server.call("member/getMemberByID.do", "{\"member_id\":\"" + memberId + "\"}").contains("13900000005"));
	}
}
