/*
 * Builds a dialog without a title bar in code: a centred title line above two buttons, whose
 * clicks go to the PhotoPickListener set with setPhotoPickListener. Clicks before a listener is
 * set do nothing. Neither button dismisses the dialog, so the listener has to close it when
 * needed.
 */
package com.dratazo.shanwoxing.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 选择头像来源: 拍照或相册
 */
public class PhotoPickDialog extends Dialog {
    private PhotoPickListener listener;

    public interface PhotoPickListener {
        void onTakePhoto();

        void onPickFromAlbum();
    }

    public PhotoPickDialog(Context context, String title, String takePhotoLabel, String albumLabel) {
        super(context);
        // Has to come before setContentView, because Android throws when a window feature is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(18);
        // This padding is in raw pixels, not dp.
        titleView.setPadding(0, 30, 0, 30);
        layout.addView(titleView);
        Button takePhotoButton = new Button(context);
        takePhotoButton.setText(takePhotoLabel);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setting it after construction still takes
                // effect.
                if (listener != null) {
                    listener.onTakePhoto();
                }
            }
        });
        layout.addView(takePhotoButton);
        Button albumButton = new Button(context);
        albumButton.setText(albumLabel);
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPickFromAlbum();
                }
            }
        });
        layout.addView(albumButton);
        setContentView(layout);
    }

    public void setPhotoPickListener(PhotoPickListener listener) {
        this.listener = listener;
    }
}
