package com.privetro.calendar;

import java.util.List;

public final class FestivalProvider {
	// The first solar festival of the day, or "" when there is none.
	public String getFestival(final int year, final int month, final int day) {
		final List<String> festivals = MonthHelper.toSolar(year, month, day).getFestivals();
		return festivals.isEmpty() ? "" : festivals.get(0);
	}
}
