/*
 * Converts between epoch milliseconds and local calendar values, formats dates, parses
 * "hour:minute" strings and renders a date as Chinese lunar-calendar text. Every calculation uses
 * the default time zone and locale, through Calendar and SimpleDateFormat.
 */
package com.belberix.days.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    public static int daysBetween(long from, long to) {
        // Integer division truncates toward zero, so 36 hours gives 1 and minus 36 hours gives -1.
        return (int) ((to - from) / (1000 * 60 * 60 * 24));
    }

    public static String formatDate(long date) {
        Date d = new Date(date);
        // Produces year-month-day followed by the weekday name in the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd E");
        return formatter.format(d);
    }

    public static String getCurrentHourKey() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH");
        // The key stays the same within one hour and changes at each hour boundary.
        return formatter.format(date);
    }

    public static int[] getYearMonthDay(long dateMs) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateMs);
        // Calendar months start at 0, so 1 is added to return 1 to 12.
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH)};
    }

    public static long getDateMillis(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        // The month passed in is 1-based. The lenient default Calendar rolls values out of range
        // into the next or previous months or years.
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
    public static long getTodayMillis() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
    public static long getTimeOfDayMillis(int hourOfDay,int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
    public static int[] parseHourMinute(String hM) {
        String[] s = hM.split(":");
        // "09:00" gives {9, 0}. A string without a colon throws ArrayIndexOutOfBoundsException,
        // and non-digits throw NumberFormatException.
        return new int[]{Integer.valueOf(s[0]),Integer.valueOf(s[1])};
    }

    // Chinese numerals 零 to 十
    private static final String[] NUMERALS = new String[]{"\u96f6", "\u4e00", "\u4e8c",
            "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b",
            "\u4e5d", "\u5341"};

    public static String getLunarDate(long dateMs) {
        int[] ymd = getYearMonthDay(dateMs);
        int[] r = LunarCalendar.solarToLunar(ymd[0], ymd[1], ymd[2]);
        int year = r[0];
        int month = r[1];
        int day = r[2];
        StringBuilder sb = new StringBuilder();
        sb.append("\u519c\u5386");// 农历
        // Each of the four year digits is looked up on its own, so the year reads digit by digit
        // rather than as one number.
        sb.append(NUMERALS[year / 1000]);
        sb.append(NUMERALS[year % 1000 / 100]);
        sb.append(NUMERALS[year % 100 / 10]);
        sb.append(NUMERALS[year % 10]);
        sb.append("\u5e74");// 年
        // A fourth element equal to 1 marks a leap month.
        if (r[3] == 1) {
            sb.append("\u95f0");// 闰
        }
        switch (month) {
            case 1:
                sb.append("\u6b63\u6708");// 正月
                break;
            case 11:
                sb.append("\u51ac\u6708");// 冬月
                break;
            case 12:
                sb.append("\u814a\u6708");// 腊月
                break;
            default:
                sb.append(NUMERALS[month]).append("\u6708");// x月
                break;
        }
        // 30 is the only day above 29. Days 21 to 29 use day % 20, so 25 gives 廿 followed by 五.
        // Days 11 to 19 use day % 10. Days 1 to 10 index NUMERALS directly, so 10 reads 初十.
        if (day > 29) {
            sb.append("\u4e09\u5341");// 三十
        } else if (day > 20) {
            sb.append("\u5eff").append(NUMERALS[day % 20]);// 廿x
        } else if (day == 20) {
            sb.append("\u4e8c\u5341");// 二十
        } else if (day > 10) {
            sb.append("\u5341").append(NUMERALS[day % 10]);// 十x
        } else {
            sb.append("\u521d").append(NUMERALS[day]);// 初x
        }
        return sb.toString();
    }
}
