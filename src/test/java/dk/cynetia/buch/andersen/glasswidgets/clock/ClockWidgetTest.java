/*
 * Drives the clock widget through the HomeScreen stub as a launcher and a user would: it places
 * widgets, taps panels, edits settings screens and leaves them, then fires the scheduled
 * PendingIntents and reads the drawn TextViews back. The tests change shared state: the default
 * Locale and TimeZone, a system property, the static observer in ClockService and a local web
 * server. setUp and tearDown reset this state so one test cannot affect the next. Expected texts
 * come from now() at test time, and assertClock accepts the minute before or after a step that may
 * cross a minute boundary.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.stubs.CalendarProviderStub;
import dk.cynetia.buch.andersen.glasswidgets.stubs.HomeScreen;
import dk.cynetia.buch.andersen.glasswidgets.stubs.LocalWebServer;
import dk.cynetia.buch.andersen.glasswidgets.tablet.R;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.ClockPreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.DateAndTimeFormatPreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.PanelsPreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Jobs 1, 5, 6 and 15: the clock widget as a home screen runs it. */
@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {

	/**
	 * Prefix of the app's broadcast actions; alarm() is given this plus a suffix such as
	 * "refresh.clock" to find the one alarm scheduled for that action.
	 */
	private static final String ACTION = "dk.cynetia.buch.andersen.glasswidgets.";
	private static final TimeZone WEST = TimeZone.getTimeZone("Pacific/Pago_Pago"); // UTC-11
	/**
	 * With the offsets noted the two zones are 25 hours apart, so at any instant their hours
	 * differ by one modulo 24 and their dates always differ.
	 */
	private static final TimeZone EAST = TimeZone.getTimeZone("Pacific/Kiritimati"); // UTC+14: another hour and day
	private final HomeScreen home = new HomeScreen();
	/**
	 * All widgets share this one preferences file, with each key suffixed by the widget id, which
	 * is why the tests append id to every key they write.
	 */
	private final SharedPreferences prefs = home.app.getSharedPreferences(ClockPreferenceActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	/**
	 * The device defaults are captured when the test object is built, before any test changes
	 * them, so tearDown can restore them.
	 */
	private final Locale locale = Locale.getDefault();
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Serves the canned replies under stubs/data; only the weather test starts it, and it hands
	 * the URL to the widget through a system property.
	 */
	private final LocalWebServer server = new LocalWebServer(new File("stubs/data"));

	@Before
	public void setUp() {
		// The observer is static and outlives an application: each test starts as a fresh process.
		ClockService.stopObserver();
	}

	@After
	public void tearDown() {
		ClockService.stopObserver();
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
		// Cleared so no later test points the weather panel at this server once it is stopped.
		System.clearProperty("glasswidgets.weather.url");
		server.stop();
	}

	@Test
	public void hintTapGivesWeatherAndClockThatTheMinuteTickRedraws() throws Exception {
		// The weather panel takes its base URL from this property; here it points at the
		// "weather/" path of the local server.
		System.setProperty("glasswidgets.weather.url", server.start() + "weather/");
		int id = home.place(ClockAppWidgetProvider.class);
		// A widget that has not been started shows only the hint texts.
		assertEquals(List.of("Tap to start", "Weather and clock. Choose other panels in the settings."), home.texts(id));

		// Tapping the left panel starts the widget; with no location set yet, the weather panel
		// says so.
		home.tap(id, R.id.left_panel);
		assertEquals("No location", text(id, R.id.weather_panel_top));
		ActivityController<?> settings = home.settings(ClockPreferenceActivity.class, ClockPreferenceFragment.class, id);
		((EditTextPreference) HomeScreen.fragment(settings.get()).findPreference(ClockPreferenceFragment.LOCATION_KEY)).setText("Copenhagen");
		// The time is read before the settings are left and again after the redraw, so a minute
		// boundary falling in between does not fail assertClock.
		String before = now("HH:mm", zone);
		home.leave(settings);
		// Leaving the settings screen redraws the widget, which fetches the weather for the new
		// location from the local server.
		assertTrue(home.texts(id).containsAll(List.of("COPENHAGEN", "17\u00B0C", "Partly cloudy")));
		assertClock(id, before, now("HH:mm", zone));

		// One tick for all clocks: every minute, on the minute, no widget id, to ClockService.
		ScheduledAlarm tick = alarm(ACTION + "refresh.clock");
		// The saved intent is what the PendingIntent will deliver; its component and missing
		// widget id show that ClockService handles one shared tick.
		Intent intent = shadowOf(tick.operation).getSavedIntent();
		assertEquals(ClockService.class.getName(), intent.getComponent().getClassName());
		assertTrue(!intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID));
		// An interval of 60000 ms and a trigger time divisible by 60000 (for example 12:34:00.000
		// UTC) keep the tick on whole minutes.
		assertEquals(60000L, tick.interval);
		assertEquals(0L, tick.triggerAtTime % 60000L);

		// These settings are committed straight to preferences rather than through the screen, so
		// only the tick can bring them into the view; the clock must then read in 12-hour form in
		// the east zone, such as "3:07 PM".
		prefs.edit().putString(DateAndTimeFormatPreferenceFragment.TIME_FORMAT_KEY + id, "12_hour")
				.putString(ClockPreferenceFragment.TIMEZONE_KEY + id, EAST.getID()).commit();
		before = now("h:mm a", EAST);
		// send() only queues the intent; deliver() runs the service and applies its views to the
		// home screen.
		tick.operation.send();
		home.deliver();
		assertClock(id, before, now("h:mm a", EAST));
	}

	@Test
	public void alarmPanelShowsTheNextAlarmAndTheObserverRedrawsIt() {
		int id = home.place(ClockAppWidgetProvider.class);
		// With the alarm panel on the left and no next alarm stored, the panel invites the user to
		// set one.
		setPanels(id, "alarm");
		assertEquals("SET ALARM", text(id, R.id.alarm_text));

		ContentResolver resolver = home.app.getContentResolver();
		// Writing the setting alone sends no notification; notifyChange on the setting's URI is
		// what the observer is expected to react to.
		Settings.System.putString(resolver, Settings.System.NEXT_ALARM_FORMATTED, "Mon 07:30");
		resolver.notifyChange(Uri.withAppendedPath(Settings.System.CONTENT_URI, "next_alarm_formatted"), null);
		// Runs the work the change notification queued on live loopers other than the main one,
		// where the observer's callback runs, before the resulting update is delivered.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		home.deliver();
		// The panel shows the stored alarm text upper-cased after its label.
		assertEquals("NEXT ALARM: MON 07:30", text(id, R.id.alarm_text));
	}

	@Test
	public void datePanelShowsEachFormatInEnglishUnlessTranslatedAndTheDailyAlarmRedrawsIt() throws Exception {
		// A German default locale separates translated names from English ones, and the UTC-11
		// zone puts local midnight far from UTC midnight.
		Locale.setDefault(Locale.GERMANY);
		TimeZone.setDefault(WEST);
		int id = home.place(ClockAppWidgetProvider.class);
		setPanels(id, "date");
		ActivityController<?> settings = home.settings(ClockPreferenceActivity.class, DateAndTimeFormatPreferenceFragment.class, id);
		PreferenceFragment fragment = HomeScreen.fragment(settings.get());
		((ListPreference) fragment.findPreference(DateAndTimeFormatPreferenceFragment.DATE_FORMAT_KEY)).setValue("MMMDDDYYYY");
		((CheckBoxPreference) fragment.findPreference(DateAndTimeFormatPreferenceFragment.TRANSLATE_DATES_KEY)).setChecked(false);
		home.leave(settings);

		// The date panel schedules its own daily alarm, which must fall at midnight in the device
		// zone.
		ScheduledAlarm daily = alarm(ACTION + "refresh.date");
		assertMidnight(daily, WEST);

		// Each row gives the stored format, then the SimpleDateFormat patterns expected on the top
		// and bottom rows; the centre row is always the day number.
		String[][] formats = { { "MMMDDDYYYY", "MMMM, EEEE", "yyyy" }, { "DDMMYYYY", "EEEE", "MMM, yyyy" },
				{ "DDDMMMYYYY", "EEEE", "MMMM, yyyy" }, { "MMDDYYYY", "MMM, EEEE", "yyyy" },
				{ "YYYYMMDD", "yyyy, MMM", "EEEE" }, { "YYYYMMMDDD", "yyyy, MMMM", "EEEE" } };
		for (String[] format : formats) {
			// The first format was already applied when the settings screen was left, so only the
			// other formats need a commit and a fired alarm.
			if (!format[0].equals("MMMDDDYYYY")) {
				prefs.edit().putString(DateAndTimeFormatPreferenceFragment.DATE_FORMAT_KEY + id, format[0]).commit();
				daily.operation.send();
				home.deliver();
			}
			// With translation off the names stay English even under the German default locale.
			assertDate(id, format[1], format[2], Locale.ENGLISH);
		}
		// With translation on and the last format still stored, the top row carries the German
		// month name.
		prefs.edit().putBoolean(DateAndTimeFormatPreferenceFragment.TRANSLATE_DATES_KEY + id, true).commit();
		daily.operation.send();
		home.deliver();
		assertDate(id, "yyyy, MMMM", "EEEE", Locale.GERMANY);

		// The date is that of the widget's time zone, as its clock is.
		prefs.edit().putString(ClockPreferenceFragment.TIMEZONE_KEY + id, EAST.getID()).commit();
		daily.operation.send();
		home.deliver();
		assertEquals(now("d", EAST), text(id, R.id.date_panel_center));
	}

	@Test
	public void timeAndTimeZoneChangesRedrawEveryClockAndCalendarWidget() {
		// Registers the stub calendar provider so the calendar widget has events to query.
		CalendarProviderStub.register();
		TimeZone.setDefault(WEST);
		int[] clocks = { home.place(ClockAppWidgetProvider.class), home.place(ClockAppWidgetProvider.class) };
		int calendar = home.place(CalendarAppWidgetProvider.class);
		for (int id : new int[] { clocks[0], clocks[1], calendar }) {
			home.tap(id, R.id.left_panel);
		}
		// Each pair holds a new default zone and the broadcast that announces it: first EAST with
		// a zone change, then back to WEST with a time change.
		Object[][] changes = { { EAST, Intent.ACTION_TIMEZONE_CHANGED }, { WEST, Intent.ACTION_TIME_CHANGED } };
		for (Object[] change : changes) {
			TimeZone.setDefault((TimeZone) change[0]);
			String hour = now("HH", (TimeZone) change[0]);
			String day = now("d", (TimeZone) change[0]);
			// The two zones' dates always differ, so before the broadcast the calendar cannot
			// already show the new day; the later assertion proves a redraw.
			assertNotEquals(day, text(calendar, R.id.date_panel_center));
			home.app.sendBroadcast(new Intent((String) change[1]));
			// sendBroadcast only queues the receivers on the main looper; idling runs them so they
			// reschedule and request updates, and deliver() draws the results.
			shadowOf(Looper.getMainLooper()).idle();
			home.deliver();
			for (int clock : clocks) {
				assertEquals(change[1].toString(), hour, text(clock, R.id.clock_hour));
			}
			assertEquals(change[1].toString(), day, text(calendar, R.id.date_panel_center));
			// Still one tick for both clocks, and the calendar's daily alarm at the new midnight.
			alarm(ACTION + "refresh.clock");
			// The daily alarm must be moved to midnight in the new zone.
			assertMidnight(alarm(ACTION + "refresh.date"), (TimeZone) change[0]);
		}
	}

	/** Sets the panels in the settings screen, as a user does; the right one shows the clock. */
	private void setPanels(int id, String left) {
		ActivityController<?> settings = home.settings(ClockPreferenceActivity.class, PanelsPreferenceFragment.class, id);
		PreferenceFragment fragment = HomeScreen.fragment(settings.get());
		((ListPreference) fragment.findPreference(PanelsPreferenceFragment.LEFT_PANEL_CONTENT_KEY)).setValue(left);
		((ListPreference) fragment.findPreference(PanelsPreferenceFragment.RIGHT_PANEL_CONTENT_KEY)).setValue("clock");
		home.leave(settings);
	}

	/** The one alarm scheduled for an action. */
	private ScheduledAlarm alarm(String action) {
		// Matches alarms by the action of the intent each PendingIntent saved, collecting them all
		// so the count can be checked.
		AlarmManager alarmManager = (AlarmManager) home.app.getSystemService(Context.ALARM_SERVICE);
		List<ScheduledAlarm> alarms = new ArrayList<>();
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms.add(alarm);
			}
		}
		// Fails, naming the action, unless exactly one alarm matches, so rescheduling must replace
		// an alarm rather than add a second one.
		assertEquals(action, 1, alarms.size());
		return alarms.get(0);
	}

	private static void assertMidnight(ScheduledAlarm daily, TimeZone zone) {
		// The offset at the trigger time turns UTC millis into local wall-clock millis, and a
		// multiple of 86400000 means local midnight: in WEST, an offset of -39600000 makes 11:00
		// UTC count as 00:00.
		assertEquals(86400000L, daily.interval);
		assertEquals(0L, (daily.triggerAtTime + zone.getOffset(daily.triggerAtTime)) % 86400000L);
	}

	private void assertClock(int id, String before, String after) {
		String amPm = text(id, R.id.clock_am_pm);
		// Rebuilds the shown time as "hour:minute" and appends " am/pm" only when that view is
		// non-empty, as it is in 12-hour format, so it compares directly with now().
		String shown = text(id, R.id.clock_hour) + ":" + text(id, R.id.clock_minute) + (amPm.isEmpty() ? "" : " " + amPm);
		assertTrue(shown + " not " + after, shown.equals(before) || shown.equals(after));
	}

	private void assertDate(int id, String top, String bottom, Locale names) {
		// One Date serves all three rows so they cannot straddle midnight; the centre row uses the
		// default locale and only the names take the given locale.
		Date date = new Date();
		assertEquals(List.of(new SimpleDateFormat(top, names).format(date), new SimpleDateFormat("d").format(date),
				new SimpleDateFormat(bottom, names).format(date)),
				List.of(text(id, R.id.date_panel_top), text(id, R.id.date_panel_center), text(id, R.id.date_panel_bottom)));
	}

	private String text(int id, int viewId) {
		TextView view = (TextView) home.view(id).findViewById(viewId);
		// Fails here, rather than with a NullPointerException, when the current layout lacks the
		// view.
		assertNotNull(view);
		return view.getText().toString();
	}

	private static String now(String pattern, TimeZone zone) {
		// Formats in the default locale, as the widget does, and in the given zone instead of the
		// device zone.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		format.setTimeZone(zone);
		return format.format(new Date());
	}
}
