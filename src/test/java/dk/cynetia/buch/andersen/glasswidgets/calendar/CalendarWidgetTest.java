/*
 * Tests the calendar widget against a stub calendar provider in three areas. The first is the rows
 * shown for upcoming events at three detail levels, and the activity a row tap opens. The second
 * is the calendars preference that chooses which calendars feed the list. The third is the content
 * observer that makes the host reload the list when an event is added. ReloadRecorder replaces
 * Robolectric's AppWidgetManager shadow to capture those reload requests, and each test starts and
 * ends with the static observer stopped.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

import static dk.cynetia.buch.andersen.glasswidgets.stubs.CalendarProviderStub.addCalendar;
import static dk.cynetia.buch.andersen.glasswidgets.stubs.CalendarProviderStub.addEvent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.stubs.CalendarProviderStub;
import dk.cynetia.buch.andersen.glasswidgets.stubs.HomeScreen;
import dk.cynetia.buch.andersen.glasswidgets.tablet.R;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.CalendarPreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Job 7: the calendar widget's rows, their taps, the calendars setting and the observer's reload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalendarWidgetTest.ReloadRecorder.class)
public class CalendarWidgetTest {

	/** Records the list reloads the app asks of the host, which Robolectric's manager drops. */
	@Implements(AppWidgetManager.class)
	public static class ReloadRecorder extends ShadowAppWidgetManager {
		/**
		 * The list is static, so it collects across tests; a test clears it before the step it
		 * checks.
		 */
		public static final List<String> reloads = new ArrayList<>();

		/**
		 * Each id is recorded as "id:viewId", so one string says which widget's list was reloaded.
		 */
		@Implementation
		protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
			for (int appWidgetId : appWidgetIds) {
				reloads.add(appWidgetId + ":" + viewId);
			}
		}

		@Implementation
		protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
			// The single-id form goes through the array form, so both overloads record the same
			// way.
			notifyAppWidgetViewDataChanged(new int[] { appWidgetId }, viewId);
		}
	}

	private static final long HOUR = 3600000L;
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own home screen.
	 */
	private final HomeScreen home = new HomeScreen();

	/** The observer is static and outlives Robolectric's reset between tests; removing the last widget stops it. */
	@Before
	@After
	public void stopObserver() {
		CalendarService.stopObserver(home.app);
	}

	@Test
	public void upcomingEventsInEachDetailLevelAndTheirTaps() {
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		// Tomorrow must be in this week: a US week ends on Saturday, a UK week on Sunday
		Locale locale = Locale.getDefault();
		// For example, if today is Saturday, tomorrow is Sunday, the last day of a UK week but the
		// first of a US one, so UK is chosen; any other day uses US.
		Locale.setDefault(tomorrow.getDayOfWeek() == DayOfWeek.SUNDAY ? Locale.UK : Locale.US);
		try {
			CalendarProviderStub.register();
			long calendar = addCalendar(home.app, "Home");
			long now = System.currentTimeMillis();
			// The timed event starts tomorrow at 13:00 local time; the all-day event starts at
			// midnight UTC, as CalendarContract stores all-day events, and lasts 24 hours.
			long begin = tomorrow.atTime(13, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			long day = tomorrow.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			long dentist = addEvent(home.app, calendar, "Dentist", "Main Street 4", begin, begin + 90 * 60000L, false);
			long holiday = addEvent(home.app, calendar, "Holiday", "Beach", day, day + 24 * HOUR, true);
			// Past ended an hour ago and Far begins 400 days ahead; the rows checked below list
			// neither.
			addEvent(home.app, calendar, "Past", "", now - 3 * HOUR, now - HOUR, false);
			addEvent(home.app, calendar, "Far", "", now + 400 * 24 * HOUR, now + 401 * 24 * HOUR, false);

			int id = home.place(CalendarAppWidgetProvider.class);
			home.tap(id, R.id.left_panel);
			// The full name, e.g. "TUESDAY", is in English; wd is its first three letters, "TUE".
			String weekday = tomorrow.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US).toUpperCase(Locale.US);
			String wd = weekday.substring(0, 3);
			assertEquals(Arrays.asList(wd + " Holiday", wd + " 13:00 Dentist"), rows(id));

			details(id, "medium");
			// The end time 14:30 is the 13:00 start plus the 90 minutes set for Dentist.
			assertEquals(Arrays.asList(weekday + "\nHoliday", weekday + " 13:00 - 14:30\nDentist"), rows(id));

			// The detailed level adds the location line between the day and the title.
			details(id, "detailed");
			assertEquals(Arrays.asList(weekday + "\nBeach\nHoliday", weekday + " 13:00 - 14:30\nMain Street 4\nDentist"),
					rows(id));

			// A tap opens the event; an all-day one with its begin as its end too
			assertOpens(id, 0, holiday, day, day);
			// The timed event must pass its stored begin and end, 13:00 and 14:30.
			assertOpens(id, 1, dentist, begin, begin + 90 * 60000L);
		} finally {
			// Restores the locale, so later tests run in the one they started with.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void calendarsPreferenceChoosesTheCalendarsShown() {
		CalendarProviderStub.register();
		int id = home.place(CalendarAppWidgetProvider.class);
		home.tap(id, R.id.left_panel);
		ActivityController<?> settings = home.settings(CalendarPreferenceActivity.class, CalendarPreferenceFragment.class, id);
		ListPreference calendars = (ListPreference) HomeScreen.fragment(settings.get()).findPreference(CalendarPreferenceFragment.CALENDARS_KEY);
		// Before any calendar exists, the preference is disabled and its summary shows the error
		// text.
		assertFalse(calendars.isEnabled());
		assertEquals(home.app.getString(R.string.calendar_error_select_calendars_not_supprted), calendars.getSummary());
		home.leave(settings);

		long homeCalendar = addCalendar(home.app, "Home");
		long work = addCalendar(home.app, "Work");
		long begin = System.currentTimeMillis() + 2 * HOUR;
		addEvent(home.app, homeCalendar, "Dentist", "", begin, begin + HOUR, false);
		addEvent(home.app, work, "Review", "", begin + HOUR, begin + 2 * HOUR, false);
		settings = home.settings(CalendarPreferenceActivity.class, CalendarPreferenceFragment.class, id);
		PreferenceFragment fragment = HomeScreen.fragment(settings.get());
		calendars = (ListPreference) fragment.findPreference(CalendarPreferenceFragment.CALENDARS_KEY);
		// Entries are the calendar names, and the value joins their ids with commas, so both
		// calendars are chosen by default.
		assertArrayEquals(new CharSequence[] { "Home", "Work" }, calendars.getEntries());
		assertEquals(homeCalendar + "," + work, calendars.getValue());

		// Uncheck Home in the preference's dialog
		AlertDialog dialog = open(fragment, 0);
		// Position 0 is Home; the click unchecks it, and the positive button saves the choice once
		// the main looper has run.
		dialog.getListView().performItemClick(null, 0, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(String.valueOf(work), calendars.getValue());
		home.leave(settings);
		// Only Work's "Review" must be left in the list.
		List<String> rows = rows(id);
		assertEquals(1, rows.size());
		assertEquals(true, rows.get(0).endsWith("Review"));
	}

	@Test
	public void anAddedEventReloadsTheListThroughTheObserver() {
		CalendarProviderStub.register();
		long calendar = addCalendar(home.app, "Home");
		int id = home.place(CalendarAppWidgetProvider.class);
		home.tap(id, R.id.left_panel);
		// There are no events yet, so the list starts empty and the new row can come only through
		// the observer.
		assertEquals(0, rows(id).size());
		ReloadRecorder.reloads.clear();

		long begin = System.currentTimeMillis() + 2 * HOUR;
		addEvent(home.app, calendar, "Book club", "Library", begin, begin + HOUR, false);
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// The observer's handler thread is named "CalendarService-HandlerThread"; idling its
			// looper runs the pending change callback now.
			if (looper.getThread().getName().equals("CalendarService-HandlerThread")) {
				shadowOf(looper).idle();
			}
		}
		// One reload of this widget's list is expected, after which the list holds the new event.
		assertEquals(Arrays.asList(id + ":" + R.id.widget_list), ReloadRecorder.reloads);
		List<String> rows = rows(id);
		assertEquals(1, rows.size());
		assertEquals(true, rows.get(0).endsWith("Book club"));
	}

	private List<String> rows(int id) {
		List<String> texts = new ArrayList<>();
		for (View row : home.rows(id, R.id.widget_list)) {
			texts.add(((TextView) row).getText().toString());
		}
		return texts;
	}

	/** Taps a preference of a settings screen and gives the dialog it opens. */
	static AlertDialog open(PreferenceFragment fragment, int position) {
		((ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(null, position, position);
		// Idling the main looper lets the click open the dialog, which getLatestDialog then
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void details(int id, String details) {
		// The settings screen for the widget is opened, the detail level is set and the screen is
		// left, as a user would do.
		ActivityController<?> settings = home.settings(CalendarPreferenceActivity.class, CalendarPreferenceFragment.class, id);
		((ListPreference) HomeScreen.fragment(settings.get()).findPreference(CalendarPreferenceFragment.DETAILS_KEY)).setValue(details);
		home.leave(settings);
	}

	private void assertOpens(int id, int position, long eventId, long begin, long end) {
		home.tapRow(id, R.id.widget_list, position);
		// The tap must start ACTION_VIEW on the event's URI with begin and end time extras; 0 is
		// the default when an extra is missing.
		Intent open = shadowOf(home.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), open.getData());
		assertEquals(begin, open.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(end, open.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
	}
}
