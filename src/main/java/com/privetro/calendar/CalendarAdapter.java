/*
 * Builds a six-week calendar grid for one month and renders each cell in a grid adapter, with the
 * days around it taken from the months before and after. The constructor moves the given month by
 * jumpMonth, works out the leap year, the month length and the weekday of the 1st, and then calls
 * buildCells. buildCells fills each DayCell with its day number and a festival name or lunar text,
 * plus holiday and work-day flags from sorted date lists. getView reads those cells and the grid
 * fields to style the text, highlight today and toggle the badges.
 */
package com.privetro.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belberix.days.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public final class CalendarAdapter extends BaseAdapter {
	// Looks up a date as "yyyyMMdd" in a sorted date list.
	private static boolean isInList(final String[] dates, final int year, final int month, final int day) {
		// Month 0 is the December before and 13 the January after, as for the cells around a year end.
		if (month == 0) return isInList(dates, year - 1, 12, day);
		if (month == 13) return isInList(dates, year + 1, 1, day);
		// The key pads month and day to two digits but not the year, so 2024, 3, 5 becomes
		// "20240305". binarySearch only gives a right answer if the array is sorted.
		return Arrays.binarySearch(dates, new StringBuilder().append(year).append(month > 9 ? String.valueOf(month) : "0" + month).append(day > 9 ? String.valueOf(day) : "0" + day).toString()) >= 0;
	}
	private boolean isLeapYear = false;
	private int numberOfDays = 0;
	private int startOffset = 0;
	private int numberOfPreMonth = 0;
	/**
	 * 42 cells are six rows of seven. That covers any month, since 31 days plus at most 6 leading
	 * cells is 37.
	 */
	private DayCell[] dayCells = new DayCell[42];
	private MonthHelper monthHelper = null;
	private HolidayTable holidayTable = null;
	private String year = "";
	private String month = "";
	private String day = "";
	/**
	 * Month and day are not zero-padded, so the parts of today match String.valueOf(int) in the
	 * comparison inside buildCells.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
	/**
	 * This is the grid index of today's cell. It stays -1 when today is not in the shown month,
	 * and then no cell is highlighted.
	 */
	private int current = -1;
	private int[] offsets = null;
	/**
	 * These are public and are set only while current-month cells are built.
	 */
	public String showYear = "";
	public String showMonth = "";
	private String yearName = "";
	private String leapMonth = "";
	private String animalYear = "";
	private String today = "";
	private String todayYear = "";
	private String todayMonth = "";
	private String todayDay = "";
	private final FestivalProvider festivalProvider = new FestivalProvider();
	private Context context;
	public CalendarAdapter() {
		this.today = this.sdf.format(new Date());
		this.todayYear = this.today.split("-")[0];
		this.todayMonth = this.today.split("-")[1];
		this.todayDay = this.today.split("-")[2];
	}
	public CalendarAdapter(Context context, int jumpMonth, int currentYear, int currentMonth, int currentDay) {
		this();
		this.context = context;
		monthHelper = new MonthHelper();
		holidayTable = new HolidayTable();
		// Moves the given month by jumpMonth, carrying over into the year.
		final int stepMonth = currentMonth + jumpMonth;
		int stepYear;
		int stepMonthOfYear;
		if (stepMonth > 0) {
			// A multiple of 12 means December of the year before the quotient. For example, month
			// 12 with jumpMonth 12 gives 24, which yields currentYear + 1 and month 12.
			if (stepMonth % 12 == 0) {
				stepYear = stepMonth / 12 + currentYear - 1;
				stepMonthOfYear = 12;
			}
			else {
				stepYear = stepMonth / 12 + currentYear;
				stepMonthOfYear = stepMonth % 12;
			}
		}
		else {
			// Here stepMonth is zero or negative. Java's / and % round toward zero, so the extra
			// -1 and +12 are what land on the right month. Example: month 3 with jumpMonth -16
			// gives -13, which yields currentYear - 2 and month 11.
			stepYear = currentYear - 1 + stepMonth / 12;
			stepMonthOfYear = stepMonth % 12 + 12;
		}
		year = String.valueOf(stepYear);
		month = String.valueOf(stepMonthOfYear);
		day = String.valueOf(currentDay);
		// Century years are leap only when divisible by 400, so 1900 is not a leap year and 2000
		// is.
		isLeapYear = (stepYear % 100 == 0) ? (stepYear % 400 == 0) : (stepYear % 4 == 0);
		numberOfDays = monthHelper.getDaysOfMonth(isLeapYear, stepMonthOfYear);
		final Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, hence the -1.
		calendar.set(stepYear, stepMonthOfYear - 1, 1);
		// DAY_OF_WEEK counts from 1 for Sunday, so subtracting 1 gives the number of leading cells
		// in a Sunday-first grid. If the 1st is a Wednesday (4), there are 3 leading cells.
		monthHelper.dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		startOffset = monthHelper.dayOfWeek;
		numberOfPreMonth = monthHelper.getDaysOfMonth(isLeapYear, stepMonthOfYear - 1);
		Log.d("DAY", isLeapYear + " ======  " + numberOfDays + "  ============  " + startOffset + "  =========   " + numberOfPreMonth);
		buildCells(stepYear, stepMonthOfYear);
	}
	private void buildCells(final int year, final int month) {
		int dayNumber = 1;
		for (int i = 0; i < dayCells.length; i++) {
			final DayCell dayCell = new DayCell();
			if (i < startOffset) {
				// Leading cells count up to the previous month's last day. With 30 days and
				// startOffset 3, cells 0 to 2 show 28, 29 and 30.
				dayCell.day = numberOfPreMonth - startOffset + 1 + i;
				// In January, month - 1 is 0. isInList maps that to the previous December.
				final String festival = festivalProvider.getFestival(year, month - 1, numberOfPreMonth - startOffset + 1 + i);
				if (!TextUtils.isEmpty(festival)) {
					dayCell.holiday = festival;
					dayCell.isFestival = true;
				}
				else {
					// The lunar text comes as "text.flag".
					final String name = holidayTable.getLunarDate(year, month - 1, numberOfPreMonth - startOffset + 1 + i);
					// split[1] is read without a check, so the lunar text must contain a dot.
					// parseBoolean yields true only for "true", ignoring case.
					final String[] split = name.split("\\.");
					dayCell.holiday = split[0];
					dayCell.isFestival = Boolean.parseBoolean(split[1]);
				}
				dayCell.showHoliday = isInList(HolidayTable.holidayDates, year, month - 1, numberOfPreMonth - startOffset + 1 + i);
				dayCell.showJob = isInList(HolidayTable.workDates, year, month - 1, numberOfPreMonth - startOffset + 1 + i);
			}
			else if (i < numberOfDays + startOffset) {
				final String dayStr = String.valueOf(i - startOffset + 1);
				dayCell.day = i - startOffset + 1;
				final String festival = festivalProvider.getFestival(year, month, i - startOffset + 1);
				if (!TextUtils.isEmpty(festival)) {
					dayCell.holiday = festival;
					dayCell.isFestival = true;
				}
				else {
					final String name = holidayTable.getLunarDate(year, month, i - startOffset + 1);
					final String[] split = name.split("\\.");
					dayCell.holiday = split[0];
					dayCell.isFestival = Boolean.parseBoolean(split[1]);
				}
				dayCell.showHoliday = isInList(HolidayTable.holidayDates, year, month, i - startOffset + 1);
				dayCell.showJob = isInList(HolidayTable.workDates, year, month, i - startOffset + 1);
				// Strings are compared instead of ints, which works because the today parts carry
				// no leading zeros.
				if (todayYear.equals(String.valueOf(year)) && todayMonth.equals(String.valueOf(month)) && todayDay.equals(dayStr)) {
					current = i;
				}
				showYear = String.valueOf(year);
				showMonth = String.valueOf(month);
				yearName = HolidayTable.getCyclicalYear(year);
				// A leapMonth of 0 becomes an empty string.
				leapMonth = holidayTable.leapMonth == 0 ? "" : String.valueOf(holidayTable.leapMonth);
				animalYear = HolidayTable.getAnimalYear(year);
			}
			else {
				// Trailing cells number from 1 again. In December, month + 1 is 13, which isInList
				// maps to the next January.
				dayCell.day = dayNumber;
				final String festival = festivalProvider.getFestival(year, month + 1, dayNumber);
				if (!TextUtils.isEmpty(festival)) {
					dayCell.holiday = festival;
					dayCell.isFestival = true;
				}
				else {
					final String name = holidayTable.getLunarDate(year, month + 1, dayNumber);
					final String[] split = name.split("\\.");
					dayCell.holiday = split[0];
					dayCell.isFestival = Boolean.parseBoolean(split[1]);
				}
				dayCell.showHoliday = isInList(HolidayTable.holidayDates, year, month + 1, dayNumber);
				dayCell.showJob = isInList(HolidayTable.workDates, year, month + 1, dayNumber);
				dayNumber++;
			}
			dayCells[i] = dayCell;
		}
	}
	@Override
	public final int getCount() {
		return dayCells.length;
	}
	@Override
	public final Object getItem(final int position) {
		// This returns the position itself, not the DayCell.
		return position;
	}
	@Override
	public final long getItemId(final int position) {
		return position;
	}
	@Override
	public final View getView(final int position, final View view, ViewGroup parent) {
		// When a view is reused, this new holder is replaced by the tagged one.
		ViewHolder vh = new ViewHolder();
		View v;
		if (view == null) {
			v = LayoutInflater.from(context).inflate(R.layout.calendar_item, parent, false);
			vh.dayView = (TextView)v.findViewById(R.id.day_tv);
			vh.holidayView = (TextView)v.findViewById(R.id.holiday_tv);
			vh.jobView = (TextView)v.findViewById(R.id.job_tv);
			v.setTag(vh);
		}
		else {
			v = view;
			vh = (ViewHolder)v.getTag();
		}
		final DayCell dayCell = dayCells[position];
		final String dayStr = String.valueOf(dayCell.day);
		final String holidayStr = dayCell.holiday;
		final SpannableString spannableString = new SpannableString(dayStr + "\n" + holidayStr);
		// The day number spans 0 to its length. The holiday text starts one past it, after the
		// newline.
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, dayStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new RelativeSizeSpan(1.2f), 0, dayStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The smaller size is applied only when there is holiday text to cover.
		if (!TextUtils.isEmpty(holidayStr)) spannableString.setSpan(new RelativeSizeSpan(0.75f), dayStr.length() + 1, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Gray is the default, and it stays only for cells from the neighboring months.
		vh.dayView.setTextColor(Color.GRAY);
		if (position < numberOfDays + startOffset && position >= startOffset) {
			if (dayCell.isFestival) spannableString.setSpan(new ForegroundColorSpan(Color.RED), dayStr.length() + 1, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Columns 0 and 6 are Sunday and Saturday because the grid starts on Sunday.
			if (position % 7 == 0 || position % 7 == 6) vh.dayView.setTextColor(Color.rgb(23, 126, 214));
			else vh.dayView.setTextColor(Color.BLACK);
		}
		vh.dayView.setText(spannableString);
		vh.dayView.setBackgroundColor(Color.TRANSPARENT);
		// This runs after the colors above so that today's white-on-blue style wins over them.
		if (current == position) {
			vh.dayView.setBackgroundColor(Color.rgb(23, 126, 214));
			vh.dayView.setTextColor(Color.WHITE);
		}
		// A holiday badge takes precedence, and the work badge appears only when there is no
		// holiday. Both badges are set on every call because recycled views keep the state of
		// their last cell. The early return keeps the work badge visible.
		if (dayCell.showHoliday) {
			vh.holidayView.setVisibility(View.VISIBLE);
		}
		else {
			vh.holidayView.setVisibility(View.GONE);
			if (dayCell.showJob) {
				vh.jobView.setVisibility(View.VISIBLE);
				return v;
			}
		}
		vh.jobView.setVisibility(View.GONE);
		return v;
	}
	/**
	 * Each cell holds one grid position. It has the day number, the festival or lunar text,
	 * whether that text is drawn red, and the holiday and work badge flags.
	 */
	private final class DayCell {
		int day;
		String holiday;
		boolean isFestival;
		boolean showHoliday;
		boolean showJob;
	}

	/**
	 * The holder caches the three text views of an inflated item and is stored as the view's tag.
	 */
	private final class ViewHolder {
		TextView dayView;
		TextView holidayView;
		TextView jobView;
	}

}
