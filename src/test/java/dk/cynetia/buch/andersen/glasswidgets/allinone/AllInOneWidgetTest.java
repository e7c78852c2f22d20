/*
 * Walks the all-in-one widget from its six hints to six filled panels. It then checks several
 * things. A location fix must fetch the new place's weather. An added calendar event must make the
 * host reload the list holding events. Each row's refresh button must refetch only its own row.
 * Choosing calendar events for the top right must hide the center right and move the reload there.
 * The weather file and news feed are copies in a temporary folder served by a local web server, so
 * the test can rewrite them midway and see the widget pick up the change.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarWidgetTest.ReloadRecorder;
import dk.cynetia.buch.andersen.glasswidgets.stubs.*;
import dk.cynetia.buch.andersen.glasswidgets.tablet.R;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AllInOnePanelsPreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.WeatherTest.PlaceGeocoder;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** Job 10: the all-in-one widget, from its hints to six panels; each row's refresh button; the calendar observer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ReloadRecorder.class, PlaceGeocoder.class })
public class AllInOneWidgetTest {

	// TemporaryFolder gives each test its own folder and deletes it afterwards, so the rewrites
	// never reach stubs/data.
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The observers are static and outlive Robolectric's reset between tests. */
	@Before
	@After
	public void stopObserver() {
		AllInOneService.stopObserver(RuntimeEnvironment.getApplication());
	}

	@Test
	public void tapOnHintShowsSixDefaultPanelsAndEachRefreshButtonRefreshesItsRow() throws Exception {
		HomeScreen home = new HomeScreen();
		CalendarProviderStub.register();
		// The event starts an hour from now, so it is upcoming when the calendar list is filled.
		long begin = System.currentTimeMillis() + 3600000L;
		long calendar = CalendarProviderStub.addCalendar(home.app, "Home");
		CalendarProviderStub.addEvent(home.app, calendar, "Dentist", "Street 4", begin, begin + 3600000L, false);
		File data = folder.newFolder("data");
		new File(data, "weather").mkdir();
		Files.copy(new File("stubs/data/weather/Copenhagen").toPath(), new File(data, "weather/Copenhagen").toPath());
		File feed = new File(data, "news.xml");
		Files.copy(new File("stubs/data/news.xml").toPath(), feed.toPath());
		LocalWebServer server = new LocalWebServer(data);
		String base = server.start();
		// WeatherAPI appends the URL-encoded place to this base, so "Copenhagen" is fetched from
		// the copied weather/Copenhagen file.
		System.setProperty("glasswidgets.weather.url", base + "weather/");
		try {
			int id = home.place(AllInOneAppWidgetProvider.class);
			List<String> hints = new ArrayList<>();
			// These are the expected hints for a newly placed widget, in the order texts(id) must
			// return them.
			for (int hint : new int[] { R.string.clock_hint_left_panel, R.string.clock_hint_right_panel, R.string.calendar_hint_left_panel,
					R.string.calendar_hint_right_panel, R.string.news_hint_left_panel, R.string.news_hint_right_panel }) {
				hints.add(home.app.getString(hint));
			}
			assertEquals(hints, home.texts(id));

			SharedPreferences prefs = home.app.getSharedPreferences(AllInOnePreferenceActivity.SHARED_PREFERENCES_NAME, 0);
			prefs.edit().putString("clock_preferences_location_key" + id, "Copenhagen").putBoolean("clock_preferences_geolocation_key" + id, true)
					.putString("news_preferences_news_feeds_key" + id, "Local news|" + base + "news.xml").commit();
			home.tap(id, R.id.left_panel);

			// The %s takes a panel position: for id 5, "top_left" gives
			// "allinone_panels_preferences_top_left_panel_content_key5".
			String key = "allinone_panels_preferences_%s_panel_content_key" + id;
			String[] panels = { "top_left", "weather", "top_right", "clock", "center_left", "date", "center_right", "calendar_events",
					"bottom_left", "label", "bottom_right", "news_items" };
			// panels holds position and content pairs, so i steps by two and i + 1 is the expected
			// default content.
			for (int i = 0; i < panels.length; i += 2) {
				assertEquals(panels[i], panels[i + 1], prefs.getString(String.format(key, panels[i]), null));
			}
			View widget = home.view(id);
			assertEquals("COPENHAGEN", shown(widget, R.id.top_left_panel, R.id.weather_panel_top));
			// parseWeatherData joins temp_C "17", a degree sign and "C" into "17°C".
			assertEquals("17°C", shown(widget, R.id.top_left_panel, R.id.weather_panel_center));
			// A fix at a new place fetches that place's weather, though Copenhagen's is still current.
			Files.write(new File(data, "weather/Aarhus").toPath(), new String(Files.readAllBytes(new File(data, "weather/Copenhagen").toPath()), "UTF-8")
					.replace("\"17\"", "\"12\"").getBytes("UTF-8"));
			// Every quoted "17" in the copy above became "12", so the Aarhus file's current temp_C
			// reads "12" and the widget should show "12°C".
			PlaceGeocoder.place = "Aarhus";
			// The first network location-update PendingIntent is fired with a Location under
			// KEY_LOCATION_CHANGED, the extra LocationManager uses to deliver a fix.
			shadowOf((LocationManager) home.app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER)
					.get(0).send(home.app, 0, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, new Location(LocationManager.NETWORK_PROVIDER)));
			home.deliver();
			assertEquals("AARHUS", shown(home.view(id), R.id.top_left_panel, R.id.weather_panel_top));
			assertEquals("12°C", shown(home.view(id), R.id.top_left_panel, R.id.weather_panel_center));
			// The clock hour is two digits and the day of month one or two, whatever time the test
			// runs.
			assertTrue(shown(widget, R.id.top_right_panel, R.id.clock_hour).matches("\\d\\d"));
			assertTrue(shown(widget, R.id.center_left_panel, R.id.date_panel_center).matches("\\d\\d?"));
			assertEquals("Local news", shown(widget, R.id.bottom_left_panel, R.id.left_panel_label));
			assertEquals(View.GONE, widget.findViewById(R.id.center_right_panel).getVisibility());
			assertTrue(row(home, id, R.id.center_list).contains("Dentist"));
			// An added event asks the host to reload the calendar list.
			addEventAndAwaitReloads(home.app, calendar, "Book club", begin + 3600000L);
			// Exactly one reload is expected, of the center list, where the default panels put
			// calendar events.
			assertEquals(Arrays.asList(id + ":" + R.id.center_list), ReloadRecorder.reloads);
			assertEquals(2, home.rows(id, R.id.center_list).size());
			assertEquals(5, home.rows(id, R.id.bottom_list).size());
			assertTrue(row(home, id, R.id.bottom_list).contains("Harbour ferry gets a new timetable"));

			// The feed changes: only the bottom row's refresh fetches it again.
			Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), "UTF-8")
					.replace("Harbour ferry gets a new timetable", "Ferry strike is over").getBytes("UTF-8"));
			// The top and center refresh taps must leave the old headline in the bottom row; only
			// the bottom button fetches the rewritten feed.
			home.tap(id, R.id.top_button_refresh);
			home.tap(id, R.id.center_button_refresh);
			assertTrue(row(home, id, R.id.bottom_list).contains("Harbour ferry"));
			home.tap(id, R.id.bottom_button_refresh);
			assertTrue(row(home, id, R.id.bottom_list).contains("Ferry strike is over"));
			// A tap on a list's empty view ("Tap to refresh") refreshes the widget too.
			Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), "UTF-8")
					.replace("Ferry strike is over", "Ferries run again").getBytes("UTF-8"));
			// The second rewrite is picked up through the empty view's tap instead of the button.
			home.tap(id, R.id.bottom_empty);
			assertTrue(row(home, id, R.id.bottom_list).contains("Ferries run again"));

			// One list per column: calendar events chosen at the top right leave the center right.
			ActivityController<?> settings = home.settings(AllInOnePreferenceActivity.class, AllInOnePanelsPreferenceFragment.class, id);
			// setValue does not call the change listener, so the test calls it first, as the
			// dialog would, and it must accept the value.
			ListPreference topRight = (ListPreference) HomeScreen.fragment((Activity) settings.get())
					.findPreference(AllInOnePanelsPreferenceFragment.TOP_RIGHT_PANEL_CONTENT_KEY);
			assertTrue(topRight.getOnPreferenceChangeListener().onPreferenceChange(topRight, "calendar_events"));
			topRight.setValue("calendar_events");
			home.leave(settings);
			// With calendar events at the top right, the center right panel is set to "hide",
			// because a column shows only one list.
			assertEquals("hide", prefs.getString(String.format(key, "center_right"), null));
			assertTrue(row(home, id, R.id.top_list).contains("Dentist"));
			assertEquals(View.GONE, home.view(id).findViewById(R.id.center_right_panel_list).getVisibility());
			// The observer reloads the calendar list where it is now.
			addEventAndAwaitReloads(home.app, calendar, "Choir", begin + 7200000L);
			// After the move, the observer's reload targets the top list instead of the center
			// list.
			assertEquals(Arrays.asList(id + ":" + R.id.top_list), ReloadRecorder.reloads);
		} finally {
			server.stop();
			System.clearProperty("glasswidgets.weather.url");
		}
	}

	/** Adds an event as the calendar app does, and runs the observer it wakes. */
	private static void addEventAndAwaitReloads(Context app, long calendar, String title, long begin) {
		// The list is cleared first, so only this insert's reloads are counted.
		ReloadRecorder.reloads.clear();
		CalendarProviderStub.addEvent(app, calendar, title, "Library", begin, begin + 3600000L, false);
		// The observer runs on the thread named "AllInOneService-HandlerThread"; idling its looper
		// runs the queued change callback before this method returns.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().equals("AllInOneService-HandlerThread")) {
				shadowOf(looper).idle();
			}
		}
	}

	/** The text of a view inside one panel of the widget. */
	private static String shown(View widget, int panelId, int viewId) {
		// The view is looked up inside the given panel first, so the id is read from that panel
		// only.
		return ((TextView) widget.findViewById(panelId).findViewById(viewId)).getText().toString();
	}

	private static String row(HomeScreen home, int id, int listId) {
		return ((TextView) home.rows(id, listId).get(0)).getText().toString();
	}
}
