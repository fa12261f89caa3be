package com.privetro.calendar;

import com.nlf.calendar.Solar;

public final class MonthHelper {
	/** Column of the month's first day, 0 for Sunday; set by CalendarAdapter. */
	public int dayOfWeek = 0;
	// Month 0 is the December before, so it has 31 days like any month not listed.
	public int getDaysOfMonth(final boolean isLeapYear, final int month) {
		switch (month) {
			case 2:
				return isLeapYear ? 29 : 28;
			case 4:
			case 6:
			case 9:
			case 11:
				return 30;
			default:
				return 31;
		}
	}
	// The solar date, with month 0 read as the previous year's December and 13 as the next year's
	// January.
	static Solar toSolar(final int year, final int month, final int day) {
		if (month == 0) return Solar.fromYmd(year - 1, 12, day);
		if (month == 13) return Solar.fromYmd(year + 1, 1, day);
		return Solar.fromYmd(year, month, day);
	}
}
