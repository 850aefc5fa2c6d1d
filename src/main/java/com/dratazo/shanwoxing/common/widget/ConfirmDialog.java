/*
 * Builds AlertDialog confirmation boxes through the nested AlertDialogBuilder: its setters record
 * the title, message, cancelability and listeners, and create() applies them all to a new dialog
 * at once. A title is set only when one was given. The negative button appears only after
 * setNegativeButton is called, even when that call passes a null listener, and create() returns
 * the dialog without showing it.
 */
package com.dratazo.shanwoxing.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认框: 标题、消息、"确定", 设了取消的监听时还有"取消"。按钮的监听为 null 时按下只关闭对话框; 不设消息时提示网络连接失败。
 */
public class ConfirmDialog extends AlertDialog {

    protected ConfirmDialog(Context context) {
        super(context);
    }

    public static class AlertDialogBuilder {
        private Context context;
        private boolean cancelable = true;
        private String title;
        private String message = "网络连接失败，请检查网络设置";
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Kept apart from the listener because a null listener still asks for the button.
         */
        private boolean hasNegative;

        public AlertDialogBuilder(Context context) {
            this.context = context;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AlertDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public AlertDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public AlertDialogBuilder setPositiveButton(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public AlertDialogBuilder setNegativeButton(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            this.hasNegative = true;
            return this;
        }

        public ConfirmDialog create() {
            // The constructor is protected, so code in other packages gets a ConfirmDialog through
            // this builder.
            ConfirmDialog dialog = new ConfirmDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            // Always applied, so without setMessage the network-failure default appears.
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            dialog.setButton(BUTTON_POSITIVE, "确定", positiveListener);
            if (hasNegative) {
                dialog.setButton(BUTTON_NEGATIVE, "取消", negativeListener);
            }
            return dialog;
        }
    }
}
