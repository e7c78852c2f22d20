package dk.cynetia.buch.andersen.glasswidgets.util.calendars;

/**
 * The calendars of the device as two parallel arrays: the name of the calendar at index i is
 * getCalendarNames()[i] and its id is getCalendarIds()[i].
 */
public class AvailableCalendars {
	private final CharSequence[] calendarNames;
	private final CharSequence[] calendarIds;

	public AvailableCalendars(CharSequence[] calendarNames, CharSequence[] calendarIds) {
		this.calendarNames = calendarNames;
		this.calendarIds = calendarIds;
	}

	public CharSequence[] getCalendarNames() {
		return calendarNames;
	}

	public CharSequence[] getCalendarIds() {
		return calendarIds;
	}

	public boolean isEmpty() {
		return calendarIds.length == 0;
	}
}
