/*
 * Reads days_event rows into DaysEvent objects and brings each one's date up to date before
 * returning it. Every query path runs readEvent and then refreshEventDates on each row, closing
 * the cursor in a finally block. refreshEventDates moves a past repeating date forward to its next
 * weekly, monthly or yearly occurrence, marks a past one-off event expired, and fills in the day
 * distance and formatted date. queryByCategory can then regroup the list with sortEvents, and
 * DaysEventService writes through the inherited DatabaseAccess methods.
 */
package com.belberix.days.core.dao;

import android.database.Cursor;

import com.belberix.days.core.cache.DatabaseAccess;
import com.belberix.days.core.cache.SQLiteManager.Config;
import com.belberix.days.core.modul.DaysEvent;
import com.belberix.days.util.DateUtils;
import com.belberix.days.util.LunarCalendar;
import com.belberix.days.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public final class DaysEventDao extends DatabaseAccess {

    public DaysEventDao(Config config) {
        super(config);
    }

    /**
     * A negative category selects every row, and rows come back newest _id first. orderBy 1
     * regroups them with sortEvents; any other value keeps the _id order.
     */
    public final List<DaysEvent> queryByCategory(int category, int orderBy) {
        List<DaysEvent> events = new ArrayList<>();
        String sql;
        if (category >= 0) {
            sql = "select * from days_event where category=" + category;
        } else {
            sql = "select * from days_event";
        }
        sql += " order by _id desc";
        Cursor cursor = null;
        try {
            cursor = query(sql);
            while (cursor.moveToNext()) {
                DaysEvent event = readEvent(cursor);
                refreshEventDates(event);
                events.add(event);
            }
        } finally {
            closeCursor(cursor);
        }
        if (orderBy == 1) {
            sortEvents(events);
        }
        return events;
    }

    /**
     * Selects today's and future events and past repeating ones. After dates are refreshed, it
     * keeps those whose next occurrence is within the pre-reminder window.
     */
    public final List<DaysEvent> queryDueEvents() {
        long today = DateUtils.getTodayMillis();
        List<DaysEvent> events = new ArrayList<>();
        // A past row that does not repeat is left out, so an expired one-off event never reaches
        // the reminder check below; a row dated exactly today matches as one row.
        String sql = "select * from days_event where date>=" + today + " or (date<=" + today + " and repeat_type>0)";
        Cursor cursor = null;
        try {
            cursor = query(sql);
            while (cursor.moveToNext()) {
                DaysEvent event = readEvent(cursor);
                refreshEventDates(event);
                // The pre-reminder setting is read again for each row. After the refresh, days
                // counts from today to the next occurrence, so with a setting of 3 an event 3 days
                // away is kept and one 4 days away is dropped.
                int days = PreferenceUtils.getNotificationPreReminderDay();
                if (event.days <= days) {
                    events.add(event);
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return events;
    }

    /**
     * Clears the top flag on every row that has it; the result is always true.
     */
    public final boolean clearTopFlags() {
        execSQL("update days_event set top=0 where top=1");
        return true;
    }

    /**
     * Runs caller-supplied SQL and maps only its first row, returning null when the query yields
     * no rows.
     */
    public final DaysEvent queryFirst(String sql) {
        DaysEvent event = null;
        Cursor cursor = null;
        try {
            cursor = query(sql);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                event = readEvent(cursor);
                refreshEventDates(event);
            }
        } finally {
            closeCursor(cursor);
        }
        return event;
    }

    private static DaysEvent readEvent(Cursor cursor) {
        DaysEvent event = new DaysEvent();
        event.id = cursor.getInt(cursor.getColumnIndex("_id"));
        event.title = cursor.getString(cursor.getColumnIndex("title"));
        event.date = cursor.getLong(cursor.getColumnIndex("date"));
        event.calendar = cursor.getInt(cursor.getColumnIndex("calendar"));
        event.category = cursor.getInt(cursor.getColumnIndex("category"));
        event.top = cursor.getInt(cursor.getColumnIndex("top"));
        event.repeatType = cursor.getInt(cursor.getColumnIndex("repeat_type"));
        event.memo = cursor.getString(cursor.getColumnIndex("memo"));
        return event;
    }

    /**
     * Leaves the date alone when daysBetween(today, date) is not negative; otherwise it steps a
     * repeating event forward to its first occurrence on or after today, or marks a one-off event
     * expired.
     */
    private static void refreshEventDates(DaysEvent event) {
        long eventDate = event.date;
        int calendarType = event.calendar;
        int repeatType = event.repeatType;
        long today = DateUtils.getTodayMillis();
        long daysDiff = DateUtils.daysBetween(today, eventDate);
        if (daysDiff < 0) {
            if (repeatType > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(eventDate);
                // The event's own day of the month, solar and lunar. A step puts it back after a
                // shorter month cut it to that month's last day.
                int[] first = DateUtils.getYearMonthDay(eventDate);
                int solarDay = first[2];
                int lunarDay = LunarCalendar.solarToLunar(first[0], first[1], first[2])[2];
                // Steps from the stored date rather than from today, so occurrences stay on the
                // event's cycle: a weekly event keeps landing on the same weekday.
                while (eventDate < today) {
                    switch (repeatType) {
                        case 1:
                            cal.add(Calendar.DAY_OF_YEAR, 7);
                            break;
                        case 2:
                            if (calendarType == 1) {
                                cal.add(Calendar.MONTH, 1);
                                // Example: Jan 31 becomes Feb 28 here (Feb 29 in a leap year), and
                                // the next step gives Mar 31 again because solarDay stays 31.
                                cal.set(Calendar.DAY_OF_MONTH, Math.min(solarDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
                            } else {
                                // Starts from the current occurrence's lunar date, puts the day
                                // back to the event's own lunar day, then picks the next lunar
                                // month.
                                int[] current = DateUtils.getYearMonthDay(cal.getTimeInMillis());
                                int[] lunar = LunarCalendar.solarToLunar(current[0], current[1], current[2]);
                                lunar[2] = lunarDay;
                                int leapMonth = LunarCalendar.getLeapMonth(lunar[0]);
                                // When getLeapMonth returns 0, the next month is month + 1, with
                                // 12 wrapping to month 1 of the next lunar year.
                                if (leapMonth == 0) {
                                    if (lunar[1] == 12) {
                                        lunar[0]++;
                                        lunar[1] = 1;
                                        lunar = LunarCalendar.lunarToSolar(lunar[0], lunar[1], lunar[2], false);
                                    } else {
                                        lunar[1]++;
                                        lunar = LunarCalendar.lunarToSolar(lunar[0], lunar[1], lunar[2], false);
                                    }
                                } else if (lunar[3] == 0) {
                                    if (lunar[1] == leapMonth) {
                                        lunar = LunarCalendar.lunarToSolar(lunar[0], lunar[1], lunar[2], true);
                                    } else {
                                        if (lunar[1] < leapMonth) {
                                            lunar[1]++;
                                            lunar = LunarCalendar.lunarToSolar(lunar[0], lunar[1], lunar[2], false);
                                        } else {
                                            if (lunar[1] == 12) {
                                                lunar[0]++;
                                                lunar[1] = 1;
                                                lunar = LunarCalendar.lunarToSolar(lunar[0], lunar[1], lunar[2], false);
                                            } else {
                                                lunar[1]++;
                                                lunar = LunarCalendar.lunarToSolar(lunar[0], lunar[1], lunar[2], false);
                                            }
                                        }
                                    }
                                } else {
                                    // If index 3 is already set, the next month is the following
                                    // number with the flag false, wrapping 12 to 1.
                                    if (lunar[1] == 12) {
                                        lunar[0]++;
                                        lunar[1] = 1;
                                        lunar = LunarCalendar.lunarToSolar(lunar[0], lunar[1], lunar[2], false);
                                    } else {
                                        lunar[1]++;
                                        lunar = LunarCalendar.lunarToSolar(lunar[0], lunar[1], lunar[2], false);
                                    }
                                }
                                cal.setTimeInMillis(DateUtils.getDateMillis(lunar[0], lunar[1], lunar[2]));
                                break;
                            }
                            break;
                        case 3:
                            if (calendarType == 1) {
                                cal.add(Calendar.YEAR, 1);
                                // Example: Feb 29 of a leap year moves to Feb 28 the next year,
                                // then back to Feb 29 in the next leap year, since solarDay stays
                                // 29.
                                cal.set(Calendar.DAY_OF_MONTH, Math.min(solarDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
                            } else {
                                int[] current = DateUtils.getYearMonthDay(cal.getTimeInMillis());
                                int[] lunar = LunarCalendar.solarToLunar(current[0], current[1], current[2]);
                                lunar[2] = lunarDay;
                                lunar[0]++;
                                // Keeps the same lunar month and the event's lunar day one year
                                // on, passing index 3 through as the flag.
                                lunar = LunarCalendar.lunarToSolar(lunar[0], lunar[1], lunar[2], lunar[3] == 1);
                                cal.setTimeInMillis(DateUtils.getDateMillis(lunar[0], lunar[1], lunar[2]));
                            }
                            break;
                        default:
                            break;
                    }
                    eventDate = cal.getTimeInMillis();
                }
            } else {
                event.expired = true;
            }
        }
        // For a past one-off event this is the number of days elapsed; otherwise it is the days
        // remaining, 0 for today. Example: an event 5 days ago that does not repeat gives days 5
        // and expired true.
        event.days = Math.abs(DateUtils.daysBetween(today, eventDate));
        event.dateText = DateUtils.formatDate(eventDate);
    }

    /**
     * Puts unexpired events before expired ones, each group in DaysEvent's own compareTo order.
     * The list is refilled in place, so the caller's reference sees the result.
     */
    private static void sortEvents(List<DaysEvent> events) {
        List<DaysEvent> unexpired = new ArrayList<>();
        List<DaysEvent> expired = new ArrayList<>();
        for (DaysEvent event : events) {
            if (event.expired) {
                expired.add(event);
            } else {
                unexpired.add(event);
            }
        }
        Collections.sort(unexpired);
        Collections.sort(expired);
        events.clear();
        events.addAll(unexpired);
        events.addAll(expired);
    }
}
