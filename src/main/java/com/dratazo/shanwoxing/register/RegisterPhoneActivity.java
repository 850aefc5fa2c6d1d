/*
 * First registration step: requests an SMS code for a phone number, then verifies the typed code
 * with the server and, on success, opens the name screen with the verified number. Both requests
 * go through ApiClient with this activity as callback; the integer passed with each post (10 for
 * sending, 30 for verifying) comes back as requestType and selects the branch in onSuccess. The
 * requesting flag allows one request at a time and is cleared when a reply of either type or a
 * failure arrives. UI reactions to results are posted as messages to messageHandler, and sentPhone
 * ties the verify step to the number a code was sent to.
 */
package com.dratazo.shanwoxing.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.PhoneActionResponse;
import com.dratazo.shanwoxing.common.model2.PhoneRequestResponse;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.SmsCountDownTimer;

import java.util.HashMap;
import java.util.Map;

public class RegisterPhoneActivity extends Activity implements View.OnClickListener, ResponseCallback
{
    /**
     * Message codes for messageHandler; only their distinctness matters, and they are unrelated to
     * the request types even where the numbers match.
     */
    private static final int MSG_NETWORK_ERROR = 0;
    private static final int MSG_START_COUNTDOWN = 10;
    private static final int MSG_SEND_FAILED = 20;
    private static final int MSG_VERIFY_FAILED = 30;

    private InputMethodManager inputMethodManager;
    private EditText phoneInput;
    private Button continueButton;
    private TextView loginLink;
    private TextView accountView;
    private EditText codeInput;
    private Button codeButton;

    private String phoneText;
    /**
     * Number the server echoed in its last send or verify reply; null until a send reply arrives,
     * so continue is refused until then.
     */
    private String sentPhone;
    /**
     * Set before each post and cleared in onSuccess and onFailure, so a second tap while waiting
     * does nothing.
     */
    private boolean requesting = false;
    private LoadingDialog progressDialog;
    private String code;
    private SmsCountDownTimer countDownTimer;

    private AppDataDao appDataDao;
    private Gson gson = new Gson();
    /**
     * Created on the thread that constructs the activity, so handleMessage runs there and may
     * touch views and dialogs whichever thread delivers the network callbacks.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            super.handleMessage(message);
            switch(message.what) {
                case MSG_NETWORK_ERROR:
                    // obj carries the boxed errorCode from onFailure; the loading dialog is hidden
                    // here because onFailure does not hide it itself.
                    int errorCode = (int) message.obj;
                    progressDialog.hideLoading();
                    SystemUtils.showServerStatusDialog(RegisterPhoneActivity.this, errorCode);
                    break;
                case MSG_START_COUNTDOWN:
                    //倒计时获取验证码
                    countDownTimer = new SmsCountDownTimer(RegisterPhoneActivity.this, 30000, 1000, codeButton);
                    countDownTimer.start();
                    break;
                case MSG_SEND_FAILED:
                    String reason = (String) message.obj;
                    // A reason of 0001 gets the already-registered message; any other reason,
                    // including null, gets the generic failure message.
                    if(reason!=null&&reason.equals("0001")) {
                        LoadingDialog.showMessage(RegisterPhoneActivity.this, true, false, "该手机号已注册");
                    } else {
                        LoadingDialog.showMessage(RegisterPhoneActivity.this, true, false, "获取验证码失败");
                    }
                    break;
                case MSG_VERIFY_FAILED:
                    LoadingDialog.showMessage(RegisterPhoneActivity.this, true, false, "验证码错误");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        progressDialog = new LoadingDialog(this);
        appDataDao = new AppDataDao(this);

        phoneInput = findViewById(R.id.et_phone);
        continueButton = findViewById(R.id.btn_continue);
        loginLink = findViewById(R.id.tv_goLogin);
        accountView = findViewById(R.id.account);
        codeInput = findViewById(R.id.et_verification);
        codeButton = findViewById(R.id.btn_verification);

        continueButton.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        accountView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId()) {
            case R.id.btn_continue:
                phoneText = phoneInput.getText().toString().trim();
                code = codeInput.getText().toString().trim();
                // Checks run in order: phone present, code present, phone equal to sentPhone, so
                // editing the number after requesting a code forces a new code request.
                if(phoneText==null||phoneText.isEmpty()) {
                    LoadingDialog.showMessage(this, true, false, "请输入正确手机号");
                    break;
                }
                if(code==null||code.isEmpty()) {
                    LoadingDialog.showMessage(this, true, false, "请输入验证码");
                    break;
                }

                if(!phoneText.equals(sentPhone)) {
                    LoadingDialog.showMessage(this, true, false, "请输入正确手机号");
                    break;
                }
                // A tap while a request is pending is ignored without any message.
                if(!requesting) {
                    requesting = true;
                    progressDialog.showLoading();

                    // Serialized by Gson into a JSON object with phone_num and sms_code keys.
                    Map<String, Object> paramsMap = new HashMap<>();
                    paramsMap.put("phone_num", phoneText);
                    paramsMap.put("sms_code", code);
                    String jsonValue = gson.toJson(paramsMap);
                    RequestBody requestBody = RequestBody.create(AppConstants.jsonMediaType, jsonValue);
                    // The 30 here comes back as requestType in onSuccess and
                    // onFailure.
                    ApiClient.getInstance().post("https://api.trailapp.example/TrailAdmin/member/validationSMS.do", this, requestBody,
                            30, this, PhoneActionResponse.class);
                }
                break;
            case R.id.account:
                finish();
                break;
            case R.id.btn_verification:
                // Clears the login link text each time a code is requested.
                loginLink.setText("");
                phoneText = phoneInput.getText().toString().trim();
                if(phoneText==null||phoneText.isEmpty()) {
                    LoadingDialog.showMessage(this, true, false, "请输入正确手机号");
                    break;
                }
                // The format is checked locally before any request; an invalid number gets the
                // same prompt as an empty one.
                if(DateUtils.isPhoneNumber(phoneText)) {
                    if(!requesting) {
                        requesting = true;
                        progressDialog.showLoading();

                        Map<String, Object> paramsMap = new HashMap<>();
                        paramsMap.put("phone", phoneText);
                        paramsMap.put("mbr_exist_check", true);
                        String jsonValue = gson.toJson(paramsMap);
                        RequestBody requestBody = RequestBody.create(AppConstants.jsonMediaType, jsonValue);
                        // The 10 here is the send-code case in onSuccess.
                        ApiClient.getInstance().post("https://api.trailapp.example/TrailAdmin/member/sendSMS.do", this, requestBody,
                                10, this, PhoneRequestResponse.class);
                    }
                } else {
                    LoadingDialog.showMessage(this, true, false, "请输入正确手机号");
                }
                break;
        }
    }

    @Override
    public void onSuccess(int requestType, Object response)
    {
        switch(requestType) {
            case 10:
                // The flag and the dialog are reset before the reply is read, so every send reply,
                // good or bad, leaves the screen usable again.
                requesting = false;
                progressDialog.hideLoading();

                PhoneRequestResponse phoneRequestResponse = (PhoneRequestResponse) response;
                if(phoneRequestResponse.success) {
                    // sentPhone is taken from the reply whenever success is true, even if the
                    // server then reports the SMS as not sent.
                    sentPhone = phoneRequestResponse.result.phoneNum;
                    if(phoneRequestResponse.result.requestResult) {
                        // The countdown starts only when the server reports the SMS as sent;
                        // otherwise the reason goes to MSG_SEND_FAILED.
                        messageHandler.sendEmptyMessage(MSG_START_COUNTDOWN);
                    } else {
                        Message message = new Message();
                        message.what = MSG_SEND_FAILED;
                        message.obj = phoneRequestResponse.reason;
                        messageHandler.sendMessage(message);
                    }
                } else {
                    // An unsuccessful reply is handled like a refused send, reason included.
                    Message message = new Message();
                    message.what = MSG_SEND_FAILED;
                    message.obj = phoneRequestResponse.reason;
                    messageHandler.sendMessage(message);
                }
                break;
            case 30:
                requesting = false;
                progressDialog.hideLoading();

                PhoneActionResponse phoneActionResponse = (PhoneActionResponse) response;
                if(phoneActionResponse.success) {
                    if(phoneActionResponse.result.action) {
                        // Only success with action true advances; the number from the reply, not
                        // the typed text, is passed to the name screen.
                        sentPhone = phoneActionResponse.result.phoneNum;
                        Intent intent = new Intent(RegisterPhoneActivity.this, RegisterNameActivity.class);
                        intent.putExtra("phone", sentPhone);
                        startActivity(intent);
                        finish();
                    } else {
                        // A false action and an unsuccessful reply both show the wrong-code
                        // message.
                        messageHandler.sendEmptyMessage(MSG_VERIFY_FAILED);
                    }
                } else {
                    messageHandler.sendEmptyMessage(MSG_VERIFY_FAILED);
                }
                break;
        }
    }

    @Override
    public void onFailure(int errorCode, int requestType)
    {
        // A failure of either request type clears requesting; errorCode rides in the message so
        // the handler can hide the dialog and show the server status dialog.
        requesting = false;
        Message message = new Message();
        message.what = MSG_NETWORK_ERROR;
        message.obj = errorCode;
        messageHandler.sendMessage(message);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Same keyboard hiding as the other steps: runs only for touches no view consumed and
        // needs a focused view with a window token.
        if(event.getAction()==MotionEvent.ACTION_DOWN) {
            if(getCurrentFocus()!=null&&getCurrentFocus().getWindowToken()!=null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
