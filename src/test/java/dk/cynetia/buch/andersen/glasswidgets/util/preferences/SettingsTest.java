/*
 * Checks the per-widget preference screens. Values are read and stored under keys that end in the
 * widget id, and leaving a screen redraws only that widget. Every header a screen builds opens its
 * own fragment and writes no keys of another widget. assertOnlyKeysOf compares snapshots of the
 * preference file taken before and after, over the union of their keys, so added, removed and
 * changed keys all count.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.preference.*;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOnePreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.clock.*;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.stubs.HomeScreen;
import dk.cynetia.buch.andersen.glasswidgets.tablet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.util.*;

/** Job 11: the settings screens, per widget id. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void screenLoadsAndSavesOnlyItsWidgetAndLeavingRedrawsIt() {
		HomeScreen home = new HomeScreen();
		int changed = home.place(ClockAppWidgetProvider.class), other = home.place(ClockAppWidgetProvider.class);
		home.tap(changed, R.id.left_panel);
		home.tap(other, R.id.left_panel);
		SharedPreferences prefs = home.app.getSharedPreferences(ClockPreferenceActivity.SHARED_PREFERENCES_NAME, 0);
		// A copy, so later writes do not alter the snapshot used for comparison.
		Map<String, ?> before = new HashMap<>(prefs.getAll());

		ActivityController<? extends PreferenceActivity> settings = home.settings(ClockPreferenceActivity.class,
				DateAndTimeFormatPreferenceFragment.class, changed);
		// A new widget starts with the 24-hour format.
		assertEquals("24_hour", timeFormat(settings).getValue());
		timeFormat(settings).setValue("12_hour");
		home.leave(settings);

		// The stored key is the preference key followed by the widget id.
		assertEquals("12_hour", prefs.getString(DateAndTimeFormatPreferenceFragment.TIME_FORMAT_KEY + changed, null));
		assertOnlyKeysOf(changed, before, prefs.getAll(), "");
		// Accepts the usual AM/PM spellings in any case, such as "PM", "p.m." or "a m".
		assertTrue(amPm(home, changed).matches("(?i)[ap]\\.? ?m\\.?"));
		// The other widget, still on 24-hour time, shows no AM/PM text, so leaving redrew only the
		// widget that changed.
		assertEquals("", amPm(home, other));
		assertEquals("12_hour", timeFormat(home.settings(ClockPreferenceActivity.class, DateAndTimeFormatPreferenceFragment.class, changed)).getValue());
		assertEquals("24_hour", timeFormat(home.settings(ClockPreferenceActivity.class, DateAndTimeFormatPreferenceFragment.class, other)).getValue());
	}

	@Test
	public void eachScreenListsItsHeadersAndEachHeaderOpensAndSavesForTheWidget() throws Exception {
		HomeScreen home = new HomeScreen();
		// Each row gives the activity, its preference file and the header fragment names expected
		// before the shared "Appearance Acknowledgement" headers.
		Object[][] screens = { { ClockPreferenceActivity.class, ClockPreferenceActivity.SHARED_PREFERENCES_NAME, "Panels Clock DateAndTimeFormat" },
				{ CalendarPreferenceActivity.class, CalendarPreferenceActivity.SHARED_PREFERENCES_NAME, "Panels Calendar DateAndTimeFormat" },
				{ NewsPreferenceActivity.class, NewsPreferenceActivity.SHARED_PREFERENCES_NAME, "Panels News" },
				{ AllInOnePreferenceActivity.class, AllInOnePreferenceActivity.SHARED_PREFERENCES_NAME,
						"AllInOnePanels Clock Calendar News DateAndTimeFormat" } };
		for (Object[] screen : screens) {
			Class<? extends PreferenceActivity> activity = ((Class<?>) screen[0]).asSubclass(PreferenceActivity.class);
			List<PreferenceActivity.Header> headers = new ArrayList<>();
			// onBuildHeaders fills the list that is passed in, with header.fragment holding each
			// fragment's class name.
			Robolectric.buildActivity(activity).setup().get().onBuildHeaders(headers);
			String fragments = "";
			SharedPreferences prefs = home.app.getSharedPreferences((String) screen[1], 0);
			for (PreferenceActivity.Header header : headers) {
				Class<?> fragment = Class.forName(header.fragment);
				// For example "PanelsPreferenceFragment" adds "Panels ", so the clock screen
				// builds "Panels Clock DateAndTimeFormat Appearance Acknowledgement " before trim.
				fragments += fragment.getSimpleName().replace("PreferenceFragment", " ");
				Map<String, ?> before = new HashMap<>(prefs.getAll());
				ActivityController<? extends PreferenceActivity> settings = home.settings(activity, fragment.asSubclass(Fragment.class), 7);
				assertSame(fragment, HomeScreen.fragment(settings.get()).getClass());
				// Runs the activity through destroy so that anything saved on leaving is written
				// before the keys are compared.
				settings.pause().stop().destroy();
				assertOnlyKeysOf(7, before, prefs.getAll(), activity.getSimpleName() + " " + fragment.getSimpleName() + " saved ");
			}
			assertEquals(screen[2] + " Appearance Acknowledgement", fragments.trim());
		}
	}

	private static ListPreference timeFormat(ActivityController<? extends PreferenceActivity> settings) {
		return (ListPreference) HomeScreen.fragment(settings.get()).findPreference(DateAndTimeFormatPreferenceFragment.TIME_FORMAT_KEY);
	}

	private static String amPm(HomeScreen home, int id) {
		return ((TextView) home.view(id).findViewById(R.id.clock_am_pm)).getText().toString();
	}

	/** Every key whose value changed is a key of the widget. */
	private static void assertOnlyKeysOf(int id, Map<String, ?> before, Map<String, ?> after, String message) {
		Set<String> keys = new HashSet<>(before.keySet());
		keys.addAll(after.keySet());
		for (String key : keys) {
			if (!Objects.equals(before.get(key), after.get(key))) {
				// For id 7 every changed key must end in "_key7"; a key ending in "_key17" does
				// not match.
				assertTrue(message + key, key.endsWith("_key" + id));
			}
		}
	}
}
