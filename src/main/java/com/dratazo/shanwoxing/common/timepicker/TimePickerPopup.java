/*
 * Full-width popup that hosts the wheel picker from view_timepicker and hands all wheel setup to a
 * WheelTimeController. The constructor sizes the text from the screen height, fills the wheels
 * with the current time and routes the controller's change callback to the listener given through
 * setOnSubmitListener. setDate and showAtLocation rebuild the wheels from a Date, using now for
 * null, and getTime reads the current selection.
 */
package com.dratazo.shanwoxing.common.timepicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.lib.ScreenInfo;
import com.dratazo.shanwoxing.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间选择器
 */
public class TimePickerPopup extends PopupWindow {

    /**
     * Receives the controller's year年month月day日 text each time a date wheel changes.
     */
    public interface OnTimeSelectListener {
        void onTimeSelected(String dateString);
    }

    WheelTimeController controller;
    private View contentView;
    private OnTimeSelectListener selectListener;
    private View titleView;
    private View anchorView;
    private TimePickerView.OnTimeSelectListener changeListener;

    private static final String SUBMIT_TAG = "submit";
    private static final String CANCEL_TAG = "cancel";

    public TimePickerPopup(Context context, TimePickerView.Type pickType) {
        super(context);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(false);

        contentView = LayoutInflater
                .from(context)
                .inflate(R.layout.view_timepicker, null);
        View timePickerView  = contentView.findViewById(R.id.timepicker);

        // The context is cast to Activity for ScreenInfo, so this popup must be built with an
        // Activity context.
        ScreenInfo screenInfo = new ScreenInfo((Activity)context);


        controller = new WheelTimeController(timePickerView, pickType);
        // textSize must be set before setTime, which reads it to size the wheel text: a 1920-pixel
        // height gives 1920 / 100 * 3 = 57 for the ALL type.
        controller.textSize = screenInfo.getHeight();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        final int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, matching the month wheel's item index directly.
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int min = calendar.get(Calendar.MINUTE);
        controller.setTime(year, month, day, hour, min);
        setContentView(contentView);
        // The popup's listener is read when each change fires, so setOnSubmitListener works after
        // construction; it fires for every year, month or day change, not only on a submit.
        controller.setListener(new WheelTimeController.OnTimeChangeListener() {
            public void onChanged(String timeString) {
                if(selectListener != null) {
                    selectListener.onTimeSelected(timeString);
                }
            }
        });
    }

    public void setYearRange(int lower, int upper) {
        // Both bounds are static in WheelTimeController, so this range applies to every picker and
        // takes effect at the next setDate or showAtLocation, when the year adapter is rebuilt.
        WheelTimeController.setMinYear(lower);
        WheelTimeController.setMaxYear(upper);
    }

    public void setDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date == null) {
            calendar.setTimeInMillis(System.currentTimeMillis());
        } else {
            calendar.setTime(date);
        }
        int year, month, day, hour, min;
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);
        controller.setTime(year, month, day, hour, min);

    }

    public void showAtLocation(View parent, int gravity, int x,
                                           int y, Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date == null) {
            calendar.setTimeInMillis(System.currentTimeMillis());
        } else {
            calendar.setTime(date);
        }
        int year, month, day, hour, min;
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);
        controller.setTime(year, month, day, hour, min);
        // Wheels are rebuilt before update() and showing, so the popup opens on the given date, or
        // now for null, rather than on the previous selection.
        update();
        super.showAtLocation(parent,gravity,x,y);
    }

    public void setCyclic(boolean cyclic) {
        controller.setCyclic(cyclic);
    }

    public void setOnSubmitListener(OnTimeSelectListener listener) {
        this.selectListener = listener;
    }

    public String getTime() {
        // Returns only year, month and day, for example 2024年3月5日; hour and minute are not
        // included.
        return controller.getTimeText();
    }
}
