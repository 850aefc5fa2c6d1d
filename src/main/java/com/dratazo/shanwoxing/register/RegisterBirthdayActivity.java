/*
 * Fourth registration step: the user picks a birth date in a bottom date-picker popup, the chosen
 * date is mirrored into a text view, and on continue the implied age must be 10 to 100 years
 * before the screen moves on. The phone, nickname and pw extras arrive from the previous screen
 * and are forwarded unchanged, with the birthday, to the gender screen; the activity then finishes
 * so back navigation skips it. The text view is the single source of the date: the picker
 * callback, the delayed initial fill and onClick all go through it.
 */
package com.dratazo.shanwoxing.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePickerView;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.timepicker.TimePickerPopup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RegisterBirthdayActivity extends Activity implements View.OnClickListener {

    private Button continueButton;
    private TextView birthdayView;
    /**
     * Used both to parse the default date and inside isValidBirthday, so the text in birthdayView
     * must follow this pattern or validation fails.
     */
    private SimpleDateFormat dateFormat;
    private TimePickerPopup datePicker;

    private String phone;
    private String nickname;
    private String password;
    private String birthday;
    private Intent intent;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_birthday);

        intent = getIntent();
        phone = intent.getStringExtra("phone");
        nickname = intent.getStringExtra("nickname");
        password = intent.getStringExtra("pw");

        birthdayView = findViewById(R.id.tv_birthday);
        continueButton = findViewById(R.id.btn_continue);
        datePicker = new TimePickerPopup(this, TimePickerView.Type.YEAR_MONTH_DAY);
        dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        try {
            // Preselects a fixed default date written in dateFormat's own pattern, so parse
            // succeeds and the catch only satisfies the checked exception.
            datePicker.setDate(dateFormat.parse("1990年01月01日"));
        } catch(ParseException e) {
            e.printStackTrace();
        }
        // Each confirmed selection overwrites birthdayView, which onClick later reads.
        datePicker.setOnSubmitListener(new TimePickerPopup.OnTimeSelectListener() {
            @Override
            public void onTimeSelected (String date) {
                birthdayView.setText(date);
            }
        });

        // Show the picker once the window is attached
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run () {
                datePicker.showAtLocation(birthdayView, Gravity.BOTTOM, 0, 0, new Date());
                datePicker.setCyclic(true);
                // The picker's current value is copied into birthdayView right after showing, so
                // the field is filled even if the user never confirms a selection.
                String date = datePicker.getTime();
                birthdayView.setText(date);
            }
        }, 100);

        continueButton.setOnClickListener(this);
    }

    @Override
    public void onClick (View view) {
        try {
            // Trimmed so stray whitespace does not make parsing fail in isValidBirthday.
            birthday = birthdayView.getText().toString().trim();

            if(isValidBirthday(birthday)) {
                intent = new Intent(RegisterBirthdayActivity.this, RegisterGenderActivity.class);
                intent.putExtra("phone", phone);
                intent.putExtra("nickname", nickname);
                intent.putExtra("pw", password);
                // DateUtils reformats the displayed text before sending, so the gender screen
                // receives that form, not the display pattern.
                intent.putExtra("birthday", DateUtils.formatBirthday(birthday));
                startActivity(intent);
                finish();
            }else {
                Toast.makeText(RegisterBirthdayActivity.this, "请核对输入日期", Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy () {
        // Closes the popup so it does not outlive this activity's window.
        if(datePicker!=null) {
            datePicker.dismiss();
        }
        super.onDestroy();
    }

    // Age must be between 10 and 100 years
    private boolean isValidBirthday (String birthday) {
        // Only calendar years are compared; month and day are ignored. With a current year Y,
        // birth years Y-100 through Y-10 pass: a difference of 10 passes, 9 or 101 fails.
        // Unparseable text makes parse throw, leaving isValid false.
        boolean isValid = false;
        SimpleDateFormat yFormat = new SimpleDateFormat("yyyy");

        int birthdayY = 0;
        try {
            birthdayY = Integer.parseInt(yFormat.format(dateFormat.parse(birthday)));
            int currentY = Integer.parseInt(yFormat.format(new Date()));
            if(currentY - birthdayY >= 10 && currentY - birthdayY <= 100) {
                isValid = true;
            }
        } catch(ParseException e) {
            e.printStackTrace();
        }

        return isValid;
    }
}
