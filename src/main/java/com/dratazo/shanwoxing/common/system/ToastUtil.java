/*
 * Shows short toasts and handles leaving the app: one back press arms an exit, and a second within
 * three seconds sends the user to the home screen. The pending state is static, so every activity
 * that calls handleBackPressed shares it.
 */
package com.dratazo.shanwoxing.common.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dratazo.shanwoxing.MyApplication;

/**
 * 提示与退出应用
 */
public class ToastUtil {
    private static boolean exitPending = false;
    private static long backPressedTime;

    //用应用的 Context 提示
    public static void show(String message) {
        show(MyApplication.getInstance(), message);
    }

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    //回到桌面并结束当前页面
    public static void exitApp(Activity activity) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starts the home screen and finishes only this activity; the process keeps running.
        activity.startActivity(home);
        activity.finish();
    }

    //3秒内再按一次返回键退出应用
    public static void handleBackPressed(Activity activity) {
        // A second press after more than 3000 ms falls to the else branch and starts a new
        // three-second window.
        if (exitPending && System.currentTimeMillis() - backPressedTime <= 3000) {
            exitPending = false;
            exitApp(activity);
        } else {
            Toast.makeText(activity, "再次点击退出应用", Toast.LENGTH_LONG).show();
            exitPending = true;
            backPressedTime = System.currentTimeMillis();
        }
    }
}
