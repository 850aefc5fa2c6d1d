/*
 * Title bar for dialogs: inflates view_dialog_header into itself and exposes its title, subtitle,
 * button container and divider as public fields. Every constructor runs initViews, so the fields
 * are set before addButton or setMode use them. setMode switches between a normal layout and a
 * compact one.
 */
package com.dratazo.shanwoxing.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;

public class DialogTitleView extends FrameLayout {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_COMPACT = 1;

    public TextView titleView;
    public TextView subtitleView;
    public LinearLayout buttonWell;
    public View dividerView;

    public DialogTitleView(Context context) {
        super(context);
        initViews();
    }

    public DialogTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DialogTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        Context context = getContext();
        inflate(context, R.layout.view_dialog_header, this);
        titleView = this.findViewById(R.id.title_tv);
        subtitleView = this.findViewById(R.id.subtitle_tv);
        buttonWell = this.findViewById(R.id.button_well);
        dividerView = this.findViewById(R.id.title_divder);
    }

    /**
     * The listener is attached to the button and the button is appended after any already in
     * buttonWell.
     */
    public void addButton(View button, OnClickListener listener) {
        button.setOnClickListener(listener);
        buttonWell.addView(button);
    }

    public void setMode(int mode) {
        // getDimension returns pixels as a float, and the cast truncates them.
        int padding = (int) getContext().getResources().getDimension(R.dimen.global_dialog_padding);
        if (mode == MODE_COMPACT) {
            // Compact mode drops any buttons added earlier and makes the well visible, so buttons
            // for compact mode must be added after this call.
            buttonWell.removeAllViews();
            buttonWell.setVisibility(View.VISIBLE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            // Compact mode halves the padding: a 24 px dimension becomes 12 px on every side of
            // the title.
            padding /= 2;
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        }
        titleView.setPadding(padding, padding, padding, padding);
    }
}
