package dk.cynetia.buch.andersen.glasswidgets.util.calendars;

import android.content.Context;
import android.net.Uri;

import java.util.List;

/**
 * Access to the device's calendars and their events.
 */
public abstract class CalendarAPI {

	/**
	 * @return The calendar access of this device, the CalendarContract implementation
	 */
	public static CalendarAPI getInstance() {
		return ICSCalendarAPI.getInstance();
	}

	/**
	 * @return The URI of the events; an event's own URI is this URI with its id appended
	 */
	public abstract Uri getEventURI();

	/**
	 * @return The name of the intent extra that carries the begin time of an opened event
	 */
	public abstract String getEventExtraBeginTime();

	/**
	 * @return The name of the intent extra that carries the end time of an opened event
	 */
	public abstract String getEventExtraEndTime();

	/**
	 * @param context Context whose content resolver is asked
	 * @return The calendars of the device, or null when the calendar provider answers nothing
	 */
	public abstract AvailableCalendars fetchCalendars(Context context);

	/**
	 * @param context Context whose content resolver is asked
	 * @param calendarIds The ids of the calendars whose events are wanted; null means every calendar
	 * @return The events from now to a year ahead, sorted by begin time, or null when the calendar
	 *         provider answers nothing
	 */
	public abstract List<CalendarEvent> fetchAllCalendarEvents(Context context, String[] calendarIds);
}
