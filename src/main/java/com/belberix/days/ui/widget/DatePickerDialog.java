package com.belberix.days.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.RadioGroup;

import com.belberix.days.R;
import com.belberix.days.ui.widget.adapter.StringAdapter;
import com.belberix.days.util.DateUtils;
import com.belberix.days.util.LunarCalendar;
import com.nlf.calendar.LunarMonth;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Picks a day on year, month and day wheels, in the solar or the lunar calendar.
 */
public class DatePickerDialog extends AppCompatDialog implements View.OnClickListener,
		WheelView.OnWheelChangedListener, RadioGroup.OnCheckedChangeListener {

	public interface OnDateSetListener {
		/**
		 * date is the picked day's solar midnight in milliseconds; isLunar tells the calendar it
		 * was picked in.
		 */
		void onDateSet(long date, boolean isLunar);
	}

	private static final int MIN_YEAR = 1901;
	private static final int MAX_YEAR = 2099;

	private final OnDateSetListener listener;
	private boolean isLunar;
	private final WheelView yearWheel;
	private final WheelView monthWheel;
	private final WheelView dayWheel;
	/**
	 * The month of each month wheel row; a lunar leap month is negative.
	 */
	private int[] months;
	private String[] monthNames;
	private String[] dayNames;
	/**
	 * Set while showDate moves the wheels, so their change listener stays out.
	 */
	private boolean showing;

	public DatePickerDialog(final Context context, final long date, final boolean isLunar, final boolean isChinese,
			final OnDateSetListener listener) {
		super(context);
		this.listener = listener;
		this.isLunar = isLunar;
		this.setContentView(R.layout.date_picker_dialog);
		this.yearWheel = (WheelView) this.findViewById(R.id.year_wv);
		this.monthWheel = (WheelView) this.findViewById(R.id.month_wv);
		this.dayWheel = (WheelView) this.findViewById(R.id.day_wv);

		String[] years = new String[MAX_YEAR - MIN_YEAR + 1];
		for (int i = 0; i < years.length; i++) {
			years[i] = context.getString(R.string.date_picker_year, MIN_YEAR + i);
		}
		this.yearWheel.setViewAdapter(new StringAdapter(context, years));

		int[] ymd = DateUtils.getYearMonthDay(date);
		if (isLunar) {
			ymd = toLunar(ymd);
		}
		this.showDate(ymd[0], ymd[1], ymd[2]);
		this.yearWheel.addChangingListener(this);
		this.monthWheel.addChangingListener(this);

		RadioGroup calendarGroup = (RadioGroup) this.findViewById(R.id.calendar_rg);
		if (isChinese) {
			calendarGroup.check(isLunar ? R.id.lunar_rb : R.id.solar_rb);
			calendarGroup.setOnCheckedChangeListener(this);
		} else {
			calendarGroup.setVisibility(View.GONE);
		}
		this.findViewById(R.id.ok_btn).setOnClickListener(this);
		this.findViewById(R.id.cancel_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.ok_btn) {
			int[] solar = this.getSolarDate();
			this.listener.onDateSet(DateUtils.getDateMillis(solar[0], solar[1], solar[2]), this.isLunar);
		}
		this.dismiss();
	}

	/**
	 * A new year or month: the month and day wheels follow, keeping the day within the month.
	 */
	@Override
	public void onChanged(final WheelView wheel) {
		if (!this.showing) {
			this.showDate(MIN_YEAR + this.yearWheel.getCurrentItem(), this.months[this.monthWheel.getCurrentItem()],
					this.dayWheel.getCurrentItem() + 1);
		}
	}

	/**
	 * Switches between solar and lunar, showing the same day in the other calendar.
	 */
	@Override
	public void onCheckedChanged(final RadioGroup group, final int checkedId) {
		boolean lunar = checkedId == R.id.lunar_rb;
		if (lunar != this.isLunar) {
			int[] ymd = this.getSolarDate();
			this.isLunar = lunar;
			if (lunar) {
				ymd = toLunar(ymd);
			}
			this.showDate(ymd[0], ymd[1], ymd[2]);
		}
	}

	/**
	 * Sets the wheels to a date of the current calendar; month is negative for a lunar leap month.
	 * The month rows follow the year and the day rows the month; a missing leap month falls back
	 * to the month of the same number, a day past the month's end to its last day.
	 */
	private void showDate(final int year, final int month, final int day) {
		this.showing = true;
		Resources resources = this.getContext().getResources();
		int y = Math.max(MIN_YEAR, Math.min(MAX_YEAR, year));
		this.yearWheel.setCurrentItem(y - MIN_YEAR);

		int[] months = this.getMonths(y);
		String[] monthNames = new String[months.length];
		String[] lunarMonths = resources.getStringArray(R.array.date_picker_lunar_months);
		int monthIndex = 0;
		for (int i = 0; i < months.length; i++) {
			int m = Math.abs(months[i]);
			if (!this.isLunar) {
				monthNames[i] = resources.getString(R.string.date_picker_month, m);
			} else if (months[i] < 0) {
				monthNames[i] = resources.getString(R.string.date_picker_leap, lunarMonths[m - 1]);
			} else {
				monthNames[i] = lunarMonths[m - 1];
			}
			// The same month wins; failing that, the month of the same number.
			if (months[i] == month || m == Math.abs(month) && months[monthIndex] != month) {
				monthIndex = i;
			}
		}
		this.months = months;
		if (!Arrays.equals(monthNames, this.monthNames)) {
			this.monthNames = monthNames;
			this.monthWheel.setViewAdapter(new StringAdapter(this.getContext(), monthNames));
		}
		this.monthWheel.setCurrentItem(monthIndex);

		int dayCount = this.getDayCount(y, months[monthIndex]);
		String[] dayNames = new String[dayCount];
		String[] lunarDays = resources.getStringArray(R.array.date_picker_lunar_days);
		for (int i = 0; i < dayCount; i++) {
			dayNames[i] = this.isLunar ? lunarDays[i] : resources.getString(R.string.date_picker_day, i + 1);
		}
		if (!Arrays.equals(dayNames, this.dayNames)) {
			this.dayNames = dayNames;
			this.dayWheel.setViewAdapter(new StringAdapter(this.getContext(), dayNames));
		}
		this.dayWheel.setCurrentItem(Math.min(day, dayCount) - 1);
		this.showing = false;
	}

	/**
	 * The months of a year in order: 1 to 12, and in lunar mode the leap month, negative, after
	 * the month it repeats.
	 */
	private int[] getMonths(final int year) {
		int leapMonth = this.isLunar ? LunarCalendar.getLeapMonth(year) : 0;
		int[] months = new int[leapMonth > 0 ? 13 : 12];
		int i = 0;
		for (int m = 1; m <= 12; m++) {
			months[i++] = m;
			if (m == leapMonth) {
				months[i++] = -m;
			}
		}
		return months;
	}

	private int getDayCount(final int year, final int month) {
		if (this.isLunar) {
			return LunarMonth.fromYm(year, month).getDayCount();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The picked day as solar {year, month, day}.
	 */
	private int[] getSolarDate() {
		int year = MIN_YEAR + this.yearWheel.getCurrentItem();
		int month = this.months[this.monthWheel.getCurrentItem()];
		int day = this.dayWheel.getCurrentItem() + 1;
		if (this.isLunar) {
			return LunarCalendar.lunarToSolar(year, Math.abs(month), day, month < 0);
		}
		return new int[] { year, month, day };
	}

	/**
	 * A solar {year, month, day} as lunar {year, month, day}, the month negative when it is the
	 * leap month.
	 */
	private static int[] toLunar(final int[] solar) {
		int[] lunar = LunarCalendar.solarToLunar(solar[0], solar[1], solar[2]);
		return new int[] { lunar[0], lunar[3] == 1 ? -lunar[1] : lunar[1], lunar[2] };
	}
}
