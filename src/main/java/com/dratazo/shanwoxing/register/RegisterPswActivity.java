/*
 * Third registration step: takes a password and its confirmation, validates them, encrypts the
 * password with EncryptUtils and passes only the encrypted form as pw, with phone and nickname, to
 * the birthday screen. Each failed check shows a toast and a message in hintView, and the checks
 * stop at the first failure.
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
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.EncryptUtils;

public class RegisterPswActivity extends Activity implements View.OnClickListener {

    private InputMethodManager inputMethodManager;
    private EditText passwordInput;
    private EditText confirmInput;
    private Button continueButton;
    private TextView accountView;
    private TextView hintView;

    private String password;
    private String confirmPassword;

    private Intent intent;
    private String phone;
    private String nickname;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_psw);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        intent = getIntent();
        phone = intent.getStringExtra("phone");
        nickname = intent.getStringExtra("nickname");

        passwordInput = findViewById(R.id.et_psw);
        confirmInput = findViewById(R.id.et_confirm_psw);
        continueButton = findViewById(R.id.btn_continue);
        accountView = findViewById(R.id.account);
        hintView = findViewById(R.id.tv_display);

        continueButton.setOnClickListener(this);
        accountView.setOnClickListener(this);
    }

    @Override
    public void onClick (View view) {
        switch(view.getId()) {
            case R.id.btn_continue:
                password = passwordInput.getText().toString().trim();
                confirmPassword = confirmInput.getText().toString().trim();
                // Order: password present, DateUtils.isValidPassword, confirmation present, then
                // match; both fields are trimmed first, so leading or trailing spaces never count.
                if(password == null || password.isEmpty()) {
                    Toast.makeText(this, "请设置密码", Toast.LENGTH_SHORT).show();
                    hintView.setText("请设置密码");
                    break;
                }
                if(!DateUtils.isValidPassword(password)) {
                    Toast.makeText(this, "密码长度为6-18位", Toast.LENGTH_SHORT).show();
                    hintView.setText("密码位数不正确,请重新输入");
                    break;
                }
                if(confirmPassword == null || confirmPassword.isEmpty()) {
                    Toast.makeText(this, "请确认密码", Toast.LENGTH_SHORT).show();
                    hintView.setText("请确认密码");
                    break;
                }

                // Equality is exact and case-sensitive, so abc123 against ABC123 gives the
                // mismatch message.
                if(confirmPassword.equals(password)) {
                    // Only the encrypted string leaves this screen; the plain text stays in this
                    // activity's fields.
                    String encryptedPassword = EncryptUtils.encrypt(password);
                    // Clears any earlier error hint before leaving.
                    hintView.setText("");
                    intent = new Intent(RegisterPswActivity.this, RegisterBirthdayActivity.class);
                    intent.putExtra("phone", phone);
                    intent.putExtra("nickname", nickname);
                    intent.putExtra("pw", encryptedPassword);
                    startActivity(intent);
                    finish();
                }else {
                    Toast.makeText(this, "密码不一致", Toast.LENGTH_SHORT).show();
                    hintView.setText("密码不一致");
                }

                break;
            case R.id.account:
                // Goes back without forwarding any data.
                finish();
                break;
        }
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        // Hides the soft keyboard on taps that no view consumed, once a focused view with a window
        // token exists.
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
