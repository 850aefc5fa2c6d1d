/*
 * Shows a member's profile and lets them edit avatar, nickname, gender and birthday, change their
 * password, and rebind their phone number, all through JSON posts to one API. Each request goes
 * through ApiClient with this activity as the ResponseCallback and a MSG_ constant as its tag.
 * onSuccess unpacks the typed response by that tag and forwards a Message to the handler, which
 * makes the screen changes. Phone rebinding is a fixed chain: a password re-check via login, then
 * SMS send, SMS validation and finally the phone update, each started only by the previous step's
 * success. Saving runs the detail update first and uploads a newly cropped avatar only after that
 * succeeds. Fields such as memberResult, gender, phoneNum, newPhone and pickedBitmap carry state
 * between these callbacks.
 */
package com.dratazo.shanwoxing.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bigkoo.pickerview.TimePickerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.MemberProfileResponse;
import com.dratazo.shanwoxing.common.model2.PhoneActionResponse;
import com.dratazo.shanwoxing.common.model2.PhoneRequestResponse;
import com.dratazo.shanwoxing.common.model2.ResultFlagResponse;
import com.dratazo.shanwoxing.common.model2.SuccessResponse;
import com.dratazo.shanwoxing.common.model2.UpdateStatusResponse;
import com.dratazo.shanwoxing.common.model2.UserInfoResponse;
import com.dratazo.shanwoxing.common.timepicker.TimePickerPopup;
import com.dratazo.shanwoxing.common.system.BitmapFileSaver;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.EncryptUtils;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.CircleImageView;
import com.dratazo.shanwoxing.common.widget.PhotoPickDialog;
import com.dratazo.shanwoxing.common.widget.PopupDialog;
import com.dratazo.shanwoxing.common.widget.SmsCountDownTimer;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Both the click listener and the network callback are this activity, so each has one switch
 * covering every view id or request tag.
 */
public class AccountInfoActivity extends Activity implements View.OnClickListener, ResponseCallback {

    /**
     * Action of the broadcast sent after a detail save with its update flag set, or after a
     * successful avatar upload.
     */
    public static final String UPDATE_ACTION = "com.dratazo.shanwoxing.updateaccount";

    /**
     * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart.
     */
    private static final int REQUEST_CAPTURE = 0x01;
    private static final int REQUEST_PICK = 0x02;
    private static final int REQUEST_CROP = 0x03;
    private static final String TEMP_PHOTO_NAME = "temp_photo.jpg";
    /**
     * These values serve both as ApiClient request tags and as handler what codes, so they must
     * stay distinct. The failure codes from MSG_SMS_FAILED onward are only ever handler codes.
     */
    private static final int MSG_MEMBER_LOADED = 0x0A;
    private static final int MSG_PASSWORD_CHANGED = 0x14;
    private static final int MSG_INFO_SAVED = 0x1E;
    private static final int MSG_SMS_SENT = 0x28;
    private static final int MSG_SMS_FAILED = 0x32;
    private static final int MSG_PHONE_UPDATED = 0x3C;
    private static final int MSG_AVATAR_UPLOADED = 0x46;
    private static final int MSG_LOGIN_VERIFIED = 0x50;
    private static final int MSG_PSW_VERIFY_FAILED = 0x5A;
    private static final int MSG_SMS_VERIFIED = 0x64;
    private static final int MSG_SMS_CODE_WRONG = 0x6E;
    private static final int MSG_PHONE_UPDATE_FAILED = 0x78;
    private static final int MSG_SAVE_FAILED = 0x82;
    /**
     * Used by onFailure for every failed request, whatever its tag.
     */
    private static final int MSG_SHOW_ERROR = 0x00;
    private TextView titleView;
    private RelativeLayout backLayout;
    private RelativeLayout confirmPswLayout;
    private View loadingView;
    private LinearLayout accountInfoLayout;
    private LoadingHelper loadingHelper;
    private View failedView;
    private View reloadButton;
    private RelativeLayout completeLayout;
    private LinearLayout changePhotoLayout;
    private LinearLayout birthdayLayout;
    private TextView birthdayView;
    private RelativeLayout resetPswLayout;
    private EditText nicknameEdit;
    private RelativeLayout resetPhoneLayout;
    private RelativeLayout saveLayout;
    private CircleImageView avatarView;
    private TextView vidView;
    private TextView phoneView;
    private RadioButton femaleButton;
    private RadioButton maleButton;
    private RadioGroup genderGroup;

    private InputMethodManager inputMethodManager;
    private LinearLayout saveStatusLayout;
    private LinearLayout nameLayout;
    private TimePickerPopup timePicker;
    private EditText verifCodeEdit;
    private PopupDialog phoneDialog;
    private RelativeLayout closePhoneLayout;
    private EditText oldPswEdit;
    private PopupDialog pswDialog;
    private RelativeLayout closePswLayout;
    private EditText newPswEdit;
    private EditText confirmPswEdit;
    private PopupDialog modifyPswDialog;
    private TextView tvPlaceholder;
    private PopupDialog confirmPswDialog;
    private RelativeLayout confirmLayout;
    private EditText pswInput;
    private LoadingDialog loadingDialog;
    private EditText phoneEdit;
    private Button sendCodeButton;
    private RelativeLayout confirmPhoneLayout;
    private SmsCountDownTimer smsTimer;
    /**
     * Cropped avatar from the crop result. When it is non-null, a successful detail save is
     * followed by an avatar upload instead of finishing at once.
     */
    private Bitmap pickedBitmap;
    /**
     * Holds the camera output path first, and is later reassigned to the file written from
     * pickedBitmap for the upload.
     */
    private File tempPhotoFile;
    private Drawable checkedIcon;
    private Drawable uncheckedIcon;
    /**
     * Either "f" or "m" when set by the radio listener, otherwise whatever the server returned; it
     * is sent unchanged by saveInfo and may be null if nothing set it.
     */
    private String gender;

    private File cacheFile;

    private SharedPreferences prefs;
    /**
     * Last loaded profile; saveInfo reads its birthday to restore the text when the typed birthday
     * cannot be converted.
     */
    private MemberProfileResponse.Result memberResult;
    private Intent intent;
    /**
     * Blocks a second SMS request while one is in flight; cleared on the SMS reply and in
     * onFailure.
     */
    private boolean smsSending = false;
    private PhotoPickDialog photoPickDialog;
    /**
     * Read from the "config" preferences and sent as notification_token in the password re-check
     * login.
     */
    private String clientId;
    private String newPassword;
    /**
     * Phone number echoed back by the SMS send reply; the confirm button accepts only a typed
     * number equal to it.
     */
    private String phoneNum;
    /**
     * Set when the phone confirm button is pressed, then used by updatePhoneNumber and shown in
     * phoneView after success.
     */
    private String newPhone;
    /**
     * Decides how failures are shown: before the first profile load the failed-load view appears,
     * afterwards a server status dialog does.
     */
    private Boolean dataLoaded = false;

    private String memberId;
    private Gson gson = new Gson();

    /**
     * Sets up views and dialogs and then starts the profile request, so every view the response
     * touches already exists when it arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);
        SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only clientId is read from these preferences here.
        prefs = this.getSharedPreferences("config", Context.MODE_PRIVATE);
        clientId = prefs.getString("clientId", "");
        intent = this.getIntent();
        // memberId from the launching intent goes into the profile, password, save, phone-update
        // and avatar requests.
        memberId = intent.getStringExtra("memberId");
        loadingDialog = new LoadingDialog(this);
        photoPickDialog = new PhotoPickDialog(this, "上传头像", "拍照", "从相册中选择");

        initViews();

        // A chosen time is written straight into birthdayView; saveInfo later parses that text
        // with the pattern yyyy年MM月dd日.
        timePicker = new TimePickerPopup(this, TimePickerView.Type.YEAR_MONTH_DAY);
        timePicker.setOnSubmitListener(new TimePickerPopup.OnTimeSelectListener() {
            @Override
            public void onTimeSelected(String time) {
                birthdayView.setText(time);
            }
        });
        loadMemberInfo();
    }

    /**
     * Looks up views, wires click listeners, and installs the gender and photo-pick listeners.
     * Every edit path shows saveStatusLayout, so it works as the unsaved-changes indicator.
     */
    private void initViews() {
        changePhotoLayout = this.findViewById(R.id.ll_change_photo);
        birthdayLayout = this.findViewById(R.id.ll_change_birthday);
        nameLayout = this.findViewById(R.id.ll_change_name);

        changePhotoLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);

        backLayout = findViewById(R.id.rl_back);
        titleView = findViewById(R.id.tv_top);

        accountInfoLayout = findViewById(R.id.account_info);
        loadingView = findViewById(R.id.rl_progress_loading_root);
        loadingHelper = new LoadingHelper(this, loadingView);
        failedView = findViewById(R.id.rl_failed_load_root);
        // The reload button is looked up inside failedView, not in the activity's root layout.
        reloadButton = failedView.findViewById(R.id.button_reload);

        // The failed-load view stays hidden until a failure arrives while dataLoaded is still
        // false.
        failedView.setVisibility(View.GONE);
        reloadButton.setOnClickListener(this);

        avatarView = findViewById(R.id.circle_image);
        nicknameEdit = findViewById(R.id.tv_nickname);
        birthdayView = findViewById(R.id.tv_birthday);
        phoneView = findViewById(R.id.tv_phone_number);
        vidView = findViewById(R.id.tv_vid);
        genderGroup = findViewById(R.id.radioGroup);
        femaleButton = findViewById(R.id.radioFemale);
        maleButton = findViewById(R.id.radioMale);

        resetPhoneLayout = findViewById(R.id.reset_phone_number);
        resetPswLayout = findViewById(R.id.reset_psw);
        saveLayout = findViewById(R.id.rl_save);
        saveStatusLayout = findViewById(R.id.ll_save_is_show);

        completeLayout = findViewById(R.id.complete);
        completeLayout.setOnClickListener(this);

        // setCompoundDrawables draws using the drawable's own bounds and does not set them, so
        // both icons get fixed 20dp bounds here before use.
        checkedIcon = getResources().getDrawable(R.mipmap.radio_true);
        uncheckedIcon = getResources().getDrawable(R.mipmap.radio_false);
        checkedIcon.setBounds(0, 0, ScreenUtil.dpToPx(this, 20), ScreenUtil.dpToPx(this, 20));
        uncheckedIcon.setBounds(0, 0, ScreenUtil.dpToPx(this, 20), ScreenUtil.dpToPx(this, 20));

        // Fires only on a real check change. showMemberInfo sets icons directly and never checks a
        // button, so loading a profile neither triggers this nor reveals the save bar.
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (saveStatusLayout.getVisibility() == View.INVISIBLE) {
                    saveStatusLayout.setVisibility(View.VISIBLE);
                }
                if (checkedId == femaleButton.getId()) {
                    gender = "f";
                    femaleButton.setCompoundDrawables(checkedIcon, null, null, null);
                    maleButton.setCompoundDrawables(uncheckedIcon, null, null, null);
                    femaleButton.setTextColor(getResources().getColor(R.color.text6_blue));
                    maleButton.setTextColor(getResources().getColor(R.color.text4_dark_gray));
                } else if (checkedId == maleButton.getId()) {
                    gender = "m";
                    maleButton.setCompoundDrawables(checkedIcon, null, null, null);
                    femaleButton.setCompoundDrawables(uncheckedIcon, null, null, null);
                    maleButton.setTextColor(getResources().getColor(R.color.text6_blue));
                    femaleButton.setTextColor(getResources().getColor(R.color.text4_dark_gray));
                }
            }
        });
        titleView.setText("账号信息");
        backLayout.setOnClickListener(this);
        resetPswLayout.setOnClickListener(this);
        resetPhoneLayout.setOnClickListener(this);
        saveLayout.setOnClickListener(this);

        // The nickname field only takes focus after a tap turns focus on in the onClick branch.
        nicknameEdit.setOnClickListener(this);
        // Both choices reveal the save bar before launching the camera or gallery, then close the
        // pick dialog.
        photoPickDialog.setPhotoPickListener(new PhotoPickDialog.PhotoPickListener() {
            @Override
            public void onTakePhoto() {
                if (saveStatusLayout.getVisibility() == View.INVISIBLE) {
                    saveStatusLayout.setVisibility(View.VISIBLE);
                }
                takePhoto();
                photoPickDialog.cancel();
            }

            @Override
            public void onPickFromAlbum() {
                if (saveStatusLayout.getVisibility() == View.INVISIBLE) {
                    saveStatusLayout.setVisibility(View.VISIBLE);
                }
                pickFromAlbum();
                photoPickDialog.cancel();
            }
        });
    }

    /**
     * Hides the failed view first, so a reload starts from the loading state. The reply arrives in
     * onSuccess as a MemberProfileResponse under MSG_MEMBER_LOADED.
     */
    private void loadMemberInfo() {
        failedView.setVisibility(View.GONE);
        Map<String, Object> postData = new HashMap<>();
        postData.put("member_id", memberId);
        String content = gson.toJson(postData);
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, content);
        ApiClient.getInstance().post("https://api.server.example/AppAdmin/member/getMemberByID.do", this, body, MSG_MEMBER_LOADED, this, MemberProfileResponse.class);
    }

    /**
     * Called only after the reset dialog's checks pass. The loading dialog shown here is closed by
     * the MSG_PASSWORD_CHANGED reply or by onFailure.
     */
    private void changePassword() {
        loadingDialog.show();
        String createTime = DateUtils.getCurrentTime();
        // The old password is encrypted twice: encrypt(encrypt(old) + createTime). For old
        // "abc123" and time T that is encrypt(encrypt("abc123") + T), and the same T is sent as
        // create_time.
        String encryptedCode = EncryptUtils.encrypt(EncryptUtils.encrypt(oldPswEdit.getText().toString().trim()) + createTime);
        newPassword = newPswEdit.getText().toString().trim();
        // The new password is encrypted only once and carries no timestamp.
        String hashedNewPassword = EncryptUtils.encrypt(newPassword);

        Map<String, Object> postData = new HashMap<>();
        postData.put("member_id", memberId);
        postData.put("encrypted_code", encryptedCode);
        postData.put("new_password", hashedNewPassword);
        postData.put("create_time", createTime);
        String content = gson.toJson(postData);
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, content);
        ApiClient.getInstance().post("https://api.server.example/AppAdmin/member/changePwd.do", this, body, MSG_PASSWORD_CHANGED, this, UpdateStatusResponse.class);
    }

    /**
     * Most branches hide the keyboard and close the birthday picker before opening something else.
     * completeLayout, the picker's done control, is visible only while the picker is open.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_change_photo:
                inputMethodManager.hideSoftInputFromWindow(changePhotoLayout.getWindowToken(), 0);
                if (timePicker.isShowing()) {
                    timePicker.dismiss();
                }
                completeLayout.setVisibility(View.INVISIBLE);
                photoPickDialog.show();
                break;
            // The nickname field becomes focusable only here, and the tap also shows the save bar.
            case R.id.tv_nickname:
                nicknameEdit.setFocusable(true);
                nicknameEdit.setFocusableInTouchMode(true);
                nicknameEdit.requestFocus();
                nicknameEdit.requestFocusFromTouch();
                if (saveStatusLayout.getVisibility() == View.INVISIBLE) {
                    saveStatusLayout.setVisibility(View.VISIBLE);
                }
                if (timePicker.isShowing()) {
                    timePicker.dismiss();
                }
                completeLayout.setVisibility(View.INVISIBLE);
                break;
            // Opening the picker hides the save bar and shows the done control; the done branch
            // reverses this.
            case R.id.ll_change_birthday:
                saveStatusLayout.setVisibility(View.INVISIBLE);
                completeLayout.setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(birthdayLayout.getWindowToken(), 0);
                // The popup opens 100 ms after the keyboard hide request. birthdayView is then
                // overwritten with the picker's current time, so merely opening the picker changes
                // the displayed birthday.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timePicker.showAsDropDown(birthdayLayout, 0, 0);
                        timePicker.setCyclic(true);
                        birthdayView.setText(timePicker.getTime());
                    }
                }, 100);

                break;
            // Closes the picker and shows the save bar again, so the birthday edit counts as an
            // unsaved change.
            case R.id.complete:
                if (timePicker.isShowing()) {
                    timePicker.dismiss();
                }
                saveStatusLayout.setVisibility(View.VISIBLE);
                completeLayout.setVisibility(View.INVISIBLE);
                break;
            // First step of phone rebinding: the password must be re-confirmed before the phone
            // dialog can open.
            case R.id.reset_phone_number:
                inputMethodManager.hideSoftInputFromWindow(resetPhoneLayout.getWindowToken(), 0);
                if (timePicker.isShowing()) {
                    timePicker.dismiss();
                }
                completeLayout.setVisibility(View.INVISIBLE);
                showConfirmPswDialog();
                break;
            case R.id.reset_psw:
                inputMethodManager.hideSoftInputFromWindow(resetPswLayout.getWindowToken(), 0);
                if (timePicker.isShowing()) {
                    timePicker.dismiss();
                }
                completeLayout.setVisibility(View.INVISIBLE);
                showResetPswDialog();
                break;
            // The save bar is hidden before saveInfo runs, including when saveInfo rejects the
            // birthday.
            case R.id.rl_save:
                inputMethodManager.hideSoftInputFromWindow(saveLayout.getWindowToken(), 0);
                if (timePicker.isShowing()) {
                    timePicker.dismiss();
                }
                completeLayout.setVisibility(View.INVISIBLE);
                // saveInfo decides between sending the request and showing a date message.
                saveStatusLayout.setVisibility(View.INVISIBLE);
                saveInfo();
                break;
            case R.id.rl_back:
                inputMethodManager.hideSoftInputFromWindow(backLayout.getWindowToken(), 0);
                if (timePicker.isShowing()) {
                    timePicker.dismiss();
                }
                completeLayout.setVisibility(View.INVISIBLE);
                finish();
                break;
            case R.id.button_reload:
                loadMemberInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Validates the birthday text, converts it to the API format, and posts nickname, gender and
     * birthday. Empty text, an age outside isValidBirthday's range, and a conversion failure all
     * show the same date message and send nothing.
     */
    private void saveInfo() {
        String birthday = birthdayView.getText().toString().trim();
        if (birthday == null || birthday.isEmpty()) {
            LoadingDialog.showMessage(this, true, false, "请核对输入日期");
            return;
        }
        // With a year difference of 15 the request proceeds; with 9 or 101 it does not.
        if (isValidBirthday(birthday)) {
            // Set user info
            Map<String, Object> postData = new HashMap<>();
            // The nickname is trimmed but not checked, so an empty nickname is sent as an empty
            // string.
            postData.put("member_id", memberId);
            postData.put("nick_name", nicknameEdit.getText().toString().trim());
            postData.put("gender", gender);
            try {
                // formatBirthday turns the displayed text into the value sent to the server; a
                // ParseException here aborts the save.
                postData.put("birthday", DateUtils.formatBirthday(birthday));
            } catch (ParseException e) {
                e.printStackTrace();
                // On a conversion failure the field is reset to the last loaded birthday, or
                // emptied when none was loaded.
                try {
                    birthdayView.setText(memberResult.birthday == null ? "" : DateUtils.formatDate(memberResult.birthday));
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                LoadingDialog.showMessage(this, true, false, "请核对输入日期");
                return;
            }
            // This dialog stays open across the avatar upload when pickedBitmap is set; see the
            // MSG_INFO_SAVED branch of onSuccess.
            loadingDialog.show();
            String content = gson.toJson(postData);
            RequestBody body = RequestBody.create(AppConstants.jsonMediaType, content);
            ApiClient.getInstance().post("https://api.server.example/AppAdmin/member/updateMemberDetail.do", this, body, MSG_INFO_SAVED, this, UpdateStatusResponse.class);
        } else {
            LoadingDialog.showMessage(this, true, false, "请核对输入日期");
        }
    }

    /**
     * Fills the screen from memberResult. Only ParseException is caught, and birthday is the last
     * field set, so a failure there leaves the other fields already filled.
     */
    private void showMemberInfo() {
        try {
            if (memberResult != null) {
                String vid = memberResult.vid;
                // vid is left-padded with zeros to 8 characters: "123" gives countZero 5 and the
                // text "00000123". At 8 or more characters countZero is zero or negative, the loop
                // does not run and vid is kept as is.
                int countZero = 8 - vid.length();
                StringBuffer zeroBuilder = new StringBuffer();
                for (int i = 0; i < countZero; i++) {
                    zeroBuilder.append("0");
                }
                StringBuffer newVid = zeroBuilder.append(vid);

                // photoId is resolved to an image URL; without one the default icon is shown.
                if (memberResult.photoId != null) {
                    String url = AppConstants.OssUrls.resolveUrl(memberResult.photoId);
                    ImageLoader.getInstance().displayImage(url, avatarView);
                } else {
                    avatarView.setImageResource(R.mipmap.icon_default_photo);
                }
                vidView.setText(newVid.toString());
                nicknameEdit.setText(memberResult.nickname);
                phoneView.setText(memberResult.phoneNum);
                gender = memberResult.gender;
                // Only the icons and text colours change, not the RadioGroup's checked state. A
                // gender other than "f" or "m" leaves both buttons as they are.
                if (gender != null && !gender.isEmpty()) {
                    if (gender.equals("f")) {
                        femaleButton.setCompoundDrawables(checkedIcon, null, null, null);
                        maleButton.setCompoundDrawables(uncheckedIcon, null, null, null);
                        femaleButton.setTextColor(getResources().getColor(R.color.text6_blue));
                        maleButton.setTextColor(getResources().getColor(R.color.text4_dark_gray));
                    } else if (gender.equals("m")) {
                        maleButton.setCompoundDrawables(checkedIcon, null, null, null);
                        femaleButton.setCompoundDrawables(uncheckedIcon, null, null, null);
                        maleButton.setTextColor(getResources().getColor(R.color.text6_blue));
                        femaleButton.setTextColor(getResources().getColor(R.color.text4_dark_gray));
                    }
                }

                // formatDate converts the server birthday into display text; a null birthday shows
                // empty text.
                birthdayView.setText(memberResult.birthday == null ? "" : DateUtils.formatDate(memberResult.birthday));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is built once and reused. The confirm button re-checks the password through a
     * login request, and success under MSG_LOGIN_VERIFIED opens the phone dialog.
     */
    private void showConfirmPswDialog() {
        // Views and listeners are bound only on first creation, and the fields keep them for later
        // calls.
        if (confirmPswDialog == null) {
            confirmPswDialog = new PopupDialog.Builder(this).setView(LayoutInflater.from(this).inflate(
                    R.layout.view_popup_confirm_psw, null)).create();
            pswInput = confirmPswDialog.findViewById(R.id.psw);
            confirmLayout = confirmPswDialog.findViewById(R.id.rl_confirm);
            RelativeLayout closeLayout = confirmPswDialog.findViewById(R.id.rl_popup_delete);
            closeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmPswDialog.isShowing()) {
                        inputMethodManager.hideSoftInputFromWindow(closeLayout.getWindowToken(), 0);
                        //清除填充文字
                        pswInput.setText("");
                        confirmPswDialog.dismiss();
                    }
                }
            });
            // A password that fails DateUtils.isValidPassword is rejected locally with a toast,
            // and no request is sent.
            confirmLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = pswInput.getText().toString().trim();
                    if (DateUtils.isValidPassword(password)) {
                        // try to log in
                        String currentTime = DateUtils.getCurrentTime();
                        // Same scheme as changePassword: encrypt(encrypt(password) + currentTime),
                        // with currentTime sent as "time".
                        String encryptedPassword = EncryptUtils.encrypt(EncryptUtils.encrypt(password) + currentTime);
                        loadingDialog.show();

                        Map<String, Object> postData = new HashMap<>();

                        // The account id comes from vidView, so it is the zero-padded vid from
                        // showMemberInfo, not the raw server value.
                        postData.put("m_id", vidView.getText().toString().trim());
                        postData.put("pw", encryptedPassword);
                        postData.put("time", currentTime);
                        postData.put("notification_token", clientId);
                        postData.put("platform", 2);
                        String content = gson.toJson(postData);
                        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, content);
                        ApiClient.getInstance().post("https://api.server.example/AppAdmin/member/vidLogin.do", AccountInfoActivity.this, body, MSG_LOGIN_VERIFIED, AccountInfoActivity.this, UserInfoResponse.class);
                    } else {
                        Toast.makeText(AccountInfoActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        confirmPswDialog.show();
    }

    /**
     * Unlike the other dialogs this one is rebuilt on every call, so its view fields and listeners
     * are replaced each time it opens. Its dismiss listener cancels any running countdown.
     */
    private void showResetPhoneDialog() {
        phoneDialog = new PopupDialog.Builder(this).setView(LayoutInflater.from(this).inflate(
                R.layout.view_popup_reset_phone, null)).create();
        phoneEdit = phoneDialog.findViewById(R.id.phone_number);
        verifCodeEdit = phoneDialog.findViewById(R.id.verif_code);
        sendCodeButton = phoneDialog.findViewById(R.id.btn_verification);
        confirmPhoneLayout = phoneDialog.findViewById(R.id.reset_phone_confirm);
        closePhoneLayout = phoneDialog.findViewById(R.id.delete);
        closePhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneDialog.isShowing()) {
                    inputMethodManager.hideSoftInputFromWindow(closePhoneLayout.getWindowToken(), 0);
                    //清除填充文字
                    phoneEdit.setText("");
                    verifCodeEdit.setText("");
                    phoneDialog.dismiss();
                }
            }
        });
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local newPhone shadows the field, so asking for a code does not change the
                // number used by the confirm step.
                String newPhone = phoneEdit.getText().toString().trim();
                if (newPhone.isEmpty()) {
                    LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "请输入正确手机号");
                    return;
                }
                if (DateUtils.isPhoneNumber(newPhone)) {
                    // While a request is in flight, further taps do nothing, with no message.
                    if (!smsSending) {
                        smsSending = true;
                        // 发送短信验证码流程
                        loadingDialog.show();
                        Map<String, Object> postData = new HashMap<>();
                        postData.put("phone", newPhone);
                        // mbr_exist_check is sent as true; a failure reason of "0001" is shown by
                        // the handler as an already-registered number.
                        postData.put("mbr_exist_check", true);
                        String content = gson.toJson(postData);
                        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, content);
                        ApiClient.getInstance().post("https://api.server.example/AppAdmin/member/sendSMS.do", AccountInfoActivity.this, body, MSG_SMS_SENT, AccountInfoActivity.this, PhoneRequestResponse.class);
                    }
                } else {
                    LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "请输入正确手机号");
                }
            }
        });
        confirmPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading into the field here is what lets updatePhoneNumber and the success
                // branch use this number later.
                newPhone = phoneEdit.getText().toString().trim();
                String verifCode = verifCodeEdit.getText().toString().trim();
                if (newPhone == null || newPhone.isEmpty()) {
                    LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "请输入正确手机号");
                    return;
                }
                if (verifCode == null || verifCode.isEmpty()) {
                    LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "请输入验证码");
                    return;
                }
                // phoneNum is set only by an SMS send reply, so before any code is requested it is
                // null and this check always rejects. A code asked for one number cannot confirm a
                // different number.
                if (!newPhone.equals(phoneNum)) {
                    LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "请输入正确手机号");
                    return;
                }
                inputMethodManager.hideSoftInputFromWindow(confirmPhoneLayout.getWindowToken(), 0);
                loadingDialog.show();
                Map<String, Object> postData = new HashMap<>();
                postData.put("phone_num", newPhone);
                postData.put("sms_code", verifCode);
                String content = gson.toJson(postData);
                RequestBody body = RequestBody.create(AppConstants.jsonMediaType, content);
                ApiClient.getInstance().post("https://api.server.example/AppAdmin/member/validationSMS.do", AccountInfoActivity.this, body, MSG_SMS_VERIFIED, AccountInfoActivity.this, PhoneActionResponse.class);
            }
        });
        // Cancelling and clearing the timer on dismiss stops the countdown from updating the
        // button of a closed dialog.
        phoneDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (smsTimer != null) {
                    smsTimer.cancel();
                    smsTimer = null;
                }
            }
        });
        phoneDialog.show();
    }

    /**
     * The dialog is built once and reused, and its fields stay bound for the MSG_PASSWORD_CHANGED
     * handler, which clears and dismisses it.
     */
    private void showResetPswDialog() {
        if (pswDialog == null) {
            pswDialog = new PopupDialog.Builder(this).setView(
                    LayoutInflater.from(this).inflate(R.layout.view_popup_reset_psw, null)).create();
            oldPswEdit = pswDialog.findViewById(R.id.old_psw);
            newPswEdit = pswDialog.findViewById(R.id.new_psw);
            confirmPswEdit = pswDialog.findViewById(R.id.confirm_psw);
            closePswLayout = pswDialog.findViewById(R.id.rl_popup_delete);
            confirmPswLayout = pswDialog.findViewById(R.id.rl_confirm);
            closePswLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pswDialog.isShowing()) {
                        inputMethodManager.hideSoftInputFromWindow(closePswLayout.getWindowToken(), 0);
                        //清除填充文字
                        oldPswEdit.setText("");
                        newPswEdit.setText("");
                        confirmPswEdit.setText("");
                        pswDialog.dismiss();
                    }
                }
            });
            confirmPswLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String oldPsw = oldPswEdit.getText().toString().trim();
                    String newPsw = newPswEdit.getText().toString().trim();
                    String confirmPsw = confirmPswEdit.getText().toString().trim();
                    // getText().toString().trim() returns a String, so the empty checks below
                    // decide this case.
                    if (oldPsw == null || newPsw == null || confirmPsw == null) {
                        LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "请输入密码");
                        return;
                    }
                    if (oldPsw.isEmpty() || newPsw.isEmpty() || confirmPsw.isEmpty()) {
                        LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "请输入密码");
                        return;
                    }

                    // Only the new password goes through isValidPassword; the old one just has to
                    // be non-empty, and the server judges it.
                    if (DateUtils.isValidPassword(newPsw)) {
                        if (newPsw.equals(confirmPsw)) {
                            inputMethodManager.hideSoftInputFromWindow(confirmPswLayout.getWindowToken(), 0);
                            changePassword();
                        } else {
                            LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "密码不一致");
                        }
                    } else {
                        LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "密码是6-18位");
                    }
                }
            });
        }
        // The reused dialog keeps any text left from an earlier failed attempt.
        oldPswEdit.setFocusable(true);
        pswDialog.show();
    }

    /**
     * A single reusable confirmation dialog, shown after a password change and again after a phone
     * update.
     */
    private void showModifyPswSuccessDialog() {
        if (modifyPswDialog == null) {
            modifyPswDialog = new PopupDialog.Builder(this).setView(LayoutInflater.from(this).inflate(R.layout.view_popup_modify_psw, null)).create();
            modifyPswDialog.findViewById(R.id.ll_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (modifyPswDialog.isShowing()) {
                        modifyPswDialog.dismiss();
                    }
                }
            });
        }
        modifyPswDialog.show();
        // The window width becomes the screen width minus 30dp, and the height wraps its content.
        modifyPswDialog.getWindow().setLayout(ScreenUtil.getScreenWidth(AccountInfoActivity.this) - ScreenUtil.dpToPx(this, 30), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Called only from the MSG_SMS_VERIFIED success path. The loading dialog from the confirm
     * click is still open and is closed by the MSG_PHONE_UPDATED reply or by onFailure.
     */
    private void updatePhoneNumber() {
        //更换手机号的请求
        Map<String, Object> postData = new HashMap<>();
        postData.put("member_id", memberId);
        postData.put("phone_num", newPhone);
        String content = gson.toJson(postData);
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, content);
        ApiClient.getInstance().post("https://api.server.example/AppAdmin/member/updatePhoneNum.do", this, body, MSG_PHONE_UPDATED, this, SuccessResponse.class);
    }

    /**
     * Branches on the tag given to ApiClient, casts result to the class requested for that tag,
     * and hands screen work to the handler. Some branches start the next request in a chain
     * instead.
     */
    @Override
    public void onSuccess(int msgId, Object result) {
        Message msg;
        MemberProfileResponse profileResponse;
        switch (msgId) {
            case MSG_MEMBER_LOADED:
                profileResponse = (MemberProfileResponse) result;
                // A null or unsuccessful profile reply goes through onFailure with status 200.
                // Before the first load that shows the failed-load view, and afterwards a status
                // dialog.
                if (profileResponse == null || !profileResponse.success) {
                    onFailure(200, msgId);
                    return;
                }
                msg = new Message();
                msg.what = MSG_MEMBER_LOADED;
                msg.obj = profileResponse.result;
                handler.sendMessage(msg);
                break;

            // A null reply only closes the loading dialog, and the handler gets nothing.
            case MSG_PASSWORD_CHANGED:
                loadingDialog.dismiss();
                // Parse update status response
                UpdateStatusResponse passwordResponse = (UpdateStatusResponse) result;
                // The success flag is checked in the handler, which shows either the success
                // dialog or the wrong-password message.
                if (passwordResponse != null) {
                    msg = new Message();
                    msg.what = MSG_PASSWORD_CHANGED;
                    msg.obj = passwordResponse;
                    handler.sendMessage(msg);
                }
                break;

            // With no pending avatar the dialog closes right away. With one it stays open through
            // the upload, unless the save itself fails.
            case MSG_INFO_SAVED:
                // 因为avatarUpload 在储存，所以只有在不存储avatar的时候关闭dialog
                if (pickedBitmap == null) {
                    loadingDialog.dismiss();
                }
                // Parse update status response
                UpdateStatusResponse infoResponse = (UpdateStatusResponse) result;
                // When the save fails no upload is attempted, even if an avatar is waiting.
                if (infoResponse == null || !infoResponse.success) {
                    loadingDialog.dismiss();
                    handler.sendEmptyMessage(MSG_SAVE_FAILED);
                    return;
                }
                // 保存头像图片
                if (pickedBitmap != null) {
                    // The bitmap is written to a file, and tempPhotoFile now points to it rather
                    // than to the camera output.
                    tempPhotoFile = BitmapFileSaver.saveBitmap("wechatphoto", pickedBitmap);
                    //获取RequestBody
                    RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), tempPhotoFile);
                    RequestBody requestBody = new MultipartBuilder()
                            .type(MultipartBuilder.FORM)
                            .addPart(Headers.of("Content-Disposition", "form-data; name=\"member_id\""), RequestBody.create(null, memberId))
                            .addPart(Headers.of("Content-Disposition", "form-data; name=\"uploadFormElement\"; filename =\"userphoto.jpg\""), body)
                            .build();
                    ApiClient.getInstance().post("https://api.server.example/AppAdmin/photo/upload.do", this, requestBody, MSG_AVATAR_UPLOADED, this, ResultFlagResponse.class);
                    return;
                }
                // Without an avatar, success also needs result.update to be true; a successful
                // reply with update false counts as a save failure.
                if (infoResponse.result != null && infoResponse.result.update) {
                    // 发送刷新广播
                    Intent updateIntent = new Intent(AccountInfoActivity.UPDATE_ACTION);
                    sendBroadcast(updateIntent);
                    handler.sendEmptyMessage(MSG_INFO_SAVED);
                } else {
                    handler.sendEmptyMessage(MSG_SAVE_FAILED);
                }

                break;

            case MSG_SMS_SENT:
                // The guard and loading dialog are cleared before the reply is read, so a new code
                // request is allowed whatever the outcome.
                smsSending = false;
                loadingDialog.dismiss();
                PhoneRequestResponse phoneRequestResponse = (PhoneRequestResponse) result;
                if (phoneRequestResponse.success) {
                    // phoneNum is taken from every successful reply, including ones whose
                    // requestResult is false.
                    phoneNum = phoneRequestResponse.result.phoneNum;
                    if (phoneRequestResponse.result.requestResult) {
                        handler.sendEmptyMessage(MSG_SMS_SENT);
                    } else {
                        msg = new Message();
                        msg.what = MSG_SMS_FAILED;
                        msg.obj = phoneRequestResponse.reason;
                        handler.sendMessage(msg);
                    }
                } else {
                    msg = new Message();
                    msg.what = MSG_SMS_FAILED;
                    msg.obj = phoneRequestResponse.reason;
                    handler.sendMessage(msg);
                }
                break;

            case MSG_PHONE_UPDATED:
                loadingDialog.dismiss();

                SuccessResponse phoneUpdateResponse = (SuccessResponse) result;
                // A null reply and a false success flag lead to the same failure message.
                if (phoneUpdateResponse == null || !phoneUpdateResponse.success) {
                    handler.sendEmptyMessage(MSG_PHONE_UPDATE_FAILED);
                    return;
                }
                msg = new Message();
                msg.what = MSG_PHONE_UPDATED;
                msg.obj = phoneUpdateResponse.result;
                handler.sendMessage(msg);
                break;

            case MSG_AVATAR_UPLOADED:
                // The upload reply finishes the whole save, so the loading dialog held since
                // saveInfo closes here.
                loadingDialog.dismiss();
                ResultFlagResponse uploadResponse = (ResultFlagResponse) result;
                if (uploadResponse == null || !uploadResponse.success) {
                    handler.sendEmptyMessage(MSG_SAVE_FAILED);
                    return;
                }
                // 发送刷新广播
                Intent updateIntent = new Intent(AccountInfoActivity.UPDATE_ACTION);
                sendBroadcast(updateIntent);

                handler.sendEmptyMessage(MSG_INFO_SAVED);
                break;

            case MSG_LOGIN_VERIFIED:
                loadingDialog.dismiss();
                UserInfoResponse loginResponse = (UserInfoResponse) result;
                // The failure reason is passed on as msg.obj, but the handler shows a fixed
                // message and does not read it.
                if (loginResponse.success) {
                    msg = new Message();
                    msg.what = MSG_LOGIN_VERIFIED;
                    handler.sendMessage(msg);
                } else {
                    String reason = loginResponse.reason;
                    msg = new Message();
                    msg.what = MSG_PSW_VERIFY_FAILED;
                    msg.obj = reason;
                    handler.sendMessage(msg);
                }
                break;
            // Only a successful reply whose action flag is true goes on to the phone update; the
            // loading dialog then stays open through that request.
            case MSG_SMS_VERIFIED:
                PhoneActionResponse verifyResponse = (PhoneActionResponse) result;
                if (verifyResponse == null || !verifyResponse.success) {
                    loadingDialog.dismiss();
                    handler.sendEmptyMessage(MSG_SMS_CODE_WRONG);
                } else {
                    // 成功验证就开始换绑
                    if (verifyResponse.result.action) {
                        // 开始换绑
                        updatePhoneNumber();
                    } else {
                        loadingDialog.dismiss();
                        handler.sendEmptyMessage(MSG_SMS_CODE_WRONG);
                    }
                }
                break;
        }
    }

    /**
     * The tag is not used: every failure clears the SMS guard, closes the loading dialog and sends
     * the status code to MSG_SHOW_ERROR.
     */
    @Override
    public void onFailure(int statusCode, int tag) {
        smsSending = false;
        loadingDialog.dismiss();

        Message msg = new Message();
        msg.what = MSG_SHOW_ERROR;
        msg.obj = statusCode;
        handler.sendMessage(msg);
    }

    /**
     * Created with the no-argument constructor, it is bound to the looper of the thread that
     * builds the activity. Every change to views after a reply goes through this switch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MEMBER_LOADED:
                    // Show content
                    dataLoaded = true;
                    // dataLoaded is set even if the result is null. The content view is swapped in
                    // 1000 ms later, after the fields are filled below.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingHelper.switchViews(true, true, loadingView, accountInfoLayout);
                        }
                    }, 1000);
                    // A null result leaves memberResult from any earlier load in place.
                    MemberProfileResponse.Result result = (MemberProfileResponse.Result) msg.obj;
                    if (result != null) {
                        memberResult = result;
                        showMemberInfo();
                    }
                    break;

                case MSG_PASSWORD_CHANGED:
                    // On success the dialog's fields are cleared before it is dismissed, so the
                    // next open starts empty.
                    UpdateStatusResponse passwordResponse = (UpdateStatusResponse) msg.obj;
                    if (passwordResponse != null) {
                        if (passwordResponse.success) {
                            showModifyPswSuccessDialog();
                            oldPswEdit.setText("");
                            newPswEdit.setText("");
                            confirmPswEdit.setText("");
                            pswDialog.dismiss();
                        } else {
                            LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "原密码错误");
                        }
                    }
                    break;

                case MSG_INFO_SAVED:
                    LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "保存成功");
                    break;
                case MSG_SMS_SENT:
                    // A 30000 ms countdown with 1000 ms ticks drives sendCodeButton; the phone
                    // dialog's dismiss listener cancels it.
                    smsTimer = new SmsCountDownTimer(AccountInfoActivity.this, 30000, 1000, sendCodeButton);
                    smsTimer.start();
                    break;
                case MSG_SMS_FAILED:
                    String errorCode = (String) msg.obj;
                    // Any reason other than "0001", including null, shows the generic code failure
                    // message.
                    if (errorCode != null && errorCode.equals("0001")) {
                        LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "该手机号已注册");
                    } else {
                        LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "获取验证码失败");
                    }
                    break;
                case MSG_PHONE_UPDATED:
                    // The inner result's success flag must also be true; otherwise nothing is
                    // shown. phoneView is updated locally and the profile is not reloaded.
                    SuccessResponse.Result phoneUpdatedResult = (SuccessResponse.Result) msg.obj;
                    if (phoneUpdatedResult != null && phoneUpdatedResult.success) {
                        showModifyPswSuccessDialog();
                        phoneEdit.setText("");
                        verifCodeEdit.setText("");
                        phoneDialog.dismiss();
                        phoneView.setText(newPhone);
                    }
                    break;
                case MSG_LOGIN_VERIFIED:
                    // The confirm dialog is cleared and closed before the phone dialog opens, so
                    // only one popup is showing.
                    if (confirmPswDialog.isShowing()) {
                        pswInput.setText("");
                        confirmPswDialog.dismiss();
                    }
                    showResetPhoneDialog();
                    break;
                case MSG_PSW_VERIFY_FAILED:
                    LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "密码验证失败");
                    break;
                case MSG_SMS_CODE_WRONG:
                    LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "验证码错误");
                    break;
                case MSG_PHONE_UPDATE_FAILED:
                    LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "更改手机号码失败");
                    break;
                case MSG_SAVE_FAILED:
                    LoadingDialog.showMessage(AccountInfoActivity.this, true, false, "保存失败");
                    break;

                case MSG_SHOW_ERROR:
                    // onFailure always puts an Integer status code in msg.obj.
                    int statusCode = (Integer) msg.obj;
                    if (dataLoaded) {
                        SystemUtils.showServerStatusDialog(AccountInfoActivity.this, statusCode);
                    } else {
                        failedView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * The chosen image's Uri returns under REQUEST_PICK and is sent on to cropping.
     */
    public void pickFromAlbum() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        startActivityForResult(pickIntent, REQUEST_PICK);
    }

    /**
     * When external storage is not mounted, no output path is given and tempPhotoFile keeps its
     * previous value.
     */
    public void takePhoto() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Only with storage mounted does the camera write to TEMP_PHOTO_NAME in the external
        // storage root, where onActivityResult reads it.
        if (AccountInfoActivity.this.isSdCardMounted()) {
            tempPhotoFile = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_NAME);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPhotoFile));
        }
        startActivityForResult(captureIntent, REQUEST_CAPTURE);
    }

    private void cropImage(Uri uri) {
        // Asks for a square 250x250 JPEG crop. return-data true makes the crop result carry the
        // bitmap in the "data" extra.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(uri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 250);
        cropIntent.putExtra("outputY", 250);
        cropIntent.putExtra("outputFormat", "JPEG");
        cropIntent.putExtra("noFaceDetection", true);
        cropIntent.putExtra("return-data", true);
        startActivityForResult(cropIntent, REQUEST_CROP);
    }

    private boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * resultCode is not checked; each branch relies only on data being non-null or on storage
     * state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-null data Intent from the gallery goes to cropping; a null one ends the flow
        // quietly.
        if (requestCode == REQUEST_PICK) {
            // 从相册中选择
            if (data != null) {
                cropImage(data.getData());
            }
        } else if (requestCode == REQUEST_CAPTURE) {
            // 使用拍照
            if (this.isSdCardMounted()) {
                // The camera result itself is not read; the file written to tempPhotoFile is
                // cropped.
                cropImage(Uri.fromFile(tempPhotoFile));
            } else {
                Toast.makeText(this, "未找到存储卡，无法存储照片！"
                        , Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CROP) {
            // The avatar preview updates at once, but nothing is uploaded until the next
            // successful save.
            if (data != null) {
                pickedBitmap = data.getParcelableExtra("data");
                avatarView.setImageBitmap(pickedBitmap);
            }

            // tempPhotoFile is deleted after every crop result. If it was never set, the resulting
            // exception is caught by the generic catch.
            try {
                tempPhotoFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Activity.onTouchEvent only gets touches that no view consumed, so tapping empty space on the
     * screen hides the keyboard.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Compares only calendar years, ignoring month and day, and accepts a difference from 10 to
     * 100 inclusive. Text that does not parse with yyyy年MM月dd日 returns false.
     */
    private boolean isValidBirthday(String birthday) {
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy年MM月dd日");
        SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
        try {
            // The birth year is taken by parsing the full date and formatting only its year, so
            // both sides use the same year field.
            int year = Integer.parseInt(formatYear.format(formatDate.parse(birthday)));
            int thisYear = Integer.parseInt(formatYear.format(new Date()));
            // A birth year equal to the current year minus 10 passes even if that birthday has not
            // yet come this year.
            if (thisYear - year >= 10 && thisYear - year <= 100) {
                return true;
            } else {
                return false;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;

    }

}
