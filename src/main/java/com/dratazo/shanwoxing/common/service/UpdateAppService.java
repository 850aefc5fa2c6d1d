/*
 * Downloads an APK from the URL in the start intent into a file on external storage, shows
 * progress in an ongoing notification, then launches the package installer. onStartCommand
 * prepares the file, posts the notification, commits "downLoading" = true to the "config"
 * preferences, and starts the download on a worker thread. The worker reports the result through a
 * Handler on the main thread, which either clears the flag and the notification on failure or
 * calls installApk. Notification id 0 is shared by every notify and cancel call. remoteViews and
 * notification must be built before downloadFile updates them.
 */
package com.dratazo.shanwoxing.common.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.dratazo.shanwoxing.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateAppService extends Service {
    private String updateLink;
    private NotificationManager notificationManager;
    private Notification notification;
    private RemoteViews remoteViews;
    private File apkFile;
    private static final int MSG_FAILED = 0;
    private static final int MSG_INSTALL = 1;
    private final int downloadState = MSG_FAILED;
    private final String TAG = "UpdateService";
    private SharedPreferences preferences;
    private PendingIntent pendingIntent;
    private Intent launchIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The "config" preferences hold the "downLoading" flag that is set while a download runs
        // and cleared on failure or before installing.
        preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The caller must supply the download URL as the "updateLink" extra.
        updateLink = intent.getStringExtra("updateLink");
        Log.i("111", "服务中updateLink: " + updateLink);
        prepareApkFile();
        showDownloadNotification();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("downLoading", true);
        editor.commit();
        startDownload();
        // If the process dies, the system restarts the service and redelivers this same intent, so
        // the download starts again with the same link.
        return START_REDELIVER_INTENT;
    }

    /**
     * 创建APK文件，准备写入
     */
    public void prepareApkFile() {
        String appName = getResources().getString(R.string.app_name);
        // The folder is named after the app_name string and sits at the root of external storage;
        // mkdirs creates any missing parents.
        File sdstorage = Environment.getExternalStorageDirectory();
        File dir = new File(sdstorage, appName);
        if (!dir.exists()) { // 判断文件目录是否存在
            dir.mkdirs();
        }
        apkFile = new File(dir, "dratazo.apk");
        try {
            // createNewFile does nothing if the file already exists; downloadFile later opens it
            // without append, so an earlier APK is overwritten.
            apkFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void showDownloadNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);

        // The custom layout's percent text and progress bar are kept in remoteViews so that
        // downloadFile can change them and then re-post the same notification.
        remoteViews = new RemoteViews(getPackageName(), R.layout.notification_item);

        remoteViews.setImageViewResource(R.id.notificationImage, R.mipmap.app_logo);
        remoteViews.setTextViewText(R.id.notificationTitle, "app正在下载");
        remoteViews.setTextViewText(R.id.notificationPercent, "0%");
        remoteViews.setProgressBar(R.id.notificationProgress, 100, 0, false);

        builder.setContent(remoteViews);

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Takes the class of the activity on top of the current task, so tapping the notification
        // reopens that screen within this package.
        ComponentName componentName = am.getRunningTasks(1).get(0).topActivity;

        launchIntent = new Intent(Intent.ACTION_MAIN);

        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setComponent(new ComponentName(getPackageName(), componentName.getClassName()));
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        builder.setTicker("开始下载，点击可查看");
        builder.setSmallIcon(R.mipmap.app_logo).setWhen(System.currentTimeMillis()).setAutoCancel(true); // 设置下拉出现的标签栏图标
        notification = builder.getNotification();
        // Assigning, not OR-ing, makes FLAG_NO_CLEAR the only flag, so the user cannot swipe the
        // notification away; cancel(0) in the failure and install paths removes it.
        notification.flags = Notification.FLAG_NO_CLEAR;
        // 这个必须和notificationManager.notify()方法里写的id一致
        notificationManager.notify(0, notification);
    }

    public long downloadFile(String updateLink, String apkFilePath) throws Exception {
        URL url = new URL(updateLink);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(10000);
        // getContentLength gives -1 when the server sends no length; the ratio below then goes
        // negative and the display stays at 5%.
        int fileSize = urlConnection.getContentLength();
        int responseCode = urlConnection.getResponseCode();
        // Only 404 is checked here; other error statuses surface as an IOException from
        // getInputStream, and any exception reaches startDownload's catch.
        if (responseCode == 404) {                                    //404为找不到文件
            throw new Exception("fail!");
        }
        InputStream is = urlConnection.getInputStream();
        OutputStream os = new FileOutputStream(apkFilePath, false);   //文件输出流
        byte buffer[] = new byte[1024];   //缓冲数组1kB
        int readsize = 0;                  //读取大小
        int percent = 0;
        int downloadedSize = 0;
        while ((readsize = is.read(buffer)) != -1) {
            os.write(buffer, 0, readsize);
            downloadedSize = downloadedSize + readsize;
            // 通知更新进度条
            if (percent == 0 || (downloadedSize * 100L / fileSize) - 5 >= percent) {   //每下载完成5%显示一次
                percent += 5;
                remoteViews.setTextViewText(R.id.notificationPercent, percent + "%");
                remoteViews.setProgressBar(R.id.notificationProgress, 100, percent, false);
                notificationManager.notify(0, notification);
            }
        }
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
        is.close();
        os.close();
        return downloadedSize;
    }

    private void installApk() {
        // commit() writes synchronously, so the cleared flag is stored before killProcess ends the
        // process below.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("downLoading", false);
        editor.commit();
        notificationManager.cancel(0);
        stopSelf();
        // Uses a plain file Uri pointing at the downloaded APK, with the package-archive MIME
        // type, so the system installer handles it.
        Uri uri = Uri.fromFile(apkFile);
        Intent installIntent = new Intent(
                Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setDataAndType(uri,
                "application/vnd.android.package-archive");
        startActivity(installIntent);
        // Ends the app's process right after the installer activity is started.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void startDownload() {
        // Created on the thread that calls startDownload (the main thread from onStartCommand), so
        // handleMessage runs there and may touch the notification and stop the service.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_FAILED:
                        // 下载失败: 不再挡住启动页
                        preferences.edit().putBoolean("downLoading", false).commit();
                        notificationManager.cancel(0);
                        stopSelf();
                        break;
                    case MSG_INSTALL:
                        installApk();
                        break;
                    default:
                        stopSelf();
                        break;
                }
            }
        };

        // The single Message is sent at most once, either on success or from the catch.
        final Message message = new Message();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long downloadSize = downloadFile(updateLink, apkFile.getAbsolutePath());
                    /*
                     * 下载结束
                     */
                    if (downloadSize > 0) {
                        message.what = MSG_INSTALL;
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = MSG_FAILED;
                    handler.sendMessage(message);
                }
            }
        }).start();
    }
}
