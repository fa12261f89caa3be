package com.privetro.calendar;

import com.nlf.calendar.Holiday;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.LunarYear;
import com.nlf.calendar.Solar;
import com.nlf.calendar.util.HolidayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class HolidayTable {
	// The years the lunar library 1.6.3 holds official holiday data for.
	private static final int FIRST_HOLIDAY_YEAR = 2001;
	private static final int LAST_HOLIDAY_YEAR = 2023;
	/** Official days off as "yyyyMMdd", sorted ascending. */
	public static final String[] holidayDates;
	/** Make-up working days as "yyyyMMdd", sorted ascending. */
	public static final String[] workDates;
	static {
		final List<String> off = new ArrayList<String>();
		final List<String> work = new ArrayList<String>();
		for (int year = FIRST_HOLIDAY_YEAR; year <= LAST_HOLIDAY_YEAR; year++) {
			for (final Holiday holiday : HolidayUtil.getHolidays(year)) {
				final String date = holiday.getDay().replace("-", "");
				if (holiday.isWork()) work.add(date);
				else off.add(date);
			}
		}
		holidayDates = off.toArray(new String[0]);
		workDates = work.toArray(new String[0]);
		Arrays.sort(holidayDates);
		Arrays.sort(workDates);
	}
	/** Leap month of the lunar year of the last date asked, 0 when none. */
	public int leapMonth = 0;
	// Returns "text.flag": a lunar festival or solar term with flag true, else the month's name on
	// its first day or the day's name, with flag false.
	public String getLunarDate(final int year, final int month, final int day) {
		final Lunar lunar = MonthHelper.toSolar(year, month, day).getLunar();
		leapMonth = LunarYear.fromYear(lunar.getYear()).getLeapMonth();
		final List<String> festivals = lunar.getFestivals();
		if (!festivals.isEmpty()) return festivals.get(0) + ".true";
		final String jieQi = lunar.getJieQi();
		if (jieQi.length() > 0) return jieQi + ".true";
		if (lunar.getDay() == 1) return lunar.getMonthInChinese() + "月.false";
		return lunar.getDayInChinese() + ".false";
	}
	// Mid-year always falls in the lunar year of the same number.
	private static Lunar midYear(final int year) {
		return Solar.fromYmd(year, 7, 1).getLunar();
	}
	// The lunar year's stem and branch, e.g. 丙午.
	public static String getCyclicalYear(final int year) {
		return midYear(year).getYearInGanZhi();
	}
	// The lunar year's animal, e.g. 马.
	public static String getAnimalYear(final int year) {
		return midYear(year).getYearShengXiao();
	}
}
