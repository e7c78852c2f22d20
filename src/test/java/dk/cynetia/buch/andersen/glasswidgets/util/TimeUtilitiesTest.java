/*
 * Checks the TimeUtilities formatters: hour, minute, am/pm and event times at midnight and noon,
 * each date format with and without the year, weekday and month names in either language, and day
 * comparison across zones. A last test reads the clock settings' time zone list against the
 * timezones.xml resource. The default zone and locale are changed for single tests and restored in
 * tearDown.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

import static org.junit.Assert.*;

import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.format.Time;

import dk.cynetia.buch.andersen.glasswidgets.clock.ClockPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.stubs.HomeScreen;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.ClockPreferenceFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilitiesTest {

	/**
	 * Captured when the test object is built, before any test changes the defaults, so tearDown
	 * can restore them.
	 */
	private final TimeZone deviceZone = TimeZone.getDefault();
	private final Locale deviceLocale = Locale.getDefault();

	@After
	public void tearDown() {
		TimeZone.setDefault(deviceZone);
		Locale.setDefault(deviceLocale);
	}

	/** Jobs 1, 7: midnight and noon on the clock panel (a Calendar in its zone) and in event rows. */
	@Test
	public void midnightAndNoonIn12And24HourFormats() {
		Locale.setDefault(Locale.US);
		// The loop runs twice, at hour 0 and at hour 12, the two hours where 12- and 24-hour forms
		// differ most.
		for (int hour = 0; hour <= 12; hour += 12) {
			Calendar clock = new GregorianCalendar(TimeZone.getTimeZone("Asia/Tokyo"));
			clock.set(2025, Calendar.MARCH, 14, hour, 5);
			Time event = new Time();
			// Time.set takes second, minute, hour, day, month and year, the reverse of
			// Calendar.set; the month is zero-based in both.
			event.set(0, 5, hour, 14, Calendar.MARCH, 2025);
			// Midnight is "00" in 24-hour form but "12 AM" in 12-hour form; noon is "12" in both,
			// with "PM".
			String[] expected = hour == 0 ? new String[] { "00", "12", "AM", "05", "00:05", "12:05 AM" }
					: new String[] { "12", "12", "PM", "05", "12:05", "12:05 PM" };
			assertArrayEquals(expected, new String[] { TimeUtilities.getFormattedHour("24_hour", clock),
					TimeUtilities.getFormattedHour("12_hour", clock), TimeUtilities.getFormattedAmPm("12_hour", clock),
					TimeUtilities.getFormattedMinute(clock), TimeUtilities.getFormattedTime(Locale.US, "24_hour", event),
					TimeUtilities.getFormattedTime(Locale.US, "12_hour", event) });
		}
		// In 24-hour form the am/pm text is empty.
		assertEquals("", TimeUtilities.getFormattedAmPm("24_hour", new GregorianCalendar()));
	}

	/** Jobs 6, 7: each date format, with and without year; all-day events; translated or English. */
	@Test
	public void dateFormatsAllDayEventsAndTranslation() {
		// The date lies in UTC, so the Los Angeles default must not shift it to the 13th; passing
		// Locale.US must give English names despite the German default.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		Locale.setDefault(Locale.GERMANY);
		Time allDay = new Time(Time.TIMEZONE_UTC);
		allDay.set(14, Calendar.MARCH, 2025);
		// Each row gives the format, the expected text without the year and the expected text with
		// it.
		String[][] formats = { { "DDMMYYYY", "14 Mar", "14 Mar 2025" }, { "DDDMMMYYYY", "14 March", "14 March 2025" },
				{ "MMDDYYYY", "Mar 14", "Mar 14, 2025" }, { "MMMDDDYYYY", "March 14", "March 14, 2025" },
				{ "YYYYMMDD", "Mar 14", "2025 Mar 14" }, { "YYYYMMMDDD", "March 14", "2025 March 14" } };
		for (String[] format : formats) {
			assertEquals(format[1], TimeUtilities.getFormattedDate(Locale.US, format[0], false, allDay));
			assertEquals(format[2], TimeUtilities.getFormattedDate(Locale.US, format[0], true, allDay));
		}
		assertEquals("Fri", TimeUtilities.getFormattedDayOfWeekShort(Locale.US, allDay));
		Time evening = new Time();
		evening.set(0, 0, 20, 14, Calendar.MARCH, 2025);
		// 20:00 on 14 March in Los Angeles is 03:00 UTC on the 15th, yet the two must still count
		// as the same day.
		assertTrue(TimeUtilities.isSameDay(allDay, evening));

		java.util.Date date = new GregorianCalendar(2025, Calendar.MARCH, 7).getTime();
		// With translation on, the month name follows the German default locale; with it off, as
		// in the next check, it is English.
		assertEquals("März 7 2025", TimeUtilities.getLongFormattedMonth(date, true) + " "
				+ TimeUtilities.getFormattedDayOfMonth(date) + " " + TimeUtilities.getFormattedYear(date));
		assertEquals("March Mar", TimeUtilities.getLongFormattedMonth(date, false) + " "
				+ TimeUtilities.getShortFormattedMonth(date, false));
	}

	/** Job 1: the clock settings offer the device zone, then timezones.xml by GMT offset, ids valid. */
	@Test
	public void timeZoneChoicesStartWithTheDeviceZoneThenGoByOffset() throws Exception {
		// Opens the clock settings for widget id 1 through the HomeScreen stub.
		PreferenceActivity activity = new HomeScreen().settings(ClockPreferenceActivity.class, ClockPreferenceFragment.class, 1).get();
		ListPreference zones = (ListPreference) HomeScreen.fragment(activity).findPreference(ClockPreferenceFragment.TIMEZONE_KEY);
		CharSequence[] ids = zones.getEntryValues();
		assertEquals("Default", ids[0]);
		assertEquals(activity.getString(R.string.default_timezone_label), zones.getEntries()[0]);
		assertEquals(TimeZone.getDefault(), TimeZoneUtility.getTimeZone("Default"));
		String xml = new String(Files.readAllBytes(Paths.get("src/main/res/xml/timezones.xml")), "UTF-8");
		// Splitting on the element's opening text gives one more piece than there are entries,
		// which matches the extra "Default" entry at the front.
		assertEquals(xml.split("<timezone ").length, ids.length);
		int previous = Integer.MIN_VALUE;
		// Starts after "Default"; an unknown id would come back as GMT with a different ID, so the
		// ID check proves that each id is valid.
		for (int i = 1; i < ids.length; i++) {
			TimeZone zone = TimeZone.getTimeZone(ids[i].toString());
			assertEquals(ids[i], zone.getID());
			int offset = zone.getOffset(System.currentTimeMillis());
			// Offsets at the present instant must never decrease down the list.
			assertTrue(ids[i] + " out of order", offset >= previous);
			previous = offset;
			// The entry label must end with its offset in GMT form: -18000000 ms is 300 minutes,
			// giving "\nGMT-05:00".
			int minutes = Math.abs(offset) / 60000;
			String gmt = String.format("\nGMT%s%02d:%02d", offset < 0 ? "-" : "+", minutes / 60, minutes % 60);
			assertTrue(zones.getEntries()[i].toString(), zones.getEntries()[i].toString().endsWith(gmt));
		}
	}
}
