/*
 * Places two widgets of each of four kinds and checks what removing them clears. For each row of
 * the kinds table, both widgets get their settings, and then the first is deleted. Its
 * preferences, alarms, location updates, cached weather and news must then be gone, while the
 * second keeps all of them. The second is then deleted together with the disabled broadcast.
 * Afterwards no alarm may target a class in the provider's package, and every content observer
 * listed from index 4 of the row must be unregistered. The helpers at the end turn Robolectric
 * shadows into plain lists for these checks.
 */
package dk.cynetia.buch.andersen.glasswidgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.*;
import android.content.*;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.*;

import dk.cynetia.buch.andersen.glasswidgets.allinone.*;
import dk.cynetia.buch.andersen.glasswidgets.calendar.*;
import dk.cynetia.buch.andersen.glasswidgets.clock.*;
import dk.cynetia.buch.andersen.glasswidgets.news.*;
import dk.cynetia.buch.andersen.glasswidgets.stubs.*;
import dk.cynetia.buch.andersen.glasswidgets.tablet.R;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.PanelsPreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.*;

/** Job 14: removing a widget of each kind, then the last one of the kind. */
@RunWith(RobolectricTestRunner.class)
public class RemovalTest {

	@Test
	public void removedWidgetLosesSettingsCacheAndAlarmsAndTheLastStopsTheObservers() throws Exception {
		HomeScreen home = new HomeScreen();
		// A new process: no observer is left from an earlier test in this JVM.
		ClockService.stopObserver();
		CalendarService.stopObserver(home.app);
		AllInOneService.stopObserver(home.app);
		CalendarProviderStub.register();
		LocalWebServer server = new LocalWebServer(new File("stubs/data"));
		String base = server.start();
		// WeatherAPI.getWeatherData reads this property on every fetch, so a widget set to
		// Copenhagen asks the local server for base + "weather/Copenhagen" instead of the public
		// service.
		System.setProperty("glasswidgets.weather.url", base + "weather/");
		// In the table, clock and all-in-one widgets observe this settings entry, and calendar and
		// all-in-one widgets observe the events table; the news row lists neither.
		Uri alarm = Uri.withAppendedPath(Settings.System.CONTENT_URI, "next_alarm_formatted");
		Uri events = CalendarContract.Events.CONTENT_URI;
		try {
			// provider, its preferences file, shows weather, shows news, the observed uris
			Object[][] kinds = { { new ClockAppWidgetProvider(), ClockPreferenceActivity.SHARED_PREFERENCES_NAME, true, false, alarm },
					{ new CalendarAppWidgetProvider(), CalendarPreferenceActivity.SHARED_PREFERENCES_NAME, false, false, events },
					{ new NewsAppWidgetProvider(), NewsPreferenceActivity.SHARED_PREFERENCES_NAME, false, true },
					{ new AllInOneAppWidgetProvider(), AllInOnePreferenceActivity.SHARED_PREFERENCES_NAME, true, true, alarm, events } };
			// All kinds share one home screen and one server; the news row has nothing after index
			// 3, so both observer loops run zero times for it.
			for (Object[] kind : kinds) {
				AppWidgetProvider provider = (AppWidgetProvider) kind[0];
				String name = provider.getClass().getSimpleName();
				SharedPreferences prefs = home.app.getSharedPreferences((String) kind[1], Context.MODE_PRIVATE);
				boolean weather = (Boolean) kind[2], news = (Boolean) kind[3];
				// Two widgets of the same kind let the first removal be checked against a sibling
				// that must keep everything.
				int[] ids = { home.place(provider.getClass()), home.place(provider.getClass()) };
				for (int id : ids) {
					SharedPreferences.Editor editor = prefs.edit();
					if (weather) {
						// Every setting key ends in the widget id, e.g.
						// "clock_preferences_location_key7" for id 7, which is the suffix keys()
						// matches.
						editor.putString("clock_preferences_location_key" + id, "Copenhagen").putBoolean("clock_preferences_geolocation_key" + id, true);
					}
					if (news) {
						editor.putString("news_preferences_news_feeds_key" + id, "Local news|" + base + "news.xml");
					}
					// commit() stores the values before it returns, so they are in place for the
					// tap below.
					editor.commit();
					home.tap(id, R.id.left_panel);
				}
				// The news widget shows the date (with its daily alarm) once it is chosen on the left.
				if (provider instanceof NewsAppWidgetProvider) {
					for (int id : ids) {
						prefs.edit().putString(PanelsPreferenceFragment.LEFT_PANEL_CONTENT_KEY + id, "date").commit();
					}
					// onUpdate for both ids followed by deliver() applies the new left panel, so
					// the date's daily alarm exists before the removal checks.
					provider.onUpdate(home.app, AppWidgetManager.getInstance(home.app), ids);
					home.deliver();
				}
				for (int k = 4; k < kind.length; k++) {
					assertFalse(name, observers(home, kind[k]).isEmpty());
				}

				delete(home, provider, ids[0]);
				home.deliver();
				// The removed widget's keys, alarms, location updates, weather and news items must
				// all be gone.
				assertEquals(name, Collections.emptyList(), keys(prefs, ids[0]));
				assertEquals(name, Collections.emptyList(), alarms(home, ids[0]));
				assertNull(name, CacheFacade.getWeather(home.app, ids[0]));
				assertEquals(name, 0, CacheFacade.countNewsItems(home.app, ids[0]));
				assertFalse(name, keys(prefs, ids[1]).isEmpty());
				assertFalse(name, alarms(home, ids[1]).isEmpty());
				// The weather flag doubles as the expected value: for a kind without weather, the
				// survivor must have no location-refresh action and no cached weather.
				assertEquals(name, weather, alarms(home, ids[1]).contains("dk.cynetia.buch.andersen.glasswidgets.refresh.location"));
				assertEquals(name, weather, CacheFacade.getWeather(home.app, ids[1]) != null);
				assertEquals(name, news, CacheFacade.countNewsItems(home.app, ids[1]) > 0);

				// The last one: Android sends its deletion, then that the provider is disabled.
				delete(home, provider, ids[1]);
				// The disabled broadcast carries no widget id and is sent to the provider after
				// the last deletion.
				provider.onReceive(home.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
				home.deliver();
				assertEquals(name, Collections.emptyList(), keys(prefs, ids[1]));
				for (ScheduledAlarm left : alarmManager(home).getScheduledAlarms()) {
					String service = shadowOf(left.operation).getSavedIntent().getComponent().getClassName();
					// Any remaining alarm whose target class lies in the provider's package, or a
					// package below it, fails the test.
					assertFalse(name + " leaves " + service, service.startsWith(provider.getClass().getPackage().getName()));
				}
				for (int k = 4; k < kind.length; k++) {
					assertEquals(name, 0, observers(home, kind[k]).size());
				}
			}
		} finally {
			server.stop();
			System.clearProperty("glasswidgets.weather.url");
		}
	}

	/**
	 * EXTRA_APPWIDGET_ID holds a single id, which AppWidgetProvider.onReceive hands to onDeleted
	 * as a one-element array.
	 */
	private static void delete(HomeScreen home, AppWidgetProvider provider, int id) {
		provider.onReceive(home.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	private static Collection<?> observers(HomeScreen home, Object uri) {
		return shadowOf(home.app.getContentResolver()).getContentObservers((Uri) uri);
	}

	private static List<String> keys(SharedPreferences prefs, int id) {
		List<String> keys = new ArrayList<>();
		for (String key : prefs.getAll().keySet()) {
			// Matching "_key" together with the id keeps ids apart: for id 1, a key ending in
			// "_key11" does not match.
			if (key.endsWith("_key" + id)) {
				keys.add(key);
			}
		}
		return keys;
	}

	private static org.robolectric.shadows.ShadowAlarmManager alarmManager(HomeScreen home) {
		return shadowOf((AlarmManager) home.app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The actions of the widget's alarms and location updates. */
	private static List<String> alarms(HomeScreen home, int id) {
		// Network location updates and scheduled alarms go into one list, since both carry the
		// widget id in their saved intent.
		List<PendingIntent> pending = shadowOf((LocationManager) home.app.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER);
		for (ScheduledAlarm alarm : alarmManager(home).getScheduledAlarms()) {
			pending.add(alarm.operation);
		}
		List<String> alarms = new ArrayList<>();
		for (PendingIntent operation : pending) {
			Intent intent = shadowOf(operation).getSavedIntent();
			// An intent without EXTRA_APPWIDGET_ID reads as -1 and is left out for any other id.
			if (intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) == id) {
				alarms.add(intent.getAction());
			}
		}
		return alarms;
	}
}
