package com.dratazo.shanwoxing.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 服务器状态提示框: 一条消息和"确定"。不设消息时提示网络连接不上。
 */
public class AlertDialogBuilder {
    private AlertDialog.Builder builder;
    private String message = "网络连接失败，请检查网络设置";
    private DialogInterface.OnClickListener listener;

    public AlertDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public AlertDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public AlertDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    //"确定"的监听; null 时按下只关闭对话框
    public AlertDialogBuilder setOnClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public AlertDialog create() {
        return builder.setMessage(message).setPositiveButton("确定", listener).create();
    }
}
