/*
 * Shows one caller-supplied view in a dialog with no title and a transparent window background, so
 * only the view's own drawing is visible. The Builder records the view, and create() assembles the
 * dialog without showing it.
 */
package com.dratazo.shanwoxing.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

/**
 * 显示一个自定义视图的弹框
 */
public class PopupDialog extends Dialog {

    public PopupDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private View contentView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.contentView = view;
            return this;
        }

        /**
         * Alias of setView, and the later call of either one wins.
         */
        public Builder setContentView(View view) {
            return setView(view);
        }

        public PopupDialog create() {
            PopupDialog dialog = new PopupDialog(context);
            // The title feature has to be dropped before setContentView, or Android throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(contentView);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return dialog;
        }
    }
}
