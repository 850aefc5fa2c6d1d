/*
 * Signs a member in by phone number or by member number and, on success, opens MainActivity. A tap
 * on the login button checks the input and posts a JSON login request through ApiClient, tagged
 * with a request code and the class to parse the reply into; ApiClient then calls back onSuccess
 * or onFailure with that code. onSuccess writes the isLogin/isWechat flags to the "config"
 * preferences and stores the returned member id in AppDataDao. Dialogs and error messages go
 * through the handler. The requesting flag is set before each post and cleared in every callback
 * branch.
 */
package com.dratazo.shanwoxing.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMServiceFactory;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model.KeyValue;
import com.dratazo.shanwoxing.common.model2.LoginResponse;
import com.dratazo.shanwoxing.common.model2.MemberNickResponse;
import com.dratazo.shanwoxing.common.model2.ResultFlagResponse;
import com.dratazo.shanwoxing.common.model2.UserInfoResponse;
import com.dratazo.shanwoxing.common.system.BitmapFileSaver;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.EncryptUtils;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.system.ToastUtil;
import com.dratazo.shanwoxing.register.RegisterPhoneActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is both the click listener for its own views and the ResponseCallback passed to
 * ApiClient, so every request's result comes back here and is routed by its request code.
 */
public class LoginActivity extends Activity implements OnClickListener, ResponseCallback {

	/**
	 * Points at the latest instance created, set in onCreate; nothing in this class resets it.
	 */
	public static LoginActivity current = null;

	private InputMethodManager inputManager;// 获取软键盘管理类

	// 是否正在进行网络请求
	private boolean requesting = false;

	/**
	 * The "config" preferences: clientId is read from it, and isLogin and isWechat are written to
	 * it after a successful login.
	 */
	private SharedPreferences prefs;

	private AppDataDao memberStore;
	/**
	 * Read once in onCreate. It only decides whether the stored member_id row is updated or
	 * inserted, and it is not refreshed after a store.
	 */
	private String memberId;
	private String pushClientId;

	private EditText phoneEdit;// 手机号，密码
	private EditText passwordEdit;
	private RelativeLayout registerLayout;// 注册账号，忘记密码，微信登录
	private RelativeLayout forgetPswLayout;
	private RelativeLayout weixinLayout;
	private Button loginButton;
	private String phone;
	private String password;
	private String encryptedPassword;
	/**
	 * Set on each login tap. It is sent as "time" and also mixed into encryptedPassword, so both
	 * carry the same value.
	 */
	private String timestamp;
	private String sessionToken;

	// 分享SDK
	private UMSocialService socialService = UMServiceFactory.getUMSocialService("com.umeng.login");

	// 加载等待框
	private LoadingDialog loadingDialog;

	/**
	 * Filled by the PHOTO_DECODE branch. If it is non-null when the member response arrives, it is
	 * saved to photoFile and uploaded.
	 */
	private Bitmap wechatPhoto;

	private File photoFile;

	// 网络请求参数序列化器
	private Gson requestEncoder = new Gson();

	/**
	 * These codes are handler message types (msg.what). Apart from PHOTO_DECODE, which onSuccess
	 * takes as a request type, they are not request codes.
	 */
	private static final int TOAST_MSG = 0;
	private static final int PSW_LOGIN_ERROR = 40;
	private static final int PHOTO_DECODE = 30;
	private static final int DISMISS_DIALOG = 60;
	private static final int PHONE_LOGIN_ERROR = 80;

	/**
	 * Request codes given to ApiClient.post and switched on in onSuccess. They must differ from
	 * one another, since each selects both the branch and the cast of the result.
	 */
	private static final int VID_LOGIN_REQ = 10;
	private static final int WECHAT_LOGIN_REQ = 20;
	private static final int PHOTO_UPLOAD_REQ = 50;
	private static final int LOGIN_REQ = 70;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// 设置系统标题栏颜色
		SystemUtils.setStatusBarColor(LoginActivity.this, LoginActivity.this.getResources().getColor(R.color.bg5_blue));
		// Publishes this instance through the static field.
		current = this;
		// 加载等待框
		loadingDialog = new LoadingDialog(LoginActivity.this);
		// 获取Preferences
		prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
		// 获取推送ID
		pushClientId = prefs.getString("clientId", "");
		// 获取软键盘管理类
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 初始化本地存储
		memberStore = new AppDataDao(this);
		// Null or empty means no member_id row exists yet. The success branches use this to choose
		// insert over update.
		memberId = memberStore.getValue("member_id");

		// 登录组件的相关初始化
		phoneEdit = findViewById(R.id.et_phone);
		passwordEdit = findViewById(R.id.et_psw);
		registerLayout = findViewById(R.id.rl_register);
		forgetPswLayout = findViewById(R.id.rl_forget_psw);
		weixinLayout = findViewById(R.id.weiXin_login);
		loginButton = findViewById(R.id.login);

		// One listener serves all four views and dispatches on the view id.
		loginButton.setOnClickListener(this);
		registerLayout.setOnClickListener(this);
		forgetPswLayout.setOnClickListener(this);
		weixinLayout.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login:
				phone = phoneEdit.getText().toString().trim();
				password = passwordEdit.getText().toString().trim();
				timestamp = DateUtils.getCurrentTime();
				// The password is encrypted, the timestamp is appended, and the result is
				// encrypted again. For "abc" at time T, that is encrypt(encrypt("abc") + T). This
				// runs before validation, so it runs even for empty input.
				encryptedPassword = EncryptUtils.encrypt(EncryptUtils.encrypt(password) + timestamp);
				// Checks run in order: empty phone, empty password, isPhoneNumber, then
				// isMemberId. The first match wins, so input passing both format checks goes the
				// phone route.
				if (phone.isEmpty()) {
					Toast.makeText(this, "请输入11位手机号或8位会员号", Toast.LENGTH_SHORT).show();
				} else {
					if (password.isEmpty()) {
						Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
					} else {
						if (DateUtils.isPhoneNumber(phone)) {
							// While a request is in flight, further taps do nothing. The loading
							// box appears only when a request is actually sent.
							if (!requesting) {
								loadingDialog.showLoading();
								loginByPhone();
							}
						} else {
							if (DateUtils.isMemberId(phone)) {
								if (!requesting) {
									loadingDialog.showLoading();
									loginByMemberId();
								}
							} else {
								Toast.makeText(this, "请输入11位手机号或8位会员号", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
				break;
			case R.id.rl_forget_psw:
				Intent intentForget = new Intent(this, ForgetPswActivity.class);
				startActivity(intentForget);
				break;
			case R.id.rl_register:
				Intent intentRegister = new Intent(this, RegisterPhoneActivity.class);
				startActivity(intentRegister);
				break;
			case R.id.weiXin_login:

				// The weiXin_login view opens RegisterPhoneActivity with extra "tag" set to 1,
				// while the register view opens it with no extra.
				Intent intent = new Intent(this, RegisterPhoneActivity.class);
				intent.putExtra("tag", 1);
				startActivity(intent);

				break;
			default:
				break;
		}
	}

	// 电话号码登录
	private void loginByPhone() {
		// Cleared again in the LOGIN_REQ branch of onSuccess or in onFailure.
		requesting = true;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		params.put("pw", encryptedPassword);
		params.put("time", timestamp);
		params.put("notification_token", pushClientId);
		params.put("platform", 2);

		// 计算JSON参数
		String jsonParams = requestEncoder.toJson(params);

		// 以字符串方式传输JSON数据，而不是以键值对的形式传输
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, jsonParams);

		// LOGIN_REQ selects the phone branch in onSuccess, and LoginResponse.class is the type the
		// reply is parsed into.
		ApiClient.getInstance().post("https://api.sample-service.example/AdminService/member/login.do", LoginActivity.this, body, LOGIN_REQ, LoginActivity.this, LoginResponse.class);
	}

	// 会员号登录
	private void loginByMemberId() {
		requesting = true;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("m_id", phone);
		params.put("pw", encryptedPassword);
		params.put("time", timestamp);
		params.put("notification_token", pushClientId);
		params.put("platform", 2);
		// 计算JSON参数
		String jsonParams = requestEncoder.toJson(params);
		// 以字符串方式传输JSON数据，而不是以键值对的形式传输
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, jsonParams);

		// Same body as the phone login except the key m_id. The reply is parsed as
		// UserInfoResponse and handled under VID_LOGIN_REQ.
		ApiClient.getInstance().post("https://api.sample-service.example/AdminService/member/vidLogin.do", LoginActivity.this,
				body, VID_LOGIN_REQ, LoginActivity.this, UserInfoResponse.class);

	}


	@Override
	public void onSuccess(int requestType, Object result) {

		switch (requestType) {
			case PHOTO_DECODE:
				byte[] resultArray = (byte[]) result;
				// decodeByteArray returns null for bytes it cannot decode. wechatPhoto then stays
				// null and the later upload is skipped in favour of going straight to
				// MainActivity.
				wechatPhoto = BitmapFactory.decodeByteArray(resultArray, 0, resultArray.length);
				if (wechatPhoto != null) {
				}

				break;
			case PHOTO_UPLOAD_REQ:
				// Only a non-null reply with success set leaves the screen. Otherwise the activity
				// stays open with nothing shown.
				requesting = false;
				ResultFlagResponse flagResponse = (ResultFlagResponse) result;
				if (flagResponse != null && flagResponse.success) {
					// 跳转进入应用首页
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				}

				break;
			case WECHAT_LOGIN_REQ:
				requesting = false;

				MemberNickResponse memberResponse = (MemberNickResponse) result;

				// Posted before the reply is inspected, so the loading box is hidden whatever the
				// outcome.
				handler.sendEmptyMessage(DISMISS_DIALOG);

				if (memberResponse != null) {
					if (memberResponse.success) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("isLogin", true);
						editor.putBoolean("isWechat", true);
						editor.commit();
						String newMemberId = memberResponse.result.memberId;

						// 将会员号存入本地存储
						if (memberId != null && !memberId.isEmpty()) {
							memberStore
									.updateValue(
											"member_id",
											new KeyValue("member_id",
													newMemberId));
						} else {
							memberStore.insert(new KeyValue(
									"member_id", newMemberId));
						}

						// 如果有微信头像，上传微信头像
						if (wechatPhoto != null) {
							requesting = true;
							// The bitmap is written to a file first because the multipart part is
							// built from a File.
							photoFile = BitmapFileSaver.saveBitmap("wechatphoto",
									wechatPhoto);

							RequestBody photoBody = RequestBody.create(
									MediaType.parse("application/octet-stream"),
									photoFile);

							// A form with two parts: member_id as a plain text part and the saved
							// photo as the file part. Its success is handled under
							// PHOTO_UPLOAD_REQ.
							RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
									.addPart(Headers.of("Content-Disposition", "form-data; name=\"member_id\""),
											RequestBody.create(null, newMemberId))
									.addPart(Headers.of("Content-Disposition", "form-data; name=\"uploadFormElement\"; filename =\"userphoto.jpg\""),
											photoBody).build();

							ApiClient.getInstance().post("https://api.sample-service.example/AdminService/photo/upload.do",
									LoginActivity.this, body, PHOTO_UPLOAD_REQ,
									LoginActivity.this, ResultFlagResponse.class);


						} else {
							// 跳转进入应用首页
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						}

					} else {
						// 显示登录失败原因
						String reason = memberResponse.reason;
						// The reason string goes to the handler as PSW_LOGIN_ERROR, which parses
						// it as a number.
						Message msg = new Message();
						msg.what = PSW_LOGIN_ERROR;
						msg.obj = reason;
						handler.sendMessage(msg);
					}
				}

				break;
			case LOGIN_REQ:
				requesting = false;

				LoginResponse loginResult = (LoginResponse) result;

				// 使等待框不可见
				handler.sendEmptyMessage(DISMISS_DIALOG);

				// Both the outer success flag and result.login_success must be true. Anything else
				// shows the reason through PHONE_LOGIN_ERROR.
				if (loginResult.success && loginResult.result.login_success) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("isLogin", true);
					editor.putBoolean("isWechat", false);
					editor.commit();
					// For phone login the id comes from the nested member_info, unlike the
					// member-number reply, where it is result.id.
					String newMemberId = loginResult.result.member_info.id;


					// 将会员号存入本地存储
					if (memberId != null && !memberId.isEmpty()) {
						memberStore.updateValue("member_id", new KeyValue("member_id", newMemberId));
					} else {
						memberStore.insert(new KeyValue("member_id", newMemberId));
					}
					// 进入应用首页
					Intent intent = new Intent(LoginActivity.this,MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					// 显示登录失败原因
					String reason = loginResult.reason;
					Message msg = new Message();
					// PHONE_LOGIN_ERROR uses phone-number wording for codes 2 and 3, where
					// PSW_LOGIN_ERROR uses member-number wording.
					msg.what = PHONE_LOGIN_ERROR;
					msg.obj = reason;
					handler.sendMessage(msg);
				}

				break;
			case VID_LOGIN_REQ:
				requesting = false;

				UserInfoResponse infoResponse = (UserInfoResponse) result;

				// 使等待框不可见
				handler.sendEmptyMessage(DISMISS_DIALOG);

				// Only the outer success flag is checked for member-number login.
				if (infoResponse.success) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("isLogin", true);
					editor.putBoolean("isWechat", false);
					editor.commit();
					String newMemberId = infoResponse.result.id;

					// 将会员号存入本地存储
					if (memberId != null && !memberId.isEmpty()) {
						memberStore.updateValue("member_id", new KeyValue("member_id",newMemberId));
					} else {
						memberStore.insert(new KeyValue("member_id",newMemberId));
					}
					// 跳转进入应用首页
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					// 显示登录失败原因
					String reason = infoResponse.reason;
					Message msg = new Message();
					msg.what = PSW_LOGIN_ERROR;
					msg.obj = reason;
					handler.sendMessage(msg);
				}

				break;
		}
	}

	@Override
	public void onFailure(int errorCode, int requestType) {
		// Clears the flag so the next tap can send again. The error code travels as an Integer in
		// msg.obj.
		requesting = false;
		Message message = new Message();
		message.what = TOAST_MSG;
		message.obj = errorCode;
		handler.sendMessage(message);
	}

	/**
	 * Built during field initialisation on the thread creating the activity. Posting to it
	 * therefore runs dialog and toast work on that thread's looper.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TOAST_MSG:
					// Unboxes the Integer set by onFailure.
					int errorCode = (Integer) msg.obj;
					// 使等待框不可见
					loadingDialog.hideLoading();
					SystemUtils.showServerStatusDialog(
							LoginActivity.this, errorCode);
					break;
				case DISMISS_DIALOG:
					// 使等待框不可见
					loadingDialog.hideLoading();

					break;
				case PHONE_LOGIN_ERROR:
					// The reason must be a decimal integer string. For example "2" shows the
					// phone-not-found text, "4" the timeout text, and any other number the
					// unknown-error text. The loading box was already hidden by the DISMISS_DIALOG
					// message queued before this one.
					switch (Integer.parseInt((String) msg.obj)) {

						case 1:

							LoadingDialog.showMessage(LoginActivity.this, true,
									false, "密码错误");
							break;
						case 2:
							LoadingDialog.showMessage(LoginActivity.this, true,
									false, "该手机号不存在");
							break;
						case 3:
							LoadingDialog.showMessage(LoginActivity.this, true,
									false, "该手机号不存在");
							break;
						case 4:
							LoadingDialog.showMessage(LoginActivity.this, true,
									false, "请求超时");
							break;
						default:
							LoadingDialog.showMessage(LoginActivity.this, true,
									false, "出现未知错误");
							break;
					}
					break;
				case PSW_LOGIN_ERROR:
					// 使等待框不可见
					loadingDialog.hideLoading();
					switch (Integer.parseInt((String) msg.obj)) {

						case 1:

							LoadingDialog.showMessage(LoginActivity.this, true,
									false, "密码错误");
							break;
						case 2:
							LoadingDialog.showMessage(LoginActivity.this, true,
									false, "该会员号不存在");
							break;
						case 3:
							LoadingDialog.showMessage(LoginActivity.this, true,
									false, "该会员号不存在");
							break;
						case 4:
							LoadingDialog.showMessage(LoginActivity.this, true,
									false, "请求超时");
							break;
						default:
							LoadingDialog.showMessage(LoginActivity.this, true,
									false, "出现未知错误");
							break;
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back presses are handed to ToastUtil instead of closing the activity.
		ToastUtil.handleBackPressed(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On a touch-down that no child view consumed, the soft keyboard is hidden if a focused
		// view with a window token exists.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (LoginActivity.this.getCurrentFocus() != null) {
				if (LoginActivity.this.getCurrentFocus().getWindowToken() != null) {
					inputManager.hideSoftInputFromWindow(
							LoginActivity.this.getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
