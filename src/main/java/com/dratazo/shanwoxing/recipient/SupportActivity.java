/*
 * Runs a donation screen where the user picks or types an amount and pays into the fund whose id
 * and title arrive in the launching Intent. Pay fetches the member profile, then posts the
 * donation choice. A decline with reason 1 fetches the account balance and shows a low-balance
 * popup that links to the account amount screen. A success shows a popup that links to the
 * decision detail screen. When the "isWechat" preference is set and the profile has no phone
 * number, a reset-phone popup sends an SMS code, validates it and updates the phone; its confirm
 * popup then restarts the donation. Each request posts with one of the MSG_ constants as its
 * request code. onSuccess and onFailure switch on that code and pass the UI work to the handler,
 * which reuses the same constants as message types.
 */
package com.dratazo.shanwoxing.recipient;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.account.AccountAmountActivity;
import com.dratazo.shanwoxing.account.DetialByDecisionActivity;
import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.FundDecisionResponse;
import com.dratazo.shanwoxing.common.model2.MemberProfileResponse;
import com.dratazo.shanwoxing.common.model2.PhoneActionResponse;
import com.dratazo.shanwoxing.common.model2.PhoneRequestResponse;
import com.dratazo.shanwoxing.common.model2.SponsorAccountResponse;
import com.dratazo.shanwoxing.common.model2.SuccessResponse;
import com.dratazo.shanwoxing.common.system.BitmapFileSaver;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.system.ToastUtil;
import com.dratazo.shanwoxing.common.widget.CircleImageView;
import com.dratazo.shanwoxing.common.widget.PopupDialog;
import com.dratazo.shanwoxing.common.widget.SmsCountDownTimer;

import java.util.HashMap;
import java.util.Map;

public class SupportActivity extends Activity implements View.OnClickListener, ResponseCallback {

    /**
     * Each code is both the request code given to ApiClient.post and the Handler message type, so
     * onSuccess and handleMessage switch on the same values. The codes MSG_SMS_ERROR,
     * MSG_CODE_ERROR and MSG_PHONE_UPDATE_ERROR are only ever sent as messages, never as request
     * codes.
     */
    private static final int MSG_MEMBER_INFO = 10;
    private static final int MSG_UPDATE_PHONE = 20;
    private static final int MSG_SMS_SENT = 30;
    private static final int MSG_SMS_ERROR = 40;
    private static final int MSG_DONATION = 50;
    private static final int MSG_BALANCE = 60;
    private static final int MSG_RESERVED = 70;
    private static final int MSG_VALIDATE_SMS = 80;
    private static final int MSG_CODE_ERROR = 90;
    private static final int MSG_PHONE_UPDATE_ERROR = 100;
    /**
     * Message type for any failed request; onFailure sends it with the numeric error code as its
     * object.
     */
    private static final int MSG_ERROR_CODE = 0;
    /**
     * Read once in onCreate from the "config" preferences; only when true does paying first
     * require the profile to have a phone number.
     */
    private boolean isWechat;
    private InputMethodManager inputMethodManager;
    private Intent intent;
    private RelativeLayout backLayout;
    private EditText amountInput;
    private RelativeLayout option1Layout;
    private RelativeLayout option2Layout;
    private RelativeLayout option3Layout;
    private RelativeLayout option4Layout;
    private RelativeLayout option5Layout;
    private RelativeLayout amountOption6;
    private RelativeLayout resetPhoneConfirm;
    private RelativeLayout deleteButton;
    private SmsCountDownTimer smsCountDownTimer;
    private TextView accountAmountText;
    private TextView donationAmountText;
    private TextView nameText;
    private Button verifyButton;
    private Button payButton;
    /**
     * Number typed when the reset-phone confirm is tapped. updatePhoneNum later sends it to the
     * server.
     */
    private String phoneNum;
    /**
     * Phone number the server returned with the last SMS send. The confirm step goes ahead only if
     * the typed number equals it. Before any SMS has been sent it is null, so the check fails.
     */
    private String boundPhone;
    /**
     * Trimmed amount text taken when pay is tapped. The donation request sends it, and the success
     * popup shows it.
     */
    private String donationAmount;
    private String fundTitle;
    private String memberId;
    private int fundId;
    private EditText phoneInput;
    private EditText verifCodeInput;
    private ImageView photoImage;
    private CircleImageView avatarImage;
    private LinearLayout contentLayout;
    private LinearLayout topBarLayout;
    /**
     * Latest profile from the member request; requestDonation and the success popup read its
     * nickname and photo.
     */
    private MemberProfileResponse.Result memberInfo;
    /**
     * Latest balance result, read both when the low-balance popup is shown and later when its link
     * is tapped.
     */
    private SponsorAccountResponse.Result balanceResult;
    /**
     * Latest successful donation result; the success popup's link reads its fundDecisionId at
     * click time.
     */
    private FundDecisionResponse.Result donationResult;
    private LoadingDialog loadingDialog;
    private SharedPreferences preferences;
    private AppDataDao sessionStore;

    /**
     * Set just before the SMS request is posted. It is cleared in onSuccess or onFailure for
     * MSG_SMS_SENT, so repeated taps on the verify button send no second request while one is
     * pending.
     */
    private boolean isSendingSms = false;

    /**
     * These three popups are built on first use and then reused. resetPhonePopup is instead
     * rebuilt on every showResetPhonePopup call.
     */
    private PopupDialog accountEnoughPopup;
    private PopupDialog paySuccessPopup;
    private PopupDialog changePswPopup;
    private PopupDialog resetPhonePopup;

    private Gson gson = new Gson();

    // Handles request results on the main thread.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case takes the object that onSuccess or onFailure put into the message. Types
            // with no case, such as MSG_VALIDATE_SMS, are ignored.
            switch (msg.what) {
                case MSG_ERROR_CODE:
                    loadingDialog.hideLoading();
                    // onFailure boxes the int error code into msg.obj, so this cast unboxes it.
                    int errorCode = (int) msg.obj;
                    SystemUtils.showServerStatusDialog(SupportActivity.this, errorCode);
                    break;
                case MSG_MEMBER_INFO:
                    MemberProfileResponse.Result memberInfo = (MemberProfileResponse.Result) msg.obj;
                    if (memberInfo != null) {
                        SupportActivity.this.memberInfo = memberInfo;
                        // For WeChat users, a profile with a null or empty phone number opens the
                        // reset-phone flow instead of donating. For other users the donation is
                        // posted at once.
                        if (isWechat) {
                            if (memberInfo.phoneNum != null && !memberInfo.phoneNum.isEmpty()) {
                                requestDonation();
                            } else {
                                showResetPhonePopup();
                            }
                        } else {
                            requestDonation();
                        }
                    }
                    break;
                case MSG_BALANCE:
                    SponsorAccountResponse.Result balanceResult = (SponsorAccountResponse.Result) msg.obj;
                    if (balanceResult != null) {
                        SupportActivity.this.balanceResult = balanceResult;
                        showAccountEnoughPopup();
                    }
                    break;
                case MSG_DONATION:
                    FundDecisionResponse.Result donationResult = (FundDecisionResponse.Result) msg.obj;
                    if (donationResult != null) {
                        if (donationResult.resultFlag) {
                            SupportActivity.this.donationResult = donationResult;
                            showPaySuccessPopup();
                        } else {
                            // The reason string is parsed as an int. Only reason 1 has an action:
                            // fetch the balance so the low-balance popup can show it. Other
                            // reasons do nothing, and onSuccess has already hidden the loading
                            // dialog.
                            switch (Integer.parseInt(donationResult.reason)) {
                                // 1: account balance not enough
                                case 1:
                                    requestBalance();
                                    break;
                            }
                        }
                    }
                    break;
                case MSG_UPDATE_PHONE:
                    SuccessResponse.Result successResult = (SuccessResponse.Result) msg.obj;
                    // On success the confirm popup opens, both fields are cleared, and the reset
                    // popup is dismissed. Its dismiss listener then cancels the SMS countdown.
                    if (successResult != null && successResult.success) {
                        showChangePswPopup();
                        phoneInput.setText("");
                        verifCodeInput.setText("");
                        resetPhonePopup.dismiss();
                    }
                    break;
                case MSG_SMS_SENT:
                    // Countdown of 30000 ms in 1000 ms ticks bound to the verify button, so about
                    // 30 ticks before it runs out.
                    smsCountDownTimer = new SmsCountDownTimer(SupportActivity.this,
                            30000L, 1000L, verifyButton);
                    smsCountDownTimer.start();
                    break;

                case MSG_SMS_ERROR:
                    String error = (String) msg.obj;
                    // The server reason "0001" selects the "phone number already registered"
                    // message; any other reason, or null, shows the generic "failed to get
                    // verification code" message.
                    if (error != null && error.equals("0001")) {
                        LoadingDialog.showMessage(SupportActivity.this, true, false, "该手机号已注册");

                    } else {
                        LoadingDialog.showMessage(SupportActivity.this, true, false, "获取验证码失败");
                    }
                    break;
                case MSG_CODE_ERROR:
                    LoadingDialog.showMessage(SupportActivity.this, true, false, "验证码错误");
                    break;
                case MSG_PHONE_UPDATE_ERROR:
                    LoadingDialog.showMessage(SupportActivity.this, true, false, "更改手机号码失败");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        // The status bar and the top bar set in initViews share the bg6_red color.
        SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg6_red));
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        preferences = getSharedPreferences("config", Activity.MODE_PRIVATE);
        loadingDialog = new LoadingDialog(this);
        isWechat = preferences.getBoolean("isWechat", false);
        sessionStore = new AppDataDao(this);
        // Member id stored by AppDataDao under "member_id"; it is sent with the profile, donation,
        // balance and phone update requests.
        memberId = sessionStore.getValue("member_id");
        intent = getIntent();
        // fundId falls back to 1 when the Intent has no "fundId" extra.
        fundId = intent.getIntExtra("fundId", 1);
        fundTitle = intent.getStringExtra("fundTitle");
        initViews();
    }

    private void initViews() {
        contentLayout = findViewById(R.id.ll_view);
        photoImage = findViewById(R.id.iv);
        // The content area is the screen height minus 86 dp. For example, a 1920 px screen at
        // density 3 gives 1920 - 258 = 1662 px.
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtil.getScreenHeight(this) - ScreenUtil.dpToPx(this, 86)));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photoImage.getLayoutParams();
        // The photo is a square 25% of the screen height, e.g. 1920 px gives 480 x 480, with 20 dp
        // above and below.
        params.width = (int) (ScreenUtil.getScreenHeight(this) * 0.25);
        params.height = (int) (ScreenUtil.getScreenHeight(this) * 0.25);
        params.topMargin = ScreenUtil.dpToPx(this, 20);
        params.bottomMargin = ScreenUtil.dpToPx(this, 20);
        photoImage.setLayoutParams(params);
        backLayout = findViewById(R.id.rl_back);
        topBarLayout = findViewById(R.id.top_bar_linear);
        topBarLayout.setBackgroundColor(getResources().getColor(R.color.bg6_red));
        amountInput = findViewById(R.id.et_amount);
        // The phone input type gives a numeric keypad for entering the amount.
        amountInput.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        option1Layout = findViewById(R.id.rl_1);
        option2Layout = findViewById(R.id.rl_2);
        option3Layout = findViewById(R.id.rl_3);
        option4Layout = findViewById(R.id.rl_4);
        option5Layout = findViewById(R.id.rl_5);
        amountOption6 = findViewById(R.id.rl_6);
        payButton = findViewById(R.id.btn_pay);
        backLayout.setOnClickListener(this);
        option1Layout.setOnClickListener(this);
        option2Layout.setOnClickListener(this);
        option3Layout.setOnClickListener(this);
        option4Layout.setOnClickListener(this);
        option5Layout.setOnClickListener(this);
        amountOption6.setOnClickListener(this);
        payButton.setOnClickListener(this);
        // The cursor stays hidden until the field itself is tapped (case et_amount). Picking a
        // preset hides it again.
        amountInput.setCursorVisible(false);
        amountInput.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.et_amount:
                amountInput.requestFocus();
                amountInput.setCursorVisible(true);
                break;
            case R.id.rl_1:
                selectAmount(option1Layout);
                break;
            case R.id.rl_2:
                selectAmount(option2Layout);
                break;
            case R.id.rl_3:
                selectAmount(option3Layout);
                break;
            case R.id.rl_4:
                selectAmount(option4Layout);
                break;
            case R.id.rl_5:
                selectAmount(option5Layout);
                break;
            case R.id.rl_6:
                selectAmount(amountOption6);
                break;
            case R.id.btn_pay:
                // The amount is always read from the text field, whether it was typed or filled by
                // a preset. Only an amount that DateUtils.isValidAmount accepts starts the profile
                // request, which leads to the donation.
                donationAmount = amountInput.getText().toString().trim();
                if (DateUtils.isValidAmount(donationAmount)) {
                    requestMemberInfo();
                } else {
                    ToastUtil.show(this, "请输入有效的金额");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies a preset's label into the amount field. The option layout's first child must be a
     * TextView, or the cast fails.
     */
    private void selectAmount(RelativeLayout option) {
        amountInput.setCursorVisible(false);
        TextView amount = (TextView) option.getChildAt(0);
        amountInput.setText(amount.getText().toString().trim());
    }

    /**
     * Reads memberInfo.nickname, so it may only run after a profile has been stored by the
     * MSG_MEMBER_INFO handler case. The loading dialog shown here is hidden in onSuccess for
     * MSG_DONATION or in onFailure.
     */
    private void requestDonation() {
        loadingDialog.showLoading();
        Map<String, Object> params = new HashMap<>();
        params.put("fund_id", fundId);
        params.put("member_id", memberId);
        params.put("fund_title", fundTitle);
        params.put("mbr_nick_name", memberInfo.nickname);
        params.put("donation_amount", donationAmount);
        String paramJson = gson.toJson(params);
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, paramJson);
        ApiClient.getInstance().post("https://api.charity.example/Admin/charityfund/donationChoice.do",
                this, body, MSG_DONATION, this, FundDecisionResponse.class);
    }

    /**
     * On a successful response, onSuccess keeps the loading dialog up, so one spinner covers both
     * the profile and donation requests. A failed response hides it.
     */
    private void requestMemberInfo() {
        loadingDialog.showLoading();
        Map<String, Object> params = new HashMap<>();
        params.put("member_id", memberId);
        String paramJson = gson.toJson(params);
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, paramJson);
        ApiClient.getInstance().post("https://api.charity.example/Admin/member/getMemberByID.do",
                this, body, MSG_MEMBER_INFO, this, MemberProfileResponse.class);
    }

    /**
     * Shows no loading dialog of its own. It is called from the handler after onSuccess for
     * MSG_DONATION has already hidden it.
     */
    private void requestBalance() {
        Map<String, Object> params = new HashMap<>();
        params.put("member_id", memberId);
        String paramJson = gson.toJson(params);
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, paramJson);
        ApiClient.getInstance().post("https://api.charity.example/Admin/member/getMbrAccBalanceByMbrID.do",
                this, body, MSG_BALANCE, this, SponsorAccountResponse.class);
    }

    @Override
    public void onSuccess(int requestCode, Object o) {
        switch (requestCode) {
            case MSG_MEMBER_INFO:
                MemberProfileResponse memberInfoRes = (MemberProfileResponse) o;
                if (memberInfoRes != null && memberInfoRes.success) {
                    Message msg = new Message();
                    msg.what = MSG_MEMBER_INFO;
                    msg.obj = memberInfoRes.result;
                    handler.sendMessage(msg);
                } else {
                    loadingDialog.hideLoading();
                }
                break;
            case MSG_DONATION:
                // Hidden before the response is checked, so an unsuccessful donation response
                // leaves no spinner and shows nothing.
                loadingDialog.hideLoading();
                FundDecisionResponse donationRes = (FundDecisionResponse) o;
                if (donationRes != null && donationRes.success) {
                    Message msg = new Message();
                    msg.what = MSG_DONATION;
                    msg.obj = donationRes.result;
                    handler.sendMessage(msg);

                }
                break;
            case MSG_BALANCE:
                loadingDialog.hideLoading();
                SponsorAccountResponse balanceRes = (SponsorAccountResponse) o;
                if (balanceRes != null && balanceRes.success) {
                    Message msg = new Message();
                    msg.what = MSG_BALANCE;
                    msg.obj = balanceRes.result;
                    handler.sendMessage(msg);
                }
                break;
            case MSG_UPDATE_PHONE:
                loadingDialog.hideLoading();
                SuccessResponse updatePhoneRes = (SuccessResponse) o;
                if (updatePhoneRes != null && updatePhoneRes.success) {
                    Message msg = new Message();
                    msg.what = MSG_UPDATE_PHONE;
                    msg.obj = updatePhoneRes.result;
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(MSG_PHONE_UPDATE_ERROR);
                }
                break;
            case MSG_SMS_SENT:
                // The flag is cleared before the response is checked, so the verify button can be
                // used again whatever the outcome.
                isSendingSms = false;
                loadingDialog.hideLoading();
                PhoneRequestResponse smsRes = (PhoneRequestResponse) o;
                if (smsRes.success) {
                    // boundPhone is stored whenever success is true, even when requestResult is
                    // false and an error message follows.
                    boundPhone = smsRes.result.phoneNum;
                    if (!smsRes.result.requestResult) {
                        Message msg = new Message();
                        msg.what = MSG_SMS_ERROR;
                        msg.obj = smsRes.reason;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(MSG_SMS_SENT);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = MSG_SMS_ERROR;
                    msg.obj = smsRes.reason;
                    handler.sendMessage(msg);
                }
                break;
            case MSG_VALIDATE_SMS:
                // A valid code chains straight into updatePhoneNum and leaves the loading dialog
                // up until onSuccess for MSG_UPDATE_PHONE hides it. A rejected code or a failed
                // response hides it and shows the wrong-code message.
                PhoneActionResponse actionRes = (PhoneActionResponse) o;
                if (actionRes != null && actionRes.success) {
                    if (actionRes.result.action) {
                        updatePhoneNum();
                    } else {
                        loadingDialog.hideLoading();
                        handler.sendEmptyMessage(MSG_CODE_ERROR);
                    }
                } else {
                    loadingDialog.hideLoading();
                    handler.sendEmptyMessage(MSG_CODE_ERROR);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(int errorCode, int requestCode) {
        loadingDialog.hideLoading();
        if (requestCode == MSG_SMS_SENT) {
            isSendingSms = false;
        }
        Message msg = new Message();
        msg.what = MSG_ERROR_CODE;
        msg.obj = errorCode;
        handler.sendMessage(msg);
    }

    private void showAccountEnoughPopup() {
        // Built once. The click listeners read memberId and balanceResult when tapped, so they use
        // the latest values.
        if (accountEnoughPopup == null) {
            PopupDialog.Builder accAmountBuilder = new PopupDialog.Builder(SupportActivity.this);
            View contentView = LayoutInflater.from(this).inflate(R.layout.view_popup_recipient_acc_enough, null);
            accountEnoughPopup = accAmountBuilder.setContentView(contentView).create();
            LinearLayout ll = accountEnoughPopup.findViewById(R.id.ll);
            Bitmap background = ((BitmapDrawable) getResources().getDrawable(R.mipmap.recipient_support_popup_no_amount_bg)).getBitmap();
            // The popup background is the mipmap bitmap with 5 dp rounded corners.
            ll.setBackgroundDrawable(new BitmapDrawable(BitmapFileSaver.toRoundCorner(background, ScreenUtil.dpToPx(this, 5))));
            accountAmountText = accountEnoughPopup.findViewById(R.id.tv_account_amount);

            accountEnoughPopup.findViewById(R.id.popup_iv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (accountEnoughPopup.isShowing()) {
                        accountEnoughPopup.dismiss();
                    }
                }
            });

            accountEnoughPopup.findViewById(R.id.ll_go_amount).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SupportActivity.this, AccountAmountActivity.class);
                    intent.putExtra("memberId", memberId);
                    // The balance is passed on as the same accBalance value the popup shows.
                    intent.putExtra("accountAmount", balanceResult.accBalance);
                    startActivity(intent);
                    accountEnoughPopup.dismiss();
                    // The amount is cleared so that returning from the account screen does not
                    // keep the old amount.
                    amountInput.setText("");
                }
            });
        }
        // Refreshed on every show because the popup is reused; a null balance shows as empty text.
        accountAmountText.setText(balanceResult.accBalance == null ? "" : balanceResult.accBalance);
        accountEnoughPopup.show();
        // The window size is set after show(). The width is the screen width minus 60 dp, e.g.
        // 1080 - 180 = 900 px at density 3.
        accountEnoughPopup.getWindow().setLayout(ScreenUtil.getScreenWidth(this) - ScreenUtil.dpToPx(this, 60), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showPaySuccessPopup() {
        if (paySuccessPopup == null) {
            PopupDialog.Builder paySuccessBuilder = new PopupDialog.Builder(SupportActivity.this);
            View contentView = LayoutInflater.from(this).inflate(R.layout.view_popup_recipient_pay_success, null);
            paySuccessPopup = paySuccessBuilder.setContentView(contentView).create();
            LinearLayout ll = paySuccessPopup.findViewById(R.id.ll);
            Bitmap background = ((BitmapDrawable) getResources().getDrawable(R.mipmap.recipient_support_popup_bg)).getBitmap();
            ll.setBackgroundDrawable(new BitmapDrawable(BitmapFileSaver.toRoundCorner(background, ScreenUtil.dpToPx(this, 5))));

            donationAmountText = paySuccessPopup.findViewById(R.id.tv_donation_amount);
            nameText = paySuccessPopup.findViewById(R.id.tv_name);
            nameText.setText(memberInfo.nickname);
            ImageView defaultImg = paySuccessPopup.findViewById(R.id.iv_default_photo);
            avatarImage = paySuccessPopup.findViewById(R.id.circle_image);
            avatarImage.setBorderColor(getResources().getColor(R.color.text1_white));
            avatarImage.setBorderWidth(ScreenUtil.dpToPx(this, 3));
            avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A non-empty photoId hides the placeholder and loads the image from the URL built by
            // AppConstants.OssUrls.resolveUrl. Otherwise the placeholder stays visible.
            if (this.memberInfo.photoId != null && !this.memberInfo.photoId.isEmpty()) {
                defaultImg.setVisibility(View.INVISIBLE);
                String absolutePath = AppConstants.OssUrls.resolveUrl(memberInfo.photoId);
                ImageLoader.getInstance().displayImage(absolutePath, avatarImage);
            } else {
                defaultImg.setVisibility(View.VISIBLE);
            }
            paySuccessPopup.findViewById(R.id.popup_iv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (paySuccessPopup.isShowing()) {
                        paySuccessPopup.dismiss();
                    }
                }
            });

            paySuccessPopup.findViewById(R.id.ll_go_pay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SupportActivity.this, DetialByDecisionActivity.class);
                    intent.putExtra("fundId", fundId);
                    // donationResult is read at click time, so the detail screen gets the most
                    // recent successful decision id.
                    intent.putExtra("fundDecisionId", donationResult.fundDecisionId);
                    paySuccessPopup.dismiss();
                    amountInput.setText("");
                    startActivity(intent);
                }
            });
        }
        // Only the amount text is refreshed on each show; the rest was set when the popup was
        // built.
        donationAmountText.setText(donationAmount);
        paySuccessPopup.show();
        // The width is 82% of the screen; the cast truncates, so 1080 px gives 885 px.
        paySuccessPopup.getWindow().setLayout((int) (ScreenUtil.getScreenWidth(this) * 0.82), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showResetPhonePopup() {
        // A new dialog is built on every call, and the phone, code, button and confirm fields are
        // reassigned to its views.
        resetPhonePopup = new PopupDialog.Builder(this)
                .setContentView(View.inflate(this, R.layout.view_popup_reset_phone, null)).create();
        phoneInput = resetPhonePopup.findViewById(R.id.phone_number);
        verifCodeInput = resetPhonePopup.findViewById(R.id.verif_code);
        verifyButton = resetPhonePopup.findViewById(R.id.btn_verification);
        resetPhoneConfirm = resetPhonePopup.findViewById(R.id.reset_phone_confirm);
        deleteButton = resetPhonePopup.findViewById(R.id.delete);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resetPhonePopup.isShowing()) {
                    // The keyboard is hidden and both fields are cleared before dismissing, which
                    // also stops the countdown through the dismiss listener.
                    inputMethodManager.hideSoftInputFromWindow(deleteButton.getWindowToken(), 0);
                    phoneInput.setText("");
                    verifCodeInput.setText("");
                    resetPhonePopup.dismiss();
                }
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = phoneInput.getText().toString().trim();
                // An empty number and one rejected by DateUtils.isPhoneNumber both show the same
                // "enter a correct phone number" prompt.
                if (phoneNumber == null || phoneNumber.isEmpty()) {
                    LoadingDialog.showMessage(SupportActivity.this, true, false, "请输入正确手机号");
                } else {
                    if (DateUtils.isPhoneNumber(phoneNumber)) {
                        if (!isSendingSms) {
                            loadingDialog.showLoading();
                            isSendingSms = true;
                            Map<String, Object> params = new HashMap<>();
                            params.put("phone", phoneNumber);
                            // mbr_exist_check is sent as true along with the phone number in the
                            // SMS request.
                            params.put("mbr_exist_check", true);
                            String paramJson = gson.toJson(params);
                            RequestBody body = RequestBody.create(AppConstants.jsonMediaType, paramJson);
                            ApiClient.getInstance().post("https://api.charity.example/Admin/member/sendSMS.do",
                                    SupportActivity.this, body, MSG_SMS_SENT, SupportActivity.this, PhoneRequestResponse.class);
                        }
                    } else {
                        LoadingDialog.showMessage(SupportActivity.this, true, false, "请输入正确手机号");
                    }
                }
            }
        });

        resetPhoneConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNum = phoneInput.getText().toString().trim();
                String verifCode = verifCodeInput.getText().toString().trim();
                if (phoneNum != null && !phoneNum.isEmpty()) {
                    if (verifCode != null && !verifCode.isEmpty()) {
                        // The typed number must match the one returned by the last SMS send. If it
                        // does not, the code is never sent for validation.
                        if (!phoneNum.equals(boundPhone)) {
                            LoadingDialog.showMessage(SupportActivity.this, true, false, "请输入正确手机号");
                        } else {
                            // The keyboard is hidden before the loading dialog appears. That
                            // dialog stays up through validation and the phone update.
                            inputMethodManager.hideSoftInputFromWindow(resetPhoneConfirm.getWindowToken(), 0);
                            loadingDialog.showLoading();
                            Map<String, Object> params = new HashMap<>();
                            params.put("phone_num", phoneNum);
                            params.put("sms_code", verifCode);
                            String paramJson = gson.toJson(params);
                            RequestBody body = RequestBody.create(AppConstants.jsonMediaType, paramJson);
                            ApiClient.getInstance().post("https://api.charity.example/Admin/member/validationSMS.do",
                                    SupportActivity.this, body, MSG_VALIDATE_SMS, SupportActivity.this, PhoneActionResponse.class);
                        }
                    } else {
                        LoadingDialog.showMessage(SupportActivity.this, true, false, "请输入验证码");
                    }
                } else {
                    LoadingDialog.showMessage(SupportActivity.this, true, false, "请输入正确手机号");
                }
            }
        });

        // Any way the popup closes cancels the running countdown and clears the reference, so a
        // later MSG_SMS_SENT starts a new timer.
        resetPhonePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (smsCountDownTimer != null) {
                    smsCountDownTimer.cancel();
                    smsCountDownTimer = null;
                }
            }
        });

        resetPhonePopup.show();

    }

    private void showChangePswPopup() {
        // Built once. Confirm dismisses the popup and posts the donation again, using the stored
        // memberInfo and donationAmount.
        if (changePswPopup == null) {
            PopupDialog.Builder changePswBuilder = new PopupDialog.Builder(SupportActivity.this);
            View contentView = LayoutInflater.from(this).inflate(R.layout.view_popup_modify_psw, null);
            changePswPopup = changePswBuilder.setContentView(contentView).create();
            changePswPopup.findViewById(R.id.ll_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (changePswPopup.isShowing()) {
                        changePswPopup.dismiss();
                    }
                    requestDonation();
                }
            });
        }
        changePswPopup.show();
        // Sized after show(), like the success popup, to 82% of the screen width.
        changePswPopup.getWindow().setLayout((int) (ScreenUtil.getScreenWidth(this) * 0.82), ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity outside its views hides the soft keyboard for whatever
        // view has focus, then goes on to default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Runs only after onSuccess confirms the SMS code for MSG_VALIDATE_SMS. It sends the phoneNum
     * captured at confirm time, and its reply goes to the MSG_UPDATE_PHONE case.
     */
    private void updatePhoneNum() {
        Map<String, Object> params = new HashMap<>();
        params.put("member_id", memberId);
        params.put("phone_num", phoneNum);
        String paramJson = gson.toJson(params);
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, paramJson);
        ApiClient.getInstance().post("https://api.charity.example/Admin/member/updatePhoneNum.do",
                this, body, MSG_UPDATE_PHONE, this, SuccessResponse.class);
    }

}
