/*
 * First step of password recovery: the user enters a phone number and the text of a captcha image.
 * When the number passes the format check and the text matches the current captcha code, ignoring
 * case, the phone is passed to VerificationCodeActivity and this screen finishes. expectedCode is
 * read again after every createBitmap, so it always matches the image on screen.
 */
package com.dratazo.shanwoxing.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.widget.CaptchaProvider;

public class ForgetPswActivity extends Activity implements View.OnClickListener {

	private EditText phoneInput;
	private EditText confirmInput;
	private RelativeLayout changeLayout;
	private TextView changeText;
	private Button continueButton;
	private ImageView deleteButton;
	private ImageView codeImage;
	/**
	 * Holds the code of the captcha on screen. It is read after each createBitmap, so a refresh
	 * makes the old code invalid.
	 */
	private String expectedCode;
	private InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_psw);

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		phoneInput = findViewById(R.id.et_phone);
		confirmInput = findViewById(R.id.et_confirm);
		changeLayout = findViewById(R.id.rl_change);
		continueButton = findViewById(R.id.btn_continue);
		codeImage = findViewById(R.id.iv_confirm_code);
		deleteButton = findViewById(R.id.iv_delete);

		codeImage.setImageBitmap(CaptchaProvider.getInstance().createBitmap());
		changeText = findViewById(R.id.tv_change);
		changeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		changeLayout.setOnClickListener(this);
		continueButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		// Read after createBitmap, so the code belongs to the bitmap just shown.
		expectedCode = CaptchaProvider.getInstance().getCode();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_delete:
			startActivity(new Intent(ForgetPswActivity.this, LoginActivity.class));
			finish();
			break;
		case R.id.btn_continue:
			submitPhone();
			break;
		case R.id.rl_change:
			// Tapping the change area draws a new image and replaces the expected code.
			codeImage.setImageBitmap(CaptchaProvider.getInstance().createBitmap());
			expectedCode = CaptchaProvider.getInstance().getCode();
			break;
		}
	}

	private void submitPhone() {
		String phone = phoneInput.getText().toString().trim();
		String confirmation = confirmInput.getText().toString().trim();
		Intent intent;
		if (phone == null || phone.isEmpty()) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!DateUtils.isPhoneNumber(phone)) {
			Toast.makeText(this, "请核对手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		// Matching ignores case; for example, typing "ab3x" matches "AB3X". A wrong code keeps the
		// user on this screen and leaves the captcha unchanged.
		if (confirmation.equalsIgnoreCase(expectedCode)) {
			intent = new Intent(this, VerificationCodeActivity.class);
			intent.putExtra("phone", phone);
			startActivity(intent);
			finish();
		} else {
			Toast.makeText(this, "验证码不正确", Toast.LENGTH_SHORT).show();
			return;
		}

	}

	/**
	 * A press on an area that no view handled hides the soft keyboard, as on the password screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.getCurrentFocus() != null) {
				if (this.getCurrentFocus().getWindowToken() != null) {
					inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
