/*
 * Builds two equal-width text segments in a horizontal row. A click on either one restyles every
 * segment so that only the clicked one is selected, and then reports its index to the listener.
 * The first segment is selected at construction without calling the listener, and no public method
 * changes the selection.
 */
package com.dratazo.shanwoxing.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 两段的分段选择: 资金去向(0)、捐款来源(1)。选中的一段反色显示。
 */
public class SegmentControl extends LinearLayout {
    private static final String[] SEGMENTS = {"资金去向", "捐款来源"};
    private static final int SELECTED_COLOR = Color.WHITE;
    private static final int NORMAL_COLOR = 0xFF2196F3;

    /**
     * Parallel to SEGMENTS: index i holds the view for label i.
     */
    private TextView[] segmentViews = new TextView[SEGMENTS.length];
    private OnSegmentControlClickListener listener;

    public interface OnSegmentControlClickListener {
        void onSegmentControlClick(int index);
    }

    public SegmentControl(Context context) {
        super(context);
        init();
    }

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < SEGMENTS.length; i++) {
            // Copied into a final local so that each click listener captures its own index.
            final int index = i;
            TextView segment = new TextView(getContext());
            segment.setText(SEGMENTS[i]);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(padding * 2, padding, padding * 2, padding);
            segment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is updated before the listener runs, and clicking the already
                    // selected segment reports it again.
                    select(index);
                    if (listener != null) {
                        listener.onSegmentControlClick(index);
                    }
                }
            });
            segmentViews[i] = segment;
            // Width 0 with weight 1 splits the row evenly between the segments.
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        select(0);
    }

    private void select(int index) {
        for (int i = 0; i < segmentViews.length; i++) {
            boolean selected = i == index;
            segmentViews[i].setSelected(selected);
            // Colours swap between the two states: the selected segment is white with blue text,
            // and the others are blue with white text.
            segmentViews[i].setBackgroundColor(selected ? SELECTED_COLOR : NORMAL_COLOR);
            segmentViews[i].setTextColor(selected ? NORMAL_COLOR : SELECTED_COLOR);
        }
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
        this.listener = listener;
    }
}
