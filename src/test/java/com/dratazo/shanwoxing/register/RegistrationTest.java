/*
 * Walks the multi-screen registration flow: phone with SMS code, nickname, password, birthday,
 * gender, photo, and account creation. It then logs in with both the phone and the vid the new
 * account shows. Robolectric only records startActivity, so each screen is started by hand from
 * the intent the previous one started, and that intent's extras carry the data along. Helpers type
 * text, click and wait for toasts, read the code from the test server's outbox, turn the birthday
 * picker's year wheel, and choose the camera in the photo dialog. The other tests check each
 * screen's rejections and the camera and crop result paths, including recreation.
 */
package com.dratazo.shanwoxing.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.common.system.EncryptUtils;
import com.dratazo.shanwoxing.login.LoginActivity;
import com.dratazo.shanwoxing.login.LoginActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

public class RegistrationTest extends ServerTestBase {

	/**
	 * Not registered beforehand, so the full flow can register it.
	 */
	private static final String PHONE = "13900000001";

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * setup runs the activity through create, start and resume.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Clicks and waits for this toast (shown anew). */
	private static void clickForToast(Activity activity, int id, String toast) throws Exception {
		// Without the reset, a same-text toast from an earlier click would satisfy the wait.
		ShadowToast.reset();
		click(activity, id);
		waitForToast(toast);
	}

	/** The next screen the activity opened, checked to be of this type. */
	private static Intent next(Activity activity, Class<?> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Asks for a code and waits until the button counts down. */
	private static void sendCode(Activity activity, String phone) throws Exception {
		type(activity, R.id.et_phone, phone);
		final Button send = (Button) activity.findViewById(R.id.btn_verification);
		click(activity, R.id.btn_verification);
		// The button is disabled while the countdown runs, and starts with the 30-second text.
		waitUntil(() -> !send.isEnabled());
		assertEquals("30秒后重发", send.getText().toString());
	}

	/** The birthday screen once its picker has opened. */
	private static RegisterBirthdayActivity birthdayScreen(Intent intent) {
		RegisterBirthdayActivity activity = start(RegisterBirthdayActivity.class, intent);
		// The picker popup opens from posted work, so the looper is advanced 100 ms before
		// turnYear looks for it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity;
	}

	/** Turns the picker's year wheel to this year, as the user scrolls it. */
	private static void turnYear(int year) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// the wheel's own NumberPicker
		NumberPicker picker = (NumberPicker) ((ViewGroup) popup.getContentView().findViewById(R.id.year)).getChildAt(0);
		int old = picker.getValue();
		// The wheel's value is the year minus 1900; for example, 1990 gives 90.
		// NumberPicker.setValue doesn't notify the listener, so the listener is then called by
		// hand as a scroll would call it.
		picker.setValue(year - 1900);
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, picker.getValue());
	}

	/** Opens the photo picker and chooses the camera; gives the camera's intent. */
	private static Intent takePhoto(RegisterPhotoActivity photo) {
		click(photo, R.id.iv_photo);
		ArrayList<View> found = new ArrayList<>();
		// The photo dialog's options are found by their text; the camera one is clicked.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "拍照",
				View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		return camera;
	}

	@Test
	public void registrationThroughEveryStepMakesAMemberWhoLogsIn() throws Exception {
		RegisterPhoneActivity phoneStep = start(RegisterPhoneActivity.class, new Intent());
		sendCode(phoneStep, PHONE);
		type(phoneStep, R.id.et_verification, server.outbox.lastCode(PHONE));
		// Cleared so that a toast count of 0 afterwards shows the continue step raised no error.
		ShadowToast.reset();
		click(phoneStep, R.id.btn_continue);
		// The continue check waits on the server, so the started screen is polled for rather than
		// read at once.
		Intent intent = waitForStarted(phoneStep);
		assertEquals(RegisterNameActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, ShadowToast.shownToastCount());

		RegisterNameActivity nameStep = start(RegisterNameActivity.class, intent);
		type(nameStep, R.id.et_nickname, "小红");
		click(nameStep, R.id.btn_continue);
		RegisterPswActivity pswStep = start(RegisterPswActivity.class, next(nameStep, RegisterPswActivity.class));
		type(pswStep, R.id.et_psw, "secret1");
		type(pswStep, R.id.et_confirm_psw, "secret1");
		click(pswStep, R.id.btn_continue);
		intent = next(pswStep, RegisterBirthdayActivity.class);
		// The password travels to the next screen only in encrypted form, in the "pw" extra.
		assertEquals(EncryptUtils.encrypt("secret1"), intent.getStringExtra("pw"));

		RegisterBirthdayActivity birthdayStep = birthdayScreen(intent);
		turnYear(1990);
		click(birthdayStep, R.id.btn_continue);
		RegisterGenderActivity genderStep = start(RegisterGenderActivity.class,
				next(birthdayStep, RegisterGenderActivity.class));
		// Choosing women must reach the server as gender "f".
		click(genderStep, R.id.iv_women);
		RegisterPhotoActivity photoStep = start(RegisterPhotoActivity.class, next(genderStep, RegisterPhotoActivity.class));

		// a photo from the album, cropped
		click(photoStep, R.id.iv_photo);
		ArrayList<View> found = new ArrayList<>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "从相册中选择",
				View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		ShadowActivity shadow = shadowOf(photoStep);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The album returns a content URI, and the screen must send that same URI to the crop
		// action. The crop result then hands back a 250×250 bitmap in "data".
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/7")));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.parse("content://media/images/7"), crop.getData());
		Bitmap cropped = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		final CreateAccountActivity create = start(CreateAccountActivity.class, next(photoStep, CreateAccountActivity.class));
		// The login button appears once the account exists. A fresh server gives this first member
		// vid 10000001 and member id 1001, as the assertions expect.
		waitUntil(() -> create.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE);
		String vid = text(create, R.id.tv_vid);
		assertEquals("10000001", vid);
		String member = server.call("member/getMemberByID.do", "{\"member_id\":\"1001\"}");
		// Only the birthday year is checked, since the month and day come from today's date.
		assertTrue(member, member.contains("\"nickname\":\"小红\"") && member.contains("\"gender\":\"f\"")
				&& member.contains("\"phoneNum\":\"" + PHONE + "\"") && member.contains("\"birthday\":\"1990-")
				&& member.contains("\"photoId\":\"upload-"));
		click(create, R.id.btn_login);
		next(create, LoginActivity.class);

		// The new member can log in by phone and by vid with the same password.
		LoginActivityTest.loginOpensMain(PHONE, "secret1");
		LoginActivityTest.loginOpensMain(vid, "secret1");
	}

	@Test
	public void phoneStepChecksAndSmsCodeRules() throws Exception {
		// Registered beforehand so that asking for a code for this phone is refused.
		server.register("13900000002", "secret1", "小明");
		RegisterPhoneActivity activity = start(RegisterPhoneActivity.class, new Intent());
		clickForToast(activity, R.id.btn_verification, "请输入正确手机号");
		// A six-digit number is not a valid phone.
		type(activity, R.id.et_phone, "139000");
		clickForToast(activity, R.id.btn_verification, "请输入正确手机号");

		// a registered phone gets no code
		type(activity, R.id.et_phone, "13900000002");
		clickForToast(activity, R.id.btn_verification, "该手机号已注册");
		// Exactly one code for that phone shows the refused request added none.
		assertEquals(1, server.outbox.codes("13900000002").size());

		type(activity, R.id.et_phone, "");
		clickForToast(activity, R.id.btn_continue, "请输入正确手机号");
		type(activity, R.id.et_phone, PHONE);
		clickForToast(activity, R.id.btn_continue, "请输入验证码");
		// no code sent to this phone yet
		type(activity, R.id.et_verification, "123456");
		// PHONE has had no code sent, so any typed code is refused with the phone message.
		clickForToast(activity, R.id.btn_continue, "请输入正确手机号");

		sendCode(activity, PHONE);
		String code = server.outbox.lastCode(PHONE);
		// Picks a six-digit code sure to differ from the real one.
		type(activity, R.id.et_verification, code.equals("000000") ? "000001" : "000000");
		clickForToast(activity, R.id.btn_continue, "验证码错误");
		// the code was sent to another phone than the one typed now
		type(activity, R.id.et_phone, "13900000003");
		// The real code typed with a different phone is refused, so a code only counts for the
		// phone it was sent to.
		type(activity, R.id.et_verification, code);
		clickForToast(activity, R.id.btn_continue, "请输入正确手机号");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void nameAndPasswordChecks() throws Exception {
		RegisterNameActivity name = start(RegisterNameActivity.class, new Intent().putExtra("phone", PHONE));
		// A name of only spaces counts as empty. The next name is 21 characters, over the length
		// limit.
		type(name, R.id.et_nickname, "   ");
		clickForToast(name, R.id.btn_continue, "请输入姓名");
		type(name, R.id.et_nickname, "一二三四五六七八九十一二三四五六七八九十一");
		clickForToast(name, R.id.btn_continue, "超出长度限制");
		assertNull(shadowOf(name).getNextStartedActivity());

		RegisterPswActivity psw = start(RegisterPswActivity.class, new Intent());
		// Each case is password, confirmation, expected toast, and expected tv_display text.
		String[][] cases = {
				{"", "", "请设置密码", "请设置密码"},
				{"12345", "12345", "密码长度为6-18位", "密码位数不正确,请重新输入"},
				{"123456", "", "请确认密码", "请确认密码"},
				{"123456", "654321", "密码不一致", "密码不一致"},
		};
		for (String[] c : cases) {
			type(psw, R.id.et_psw, c[0]);
			type(psw, R.id.et_confirm_psw, c[1]);
			clickForToast(psw, R.id.btn_continue, c[2]);
			assertEquals(c[3], text(psw, R.id.tv_display));
		}
		assertNull(shadowOf(psw).getNextStartedActivity());
	}

	@Test
	public void birthdayAgeCheckAndPhotoStepPaths() throws Exception {
		Calendar today = Calendar.getInstance();
		int thisYear = today.get(Calendar.YEAR);
		RegisterBirthdayActivity birthday = birthdayScreen(new Intent());
		// The picker keeps today's month and day, so only the year changes. Nine years old is
		// refused, 101 is refused, and exactly 100 is accepted.
		turnYear(thisYear - 9);
		assertEquals((thisYear - 9) + "年" + (today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DAY_OF_MONTH) + "日",
				text(birthday, R.id.tv_birthday));
		clickForToast(birthday, R.id.btn_continue, "请核对输入日期");
		turnYear(thisYear - 101);
		clickForToast(birthday, R.id.btn_continue, "请核对输入日期");
		assertNull(shadowOf(birthday).getNextStartedActivity());
		turnYear(thisYear - 100);
		click(birthday, R.id.btn_continue);
		// The birthday extra is formatted as year-month-day with midnight.
		assertEquals(String.format("%d-%02d-%02d 00:00:00", thisYear - 100, today.get(Calendar.MONTH) + 1,
				today.get(Calendar.DAY_OF_MONTH)),
				next(birthday, RegisterGenderActivity.class).getStringExtra("birthday"));

		// a photo from the camera goes to the crop; skipping goes on without a picture
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RegisterPhotoActivity photo = start(RegisterPhotoActivity.class, new Intent().putExtra("gender", "n"));
		Intent camera = takePhoto(photo);
		ShadowActivity shadow = shadowOf(photo);
		// The camera result carries no data, so the crop must use the URI the camera intent gave
		// as EXTRA_OUTPUT.
		shadow.receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
		// Skipping goes on with the gender extra and no bitmap extra.
		click(photo, R.id.btn_ignore);
		Intent create = next(photo, CreateAccountActivity.class);
		assertEquals("n", create.getStringExtra("gender"));
		assertNull(create.getParcelableExtra("bitmap"));
	}

	@Test
	public void cameraCancelledCropsNothingAndAPhotoTakenWhileTheScreenWasRecreatedIsCropped() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<RegisterPhotoActivity> controller = Robolectric.buildActivity(RegisterPhotoActivity.class,
				new Intent().putExtra("gender", "m")).setup();
		Intent camera = takePhoto(controller.get());
		// A cancelled camera result must start no crop.
		shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

		camera = takePhoto(controller.get());
		// The result arrives at the recreated instance, which must still crop the output URI the
		// earlier instance handed the camera.
		controller.recreate();
		shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
	}
}
