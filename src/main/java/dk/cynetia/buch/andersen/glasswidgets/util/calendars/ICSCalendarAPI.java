/*
 * Queries the Android calendar provider for the device's calendars and for the event occurrences
 * of the coming year, and turns the cursor rows into AvailableCalendars and CalendarEvent objects.
 * getInstance lazily creates one shared instance, which CalendarAPI.getInstance hands out; it
 * keeps no state besides the fixed projections. Each fetch method opens one cursor, looks up its
 * column indexes once, and closes the cursor in a finally block. Each returns null when the
 * provider gives no cursor. Event times go through createTime, so all-day occurrences keep their
 * UTC day.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.calendars;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Calendar access through android.provider.CalendarContract, the public calendar provider API
 * since Ice Cream Sandwich (API 14).
 */
public class ICSCalendarAPI extends CalendarAPI {

	private static ICSCalendarAPI instance;

	/**
	 * These are the two columns fetchCalendars reads. Their indexes are looked up by name, so
	 * their order in this array does not matter.
	 */
	private static final String[] CALENDAR_PROJECTION = new String[] {
		CalendarContract.Calendars._ID,
		CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
	};

	/**
	 * fetchAllCalendarEvents reads every one of these columns. Dropping one makes
	 * getColumnIndexOrThrow throw IllegalArgumentException.
	 */
	private static final String[] INSTANCE_PROJECTION = new String[] {
		CalendarContract.Instances.EVENT_ID,
		CalendarContract.Instances.TITLE,
		CalendarContract.Instances.EVENT_LOCATION,
		CalendarContract.Instances.BEGIN,
		CalendarContract.Instances.END,
		CalendarContract.Instances.ALL_DAY
	};

	ICSCalendarAPI() {
	}

	/**
	 * Synchronized so that two threads calling this for the first time at once do not each create
	 * an instance.
	 */
	public static synchronized ICSCalendarAPI getInstance() {
		if (instance == null) {
			instance = new ICSCalendarAPI();
		}
		return instance;
	}

	@Override
	public Uri getEventURI() {
		return CalendarContract.Events.CONTENT_URI;
	}

	@Override
	public String getEventExtraBeginTime() {
		return CalendarContract.EXTRA_EVENT_BEGIN_TIME;
	}

	@Override
	public String getEventExtraEndTime() {
		return CalendarContract.EXTRA_EVENT_END_TIME;
	}

	@Override
	public AvailableCalendars fetchCalendars(Context context) {
		final Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
				CALENDAR_PROJECTION, null, null, null);
		if (cursor == null) {
			Log.w("GlassWidgets", "No answer from the calendar provider when fetching calendars");
			return null;
		}

		try {
			// Both arrays are sized by the row count, and i fills them in row order, so names[i]
			// and ids[i] describe the same calendar. With zero rows both arrays are empty and
			// isEmpty is true.
			final CharSequence[] names = new CharSequence[cursor.getCount()];
			final CharSequence[] ids = new CharSequence[cursor.getCount()];
			final int idColumn = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID);
			final int nameColumn = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
			int i = 0;
			while (cursor.moveToNext()) {
				String name = cursor.getString(nameColumn);
				// A calendar without a display name still gets an entry the user can recognise
				if (name == null || name.length() == 0) {
					name = context.getString(R.string.calendar_unnamed_calendar_entry);
				}
				names[i] = name;
				// The id is kept as a decimal string, the form fetchAllCalendarEvents passes back
				// as a selection argument.
				ids[i] = Long.toString(cursor.getLong(idColumn));
				i++;
			}
			return new AvailableCalendars(names, ids);
		} finally {
			cursor.close();
		}
	}

	@Override
	public List<CalendarEvent> fetchAllCalendarEvents(Context context, String[] calendarIds) {
		// No chosen calendars means no events
		if (calendarIds != null && calendarIds.length == 0) {
			return new ArrayList<CalendarEvent>();
		}

		// The occurrences that overlap the coming year
		final long now = System.currentTimeMillis();
		final Calendar yearAhead = Calendar.getInstance();
		yearAhead.setTimeInMillis(now);
		// The year is added in the default time zone, so the end of the range keeps the same
		// wall-clock time one year later.
		yearAhead.add(Calendar.YEAR, 1);
		final Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		// The Instances URI takes the range as two path segments, the begin and then the end, both
		// in milliseconds.
		ContentUris.appendId(builder, now);
		ContentUris.appendId(builder, yearAhead.getTimeInMillis());

		// Only the chosen calendars: "calendar_id IN (?,?,...)" with one parameter per id
		String selection = null;
		if (calendarIds != null) {
			final StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < calendarIds.length; i++) {
				// For three ids this loop gives "?,?,?". The selection becomes "calendar_id IN
				// (?,?,?)", and calendarIds supplies the three values in order.
				placeholders.append(i == 0 ? "?" : ",?");
			}
			selection = CalendarContract.Instances.CALENDAR_ID + " IN (" + placeholders + ")";
		}

		// When calendarIds is null, both the selection and its arguments are null, so occurrences
		// of every calendar are returned.
		final Cursor cursor = context.getContentResolver().query(builder.build(), INSTANCE_PROJECTION,
				selection, calendarIds, CalendarContract.Instances.BEGIN + " ASC");
		if (cursor == null) {
			Log.w("GlassWidgets", "No answer from the calendar provider when fetching events");
			return null;
		}

		try {
			final int idColumn = cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID);
			final int titleColumn = cursor.getColumnIndexOrThrow(CalendarContract.Instances.TITLE);
			final int locationColumn = cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_LOCATION);
			final int beginColumn = cursor.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN);
			final int endColumn = cursor.getColumnIndexOrThrow(CalendarContract.Instances.END);
			final int allDayColumn = cursor.getColumnIndexOrThrow(CalendarContract.Instances.ALL_DAY);

			// The list is presized to the row count because each row becomes exactly one event.
			final List<CalendarEvent> events = new ArrayList<CalendarEvent>(cursor.getCount());
			while (cursor.moveToNext()) {
				final CalendarEvent event = new CalendarEvent();
				event.id = cursor.getLong(idColumn);
				event.title = cursor.getString(titleColumn);
				event.location = cursor.getString(locationColumn);
				event.beginMillis = cursor.getLong(beginColumn);
				event.endMillis = cursor.getLong(endColumn);
				// ALL_DAY is an integer flag, and any nonzero value counts as all-day.
				final boolean allDay = cursor.getInt(allDayColumn) != 0;
				event.beginTime = createTime(event.beginMillis, allDay);
				event.endTime = createTime(event.endMillis, allDay);
				events.add(event);
			}
			return events;
		} finally {
			cursor.close();
		}
	}

	/**
	 * An all-day event is stored from midnight UTC of its day, so its time is read in UTC to keep
	 * that day; a timed event is read in the device's time zone.
	 */
	private static Time createTime(long millis, boolean allDay) {
		final Time time;
		if (allDay) {
			time = new Time(Time.TIMEZONE_UTC);
			time.set(millis);
			time.allDay = true;
		} else {
			time = new Time();
			time.set(millis);
		}
		return time;
	}
}
