/*
 * Drives five wheel views (year, month, day, hour, minute) inside a root view. setTime looks up
 * the wheels, gives each a numeric adapter and starting item, and installs listeners that keep the
 * day count matching the chosen month and leap year. It also hides wheels and sizes text by pick
 * type, and it must run before setCyclic or getTimeText, which use the wheels it stores. Year
 * indices are offsets from the static minYear shared by every instance, and date-wheel changes
 * push the 年月日 text to the registered OnTimeChangeListener.
 */
package com.dratazo.shanwoxing.common.timepicker;

import android.content.Context;
import android.view.View;

import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.lib.NumericWheelAdapter;
import com.bigkoo.pickerview.lib.OnWheelChangedListener;
import com.dratazo.shanwoxing.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public class WheelTimeController {

    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private View rootView;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;

    /**
     * Base for the wheel text size, read in setTime; TimePickerPopup sets it to the screen height
     * in pixels, which is divided by 100 and scaled by 3 or 4.
     */
    public int textSize; //设置字体大小
    public View getView() {
        return rootView;
    }

    public void setView(View view) {
        this.rootView = view;
    }


    /**
     * Shared across instances; the year wheel's item 0 is minYear, so year 2024 with minYear 1900
     * sits at index 124.
     */
    private static int minYear = 1900;
    private static int maxYear = 2050;


    public static int getMinYear() {
        return minYear;
    }

    public static void setMinYear(int minYear) {
        WheelTimeController.minYear = minYear;
    }

    public static int getMaxYear() {
        return maxYear;
    }

    public static void setMaxYear(int maxYear) {
        WheelTimeController.maxYear = maxYear;
    }

    public WheelTimeController(View view) {
        this.rootView = view;
        // Defaults to showing all five wheels.
        pickType = TimePickerView.Type.ALL;
        setView(view);
    }

    public WheelTimeController(View view, TimePickerView.Type type) {
        this.rootView = view;
        pickType = type;
        setView(view);
    }

    public void setDate(int year, int month, int day) {
        // Hour and minute start at 0.
        this.setTime(year, month, day, 0, 0);
    }

    public void setTime(int year, int month, int day, int hour, int minute) {
        final TimePickerView.Type type = pickType;
        // Month numbers here are 1-based strings compared against String.valueOf(month + 1), while
        // month arguments and wheel indices are 0-based.
        final String[] months_big = {"1", "3", "5", "7", "8", "10", "12"};
        final String[] months_little = {"4", "6", "9", "11"};

        final List<String> list_big = Arrays.asList(months_big);
        final List<String> list_little = Arrays.asList(months_little);

        Context context = rootView.getContext();
        // 年
        yearWheel = rootView.findViewById(R.id.year);
        yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear));// 设置"年"的显示数据
        yearWheel.setLabel(context.getString(R.string.pickerview_year));// 添加文字
        yearWheel.setCurrentItem(year - minYear);// 初始化时显示的数据


        // 月
        monthWheel = rootView.findViewById(R.id.month);
        monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
        monthWheel.setLabel(context.getString(R.string.pickerview_month));
        monthWheel.setCurrentItem(month);

        // 日
        dayWheel = rootView.findViewById(R.id.day);
        // Day count for the starting month: 31 for big months, 30 for little ones, and for
        // February 29 in a leap year (divisible by 4 but not 100, or by 400) else 28, so 2000 gets
        // 29 and 1900 gets 28.
        if (list_big.contains(String.valueOf(month + 1))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
        } else if (list_little.contains(String.valueOf(month + 1))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
        } else {
            // 闰年
            if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
                dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
            else
                dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
        }

        dayWheel.setLabel(context.getString(R.string.pickerview_day));
        // Days are 1-based and items 0-based, so day 15 is item 14.
        dayWheel.setCurrentItem(day - 1);

        hourWheel = rootView.findViewById(R.id.hour);
        hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
        hourWheel.setLabel(context.getString(R.string.pickerview_hours));// 添加文字
        hourWheel.setCurrentItem(hour);

        minuteWheel = rootView.findViewById(R.id.min);
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59));
        minuteWheel.setLabel(context.getString(R.string.pickerview_minutes));// 添加文字
        minuteWheel.setCurrentItem(minute);

        OnWheelChangedListener listener_year = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int day_num = 0;
                // Recomputes the day count for the new year with the month wheel's current month;
                // only February can change, e.g. Feb 29 2024 moved to 2023 gives 28 days and item
                // 28 is clamped to 27, Feb 28.
                int curYear = minYear + newValue;
                // 判断大小月及是否闰年,用来确定"日"的数据
                if (list_big.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                    day_num = 31;
                } else if (list_little.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                    day_num = 30;
                } else {
                    if ((curYear % 4 == 0 && curYear % 100 != 0)
                            || curYear % 400 == 0) {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                        day_num = 29;
                    } else {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                        day_num = 28;
                    }
                }

                if (dayWheel.getCurrentItem() > day_num - 1) {
                    dayWheel.setCurrentItem(day_num - 1);
                }

                notifyListener();
            }
        };

        // 添加"月"监听
        OnWheelChangedListener listener_month = new OnWheelChangedListener() {
            // Same day-count rule keyed on the new month and the year wheel's current year; moving
            // from January 31 to April clamps day item 30 to 29, April 30.
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int day_num = 0;
                int curMonth = newValue + 1;
                // 判断大小月及是否闰年,用来确定"日"的数据
                if (list_big.contains(String.valueOf(curMonth))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                    day_num = 31;
                } else if (list_little.contains(String.valueOf(curMonth))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                    day_num = 30;
                } else {

                    if (((yearWheel.getCurrentItem() + minYear) % 4 == 0 && (yearWheel
                            .getCurrentItem() + minYear) % 100 != 0)
                            || (yearWheel.getCurrentItem() + minYear) % 400 == 0) {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                        day_num = 29;
                    } else {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                        day_num = 28;
                    }
                }

                if (dayWheel.getCurrentItem() > day_num - 1) {
                    dayWheel.setCurrentItem(day_num - 1);
                }
                notifyListener();
            }
        };

        // 添加"日"监听
        OnWheelChangedListener listener_day = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Day changes need no adjustment and only notify; the hour and minute wheels get
                // no listener, so changing them sends nothing.
                notifyListener();
            }
        };
        // 添加监听
        yearWheel.addChangingListener(listener_year);
        monthWheel.addChangingListener(listener_month);
        dayWheel.addChangingListener(listener_day);

        // Local size shadows the field; integer division comes first, so a base of 1280 gives 12 *
        // 4 = 48 for YEAR_MONTH_DAY.
        int textSize = 0;
        switch (type) {
            case ALL:
                textSize = this.textSize / 100 * 3;

                break;
            case YEAR_MONTH_DAY:
                textSize = this.textSize / 100 * 4;
                hourWheel.setVisibility(View.GONE);
                minuteWheel.setVisibility(View.GONE);

                break;
            case HOURS_MINS:
                textSize = this.textSize / 100 * 4;
                yearWheel.setVisibility(View.GONE);
                monthWheel.setVisibility(View.GONE);
                dayWheel.setVisibility(View.GONE);

                break;
            case MONTH_DAY_HOUR_MIN:
                textSize = this.textSize / 100 * 3;
                yearWheel.setVisibility(View.GONE);

                break;
        }


        // Every wheel, hidden or not, gets the same size.
        dayWheel.TEXT_SIZE = textSize;
        monthWheel.TEXT_SIZE = textSize;
        yearWheel.TEXT_SIZE = textSize;
        hourWheel.TEXT_SIZE = textSize;
        minuteWheel.TEXT_SIZE = textSize;

    }

    private TimePickerView.Type pickType;

    /**
     * @Description: 设置是否循环滚动
     * @param cyclic 是否循环
     */
    public void setCyclic(boolean cyclic) {
        // Requires setTime to have run, since the wheel fields are assigned there.
        yearWheel.setCyclic(cyclic);
        monthWheel.setCyclic(cyclic);
        dayWheel.setCyclic(cyclic);
        hourWheel.setCyclic(cyclic);
        minuteWheel.setCyclic(cyclic);
    }

    public String getTimeText() {
        // Builds year年month月day日 without zero padding, e.g. items 124, 2, 4 with minYear 1900 give
        // 2024年3月5日; hour and minute are ignored.
        StringBuffer sb = new StringBuffer();
        sb.append((yearWheel.getCurrentItem() + minYear)).append("年")
                .append((monthWheel.getCurrentItem() + 1)).append("月")
                .append((dayWheel.getCurrentItem() + 1)).append("日");

        return sb.toString();
    }

    public void notifyListener() {
        // Does nothing until a listener is set.
        if (listener != null) {
            listener.onChanged(getTimeText());
        }
    }

    private OnTimeChangeListener listener;

    public void setListener(OnTimeChangeListener listener) {
        this.listener = listener;
    }

    public static interface OnTimeChangeListener {
        public void onChanged(String timeString);
    }
}
