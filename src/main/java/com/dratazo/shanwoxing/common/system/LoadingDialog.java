/*
 * Builds in code a title-less dialog with a spinner and a loading text, shown while a request
 * runs, plus a static helper for toasts. showLoading and hideLoading check isShowing first, so
 * repeated calls do nothing and they can be called at every request start and end.
 */
package com.dratazo.shanwoxing.common.system;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 请求进行中的进度框, 以及短提示 showMessage
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = ScreenUtil.dpToPx(context, 16);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText("加载中...");
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
        // Taps outside do not close it; the back key still can, since the dialog stays cancelable.
        setCanceledOnTouchOutside(false);
    }

    public void showLoading() {
        if (!isShowing()) {
            show();
        }
    }

    public void hideLoading() {
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * 短提示。shortDuration: 短时显示(否则长时); centered: 显示在屏幕中央(否则默认位置)
     */
    public static void showMessage(Context context, boolean shortDuration, boolean centered, String message) {
        Toast toast = Toast.makeText(context, message, shortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        if (centered) {
            // Offsets of 0 put the toast exactly at the screen centre.
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }
}
