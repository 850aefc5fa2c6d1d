/*
 * Shows the signed-in member's account screen: on creation it reads the member id and push client
 * id from local storage, fetches the member profile and, once that answers, the account balance
 * summary, then fills in the avatar and totals. Network answers arrive through onSuccess and
 * onFailure, keyed by request codes that are reused as Handler message codes, and every view
 * change is posted to the handler so it runs on the main thread. Menu taps open detail screens,
 * but while the balance summary has not arrived they restart the profile-then-balance fetch
 * instead. Logging off clears the stored login flags and member id, then opens the login screen
 * and closes the main screen.
 */
package com.dratazo.shanwoxing.common.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.account.AboutAppActivity;
import com.dratazo.shanwoxing.account.AboutUsActivity;
import com.dratazo.shanwoxing.account.AccountAmountActivity;
import com.dratazo.shanwoxing.account.AccountInfoActivity;
import com.dratazo.shanwoxing.account.HelpActivity;
import com.dratazo.shanwoxing.account.MyActivitiesActivity;
import com.dratazo.shanwoxing.account.SettingActivity;
import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.ExitResponse;
import com.dratazo.shanwoxing.common.model2.MemberProfileResponse;
import com.dratazo.shanwoxing.common.model2.SponsorAccountResponse;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.CircleImageView;
import com.dratazo.shanwoxing.common.widget.ConfirmDialog;
import com.dratazo.shanwoxing.login.LoginActivity;

import java.util.HashMap;
import java.util.Map;

public class AccountFragment extends Activity implements View.OnClickListener,
		ResponseCallback {
	/**
	 * Broadcast action that makes this screen reload; any Intent sent with this action reaches
	 * updateReceiver, which calls loadMemberInfo.
	 */
	public static final String updateAction = "com.dratazo.shanwoxing.updateaccount";
	/**
	 * These request codes are passed to ApiClient and reused as handler message codes; the error
	 * code 0 cannot collide with the request codes 10, 20 and 30.
	 */
	private static final int MSG_NETWORK_ERROR = 0;
	private static final int MSG_ACCOUNT_INFO = 10;
	private static final int MSG_LOAD_PHOTO = 20;
	private static final int MSG_LOG_OFF=30;
	private com.google.gson.Gson gson = new com.google.gson.Gson();
	private LoadingDialog loadingDialog;
	private View loadingRoot;

	private CircleImageView avatarView;
	/**
	 * Id of the signed-in member, read from AppDataDao under member_id; it is sent in the body of
	 * every request this screen makes.
	 */
	private String memberId;
	/**
	 * Photo id from the profile answer; when it is null or empty, the handler shows the default
	 * picture instead of loading one.
	 */
	private String photoId;

	private TextView nicknameText;
	private TextView donationsText;
	private TextView donateMoneyText;
	private TextView accountAmountText;
	private TextView supportActivitiesText;
	private RelativeLayout backLayout;

	private LinearLayout donationsLayout;
	private LinearLayout donateMoneyLayout;
	private LinearLayout accountAmountRow;
	private LinearLayout supportActivitiesLayout;

	private RelativeLayout photoLayout;
	private LinearLayout loginSuccessLayout;
	private Button exitButton;

	private LinearLayout myActivitiesLayout;
	private LinearLayout donationRecordLayout;
	private LinearLayout accountAmountEntry;
	private LinearLayout helpLayout;
	private LinearLayout aboutAppLayout;
	private LinearLayout aboutUsLayout;
	private LinearLayout settingLayout;
	/**
	 * Read from preferences at creation; logging off resets the stored flag to false.
	 */
	private boolean isWechatLogin;
	private TextView titleText;
	private LinearLayout topBarLayout;
	/**
	 * Balance summary from the last successful balance request; it stays null until that answer
	 * arrives, and the click handlers treat null as not loaded yet.
	 */
	private SponsorAccountResponse.Result accountInfo;
	private ImageView defaultPhotoView;
	private AppDataDao sessionManager;
	/**
	 * Push client id from preferences, empty when none was stored; it is sent as
	 * notification_token when logging off.
	 */
	private String clientId;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_account);
		initViews();
		// From API 19 on, the status bar is drawn translucent over the layout, so the top bar is
		// padded down by the status bar height and the header image is made taller by the same
		// amount; for example, a 72 px status bar turns a 600 px image into 672 px.
		if (Build.VERSION.SDK_INT > 18) {
			SystemUtils.setTranslucentStatusBar(this);
			((LinearLayout) findViewById(R.id.top_bar_linear)).setPadding(0,
					SystemUtils.getStatusBarHeight(this), 0, 0);
			ImageView imageView = findViewById(R.id.iv);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView
					.getLayoutParams();
			params.height += SystemUtils.getStatusBarHeight(this);
			imageView.setLayoutParams(params);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(updateAction);
		// Lets other screens ask for a reload by broadcasting updateAction.
		registerReceiver(updateReceiver, filter);
		loadingDialog = new LoadingDialog(this);
		preferences = getSharedPreferences("config", MODE_PRIVATE);
		clientId = preferences.getString("clientId", "");
		isWechatLogin = preferences.getBoolean("isWechat", false);
		sessionManager = new AppDataDao(this);
		// Must be read before loadMemberInfo, because that request body carries it.
		memberId = sessionManager.getValue("member_id");
		// Starts the chained fetch: the profile answer is what triggers the balance request.
		loadMemberInfo();
	}

	/**
	 * Binds the views from fragment_account and routes the tappable rows to onClick; it must run
	 * after setContentView.
	 */
	private void initViews() {
		topBarLayout = findViewById(R.id.top_bar_linear);
		topBarLayout.setBackgroundColor(getResources().getColor(R.color.transp));
		titleText = findViewById(R.id.tv_top);
		titleText.setText("我的账号");
		avatarView = findViewById(R.id.circle_image);
		avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		avatarView.setBorderWidth(5);
		avatarView.setBorderColor(getResources().getColor(R.color.bg1_white));
		defaultPhotoView = findViewById(R.id.iv_default_photo);
		photoLayout = findViewById(R.id.rl_photo);
		loginSuccessLayout = findViewById(R.id.ll_login_success);
		exitButton = findViewById(R.id.btn_exit);
		nicknameText = findViewById(R.id.tv_nickname);
		donationsText = findViewById(R.id.tv_donations);
		donateMoneyText = findViewById(R.id.tv_donate_money);
		accountAmountText = findViewById(R.id.tv_account_amount);
		supportActivitiesText = findViewById(R.id.tv_support_activities);
		backLayout = findViewById(R.id.rl_back);
		donationsLayout = findViewById(R.id.ll_donations);
		donateMoneyLayout = findViewById(R.id.ll_donate_money);
		accountAmountRow = findViewById(R.id.ll_account_amount);
		supportActivitiesLayout = findViewById(R.id.ll_support_activities);
		myActivitiesLayout = findViewById(R.id.my_activities);
		donationRecordLayout = findViewById(R.id.donation_record);
		accountAmountEntry = findViewById(R.id.account_amount);
		helpLayout = findViewById(R.id.help);
		aboutAppLayout = findViewById(R.id.about_app);
		aboutUsLayout = findViewById(R.id.about_us);
		settingLayout = findViewById(R.id.setting);

		photoLayout.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		backLayout.setOnClickListener(this);
		donationsLayout.setOnClickListener(this);
		donateMoneyLayout.setOnClickListener(this);
		accountAmountRow.setOnClickListener(this);
		supportActivitiesLayout.setOnClickListener(this);
		myActivitiesLayout.setOnClickListener(this);
		donationRecordLayout.setOnClickListener(this);
		accountAmountEntry.setOnClickListener(this);
		helpLayout.setOnClickListener(this);
		aboutAppLayout.setOnClickListener(this);
		aboutUsLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
	}

	/**
	 * Posts {member_id} as JSON to the balance endpoint; the answer returns to onSuccess under
	 * MSG_ACCOUNT_INFO and is parsed as SponsorAccountResponse. Only the profile answer calls it,
	 * so it always follows loadMemberInfo.
	 */
	private void loadBalance() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("member_id", memberId);
		String jsonText = gson.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, jsonText);
		String url = "https://api.charity.example/AppAdmin/member/getMbrAccBalanceByMbrID.do";
		ApiClient.getInstance().post(url, this, body, MSG_ACCOUNT_INFO, this,SponsorAccountResponse.class);
	}

	/**
	 * Posts {member_id} as JSON to the member lookup; its answer is tagged MSG_LOAD_PHOTO, which
	 * loads the avatar and also starts loadBalance. It is called at creation, on updateAction
	 * broadcasts and from taps made before the balance is known.
	 */
	private void loadMemberInfo() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("member_id", memberId);
		String jsonText = gson.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, jsonText);
		String url = "https://api.charity.example/AppAdmin/member/getMemberByID.do";
		ApiClient.getInstance().post(url, this, body, MSG_LOAD_PHOTO, this,MemberProfileResponse.class);
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there; every UI update
	 * coming from network callbacks passes through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NETWORK_ERROR:
				// The HTTP status that onFailure boxed as an Integer.
				int errorCode = (Integer) msg.obj;
				SystemUtils.showServerStatusDialog(AccountFragment.this,errorCode);
				break;
			case MSG_ACCOUNT_INFO:
				SponsorAccountResponse.Result result = (SponsorAccountResponse.Result) msg.obj;
				// A null result leaves the previous summary and its views untouched.
				if (result != null) {
					accountInfo = result;
					updateAccountViews();
				}
				break;
			case MSG_LOAD_PHOTO:
				if (photoId != null && !photoId.isEmpty()) {
					defaultPhotoView.setVisibility(View.INVISIBLE);
					// Turns the stored photo id into a full image address before the image loader
					// draws it into the circular avatar.
					String photoUrl = AppConstants.OssUrls.resolveUrl(photoId);
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(photoUrl, avatarView);
				} else {
					defaultPhotoView.setVisibility(View.VISIBLE);
				}
				break;
			case MSG_LOG_OFF:
				Intent intent = new Intent(AccountFragment.this,
						LoginActivity.class);
				startActivity(intent);
				AccountFragment.this.finish();
				// Also closes the main screen through its static instance, so going back cannot
				// return to it after logging off.
				MainActivity.instance.finish();
				break;
			}
		}
	};

	/**
	 * Copies the five summary fields into their text views; it does nothing while no summary has
	 * been loaded.
	 */
	private void updateAccountViews() {
		if (accountInfo != null) {
			nicknameText.setText(accountInfo.name);
			donationsText.setText(accountInfo.amountFromCampSupported);
			donateMoneyText.setText(accountInfo.donationAmount);
			accountAmountText.setText(accountInfo.accBalance);
			supportActivitiesText.setText(accountInfo.numOfCampSupported);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			startActivity(new Intent(this,MainActivity.class));
			finish();
			break;
		case R.id.rl_photo:
			final Intent infoIntent;
			if (isWechatLogin){
				infoIntent = new Intent(this, AccountInfoActivity.class);
			}else{
				infoIntent = new Intent(this, AccountInfoActivity.class);
			}
			infoIntent.putExtra("memberId", memberId);
			// The account info screen opens only once the balance summary exists; otherwise the
			// tap restarts the profile-then-balance fetch, and the user has to tap again.
			if (accountInfo != null) {
				startActivity(infoIntent);
			} else {
				loadMemberInfo();
			}
			break;
		case R.id.btn_exit:
			// Asks for confirmation first; only the positive button starts logOff, and the
			// negative button has no listener.
			new ConfirmDialog.AlertDialogBuilder(this)
					.setMessage("确定注销并退出吗?")
					.setNegativeButton((DialogInterface.OnClickListener) null)
					.setPositiveButton(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								logOff();
							}
							
						}
					}).create().show();
			
			break;
		case R.id.ll_donate_money:
			// Only shows a message; this row opens no screen.
			LoadingDialog.showMessage(this, true, false, "本功能暂未开放，敬请期待");
			break;
		case R.id.ll_account_amount:
			Intent balanceIntent = new Intent(this, AccountAmountActivity.class);
			balanceIntent.putExtra("memberId", memberId);
			if (accountInfo != null) {
				// Passes the already-loaded balance text along to the balance screen.
				balanceIntent.putExtra("accountAmount", accountInfo.accBalance);
				startActivity(balanceIntent);
			} else {
				loadMemberInfo();
			}
			break;
		case R.id.ll_support_activities:
			Intent supportedIntent = new Intent(this, MyActivitiesActivity.class);
			supportedIntent.putExtra("memberId", memberId);
			if (accountInfo != null) {
				startActivity(supportedIntent);
			} else {
				loadMemberInfo();
			}
			break;
		case R.id.my_activities:
			Intent activitiesIntent = new Intent(this, MyActivitiesActivity.class);
			activitiesIntent.putExtra("memberId", memberId);
			if (accountInfo != null) {
				startActivity(activitiesIntent);
			} else {
				loadMemberInfo();
			}
			break;
		case R.id.donation_record:
			LoadingDialog.showMessage(this, true, false, "本功能暂未开放，敬请期待");
			break;
		case R.id.account_amount:
			Intent amountIntent = new Intent(this, AccountAmountActivity.class);
			amountIntent.putExtra("memberId", memberId);
			if (accountInfo != null) {
				amountIntent.putExtra("accountAmount", accountInfo.accBalance);
				startActivity(amountIntent);
			} else {
				loadMemberInfo();
			}
			break;
		case R.id.help:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		case R.id.about_app:
			startActivity(new Intent(this, AboutAppActivity.class));
			break;
		case R.id.about_us:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		case R.id.setting:
			Intent settingIntent = new Intent(this, SettingActivity.class);
			settingIntent.putExtra("memberId", memberId);
			startActivity(settingIntent);
			break;
		}
	}
	
	/**
	 * Shows the loading dialog, then posts the member id, the push token and the platform value 2
	 * to the log-off endpoint; onSuccess or onFailure hides the dialog again.
	 */
	private void logOff() {
		loadingDialog.showLoading();
		Map<String, Object> params = new HashMap<>();
		params.put("member_id", memberId);
		params.put("notification_token", clientId);
		params.put("platform", 2);
		String json = gson.toJson(params);
		RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);
		String url = "https://api.charity.example/AppAdmin/member/logOff.do";
		ApiClient.getInstance().post(url, this, body, MSG_LOG_OFF, this,ExitResponse.class);
	}

	/**
	 * Dispatches by request code; only work that touches views goes through the handler, while
	 * preference and session writes happen directly here.
	 */
	@Override
	public void onSuccess(int requestCode, Object response) {
		switch (requestCode) {

		//查询用户信息
		case MSG_LOAD_PHOTO:
			//账户金额
			loadBalance();

			// loadBalance has already been sent above, even when this profile answer is null or
			// unsuccessful, so the totals can load without a photo.
			MemberProfileResponse profileResponse = (MemberProfileResponse) response;
			if (profileResponse != null && profileResponse.success) {
				photoId = profileResponse.result.photoId;
				handler.sendEmptyMessage(MSG_LOAD_PHOTO);
			}
			break;
			
		case MSG_ACCOUNT_INFO:
			SponsorAccountResponse accountResponse = (SponsorAccountResponse) response;
			// A null or unsuccessful answer is dropped without notice; the summary stays null, and
			// taps keep fetching again.
			if (accountResponse != null && accountResponse.success) {
				Message msg = new Message();
				msg.what = MSG_ACCOUNT_INFO;
				msg.obj = accountResponse.result;
				handler.sendMessage(msg);
			}
			break;
		case MSG_LOG_OFF:
			loadingDialog.hideLoading();
			// The dialog is hidden before the answer is checked, so a refused log-off leaves the
			// user on this screen with no message.
			ExitResponse  exit = (ExitResponse)response;
			if(exit!=null&&exit.success){
				if(exit.result!=null&&exit.result.exit){
					// commit writes synchronously, so the cleared flags and the deleted member_id
					// are stored before the handler switches to the login screen.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("isLogin", false);
					editor.putBoolean("isWechat", false);
					editor.commit();
					sessionManager.deleteByKey("member_id");
					Message  message = new Message();
					message.what = MSG_LOG_OFF;
					handler.sendMessage(message);
				}
			}
			break;
		}

	}

	/**
	 * Handles all three requests the same way: the tag is ignored, the loading dialog is hidden
	 * and the HTTP status is shown through the server status dialog.
	 */
	@Override
	public void onFailure(int statusCode, int tag) {
		loadingDialog.hideLoading();
		Message msg = new Message();
		msg.what = MSG_NETWORK_ERROR;
		msg.obj = statusCode;
		handler.sendMessage(msg);
	}

	/**
	 * Reloads the profile and balance when updateAction arrives; it is registered in onCreate.
	 */
	BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(updateAction)) {
				loadMemberInfo();
			}
		}
	};

}
