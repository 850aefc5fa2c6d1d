/*
 * Second step of password recovery: the user sets a new password for the phone number passed in
 * the "phone" extra. onClick checks both inputs and calls resetPassword, which posts the encrypted
 * password with a timestamp-bound code. The resetting flag lets only one request be in flight;
 * both callbacks clear it, hide the loading dialog and post a message to handler. handler then
 * shows a toast for a failure reason, a server status dialog for a network error, or a success
 * popup whose confirm button returns to LoginActivity.
 */
package com.dratazo.shanwoxing.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.UpdateCheckResponse;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.EncryptUtils;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.PopupDialog;

import java.util.HashMap;
import java.util.Map;

public class FindPswActivity extends Activity implements View.OnClickListener, ResponseCallback {

	private EditText pswInput;
	private EditText confirmInput;
	private Button continueButton;
	private Intent intent;
	private String phone;
	private RelativeLayout changeLayout;
	private TextView changeText;
	private LoadingDialog loadingDialog;
	private PopupDialog popupDialog;
	private InputMethodManager inputMethodManager;

	private String newPassword;
	private String confirmPassword;
	/**
	 * Set before the request and cleared in both callbacks, so repeated taps while a reset is
	 * pending do nothing.
	 */
	private boolean resetting = false;
	private static final int RESET_REQUEST_CODE = 10;
	private ImageView deleteButton;
	private Gson encoder = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_psw);
		
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		intent = getIntent();
		phone = intent.getStringExtra("phone");
		loadingDialog = new LoadingDialog(FindPswActivity.this);
		pswInput = findViewById(R.id.et_psw);
		confirmInput = findViewById(R.id.et_confirm_psw);
		continueButton = findViewById(R.id.btn_continue);
		deleteButton = findViewById(R.id.iv_delete);
		deleteButton.setOnClickListener(this);
		continueButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_delete:
			// Leaving returns to LoginActivity and finishes this screen, so Back does not come
			// back here.
			startActivity(new Intent(FindPswActivity.this, LoginActivity.class));
			finish();
			break;
		case R.id.btn_continue:
			// Both inputs are trimmed before checking, so surrounding spaces never decide whether
			// the two passwords match.
			newPassword = pswInput.getText().toString().trim();
			confirmPassword = confirmInput.getText().toString().trim();
			if (newPassword == null || newPassword.isEmpty()) {
				Toast.makeText(this, "请设置密码", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!DateUtils.isValidPassword(newPassword)) {
				Toast.makeText(this, "密码长度为6-18位", Toast.LENGTH_SHORT).show();
				return;
			}
			if (confirmPassword == null || confirmPassword.isEmpty()) {
				Toast.makeText(this, "请确认密码", Toast.LENGTH_SHORT).show();
				return;
			}
			// A request starts only when both fields are equal and none is pending; otherwise the
			// user gets a mismatch toast.
			if (confirmPassword.equals(newPassword)) {
				if (resetting == false) {
					resetting = true;
					resetPassword();
				}
			} else {
				Toast.makeText(this, "密码不一致", Toast.LENGTH_SHORT).show();
			}

			break;
		}
	}

	private void resetPassword() {
		loadingDialog.showLoading();
		// The time is read once so that create_time and the encrypted code are built from the same
		// value.
		String time = DateUtils.getCurrentTime();
		String pswEncrypt = EncryptUtils.encrypt(newPassword);
		// The code is encrypt(encrypt(password) + time), which ties the sent password to the
		// create_time sent beside it.
		String timeEncrypt = EncryptUtils.encrypt(pswEncrypt + time);
		Map<String, Object> resetMap = new HashMap<>();
		resetMap.put("phone", phone);
		resetMap.put("encrypted_code", timeEncrypt);
		resetMap.put("create_time", time);
		resetMap.put("new_password", pswEncrypt);
		String parameters = encoder.toJson(resetMap);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, parameters);
		ApiClient.getInstance().post("https://api.service.example/AdminService/member/resetPwd.do", this, body,
				RESET_REQUEST_CODE, this, UpdateCheckResponse.class);
	}

	@Override
	public void onSuccess(int requestCode, Object response) {
		switch (requestCode) {
		case RESET_REQUEST_CODE:
			// The flag and the loading dialog are reset first, so every reply, good or bad,
			// unlocks the button.
			resetting = false;
			loadingDialog.hideLoading();
			UpdateCheckResponse resetResponse = (UpdateCheckResponse) response;
			// If success is false, nothing is shown apart from the hidden loading dialog. If it is
			// true, update chooses between the success popup and the reason path.
			if (resetResponse.success) {
				if (resetResponse.result.update) {
					handler.sendEmptyMessage(300);
				}

				else {
					String reason = resetResponse.result.reason;
					Message msg = new Message();
					msg.what = 100;
					msg.obj = reason;
					handler.sendMessage(msg);
					break;
				}
			}
			break;
		}
	}

	@Override
	public void onFailure(int errorCode, int requestCode) {
		loadingDialog.hideLoading();
		resetting = false;
		Message msg = new Message();
		msg.what = 200;
		msg.obj = errorCode;
		handler.sendMessage(msg);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				// The reason string is parsed as an integer; "1", "2" and "3" each get their own
				// toast, and any other number is silently ignored.
				switch (Integer.parseInt((String) msg.obj)) {
				case 1:
					Toast.makeText(FindPswActivity.this, "incorrect password", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(FindPswActivity.this, "mobile number not exist", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(FindPswActivity.this, "invalid member account", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				break;
			case 300:
				showSuccessPopup();
				break;
			case 200:
				// onFailure stored the error code as an Integer, which is unboxed here.
				int code = (int) msg.obj;
				SystemUtils.showServerStatusDialog(FindPswActivity.this, code);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The popup and its confirm listener are built once and reused on later calls. The width is
	 * set after show to the screen width minus ScreenUtil.dpToPx(this, 30), with the height
	 * wrapped.
	 */
	private void showSuccessPopup() {
		if (popupDialog == null) {
			popupDialog = new PopupDialog.Builder(this)
					.setView(LayoutInflater.from(this).inflate(R.layout.view_popup_modify_psw, null)).create();

			popupDialog.findViewById(R.id.ll_confirm).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(FindPswActivity.this, LoginActivity.class));
					popupDialog.dismiss();
					finish();
				}
			});
		}
		popupDialog.show();
		popupDialog.getWindow().setLayout(ScreenUtil.getScreenWidth(this) - ScreenUtil.dpToPx(this, 30.0F),
				LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Only touches that no view consumed reach this method; a press there hides the soft keyboard
	 * from the focused view.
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
