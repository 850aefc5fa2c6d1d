/*
 * Sixth registration step: shows a default avatar chosen from the gender letter and lets the user
 * take or pick a photo, crop it to a square bitmap and go on to account creation; the skip button
 * goes on without a photo. The sequence is dialog choice, capture or pick, system crop, then
 * goToCreateAccount, with each stage's result arriving in onActivityResult. All registration
 * extras plus the cropped bitmap are forwarded to CreateAccountActivity. The account link abandons
 * registration for the login screen.
 */
package com.dratazo.shanwoxing.register;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.widget.PhotoPickDialog;
import com.dratazo.shanwoxing.login.LoginActivity;

import java.io.File;

public class RegisterPhotoActivity extends Activity implements View.OnClickListener, PhotoPickDialog.PhotoPickListener {

    /**
     * Request codes routed through onActivityResult; each must stay distinct.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PICK = 2;
    private static final int REQUEST_CROP = 3;
    private static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

    private ImageView photoView;
    private Button ignoreButton;
    private TextView accountView;
    private PhotoPickDialog photoDialog;

    private String phone;
    private String nickname;
    private String password;
    private String birthday;
    private String gender;

    private Intent intent;
    private Bitmap avatar;
    /**
     * Path the camera writes to; set in takePhoto only when external storage is mounted and
     * rebuilt in onActivityResult.
     */
    private File tempPhotoFile;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_photo);

        intent = getIntent();
        phone = intent.getStringExtra("phone");
        nickname = intent.getStringExtra("nickname");
        password = intent.getStringExtra("pw");
        birthday = intent.getStringExtra("birthday");
        gender = intent.getStringExtra("gender");

        photoView = findViewById(R.id.iv_photo);
        ignoreButton = findViewById(R.id.btn_ignore);
        accountView = findViewById(R.id.account);

        // n, m and f select the three default images; any other letter keeps the image set by the
        // layout.
        if(gender.equals("n")) {
            photoView.setImageResource(R.mipmap.register_default_photo);
        } else if(gender.equals("m")) {
            photoView.setImageResource(R.mipmap.icon_photo_male);
        } else if(gender.equals("f")) {
            photoView.setImageResource(R.mipmap.icon_photo_female);
        }

        photoDialog = new PhotoPickDialog(this, "上传头像", "拍照", "从相册中选择");
        photoDialog.setPhotoPickListener(this);

        photoView.setOnClickListener(this);
        ignoreButton.setOnClickListener(this);
        accountView.setOnClickListener(this);
    }

    @Override
    public void onClick (View view) {
        switch(view.getId()) {
            case R.id.iv_photo:
                photoDialog.show();
                break;
            case R.id.btn_ignore:
                goToCreateAccount();
                break;
            case R.id.account:
                startActivity(new Intent(RegisterPhotoActivity.this, LoginActivity.class));
                finish();
                break;
        }
    }

    @Override
    public void onPickFromAlbum () {
        pickFromGallery();
        // The dialog is dismissed after the album activity has been started.
        photoDialog.cancel();
    }

    public void pickFromGallery () {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    public void onTakePhoto () {
        takePhoto();
        photoDialog.cancel();
    }

    public void takePhoto () {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without mounted storage no EXTRA_OUTPUT is set, and onActivityResult then shows a toast
        // instead of cropping.
        if(isSdCardMounted()) {
            tempPhotoFile = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPhotoFile));
        }
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void cropImage (Uri uri) {
        // Crop request with a 1:1 aspect and 250 by 250 output; return-data asks for the bitmap
        // inside the result intent's data extra, which onActivityResult reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CROP);
    }

    private boolean isSdCardMounted () {
        // True only for the fully mounted state, not for read-only or other states.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Album results are sent to crop whenever an intent comes back, without checking
        // resultCode.
        if(requestCode == REQUEST_PICK) {
            if(data!=null) {
                cropImage(data.getData());
            }
        } else if(requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            if(isSdCardMounted()) {
                // Crops the file the camera wrote to in takePhoto (the same path if this screen was recreated meanwhile).
                tempPhotoFile = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
                cropImage(Uri.fromFile(tempPhotoFile));
            } else {
                Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode == REQUEST_CROP) {
            if(data!=null) {
                // The cropped image arrives as a Parcelable bitmap; only a non-null intent moves
                // on to account creation.
                avatar = data.getParcelableExtra("data");
                goToCreateAccount();
            }
            try {
                // The temp file is deleted after every crop result; after an album-only flow
                // tempPhotoFile is null and the resulting exception is caught here.
                tempPhotoFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void goToCreateAccount () {
        intent = new Intent(RegisterPhotoActivity.this, CreateAccountActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("nickname", nickname);
        intent.putExtra("pw", password);
        intent.putExtra("birthday", birthday);
        // avatar is null when the user skipped or no crop result arrived; the extra is added
        // either way.
        intent.putExtra("bitmap", avatar);
        intent.putExtra("gender", gender);
        startActivity(intent);
        finish();
    }
}
