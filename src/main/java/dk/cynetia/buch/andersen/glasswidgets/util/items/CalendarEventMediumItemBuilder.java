/*
 * Builds the remote view for one calendar event line: a time prefix ending in a newline, followed
 * by the event title, with the prefix detail chosen by how far the event's start lies from now.
 * setDateOptions and setEvent must be called before buildViews. buildViews picks the locale, sends
 * the event to one of four text builders, and fills the item_calendar_event layout with the
 * inherited text color and fill-in intent. Each builder has an all-day branch, a same-day branch
 * and a spanning branch, then upper-cases the prefix and appends the title unchanged.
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

public class CalendarEventMediumItemBuilder extends AbstractItemBuilder {

	/**
	 * Format patterns passed straight to TimeUtilities; both stay null until setDateOptions runs.
	 */
	private String timeFormat;
	private String dateFormat;
	/**
	 * When true, dates follow the device's default locale, otherwise Locale.US.
	 */
	private boolean translateDates;
	
	/**
	 * Event to render; buildViews dereferences it without a check, so setEvent must come first.
	 */
	private CalendarEvent event;
	
	public CalendarEventMediumItemBuilder(Context context) {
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
		Locale locale = translateDates ? Locale.getDefault() : Locale.US;
		CharSequence eventText;
		// A missing start time cannot be classified, so the text falls back to a plain, unstyled
		// "??" line over the title, with a null title shown as empty.
		if (event.beginTime == null) {
			eventText = "??\n" + (event.title == null ? "" : event.title);
		} else if (TimeUtilities.isToday(event.beginTime)) {
			eventText = getEventTextForToday(locale, event);
		} else if (TimeUtilities.isThisWeek(event.beginTime)) {
			eventText = getEventTextForThisWeek(locale, event);					
		} else if (TimeUtilities.isThisYear(event.beginTime)) {
			eventText = getEventTextForThisYear(locale, event);		
		} else {		
			eventText = getEventTextForOtherYear(locale, event);					
		}
		// A fresh view is inflated on every call; the fill-in intent is merged into the click
		// template set on the enclosing collection.
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.item_calendar_event);
		rv.setTextColor(R.id.calendar_event, textColor);
		rv.setTextViewText(R.id.calendar_event, eventText);
		rv.setOnClickFillInIntent(R.id.calendar_event, fillInIntent);

		return rv;
	}

	/**
	 * Today needs no date, so an all-day event gets an empty prefix and the text is just the
	 * title. A same-day event reads "<begin> - <end>", and one ending on a later day puts the
	 * end's weekday before the end time. Here the bold span runs to text.length(), so the title is
	 * bolded along with the prefix.
	 */
	private CharSequence getEventTextForToday(Locale locale, CalendarEvent event) {
		String formattedTime = "";
		if (event.beginTime.allDay) {
			// Do nothing
		} else if (TimeUtilities.isSameDay(event.beginTime, event.endTime)) {
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.beginTime) + " - ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.endTime);
			formattedTime += "\n";					
		} else {
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.beginTime) + " - ";
			formattedTime += TimeUtilities.getFormattedDayOfWeekLong(locale, event.endTime) + " ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.endTime);
			formattedTime += "\n";					
		}
		final String title = event.title != null? event.title : "";
		SpannableStringBuilder text = new SpannableStringBuilder();
		// toUpperCase() with no argument uses the default locale; only the prefix is upper-cased,
		// the title is appended as given.
		text.append(formattedTime.toUpperCase());
		text.append(title);
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}

	/**
	 * Within this week the weekday name replaces the date: an all-day event shows just the
	 * weekday, a timed one "<weekday> <begin> - <end>", and a multi-day one repeats the weekday
	 * before the end time.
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
		final String title = event.title != null? event.title : "";
		SpannableStringBuilder text = new SpannableStringBuilder();
		text.append(formattedTime.toUpperCase());
		text.append(title);
		// Bold covers only the prefix, measured from formattedTime before upper-casing, so the
		// title stays regular weight.
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, formattedTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}

	/**
	 * This year: same layout as this week, but with dateFormat dates in place of weekday names.
	 * Passes false where the other-year builder passes true; that argument is the only difference
	 * between the two.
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
		final String title = event.title != null? event.title : "";
		SpannableStringBuilder text = new SpannableStringBuilder();
		text.append(formattedTime.toUpperCase());
		text.append(title);
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, formattedTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}

	/**
	 * Reached for events outside the current year; begin and end dates both come from
	 * getFormattedDate with true, and an all-day event still yields a single date line above the
	 * title.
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
			formattedTime += TimeUtilities.getFormattedDate(locale, dateFormat, true, event.beginTime) + " ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.beginTime) + " - ";
			formattedTime += TimeUtilities.getFormattedDate(locale, dateFormat, true, event.endTime) + " ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, event.endTime);
			formattedTime += "\n";					
		}
		// A null title becomes empty, so the text is then the prefix alone.
		final String title = event.title != null? event.title : "";
		SpannableStringBuilder text = new SpannableStringBuilder();
		text.append(formattedTime.toUpperCase());
		text.append(title);
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, formattedTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}
}
