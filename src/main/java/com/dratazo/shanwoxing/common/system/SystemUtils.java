/*
 * Static helpers that share no state. They read the app's version code and package name, show a
 * ConfirmDialog for a server status code, and use ActivityManager to check whether a process is
 * running or the app is in the background and to bring its top activity forward. They also open
 * the fund detail screen and color or make translucent the status bar according to API level.
 * Package lookups and reflection catch their exceptions and return 0 or an empty string instead of
 * throwing.
 */
package com.dratazo.shanwoxing.common.system;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.dratazo.shanwoxing.common.widget.ConfirmDialog;
import com.dratazo.shanwoxing.recipient.FundDetailActivity;

import java.lang.reflect.Field;
import java.util.List;

public class SystemUtils {

    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions ;
    //获取版本号:
    public static int getVersionCode(Context context){
        // Looks up this app's own package with flags 0; on NameNotFoundException the trace is
        // printed and 0 is returned.
        PackageManager packageManager = context.getPackageManager();
        int versioncode = 0 ;
        try {
            PackageInfo  packageInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            versioncode =  packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versioncode;
    }

    //获取程序包名
    public static String getAppPackageName(Context context){
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String packageName = "";
        try {
            // On success the name read back equals context.getPackageName(); on failure an empty
            // string is returned.
            packageInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    //根据服务器状态码弹出提示框
    public static void showServerStatusDialog(Context context,int statusCode){
        // Code 0 gives a non-cancelable dialog with a positive button but no click listener or
        // message set here, code 500 a non-cancelable maintenance message, and any other code no
        // dialog.
        if (statusCode == 0){
            new ConfirmDialog.AlertDialogBuilder(context)
                    .setCancelable(false)
                    .setPositiveButton((DialogInterface.OnClickListener) null)
                    .create().show();
        }
        if (statusCode == 500){
            new ConfirmDialog.AlertDialogBuilder(context)
                    .setCancelable(false)
                    .setMessage("系统正在维护")
                    .create().show();
        }
    }

    /**
     * 检查App进程是否还存活
     */
    public static boolean isAppAlive(Context context, String packageName) {
        boolean isAppRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // Stops at the first process whose name equals the argument and logs the outcome under
        // NotificationLaunch either way.
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.equals(packageName)) {
                isAppRunning = true;
                Log.i("NotificationLaunch", String.format("the %s is running, isAppAlive return true", packageName));
                break;
            }
        }
        if(!isAppRunning){
            Log.i("NotificationLaunch", String.format("the %s is not running, isAppAlive return false", packageName));
        }
        return isAppRunning;
    }
//判断应用是否在后台
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo running : runningProcesses) {
            // Only this app's process counts: any importance other than IMPORTANCE_FOREGROUND
            // means background, and if the process is not in the list the method returns false,
            // the same as foreground.
            if(running.processName.equals(context.getPackageName())) {

                Log.i("111","此appimportace ="
                                + running.importance
                                + ",context.getClass().getName()="
                                + context.getClass().getName());
                if (running.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {

                    Log.i("111","处于后台"
                            + running.processName);
                    return true;
                } else {

                    Log.i("111","处于前台"
                            + running.processName);
                    return false;
                }
            }
        }
        return false;
    }
//恢复程序在前台
    public static void relaunchTopActivity(Context context)
            throws ClassNotFoundException {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appList = activityManager
                .getRunningTasks(20);// 动态声明一个List接收从方法得到的当前正在运行的任务
        // Checks at most 20 running tasks and, for each whose top activity is in this package,
        // relaunches that activity class with a launcher-style MAIN intent.
        for (int i = 0; i < appList.size(); i++) {// 利用循环遍历判断
            if (context.getPackageName().equals(appList.get(i).topActivity
                    .getPackageName())) {
                Log.i("111","后台  "
                        + appList.get(i).topActivity.getClassName());
                String className = appList.get(i).topActivity
                        .getClassName(); // 获取栈顶Activity的类名
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Class.forName throws ClassNotFoundException to the caller if the top activity
                // name cannot be resolved.
                ComponentName componentName = new ComponentName(context,
                        Class.forName(className)); // 设置程序名字
                intent.setComponent(componentName);
                // 关键的一步，设置启动模式
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // NEW_TASK allows starting from a non-activity context, REORDER_TO_FRONT brings an
                // existing instance of the activity forward instead of stacking a new one, and
                // RESET_TASK_IF_NEEDED applies the task's reset rules as it comes forward.
                context.startActivity(intent);
            }
        }
    }

    public static void openFundDetail(Context context,int fundId){
        Intent intent = new Intent(context,FundDetailActivity.class);
        // The id travels as an int extra under the key fundId.
        intent.putExtra("fundId",fundId);
        context.startActivity(intent);
    }

    //设置statusbar的颜色
    public static void setStatusBarColor(Activity activity,int color){
        // API 19 and 20 lack a status bar color call, so the bar is made translucent and
        // SystemBarTintManager paints the color behind it; API 21 and up clear that flag and color
        // the bar directly, which requires FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. Below 19 nothing
        // changes.
        if (Build.VERSION.SDK_INT > 18 && Build.VERSION.SDK_INT < 21) {
            //4.4
            activity.getWindow()
                    .setFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            SystemBarTintManager tintManager = new SystemBarTintManager(
                    activity);
            tintManager.setStatusBarTintEnabled(true);
            // 设置一个颜色给系统栏
            tintManager.setTintColor(color);
        }else if (Build.VERSION.SDK_INT >= 21){
            // 设置状态栏颜色
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    //设置statusbar透明和颜色
    public static void setStatusBarColorAlpha(Activity activity,int color,float alpha){
        // Same branches as setStatusBarColor; the alpha is applied only on API 19 and 20, through
        // the tint view, while API 21 and up set the color alone.
        if (Build.VERSION.SDK_INT > 18 && Build.VERSION.SDK_INT < 21) {
            //4.4


            activity.getWindow()
                    .setFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            SystemBarTintManager tintManager = new SystemBarTintManager(
                    activity);
            tintManager.setStatusBarTintEnabled(true);
            // 设置一个颜色给系统栏
            tintManager.setTintColor(color);

            tintManager.setTintAlpha(alpha);
        }
        else if (Build.VERSION.SDK_INT >= 21){
            // 设置状态栏颜色
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    //设置statusbar半透明
    public static void setTranslucentStatusBar(Activity activity){
        // Sets the translucent flag on API 19 and up and does nothing else.
        if (Build.VERSION.SDK_INT > 18) {
            //4.4

            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    //获取statusbar的高度
    public static int getStatusBarHeight(Context context) {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0, statusBarHeight = 0;
        try {
            // Reads the internal dimen resource id for the status bar by reflection and converts
            // it to pixels with the app's resources; any failure, such as the class or field being
            // absent, yields 0.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            // The field holds an int resource id; the new instance only serves as the Field.get
            // argument, and toString plus parseInt turn the boxed value into an int.
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

}
