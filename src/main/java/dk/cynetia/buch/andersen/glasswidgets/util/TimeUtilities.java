package dk.cynetia.buch.andersen.glasswidgets.util;

import android.text.format.Time;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Tests and formats of times and dates for the panels and the calendar rows.
 * <p>
 * Time formats are "24_hour" and "12_hour". Date format keys are "DDMMYYYY", "DDDMMMYYYY",
 * "MMDDYYYY", "MMMDDDYYYY", "YYYYMMDD" and, for any other key, the long year-first form; two
 * letters mean the short month name, three the long one.
 * <p>
 * An {@link Time} of a timed event is shown in the device's time zone. An all-day Time (allDay
 * true, time zone UTC) is its day: its year, month and monthDay are used as they are.
 */
public class TimeUtilities {

	private static final String TIME_FORMAT_12_HOUR = "12_hour";

	private TimeUtilities() {
	}

	/**
	 * True when the time is on today's date.
	 */
	public static boolean isToday(Time time) {
		return getDay(time).equals(getToday());
	}

	/**
	 * True when the time is in the current calendar week (starting on the first day of the week
	 * of the default locale).
	 */
	public static boolean isThisWeek(Time time) {
		Calendar startOfWeek = getToday();
		int daysSinceStartOfWeek = (startOfWeek.get(Calendar.DAY_OF_WEEK) - startOfWeek.getFirstDayOfWeek() + 7) % 7;
		startOfWeek.add(Calendar.DAY_OF_MONTH, -daysSinceStartOfWeek);
		Calendar startOfNextWeek = (Calendar) startOfWeek.clone();
		startOfNextWeek.add(Calendar.DAY_OF_MONTH, 7);

		Calendar day = getDay(time);
		return !day.before(startOfWeek) && day.before(startOfNextWeek);
	}

	/**
	 * True when the time is in the current year.
	 */
	public static boolean isThisYear(Time time) {
		return getDay(time).get(Calendar.YEAR) == getToday().get(Calendar.YEAR);
	}

	/**
	 * True when both times are on the same date.
	 */
	public static boolean isSameDay(Time time1, Time time2) {
		return getDay(time1).equals(getDay(time2));
	}

	/**
	 * "24_hour" gives e.g. "09:05" and "21:05"; "12_hour" gives e.g. "9:05 PM" (the AM/PM text of
	 * the locale).
	 */
	public static String getFormattedTime(Locale locale, String timeFormat, Time time) {
		String pattern = TIME_FORMAT_12_HOUR.equals(timeFormat) ? "h:mm a" : "HH:mm";
		return format(pattern, locale, toCalendar(time));
	}

	/**
	 * The short weekday name of the locale, e.g. "Mon".
	 */
	public static String getFormattedDayOfWeekShort(Locale locale, Time time) {
		return format("EEE", locale, toCalendar(time));
	}

	/**
	 * The long weekday name of the locale, e.g. "Monday".
	 */
	public static String getFormattedDayOfWeekLong(Locale locale, Time time) {
		return format("EEEE", locale, toCalendar(time));
	}

	/**
	 * The long weekday name of the locale, e.g. "Monday", in the device's time zone.
	 */
	public static String getFormattedDayOfWeekLong(Locale locale, Date date) {
		return new SimpleDateFormat("EEEE", locale).format(date);
	}

	/**
	 * The date of a time in the given date format, with or without the year. For 14 March 2025
	 * in English: "DDMMYYYY" gives "14 Mar" or "14 Mar 2025", "DDDMMMYYYY" "14 March" or
	 * "14 March 2025", "MMDDYYYY" "Mar 14" or "Mar 14, 2025", "MMMDDDYYYY" "March 14" or
	 * "March 14, 2025", "YYYYMMDD" "Mar 14" or "2025 Mar 14", and any other key "March 14" or
	 * "2025 March 14".
	 */
	public static String getFormattedDate(Locale locale, String dateFormat, boolean withYear, Time time) {
		String pattern;
		if ("DDMMYYYY".equals(dateFormat)) {
			pattern = withYear ? "d MMM yyyy" : "d MMM";
		} else if ("DDDMMMYYYY".equals(dateFormat)) {
			pattern = withYear ? "d MMMM yyyy" : "d MMMM";
		} else if ("MMDDYYYY".equals(dateFormat)) {
			pattern = withYear ? "MMM d, yyyy" : "MMM d";
		} else if ("MMMDDDYYYY".equals(dateFormat)) {
			pattern = withYear ? "MMMM d, yyyy" : "MMMM d";
		} else if ("YYYYMMDD".equals(dateFormat)) {
			pattern = withYear ? "yyyy MMM d" : "MMM d";
		} else {
			pattern = withYear ? "yyyy MMMM d" : "MMMM d";
		}
		return format(pattern, locale, toCalendar(time));
	}

	/**
	 * The day of the month without a leading zero, e.g. "7".
	 */
	public static String getFormattedDayOfMonth(Date date) {
		return new SimpleDateFormat("d", Locale.getDefault()).format(date);
	}

	/**
	 * The short month name, e.g. "Mar"; in English unless translateDates.
	 */
	public static String getShortFormattedMonth(Date date, boolean translateDates) {
		return new SimpleDateFormat("MMM", getDateLocale(translateDates)).format(date);
	}

	/**
	 * The long month name, e.g. "March"; in English unless translateDates.
	 */
	public static String getLongFormattedMonth(Date date, boolean translateDates) {
		return new SimpleDateFormat("MMMM", getDateLocale(translateDates)).format(date);
	}

	/**
	 * The year, e.g. "2025".
	 */
	public static String getFormattedYear(Date date) {
		return new SimpleDateFormat("yyyy", Locale.getDefault()).format(date);
	}

	/**
	 * The hour of the calendar (in its own time zone): "24_hour" gives two digits, "00" to "23";
	 * "12_hour" gives "1" to "12".
	 */
	public static String getFormattedHour(String timeFormat, Calendar calendar) {
		if (TIME_FORMAT_12_HOUR.equals(timeFormat)) {
			int hour = calendar.get(Calendar.HOUR);
			return String.valueOf(hour == 0 ? 12 : hour);
		}
		return twoDigits(calendar.get(Calendar.HOUR_OF_DAY));
	}

	/**
	 * The minute of the calendar, two digits.
	 */
	public static String getFormattedMinute(Calendar calendar) {
		return twoDigits(calendar.get(Calendar.MINUTE));
	}

	/**
	 * The AM/PM text of the default locale for "12_hour", else "".
	 */
	public static String getFormattedAmPm(String timeFormat, Calendar calendar) {
		if (TIME_FORMAT_12_HOUR.equals(timeFormat)) {
			String[] amPmStrings = DateFormatSymbols.getInstance(Locale.getDefault()).getAmPmStrings();
			return amPmStrings[calendar.get(Calendar.AM_PM)];
		}
		return "";
	}

	private static Locale getDateLocale(boolean translateDates) {
		return translateDates ? Locale.getDefault() : Locale.ENGLISH;
	}

	private static String twoDigits(int value) {
		return (value < 10 ? "0" : "") + value;
	}

	private static String format(String pattern, Locale locale, Calendar calendar) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, locale);
		simpleDateFormat.setTimeZone(calendar.getTimeZone());
		return simpleDateFormat.format(calendar.getTime());
	}

	/**
	 * The time as a calendar in the device's time zone. An all-day time becomes the start of its
	 * day; a timed one is converted from its own time zone.
	 */
	private static Calendar toCalendar(Time time) {
		Calendar calendar = new GregorianCalendar();
		if (time.allDay) {
			calendar.clear();
			calendar.set(time.year, time.month, time.monthDay);
			return calendar;
		}
		TimeZone timeZone = time.timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(time.timezone);
		Calendar source = new GregorianCalendar(timeZone);
		source.clear();
		source.set(time.year, time.month, time.monthDay, time.hour, time.minute, time.second);
		calendar.setTimeInMillis(source.getTimeInMillis());
		return calendar;
	}

	/**
	 * The local date of a time, as a calendar at the start of that day.
	 */
	private static Calendar getDay(Time time) {
		return startOfDay(toCalendar(time));
	}

	private static Calendar getToday() {
		return startOfDay(new GregorianCalendar());
	}

	private static Calendar startOfDay(Calendar calendar) {
		Calendar day = new GregorianCalendar();
		day.clear();
		day.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		return day;
	}
}
