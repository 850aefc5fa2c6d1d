/*
 * Counts down on a button: each tick disables the button and shows the seconds left. On finish,
 * the label captured at construction comes back and the button is enabled again.
 */
package com.dratazo.shanwoxing.common.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

/**
 * 验证码按钮的倒计时: 计时中按钮不可点并显示剩余秒数, 结束后恢复原文字。
 */
public class SmsCountDownTimer extends CountDownTimer {
    private Button button;
    private CharSequence originalText;

    public SmsCountDownTimer(Context context, long millisInFuture, long countDownInterval, Button button) {
        super(millisInFuture, countDownInterval);
        this.button = button;
        this.originalText = button.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setEnabled(false);
        // Rounds up, so 59001 ms shows as 60 seconds.
        button.setText((millisUntilFinished + 999) / 1000 + "秒后重发");
    }

    @Override
    public void onFinish() {
        button.setText(originalText);
        button.setEnabled(true);
    }
}
