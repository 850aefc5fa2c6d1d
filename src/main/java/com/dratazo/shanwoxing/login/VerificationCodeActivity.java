/*
 * Verifies the phone number passed in the "phone" extra by SMS during password recovery. The send
 * button posts a request for a code, and on a positive reply a SmsCountDownTimer starts on that
 * button. The continue button posts the typed code, and a positive reply opens FindPswActivity
 * with the phone number the server returned. Request codes double as handler message types, so
 * MSG_START_COUNTDOWN and MSG_CODE_WRONG each tag a request and also name the handler case it
 * leads to.
 */
package com.dratazo.shanwoxing.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.PhoneActionResponse;
import com.dratazo.shanwoxing.common.model2.PhoneRequestResponse;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.SmsCountDownTimer;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity is both the click listener and the ResponseCallback for its own requests.
 */
public class VerificationCodeActivity extends Activity implements
		OnClickListener, ResponseCallback {

	private InputMethodManager inputManager;// 获取软键盘管理类

	private Intent intent;

	// 是否正在进行网络请求
	private boolean requesting = false;

	// 网络请求参数序列化器
	private Gson requestEncoder = new Gson();

	/**
	 * Each value serves as a handler msg.what, and two of them also serve as request codes.
	 */
	private static final int MSG_NETWORK_ERROR = 0;
	private static final int MSG_START_COUNTDOWN = 10;
	private static final int MSG_SEND_CODE_FAILED = 20;
	private static final int MSG_CODE_WRONG = 30;

	private TextView phoneText;
	private String phone;
	/**
	 * Taken from the server replies. It is the number passed on to FindPswActivity, not the one
	 * typed or shown.
	 */
	private String resolvedPhone;
	private EditText codeEdit;
	private String code;
	private Button sendCodeButton;
	private Button continueButton;// 短信按钮，继续修改密码按钮
	private TextView goLoginText;// 直接去登录文字
	private ImageView deleteButton;

	// 加载等待框
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification_code);
		// 获取软键盘管理类
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		intent = getIntent();

		// 获取电话号码
		phone = intent.getStringExtra("phone");

		// 加载等待框
		loadingDialog = new LoadingDialog(VerificationCodeActivity.this);

		phoneText = findViewById(R.id.et_phone);
		continueButton = findViewById(R.id.btn_continue);
		goLoginText = findViewById(R.id.tv_goLogin);
		codeEdit = findViewById(R.id.et_verification);
		sendCodeButton = findViewById(R.id.btn_verification);
		deleteButton = findViewById(R.id.iv_delete);
		phoneText.setText(phone);
		continueButton.setOnClickListener(this);
		sendCodeButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.iv_delete:
				// The delete icon goes back to LoginActivity and closes this screen.
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.btn_continue: {
				// The number is read from the displayed TextView, which onCreate filled from the
				// intent extra.
				String phoneNum = phoneText.getText().toString().trim();
				code = codeEdit.getText().toString().trim();
				if (code.isEmpty()) {
					Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT)
							.show();
				} else {
					// Ignores the tap while a request is pending. The flag is cleared in onSuccess
					// or onFailure.
					if (!requesting) {
						loadingDialog.showLoading();
						requesting = true;
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("phone_num", phoneNum);
						params.put("sms_code", code);

						// 计算JSON参数
						String jsonParams = requestEncoder.toJson(params);

						// 以字符串方式传输JSON数据，而不是以键值对的形式传输
						RequestBody body = RequestBody.create(AppConstants.jsonMediaType, jsonParams);

						// MSG_CODE_WRONG tags the validation request. Its reply is parsed as
						// PhoneActionResponse.
						ApiClient.getInstance().post("https://api.sample-service.example/AdminService/member/validationSMS.do",
								VerificationCodeActivity.this, body, MSG_CODE_WRONG,VerificationCodeActivity.this,PhoneActionResponse.class);

					}
				}
				break;
			}
			case R.id.btn_verification: {
				// The TextView is cleared before each send attempt.
				goLoginText.setText("");
				String phoneNum = phoneText.getText().toString().trim();
				// Set first so that checkNetwork can clear it. Afterwards, false means at least
				// one network reported CONNECTED. With none connected it stays true and the else
				// branch runs.
				requesting = true;
				checkNetwork();
				if (!requesting) {
					loadingDialog.showLoading();
					requesting = true;
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("phone", phoneNum);
					params.put("mbr_exist_check", false);

					// 计算JSON参数
					String jsonParams = requestEncoder.toJson(params);

					// 以字符串方式传输JSON数据，而不是以键值对的形式传输
					RequestBody body = RequestBody.create(AppConstants.jsonMediaType, jsonParams);

					ApiClient.getInstance().post("https://api.sample-service.example/AdminService/member/sendSMS.do",
							VerificationCodeActivity.this, body,
							MSG_START_COUNTDOWN,
							VerificationCodeActivity.this, PhoneRequestResponse.class);

				} else {
					// Called with MSG_NETWORK_ERROR (0) as the status code.
					SystemUtils.showServerStatusDialog(
							VerificationCodeActivity.this,
							MSG_NETWORK_ERROR);
				}

				break;
			}
			default:
				break;
		}
	}

	// 有已连接的网络时把 requesting 置为 false
	private void checkNetwork() {
		// Writes its answer into requesting instead of returning it.
		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] networks = connectionManager.getAllNetworkInfo();
		// Every entry is scanned, and a single connected network is enough to clear the flag.
		for (NetworkInfo network : networks) {
			if (network.getState() == NetworkInfo.State.CONNECTED) {
				requesting = false;
			}
		}

	}

	/**
	 * A new timer is created for each successful send.
	 */
	private SmsCountDownTimer countDownTimer;

	@Override
	public void onSuccess(int requestType, Object result) {

		switch (requestType) {
			case MSG_START_COUNTDOWN:
				loadingDialog.hideLoading();
				requesting = false;
				PhoneRequestResponse phoneRequestResponse = (PhoneRequestResponse) result;
				// Both success and result.requestResult must be true to start the countdown.
				// Either one false shows the failure message.
				if (phoneRequestResponse.success) {
					resolvedPhone = phoneRequestResponse.result.phoneNum;
					if (phoneRequestResponse.result.requestResult) {
						handler.sendEmptyMessage(MSG_START_COUNTDOWN);
					} else {
						handler.sendEmptyMessage(MSG_SEND_CODE_FAILED);
					}
				} else {
					handler.sendEmptyMessage(MSG_SEND_CODE_FAILED);
				}
				break;
			case MSG_CODE_WRONG:
				loadingDialog.hideLoading();
				requesting = false;
				PhoneActionResponse phoneActionResponse = (PhoneActionResponse) result;
				// Navigation happens only when success and result.action are both true. Any other
				// reply shows the wrong-code toast.
				if (phoneActionResponse.success) {
					if (phoneActionResponse.result.action) {
						resolvedPhone = phoneActionResponse.result.phoneNum;

						Intent findIntent = new Intent(VerificationCodeActivity.this,
								FindPswActivity.class);
						findIntent.putExtra("phone", resolvedPhone);
						startActivity(findIntent);
						finish();

					} else {
						handler.sendEmptyMessage(MSG_CODE_WRONG);
					}
				} else {
					handler.sendEmptyMessage(MSG_CODE_WRONG);
				}
				break;

		}

	}

	@Override
	public void onFailure(int errorCode, int requestType) {
		// Unlike onSuccess, the loading box is hidden directly here before the error code is
		// posted.
		loadingDialog.hideLoading();
		requesting = false;
		Message message = new Message();
		message.what = MSG_NETWORK_ERROR;
		message.obj = errorCode;
		handler.sendMessage(message);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_NETWORK_ERROR:
					int errorCode = (Integer) msg.obj;
					SystemUtils.showServerStatusDialog(
							VerificationCodeActivity.this, errorCode);

					break;
				case MSG_START_COUNTDOWN:
					// A 30000 ms run with 1000 ms ticks gives 30 ticks, and the timer is given the
					// send button.
					countDownTimer = new SmsCountDownTimer(
							VerificationCodeActivity.this, 30000L, 1000L, sendCodeButton);
					countDownTimer.start();
					break;
				case MSG_SEND_CODE_FAILED:
					LoadingDialog.showMessage(
							VerificationCodeActivity.this, true, false, "获取验证码失败");
					break;
				case MSG_CODE_WRONG:
					Toast.makeText(VerificationCodeActivity.this, "验证码不正确",
							Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On a touch-down that reaches the activity, the soft keyboard is hidden if a focused view
		// with a window token exists.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (VerificationCodeActivity.this.getCurrentFocus() != null) {
				if (VerificationCodeActivity.this.getCurrentFocus()
						.getWindowToken() != null) {
					inputManager.hideSoftInputFromWindow(
							VerificationCodeActivity.this.getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
