package com.belberix.days.util;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.LunarMonth;
import com.nlf.calendar.LunarYear;
import com.nlf.calendar.Solar;

/**
 * Solar and lunar date conversion, handed on to the lunar library. Months are 1 to 12; a leap
 * month is flagged apart from its number.
 */
public final class LunarCalendar {

    /**
     * Returns {lunar year, lunar month, lunar day, 1 if the month is a leap month else 0}.
     */
    public static int[] solarToLunar(int year, int month, int day) {
        Lunar lunar = Solar.fromYmd(year, month, day).getLunar();
        int lunarMonth = lunar.getMonth();
        return new int[]{lunar.getYear(), Math.abs(lunarMonth), lunar.getDay(), lunarMonth < 0 ? 1 : 0};
    }

    /**
     * Returns the solar {year, month, day}. A leap flag on a month that is not the year's leap
     * month is dropped, and a day past the month's end falls on its last day.
     */
    public static int[] lunarToSolar(int year, int month, int day, boolean leap) {
        int lunarMonth = leap && getLeapMonth(year) == month ? -month : month;
        int lastDay = LunarMonth.fromYm(year, lunarMonth).getDayCount();
        Solar solar = Lunar.fromYmd(year, lunarMonth, Math.min(day, lastDay)).getSolar();
        return new int[]{solar.getYear(), solar.getMonth(), solar.getDay()};
    }

    /**
     * The leap month of the lunar year, or 0 when it has none.
     */
    public static int getLeapMonth(int year) {
        return LunarYear.fromYear(year).getLeapMonth();
    }
}
