/*
 * Fifth registration step: tapping the male or female icon immediately opens the photo screen with
 * the gender letter m or f, while continue goes on with the stored choice. Phone, nickname, pw and
 * birthday extras are copied unchanged into the new intent, and this screen finishes after every
 * forward move. The account link only finishes the activity.
 */
package com.dratazo.shanwoxing.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;

public class RegisterGenderActivity extends Activity implements View.OnClickListener {

    private ImageView menIcon;
    private ImageView womenIcon;
    private Button continueButton;
    private TextView accountView;
    private Intent intent;

    private String phone;
    private String nickname;
    private String password;
    private String birthday;
    private int gender = 0;//0未选 1男 2女

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_gender);

        intent = getIntent();
        phone = intent.getStringExtra("phone");
        nickname = intent.getStringExtra("nickname");
        password = intent.getStringExtra("pw");
        birthday = intent.getStringExtra("birthday");

        menIcon = findViewById(R.id.iv_men);
        womenIcon = findViewById(R.id.iv_women);
        continueButton = findViewById(R.id.btn_continue);
        accountView = findViewById(R.id.account);

        menIcon.setOnClickListener(this);
        womenIcon.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        accountView.setOnClickListener(this);
    }

    @Override
    public void onClick (View view) {
        // All three forward cases build the same four forwarding extras; only the gender letter
        // differs.
        switch(view.getId()) {
            case R.id.iv_men:
                gender = 1;
                intent = new Intent(RegisterGenderActivity.this, RegisterPhotoActivity.class);
                intent.putExtra("phone", phone);
                intent.putExtra("nickname", nickname);
                intent.putExtra("pw", password);
                intent.putExtra("birthday", birthday);
                intent.putExtra("gender", "m");
                startActivity(intent);
                finish();
                break;
            case R.id.iv_women:
                gender = 2;
                intent = new Intent(RegisterGenderActivity.this, RegisterPhotoActivity.class);
                intent.putExtra("phone", phone);
                intent.putExtra("nickname", nickname);
                intent.putExtra("pw", password);
                intent.putExtra("birthday", birthday);
                intent.putExtra("gender", "f");
                startActivity(intent);
                finish();
                break;
            case R.id.btn_continue:
                intent = new Intent(RegisterGenderActivity.this, RegisterPhotoActivity.class);
                intent.putExtra("phone", phone);
                intent.putExtra("nickname", nickname);
                intent.putExtra("pw", password);
                intent.putExtra("birthday", birthday);
                // Continue maps the stored code to the letters the icons send: 0 to n, 1 to m, 2
                // to f. The photo screen picks its default avatar from this letter.
                if(gender == 0) {
                    intent.putExtra("gender", "n");
                } else if(gender == 1) {
                    intent.putExtra("gender", "m");
                } else if(gender == 2) {
                    intent.putExtra("gender", "f");
                }
                startActivity(intent);
                finish();
                break;
            case R.id.account:
                // Leaves without forwarding anything, so the data held in this screen's extras is
                // dropped.
                finish();
                break;
        }
    }
}
