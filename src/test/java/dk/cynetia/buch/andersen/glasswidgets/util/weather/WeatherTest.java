package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import dk.cynetia.buch.andersen.glasswidgets.clock.ClockAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.stubs.HomeScreen;
import dk.cynetia.buch.andersen.glasswidgets.stubs.LocalWebServer;
import dk.cynetia.buch.andersen.glasswidgets.tablet.R;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.ClockPreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.PanelsPreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Jobs 1-3: the clock widget's weather and forecast panels, the cache rule and geolocation. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HomeScreen home = new HomeScreen();
	LocalWebServer server;
	File weather;

	@Before
	public void serve() throws Exception {
		weather = folder.newFolder("weather");
		server = new LocalWebServer(folder.getRoot());
		System.setProperty("glasswidgets.weather.url", server.start() + "weather/");
	}

	@After
	public void stop() {
		server.stop();
		System.clearProperty("glasswidgets.weather.url");
	}

	/** Serves the sample answer for Copenhagen as the answer for a place, with its °C figures replaced. */
	void serve(String place, String... replacements) throws Exception {
		String json = new String(Files.readAllBytes(Path.of("stubs/data/weather/Copenhagen")), "UTF-8");
		for (int i = 0; i < replacements.length; i += 2) {
			json = json.replace(replacements[i], replacements[i + 1]);
		}
		Files.write(new File(weather, place).toPath(), json.getBytes("UTF-8"));
	}

	/** A clock widget with the weather and forecast panels; the right panel opens appUri (may be null). */
	static int clock(HomeScreen home, String appUri) {
		int id = home.place(ClockAppWidgetProvider.class);
		ActivityController<?> settings = home.settings(ClockPreferenceActivity.class, PanelsPreferenceFragment.class, id);
		PreferenceFragment panels = HomeScreen.fragment((android.app.Activity) settings.get());
		set(panels, PanelsPreferenceFragment.LEFT_PANEL_CONTENT_KEY, "weather");
		set(panels, PanelsPreferenceFragment.RIGHT_PANEL_CONTENT_KEY, "forecast");
		if (appUri != null) {
			panels.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent(appUri));
		}
		home.leave(settings);
		return id;
	}

	/** Types a place and picks a unit in the clock settings, as the user does, and leaves them. */
	static void weatherSettings(HomeScreen home, int id, String place, String unit) {
		ActivityController<?> settings = home.settings(ClockPreferenceActivity.class, ClockPreferenceFragment.class, id);
		PreferenceFragment fragment = HomeScreen.fragment((android.app.Activity) settings.get());
		set(fragment, ClockPreferenceFragment.LOCATION_KEY, place);
		set(fragment, ClockPreferenceFragment.TEMPERATURE_UNIT_KEY, unit);
		home.leave(settings);
	}

	/** A preference dialog closed with OK: the change listener is asked, then the value is set. */
	static void set(PreferenceFragment fragment, String key, String value) {
		Preference preference = fragment.findPreference(key);
		Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
		if (listener == null || listener.onPreferenceChange(preference, value)) {
			if (preference instanceof ListPreference) {
				((ListPreference) preference).setValue(value);
			} else {
				((EditTextPreference) preference).setText(value);
			}
		}
	}

	@Test
	public void clockShowsPlaceWeatherAndForecastInCelsiusAndFahrenheit() throws Exception {
		serve("Copenhagen");
		int id = clock(home, null);
		weatherSettings(home, id, "Copenhagen", "C");
		assertEquals(Arrays.asList("COPENHAGEN", "17°C", "Partly cloudy", "MON", "19°/11°", "Sunny", "TUE", "18°/12°",
				"Light rain", "WED", "16°/10°", "Overcast"), home.texts(id));

		// A changed unit fetches again although the cache is fresh.
		weatherSettings(home, id, "Copenhagen", "F");
		assertEquals(Arrays.asList("COPENHAGEN", "63°F", "Partly cloudy", "MON", "66°/52°", "Sunny", "TUE", "64°/54°",
				"Light rain", "WED", "61°/50°", "Overcast"), home.texts(id));
	}

	@Test
	public void freshCacheIsKeptAndFailedFetchClearsItOnlyOnUserRefresh() throws Exception {
		serve("Copenhagen");
		int id = clock(home, null);
		weatherSettings(home, id, "Copenhagen", "C");
		assertEquals("17°C", home.texts(id).get(1));

		// Within 15 minutes neither the refresh button nor the weather alarm asks again.
		serve("Copenhagen", "\"17\"", "\"5\"");
		home.tap(id, R.id.widget_button_refresh);
		home.fireAlarms();
		assertEquals("17°C", home.texts(id).get(1));

		// A changed place does.
		serve("Aarhus", "\"17\"", "\"9\"");
		weatherSettings(home, id, "Aarhus", "C");
		assertEquals(Arrays.asList("AARHUS", "9°C"), home.texts(id).subList(0, 2));

		// 16 minutes later (the data is old), the service answers 404: the weather alarm keeps what is cached.
		ContentValues cached = CacheFacade.getWeather(home.app, id);
		cached.put("timestamp", cached.getAsLong("timestamp") - 16 * 60 * 1000L);
		CacheFacade.cacheWeather(home.app, id, cached);
		new File(weather, "Aarhus").delete();
		home.fireAlarms();
		assertEquals(Arrays.asList("AARHUS", "9°C", "Partly cloudy", "MON"), home.texts(id).subList(0, 4));

		// The service is down: the user's refresh clears it.
		server.stop();
		home.tap(id, R.id.widget_button_refresh);
		assertEquals(Arrays.asList("AARHUS", "?", "?", "?", "?"), home.texts(id));
	}

	/** The device's geocoder, giving the place it is set to (none when null). */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		public static String place;

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setLocality(place);
			return place == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void geolocationFixBecomesThePlaceAndItsWeather() throws Exception {
		serve("55.68,12.57", "\"17\"", "\"16\"");
		serve("Copenhagen");
		int id = clock(home, null);
		ActivityController<?> settings = home.settings(ClockPreferenceActivity.class, ClockPreferenceFragment.class, id);
		Preference geolocation = HomeScreen.fragment((android.app.Activity) settings.get())
				.findPreference(ClockPreferenceFragment.GEOLOCATION_KEY);
		geolocation.performClick(HomeScreen.fragment((android.app.Activity) settings.get()).getPreferenceScreen());
		home.leave(settings);

		LocationManager locationManager = (LocationManager) home.app.getSystemService(Context.LOCATION_SERVICE);
		List<PendingIntent> requests = shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER);
		assertEquals(1, requests.size());
		android.content.SharedPreferences prefs = home.app.getSharedPreferences(ClockPreferenceActivity.SHARED_PREFERENCES_NAME, 0);

		// No place for the fix: its coordinates are the place, the panel shows the GPS label.
		PlaceGeocoder.place = null;
		fix(requests.get(0), 55.68, 12.57);
		assertEquals(",,,55.68,12.57", prefs.getString(ClockPreferenceFragment.LOCATION_KEY + id, null));
		assertEquals(Arrays.asList("Current location", "16°C"), home.texts(id).subList(0, 2));

		// The geocoder names the next fix's place.
		PlaceGeocoder.place = "Copenhagen";
		fix(requests.get(0), 55.69, 12.58);
		assertEquals("Copenhagen", prefs.getString(ClockPreferenceFragment.LOCATION_KEY + id, null));
		assertEquals(Arrays.asList("COPENHAGEN", "17°C"), home.texts(id).subList(0, 2));
	}

	/** A fix as Android delivers it to a pending intent. */
	void fix(PendingIntent request, double latitude, double longitude) throws Exception {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		request.send(home.app, 0, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
		home.deliver();
	}
}
