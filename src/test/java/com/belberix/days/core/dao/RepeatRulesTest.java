package com.belberix.days.core.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belberix.days.AppTestState;
import com.belberix.days.core.modul.DaysEvent;
import com.belberix.days.core.service.DaysEventService;
import com.belberix.days.core.service.ServiceManager;
import com.belberix.days.util.LunarCalendar;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.LunarMonth;
import com.nlf.calendar.Solar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.BiFunction;

/**
 * The DAO's next occurrences against walks over java.time or the lunar library.
 */
@RunWith(RobolectricTestRunner.class)
public class RepeatRulesTest {

    private final LocalDate today = LocalDate.now();
    private DaysEventService service;

    @Before
    public void setUp() {
        AppTestState.reset();
        service = ServiceManager.getInstance().getDaysEventService();
    }

    @Test
    public void solarRepeatsStepToTheirNextOccurrence() {
        check("weekly", today.minusDays(20), 1, 1, today.plusDays(1));
        check("weekly lunar", today.minusDays(20), 0, 1, today.plusDays(1));
        LocalDate day31 = LocalDate.of(2024, 1, 31);
        check("monthly", day31, 1, 2, walk(day31, (d, n) -> d.plusMonths(n)));
        LocalDate leapDay = LocalDate.of(2024, 2, 29);
        check("yearly", leapDay, 1, 3, walk(leapDay, (d, n) -> d.plusYears(n)));
        assertFalse(check("due today", today, 1, 2, today).expired);
        assertTrue(check("once", today.minusDays(3), 1, 0, today.minusDays(3)).expired);
    }

    @Test
    public void lunarRepeatsStepByLunarMonthsAndYears() {
        // 2023: 二月 has 30 days and its leap month 闰二月 29; 腊月 has 30, 2024's 29.
        LocalDate second30 = solar(2023, 2, 30);
        check("monthly", second30, 0, 2, walk(second30, (d, n) -> lunarStep(d, n, false)));
        LocalDate twelfth30 = solar(2023, 12, 30);
        check("yearly", twelfth30, 0, 3, walk(twelfth30, (d, n) -> lunarStep(d, n, true)));
        LocalDate leap15 = solar(2023, -2, 15);
        check("yearly leap", leap15, 0, 3, walk(leap15, (d, n) -> lunarStep(d, n, true)));
    }

    @Test
    public void lunarCalendarConvertsLeapMonthsAndShortMonths() {
        assertArrayEquals(new int[]{2023, 2, 15, 1}, LunarCalendar.solarToLunar(2023, 4, 5));
        assertArrayEquals(new int[]{2023, 4, 5}, LunarCalendar.lunarToSolar(2023, 2, 15, true));
        // No leap month in 2024: the flag is dropped; 腊月 has 29 days: day 30 falls on 廿九.
        assertArrayEquals(new int[]{2024, 3, 10}, LunarCalendar.lunarToSolar(2024, 2, 1, true));
        assertArrayEquals(new int[]{2025, 1, 28}, LunarCalendar.lunarToSolar(2024, 12, 30, false));
        assertEquals(0, LunarCalendar.getLeapMonth(2024));
    }

    private DaysEvent check(String title, LocalDate date, int calendar, int repeatType, LocalDate next) {
        DaysEvent event = new DaysEvent();
        event.title = title;
        event.date = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        event.calendar = calendar;
        event.repeatType = repeatType;
        service.addEvent(event);
        event = service.listEvents(-1, 0).get(0);
        assertEquals(title, Math.abs(next.toEpochDay() - today.toEpochDay()), event.days);
        assertTrue(title + ": " + event.dateText, event.dateText.startsWith(next + " "));
        return event;
    }

    /**
     * The first of date, date one period on, two periods on and so on that is not before today.
     * Each is counted from date itself, so a day cut short in a short month comes back.
     */
    private LocalDate walk(LocalDate date, BiFunction<LocalDate, Integer, LocalDate> step) {
        LocalDate next = date;
        for (int n = 1; next.isBefore(today); n++) {
            next = step.apply(date, n);
        }
        return next;
    }

    /**
     * The same lunar day n months on, or in the same month n years on (leap only where that year
     * has one), or that month's last day.
     */
    private static LocalDate lunarStep(LocalDate date, int n, boolean yearly) {
        Lunar lunar = Solar.fromYmd(date.getYear(), date.getMonthValue(), date.getDayOfMonth()).getLunar();
        int year = lunar.getYear();
        LunarMonth month = yearly ? LunarMonth.fromYm(year + n, lunar.getMonth()) : LunarMonth.fromYm(year, lunar.getMonth()).next(n);
        if (month == null) {
            month = LunarMonth.fromYm(year + n, Math.abs(lunar.getMonth()));
        }
        return solar(month.getYear(), month.getMonth(), Math.min(lunar.getDay(), month.getDayCount()));
    }

    private static LocalDate solar(int lunarYear, int lunarMonth, int lunarDay) {
        Solar solar = Lunar.fromYmd(lunarYear, lunarMonth, lunarDay).getSolar();
        return LocalDate.of(solar.getYear(), solar.getMonth(), solar.getDay());
    }
}
