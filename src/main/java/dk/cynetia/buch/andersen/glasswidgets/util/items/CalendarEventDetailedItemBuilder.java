/*
 * Renders one calendar event as multi-line styled text for a RemoteViews item: a time line, an
 * optional location line and the title. buildViews picks a formatter by whether the begin time is
 * today, this week, this year or another year; each formatter then picks one of three shapes by
 * whether the event is all day, ends on the day it begins, or spans days. Date options and the
 * event must be set before buildViews is called. The time line is bold and the location bold
 * italic; the title is plain except in the today format.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.items;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeUtilities;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarEvent;

import java.util.Locale;

public class CalendarEventDetailedItemBuilder extends AbstractItemBuilder {

	private String timeFormat;
	private String dateFormat;
	private boolean translateDates;

	/**
	 * Read without a null check by buildViews and every formatter, so it must be set first;
	 * beginTime may be null, and endTime is read only for events that are not all day.
	 */
	private CalendarEvent event;

	public CalendarEventDetailedItemBuilder(Context context) {
		super(context);
	}

	public void setDateOptions(String timeFormat, String dateFormat, boolean translateDates) {
		this.timeFormat = timeFormat;
		this.dateFormat = dateFormat;
		this.translateDates = translateDates;
	}

	public void setEvent(CalendarEvent event) {
		this.event = event;
	}

	@Override
	public RemoteViews buildViews() {
		// Decide on a locale to use for formatting dates
		Locale locale;
		if (translateDates) {
			locale = Locale.getDefault();
		} else {
			locale = Locale.US;
		}

		// Build event text
		CharSequence eventText;
		// Without a begin time the output is "??" on its own line, then the location line if any,
		// then the title, with no styling.
		if (event.beginTime == null) {
			// No begin time
			eventText = "??\n" + (event.location == null || event.location.length() == 0 ? "" : event.location + "\n")
					+ (event.title == null ? "" : event.title);

			// Event time is today
		} else if (TimeUtilities.isToday(event.beginTime)) {
			// The first matching check wins, so an event that fits several ranges gets the format
			// of the nearest one.
			eventText = getEventTextForToday(locale, event);

			// Start time of event is this week
		} else if (TimeUtilities.isThisWeek(event.beginTime)) {
			eventText = getEventTextForThisWeek(locale, event);

			// Start time of event is sometime this year
		} else if (TimeUtilities.isThisYear(event.beginTime)) {
			eventText = getEventTextForThisYear(locale, event);

			// Start time of event is in another year
		} else {
			eventText = getEventTextForOtherYear(locale, event);
		}

		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.item_calendar_event);
		rv.setTextColor(R.id.calendar_event, textColor);
		rv.setTextViewText(R.id.calendar_event, eventText);
		// Clicks on the text use the fill-in intent set on the base class.
		rv.setOnClickFillInIntent(R.id.calendar_event, fillInIntent);
		return rv;
	}

	/**
	 * Today is implied, so all-day events get no time line and the text starts with the location
	 * or title. A timed event ending on a later day names the end weekday in full before the end
	 * time.
	 */
	private CharSequence getEventTextForToday(Locale locale, CalendarEvent event) {
		String formattedTime = "";

		if (event.beginTime.allDay) {
			// None

		} else if (TimeUtilities.isSameDay(event.beginTime, event.endTime)) {
			// Example: with a time format giving 10:00 and 11:30, this line becomes "10:00 -
			// 11:30" followed by a newline.
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.beginTime) + " - ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.endTime);
			formattedTime += "\n";

		} else {
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.beginTime) + " - ";
			formattedTime += TimeUtilities.getFormattedDayOfWeekLong(locale, event.endTime) + " ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.endTime);
			formattedTime += "\n";
		}

		String location = "";
		// A null or empty location adds nothing, so no blank line appears; its trailing newline
		// puts the title on its own line.
		if (event.location != null && event.location.length() != 0) {
			location += event.location + "\n";
		}

		String title = "";
		if (event.title != null) {
			title += event.title;
		}

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(formattedTime.toUpperCase());
		builder.append(location);
		builder.append(title);
		// Here bold covers the whole text, title included; the next span layers bold italic over
		// the location only.
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Example: time line "10:00 - 11:30\n" has length 14 and location "Room 4\n" length 7, so
		// bold italic runs from 14 to 21; with no location the span is empty.
		builder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), formattedTime.length(), formattedTime.length() + location.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return builder;
	}

	/**
	 * All-day events show only the full weekday; timed events add begin and end times, repeating a
	 * weekday before the end time only when the event ends on another day.
	 */
	private CharSequence getEventTextForThisWeek(Locale locale, CalendarEvent event) {
		String formattedTime = "";

		if (event.beginTime.allDay) {
			formattedTime += TimeUtilities.getFormattedDayOfWeekLong(locale, event.beginTime);
			formattedTime += "\n";

		} else if (TimeUtilities.isSameDay(event.beginTime, event.endTime)) {
			formattedTime += TimeUtilities.getFormattedDayOfWeekLong(locale, event.beginTime) + " ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.beginTime) + " - ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.endTime);
			formattedTime += "\n";

		} else {
			formattedTime += TimeUtilities.getFormattedDayOfWeekLong(locale, event.beginTime) + " ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.beginTime) + " - ";
			formattedTime += TimeUtilities.getFormattedDayOfWeekLong(locale, event.endTime) + " ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.endTime);
			formattedTime += "\n";
		}

		String location = "";
		if (event.location != null && event.location.length() != 0) {
			location += event.location + "\n";
		}

		String title = "";
		if (event.title != null) {
			title += event.title;
		}

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(formattedTime.toUpperCase());
		builder.append(location);
		builder.append(title);
		// Bold stops at the end of the time line, so the title here stays unstyled, unlike the
		// today format.
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, formattedTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), formattedTime.length(), formattedTime.length() + location.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return builder;
	}

	/**
	 * Same three shapes as the weekly format, with getFormattedDate in place of the weekday; the
	 * false flag is the only difference from the other-year format.
	 */
	private CharSequence getEventTextForThisYear(Locale locale, CalendarEvent event) {
		String formattedTime = "";

		if (event.beginTime.allDay) {
			formattedTime += TimeUtilities.getFormattedDate(locale, dateFormat, false, event.beginTime);
			formattedTime += "\n";

		} else if (TimeUtilities.isSameDay(event.beginTime, event.endTime)) {
			formattedTime += TimeUtilities.getFormattedDate(locale, dateFormat, false, event.beginTime) + " ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.beginTime) + " - ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.endTime);
			formattedTime += "\n";

		} else {
			formattedTime += TimeUtilities.getFormattedDate(locale, dateFormat, false, event.beginTime) + " ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.beginTime) + " - ";
			formattedTime += TimeUtilities.getFormattedDate(locale, dateFormat, false, event.endTime) + " ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.endTime);
			formattedTime += "\n";
		}

		String location = "";
		if (event.location != null && event.location.length() != 0) {
			location += event.location + "\n";
		}

		String title = "";
		if (event.title != null) {
			title += event.title;
		}

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(formattedTime.toUpperCase());
		builder.append(location);
		builder.append(title);
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, formattedTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), formattedTime.length(), formattedTime.length() + location.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return builder;
	}

	/**
	 * Mirrors the this-year format but passes true to getFormattedDate for every date.
	 */
	private CharSequence getEventTextForOtherYear(Locale locale, CalendarEvent event) {
		String formattedTime = "";

		if (event.beginTime.allDay) {
			formattedTime += TimeUtilities.getFormattedDate(locale, dateFormat, true, event.beginTime);
			formattedTime += "\n";

		} else if (TimeUtilities.isSameDay(event.beginTime, event.endTime)) {
			formattedTime += TimeUtilities.getFormattedDate(locale, dateFormat, true, event.beginTime) + " ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.beginTime) + " - ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.endTime);
			formattedTime += "\n";

		} else {
			// A multi-day event shows a date and a time for both its begin and its end.
			formattedTime += TimeUtilities.getFormattedDate(locale, dateFormat, true, event.beginTime) + " ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.beginTime) + " - ";
			formattedTime += TimeUtilities.getFormattedDate(locale, dateFormat, true, event.endTime) + " ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.endTime);
			formattedTime += "\n";
		}

		String location = "";
		if (event.location != null && event.location.length() != 0) {
			location += event.location + "\n";
		}

		String title = "";
		if (event.title != null) {
			title += event.title;
		}

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(formattedTime.toUpperCase());
		builder.append(location);
		builder.append(title);
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, formattedTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), formattedTime.length(), formattedTime.length() + location.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return builder;
	}

}
