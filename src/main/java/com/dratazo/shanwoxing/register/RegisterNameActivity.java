/*
 * Second registration step: collects a nickname, requires it to be non-empty and at most 20
 * characters after trimming, then opens the password screen with the phone extra from the previous
 * step and the nickname. Taps on empty space hide the soft keyboard.
 */
package com.dratazo.shanwoxing.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dratazo.shanwoxing.R;

public class RegisterNameActivity extends Activity implements View.OnClickListener {

    private InputMethodManager inputMethodManager;
    private EditText nicknameInput;
    private Button continueButton;
    private TextView accountView;

    private Intent intent;
    private String nickname;
    /**
     * Received from the phone step and only forwarded.
     */
    private String phone;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_name);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        intent = getIntent();
        phone = intent.getStringExtra("phone");

        nicknameInput = findViewById(R.id.et_nickname);
        continueButton = findViewById(R.id.btn_continue);
        accountView = findViewById(R.id.account);

        continueButton.setOnClickListener(this);
        accountView.setOnClickListener(this);
    }

    @Override
    public void onClick (View view) {
        switch(view.getId()) {
            case R.id.btn_continue:
                nickname = nicknameInput.getText().toString().trim();
                // Checks run in order, so an empty name shows only the first message; length
                // counts UTF-16 chars of the trimmed text, e.g. 20 passes and 21 fails.
                if(nickname.isEmpty()) {
                    Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
                } else if(nickname.length() > 20) {
                    Toast.makeText(this, "超出长度限制", Toast.LENGTH_SHORT).show();
                } else {
                    intent = new Intent(RegisterNameActivity.this, RegisterPswActivity.class);
                    intent.putExtra("phone", phone);
                    intent.putExtra("nickname", nickname);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so back from the password
                    // screen does not return here.
                    finish();
                }
                break;
            case R.id.account:
                finish();
                break;
        }
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        // Activity.onTouchEvent runs only for touches no view consumed, so this fires on taps
        // outside the inputs; both null checks are needed because nothing may have focus or the
        // focused view may have no window token.
        if(event.getAction()==MotionEvent.ACTION_DOWN) {
            //隐藏软键盘
            if(getCurrentFocus()!=null&&getCurrentFocus().getWindowToken()!=null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
