/*
 * Drives the calendar screen of DaysFragmentActivity, opened with the "calendar_fragment" extra,
 * and checks the month grid against dates and lunar data from the lunar library. Tests either read
 * the grid that the activity shows through shown(), or build a separate CalendarAdapter for any
 * month with adapter(). Each cell is inflated with cell(). The first line of its day_tv text is
 * the day of the month, and the second is lunar or festival text. assertShows checks both the
 * title text and the adapter's showYear/showMonth. Expected values are computed from
 * LocalDate.now(), so the checks hold on any run date; fixed months are reached by stepping back
 * from today.
 */
package com.belberix.days.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belberix.days.AppTestState;
import com.belberix.days.R;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.privetro.calendar.CalendarAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * Rebuilt in setUp for every test, so navigation in one test never carries into another.
     */
    private DaysFragmentActivity page;

    @Before
    public void setUp() {
        // Reset comes before the activity is built, so the activity reads the reset state from its
        // first lifecycle call.
        AppTestState.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DaysFragmentActivity.class).putExtra("fragment", "calendar_fragment");
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window, so views are laid out and accept clicks and touch events.
        page = Robolectric.buildActivity(DaysFragmentActivity.class, intent).setup().visible().get();
    }

    @Test
    public void pageOpensOnThisMonthInSixWeeksFromSunday() {
        LocalDate today = LocalDate.now();
        assertShows(YearMonth.from(today));
        CalendarAdapter adapter = shown();
        assertEquals(42, adapter.getCount());
        // Moves back from the 1st to the Sunday that starts the grid. getValue() runs from Monday
        // 1 to Sunday 7, so % 7 gives Sunday 0 through Saturday 6. A month starting on a Wednesday
        // (3) starts its grid 3 days earlier; 42 cells cover six full weeks.
        LocalDate date = today.withDayOfMonth(1).minusDays(today.withDayOfMonth(1).getDayOfWeek().getValue() % 7);
        for (int i = 0; i < 42; i++, date = date.plusDays(1)) {
            TextView day = cell(adapter, i).findViewById(R.id.day_tv);
            String[] lines = day.getText().toString().split("\n");
            assertEquals(String.valueOf(date.getDayOfMonth()), lines[0]);
            Solar solar = Solar.fromYmd(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
            Lunar lunar = solar.getLunar();
            // The second line may be a solar or lunar festival, the solar term, the lunar month
            // name with 月, or the lunar day name; any one of them passes.
            assertTrue(date + " " + lines[1], solar.getFestivals().contains(lines[1]) || lunar.getFestivals().contains(lines[1])
                    || List.of(lunar.getJieQi(), lunar.getMonthInChinese() + "月", lunar.getDayInChinese()).contains(lines[1]));
            if (date.equals(today)) {
                // Only today's cell has a filled background of this color, with white text.
                assertEquals(Color.rgb(23, 126, 214), ((ColorDrawable) day.getBackground()).getColor());
                assertEquals(Color.WHITE, day.getCurrentTextColor());
            } else {
                // Every other cell is gray exactly when it lies outside the shown month. Comparing
                // only the month is enough because the grid never spans more than the two
                // neighbouring months.
                assertEquals(date.toString(), date.getMonth() != today.getMonth(), day.getCurrentTextColor() == Color.GRAY);
            }
        }
    }

    @Test
    public void festivalsShowInRedAndDaysOffAndWorkDaysShowBadges() {
        // Clicks back once per month between January 2023 and now. For a current month of March
        // 2025 that is 26 clicks.
        for (long i = YearMonth.of(2023, 1).until(YearMonth.now(), ChronoUnit.MONTHS); i > 0; i--) {
            page.findViewById(R.id.prev_month_iv).performClick();
        }
        assertShows(YearMonth.of(2023, 1));
        // 1 January 2023 is a Sunday, so cell i is day i + 1.
        assertCell(shown(), 0, "元旦", true, true, false);
        // Cell 21 is 22 January 2023.
        assertCell(shown(), 21, "春节", true, true, false);
        // Cell 27 is 28 January: not red, not a day off, but it shows the work-day badge.
        assertCell(shown(), 27, "初七", false, false, true);
        // Cell 2 is 3 January, a plain day with only its lunar day name.
        assertCell(shown(), 2, "十二", false, false, false);
    }

    @Test
    public void buttonsAndSwipesStepOneMonthAcrossYearEndsAndTodayComesBack() {
        YearMonth now = YearMonth.now();
        // From month m, 13 - m clicks forward land on January of the next year, crossing a year
        // end. November (11) takes 2 clicks; January takes 12 and lands on the following January.
        int toJanuary = 13 - now.getMonthValue();
        for (int i = 0; i < toJanuary; i++) {
            page.findViewById(R.id.next_month_iv).performClick();
        }
        assertShows(now.plusMonths(toJanuary));
        // One step back crosses the year end again, into December.
        page.findViewById(R.id.prev_month_iv).performClick();
        assertShows(now.plusMonths(toJanuary - 1));
        // A leftward drag of 300 px advances one month, as the next button does.
        swipe(400, 100);
        assertShows(now.plusMonths(toJanuary));
        // A rightward drag goes back one month.
        swipe(100, 400);
        assertShows(now.plusMonths(toJanuary - 1));
        // The today button returns to the current month from any offset.
        page.findViewById(R.id.today_fab).performClick();
        assertShows(now);
    }

    @Test
    public void monthsStepBothWaysOverYearEndsAndLeapFebruaries() {
        // 49 months around today cover at least two year ends in each direction from the current
        // month, and several Februaries.
        for (int offset = -24; offset <= 24; offset++) {
            YearMonth month = YearMonth.now().plusMonths(offset);
            CalendarAdapter adapter = adapter(month);
            // An adapter built with an offset must report the target month itself, not today's
            // month.
            assertEquals(month.toString(), month.getYear() + "-" + month.getMonthValue(), adapter.showYear + "-" + adapter.showMonth);
            // Index of the 1st in the grid, worked out as in the first test.
            int start = month.atDay(1).getDayOfWeek().getValue() % 7;
            assertEquals(month + " 1", 1, day(adapter, start));
            // The last day sits at start + length - 1. For February 2024, which starts on a
            // Thursday, start is 4 and day 29 is in cell 32.
            assertEquals(month + " last", month.lengthOfMonth(), day(adapter, start + month.lengthOfMonth() - 1));
        }
    }

    @Test
    public void cellsOfTheYearsAroundShowTheirOwnLunarTextAndBadges() {
        // January 2019 begins on a Tuesday: its first cells are 30 and 31 December 2018, days off.
        CalendarAdapter january = adapter(YearMonth.of(2019, 1));
        assertCell(january, 0, "廿四", false, true, false);
        assertCell(january, 1, "廿五", false, true, false);
        // December 2018 begins on a Saturday: its last cells are 1 to 5 January 2019.
        CalendarAdapter december = adapter(YearMonth.of(2018, 12));
        // Start is 6 and 31 December falls at cell 36, so cell 34 is 29 December 2018 and carries
        // the work-day badge.
        assertCell(december, 34, "廿三", false, false, true);
        // Cell 37 is 1 January 2019, a day off shown without red text.
        assertCell(december, 37, "元旦", false, true, false);
        assertCell(december, 38, "廿七", false, false, false);
    }

    /**
     * Built as CalendarFragment builds it, months away from today's.
     */
    private CalendarAdapter adapter(YearMonth month) {
        LocalDate today = LocalDate.now();
        // Signed count of months from today's month. With today in March 2025, January 2023 gives
        // -26.
        int offset = (int) YearMonth.from(today).until(month, ChronoUnit.MONTHS);
        // The adapter gets the offset together with today's date, so it can mark today and derive
        // showYear/showMonth itself.
        return new CalendarAdapter(page, offset, today.getYear(), today.getMonthValue(), today.getDayOfMonth());
    }

    private CalendarAdapter shown() {
        ViewFlipper flipper = (ViewFlipper) page.findViewById(R.id.flipper);
        // Exactly one child must be present, so child 0 is without doubt the grid on screen.
        assertEquals(1, flipper.getChildCount());
        return (CalendarAdapter) ((GridView) flipper.getChildAt(0)).getAdapter();
    }

    private void assertShows(YearMonth month) {
        // The title is compared after trimming, so surrounding whitespace does not matter; the
        // expected format is year 年 month 月, with no zero padding.
        String title = ((TextView) page.findViewById(R.id.current_month_iv)).getText().toString().trim();
        assertEquals(month.getYear() + "年" + month.getMonthValue() + "月", title);
        assertEquals(month.getYear() + "-" + month.getMonthValue(), shown().showYear + "-" + shown().showMonth);
    }

    private void swipe(float fromX, float toX) {
        View grid = ((ViewFlipper) page.findViewById(R.id.flipper)).getChildAt(0);
        // The three events form one horizontal drag at y 200 over 20 ms: down at fromX, a move to
        // the midpoint, then up at toX. swipe(400, 100) moves 300 px to the left.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    private View cell(CalendarAdapter adapter, int position) {
        // A null convertView makes the adapter inflate a fresh cell, and a new GridView serves as
        // its parent.
        return adapter.getView(position, null, new GridView(page));
    }

    private int day(CalendarAdapter adapter, int position) {
        // Parses the day number from the first line of the cell text.
        return Integer.parseInt(((TextView) cell(adapter, position).findViewById(R.id.day_tv)).getText().toString().split("\n")[0]);
    }

    private void assertCell(CalendarAdapter adapter, int position, String lunar, boolean red, boolean dayOff, boolean workDay) {
        View cell = cell(adapter, position);
        CharSequence text = ((TextView) cell.findViewById(R.id.day_tv)).getText();
        // Only a prefix is required, because the second line may continue past the expected lunar
        // text.
        assertTrue(position + ": " + text, text.toString().split("\n")[1].startsWith(lunar));
        boolean isRed = false;
        // The text counts as red if any ForegroundColorSpan uses exactly Color.RED. The cast
        // requires the cell text to be Spanned.
        for (ForegroundColorSpan span : ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class)) {
            isRed |= span.getForegroundColor() == Color.RED;
        }
        assertEquals("red " + position, red, isRed);
        // The day-off badge and the work-day badge are judged only by whether their views are
        // VISIBLE.
        assertEquals("day off " + position, dayOff, cell.findViewById(R.id.holiday_tv).getVisibility() == View.VISIBLE);
        assertEquals("work day " + position, workDay, cell.findViewById(R.id.job_tv).getVisibility() == View.VISIBLE);
    }
}
