/*
 * Final registration screen: on creation it reads the values from the earlier steps out of the
 * intent and posts them as JSON to the register endpoint. On success it formats the member number.
 * If an avatar came along, it uploads the avatar as multipart form data. It then shows the number
 * with a login button. Every network outcome becomes a message for messageHandler, which hides the
 * loading dialog and updates the views. A failed photo upload still counts as a created account.
 */
package com.dratazo.shanwoxing.register;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.RegisterResponse;
import com.dratazo.shanwoxing.common.model2.ResultFlagResponse;
import com.dratazo.shanwoxing.common.system.BitmapFileSaver;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.login.LoginActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Last step. It sends the extras of the earlier steps to the server, uploads the avatar when one
 * was chosen, then shows the new 8-digit member number and leads to login.
 */
public class CreateAccountActivity extends Activity implements View.OnClickListener, ResponseCallback
{
    /**
     * The what codes for messageHandler.
     */
    private static final int MSG_NETWORK_ERROR = 0;
    private static final int MSG_REGISTER_FAILED = 20;
    private static final int MSG_ACCOUNT_CREATED = 40;

    /**
     * Request types passed to ApiClient and handed back to onSuccess and onFailure to tell the two
     * calls apart.
     */
    private static final int REGISTER_REQ = 10;
    private static final int PHOTO_UPLOAD_REQ = 50;

    private TextView vidView;
    private TextView displayView;
    private Button loginButton;
    private LoadingDialog progressDialog;

    private String phone;
    private String nickname;
    private String password;
    private String birthday;
    private String gender;
    private Bitmap avatar;
    /**
     * The member number as shown, zero-padded to eight digits, and set before MSG_ACCOUNT_CREATED
     * is sent.
     */
    private String vid;
    private File photoFile;

    private Gson gson = new Gson();

    /**
     * Created while the activity is being built, so it binds to that thread's looper, and its
     * messages run where the views may be touched.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            super.handleMessage(message);
            // Every message ends the loading state, whatever outcome it carries.
            progressDialog.hideLoading();
            switch(message.what) {
                case MSG_NETWORK_ERROR:
                    // obj carries the status code that onFailure boxed.
                    int errorCode = (int) message.obj;
                    SystemUtils.showServerStatusDialog(CreateAccountActivity.this, errorCode);
                    break;
                case MSG_REGISTER_FAILED:
                    displayView.setText("注册失败");
                    LoadingDialog.showMessage(CreateAccountActivity.this, true, false, "注册失败");
                    break;
                case MSG_ACCOUNT_CREATED:
                    vidView.setText(vid);
                    loginButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        Intent intent = getIntent();
        // These keys must match the extras put into the intent by the earlier steps.
        phone = intent.getStringExtra("phone");
        nickname = intent.getStringExtra("nickname");
        password = intent.getStringExtra("pw");
        birthday = intent.getStringExtra("birthday");
        gender = intent.getStringExtra("gender");
        // null when the photo step was skipped
        avatar = intent.getParcelableExtra("bitmap");

        vidView = findViewById(R.id.tv_vid);
        displayView = findViewById(R.id.tv_display);
        loginButton = findViewById(R.id.btn_login);
        // The button appears only when MSG_ACCOUNT_CREATED arrives.
        loginButton.setVisibility(View.GONE);
        loginButton.setOnClickListener(this);

        progressDialog = new LoadingDialog(this);
        // Registration starts as soon as the screen is created, so a recreated activity sends the
        // request again.
        register();
    }

    private void register()
    {
        progressDialog.showLoading();
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("phone", phone);
        paramsMap.put("nickname", nickname);
        paramsMap.put("pw", password);
        paramsMap.put("birthday", birthday);
        paramsMap.put("gender", gender);
        String jsonValue = gson.toJson(paramsMap);
        RequestBody requestBody = RequestBody.create(AppConstants.jsonMediaType, jsonValue);
        ApiClient.getInstance().post("https://api.trailapp.example/TrailAdmin/member/register.do", this, requestBody,
                REGISTER_REQ, this, RegisterResponse.class);
    }

    private void uploadPhoto(String memberId)
    {
        // BitmapFileSaver turns the avatar into a File, which this RequestBody.create overload
        // takes.
        photoFile = BitmapFileSaver.saveBitmap("userphoto", avatar);
        RequestBody photoBody = RequestBody.create(MediaType.parse("application/octet-stream"), photoFile);
        // Two form fields: member_id holding the id from the register reply, and uploadFormElement
        // carrying the image as userphoto.jpg.
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"member_id\""),
                        RequestBody.create(null, memberId))
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"uploadFormElement\"; filename =\"userphoto.jpg\""),
                        photoBody).build();
        ApiClient.getInstance().post("https://api.trailapp.example/TrailAdmin/photo/upload.do", this, body,
                PHOTO_UPLOAD_REQ, this, ResultFlagResponse.class);
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId()) {
            case R.id.btn_login:
                // finish() removes this screen, so pressing back from login does not return to it.
                startActivity(new Intent(CreateAccountActivity.this, LoginActivity.class));
                finish();
                break;
        }
    }

    @Override
    public void onSuccess(int requestType, Object response)
    {
        switch(requestType) {
            case REGISTER_REQ:
                RegisterResponse registerResponse = (RegisterResponse) response;
                // The success flag, the result and register_success must all hold, and a missing
                // part counts as a failed registration, not as a network error.
                if(registerResponse != null && registerResponse.success && registerResponse.result != null
                        && registerResponse.result.register_success) {
                    // %08d pads with zeros, so a vid of 1234 becomes 00001234.
                    vid = String.format("%08d", registerResponse.result.vid);
                    // A second request is made only when there is an avatar, and the created
                    // message then waits for that request's reply.
                    if(avatar != null) {
                        uploadPhoto(registerResponse.result.member_id);
                    } else {
                        messageHandler.sendEmptyMessage(MSG_ACCOUNT_CREATED);
                    }
                } else {
                    messageHandler.sendEmptyMessage(MSG_REGISTER_FAILED);
                }
                break;
            case PHOTO_UPLOAD_REQ:
                // The account exists whether or not the photo was kept.
                messageHandler.sendEmptyMessage(MSG_ACCOUNT_CREATED);
                break;
        }
    }

    @Override
    public void onFailure(int statusCode, int requestType)
    {
        // A failed upload ends the same way as a successful one because registration has already
        // gone through, so only register failures show the server status dialog.
        if(requestType == PHOTO_UPLOAD_REQ) {
            messageHandler.sendEmptyMessage(MSG_ACCOUNT_CREATED);
            return;
        }
        Message message = new Message();
        message.what = MSG_NETWORK_ERROR;
        message.obj = statusCode;
        messageHandler.sendMessage(message);
    }
}
