/*
 * Renders one calendar event as a single line of styled text in a RemoteViews item. Callers set
 * the colour, fill-in intent, date options and event, then call buildViews, which picks a prefix
 * format by how near the begin time is and bolds that prefix.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.items;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeUtilities;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarEvent;

import java.util.Locale;

public class CalendarEventCompactItemBuilder extends AbstractItemBuilder {

	private String timeFormat;
	private String dateFormat;
	private boolean translateDates;

	/**
	 * Must be set before buildViews, which reads its fields without a null check.
	 */
	private CalendarEvent event;

	public CalendarEventCompactItemBuilder(Context context) {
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

		// A null title becomes empty so every branch can append it directly.
		String title = event.title == null ? "" : event.title;

		// Build event text according to age
		CharSequence eventText;
		Time time = event.beginTime;
		// Without a begin time the date checks cannot run, so a fixed placeholder prefix is used
		// and nothing is bolded.
		if (time == null) {
			// No begin time
			eventText = "??.?? " + title;

			// Event time is today
		} else if (TimeUtilities.isToday(time)) {
			// The first matching check wins, so the order decides which format an event that fits
			// several ranges gets.
			eventText = getEventTextForToday(locale, title, time);

			// Event time is this week
		} else if (TimeUtilities.isThisWeek(time)) {
			eventText = getEventTextForThisWeek(locale, title, time);

			// Event is sometime this year
		} else if (TimeUtilities.isThisYear(time)) {
			eventText = getEventTextForThisYear(locale, title, time);

			// Event is in another year
		} else {
			eventText = getEventTextForOtherYear(locale, title, time);
		}

		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.item_calendar_event);
		rv.setTextColor(R.id.calendar_event, textColor);
		rv.setTextViewText(R.id.calendar_event, eventText);
		// Clicks on this text use the intent set through setFillInIntent.
		rv.setOnClickFillInIntent(R.id.calendar_event, fillInIntent);
		return rv;
	}

	/**
	 * Only a timed event gets a time prefix; an all-day event shows just its title. Unlike the
	 * other formats, the bold span covers the whole text, title included.
	 */
	private CharSequence getEventTextForToday(Locale locale, String title, Time time) {
		String formattedTime = "";

		if (!time.allDay) {
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, time) + " ";
		}

		SpannableStringBuilder builder = new SpannableStringBuilder();
		// The prefix is upper-cased but the title keeps its case.
		builder.append(formattedTime.toUpperCase());
		builder.append(title);
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	/**
	 * Both branches start with the short weekday; only timed events add the time, so an all-day
	 * event reads as weekday, space, title.
	 */
	private CharSequence getEventTextForThisWeek(Locale locale, String title, Time time) {
		String formattedTime = "";

		if (time.allDay) {
			formattedTime += TimeUtilities.getFormattedDayOfWeekShort(locale, time) + " ";
		} else {
			formattedTime += TimeUtilities.getFormattedDayOfWeekShort(locale, time) + " ";
			formattedTime += TimeUtilities.getFormattedTime(locale, timeFormat, time) + " ";
		}

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(formattedTime.toUpperCase());
		builder.append(title);
		// The span ends at the prefix length, which includes the trailing space, so only the date
		// part and that space are bold.
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, formattedTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	private CharSequence getEventTextForThisYear(Locale locale, String title, Time time) {
		// The false flag here versus true in the other-year format is the only difference between
		// the two; it is passed straight to getFormattedDate.
		String formattedTime = TimeUtilities.getFormattedDate(locale, dateFormat, false, time) + " ";

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(formattedTime.toUpperCase());
		builder.append(title);
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, formattedTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	private CharSequence getEventTextForOtherYear(Locale locale, String title, Time time) {
		String formattedTime = TimeUtilities.getFormattedDate(locale, dateFormat, true, time) + " ";

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(formattedTime.toUpperCase());
		builder.append(title);
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, formattedTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

}
