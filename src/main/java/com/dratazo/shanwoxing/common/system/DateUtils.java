/*
 * Converts between the server's time text and the app's display formats, and checks phone numbers,
 * member ids, passwords and amounts with simple patterns. A new SimpleDateFormat is made on each
 * call because that class is not thread-safe, and one shared instance could corrupt concurrent
 * calls. Every formatter parses with SERVER_FORMAT, so text in another shape throws
 * ParseException.
 */
package com.dratazo.shanwoxing.common.system;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间文本与校验。服务器的时间文本一律是 {@link #SERVER_FORMAT}。
 */
public class DateUtils {

    public static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
    // 界面上的日期, 生日选择器和 isValidBirthday 也用它
    private static final String DATE_FORMAT = "yyyy年MM月dd日";

    //当前时间, 作为 create_time / time 发给服务器
    public static String getCurrentTime() {
        return new SimpleDateFormat(SERVER_FORMAT).format(new Date());
    }

    //11位手机号
    public static boolean isPhoneNumber(String phone) {
        // matches needs the whole text to match: a 1 followed by ten digits, eleven in total.
        return phone != null && phone.matches("1\\d{10}");
    }

    //8位会员号
    public static boolean isMemberId(String id) {
        return id != null && id.matches("\\d{8}");
    }

    //密码6-18位
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6 && password.length() <= 18;
    }

    //大于0的整数金额
    public static boolean isValidAmount(String amount) {
        // At most 18 digits keeps parseLong below Long.MAX_VALUE, which has 19; "0" fails the
        // positive check and "007" passes as 7.
        return amount != null && amount.matches("\\d{1,18}") && Long.parseLong(amount) > 0;
    }

    //选择器的日期(yyyy年MM月dd日) -> 服务器时间
    public static String formatBirthday(String birthday) throws ParseException {
        // The picker's date gains a midnight time, 00:00:00, in server format.
        return new SimpleDateFormat(SERVER_FORMAT).format(new SimpleDateFormat(DATE_FORMAT).parse(birthday));
    }

    //服务器时间 -> Date
    public static Date parseDate(String time) throws ParseException {
        return new SimpleDateFormat(SERVER_FORMAT).parse(time);
    }

    //服务器时间 -> 2016年05月20日
    public static String formatDate(String time) throws ParseException {
        return reformat(time, DATE_FORMAT);
    }

    //服务器时间 -> 20
    public static String formatDay(String time) throws ParseException {
        return reformat(time, "dd");
    }

    //服务器时间 -> 2016-05-20 14:30
    public static String formatDateTime(String time) throws ParseException {
        return reformat(time, "yyyy-MM-dd HH:mm");
    }

    //服务器时间 -> 2016年05月20日 14:30
    public static String formatInfoDate(String time) throws ParseException {
        return reformat(time, "yyyy年MM月dd日 HH:mm");
    }

    //服务器时间 -> 2016.05.20
    public static String formatDeliveryDate(String time) throws ParseException {
        return reformat(time, "yyyy.MM.dd");
    }

    private static String reformat(String time, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).format(new SimpleDateFormat(SERVER_FORMAT).parse(time));
    }
}
