package dk.cynetia.buch.andersen.glasswidgets.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import dk.cynetia.buch.andersen.glasswidgets.clock.ClockAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.stubs.HomeScreen;
import dk.cynetia.buch.andersen.glasswidgets.stubs.LocalWebServer;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.ClockPreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilityTest {

	private static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		return fix;
	}

	/** Job 3: network fixes while geolocation is on; no place gives ",,,lat,lon"; removal ends them. */
	@Test
	public void clockWidgetFollowsNetworkFixesUntilRemoved() {
		LocalWebServer server = new LocalWebServer(new File("stubs/data"));
		System.setProperty("glasswidgets.weather.url", server.start() + "weather/");
		try {
			HomeScreen home = new HomeScreen();
			int id = home.place(ClockAppWidgetProvider.class);
			home.tap(id, R.id.left_panel);
			ActivityController<? extends PreferenceActivity> settings = home.settings(ClockPreferenceActivity.class,
					ClockPreferenceFragment.class, id);
			((CheckBoxPreference) HomeScreen.fragment(settings.get()).findPreference(ClockPreferenceFragment.GEOLOCATION_KEY))
					.setChecked(true);
			home.leave(settings);
			ShadowLocationManager locations = shadowOf((LocationManager) home.app.getSystemService("location"));
			assertEquals(1, locations.getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).size());

			locations.simulateLocation(fix(55.5, 12.25));
			home.deliver();
			assertEquals(",,,55.5,12.25", home.app.getSharedPreferences(ClockPreferenceActivity.SHARED_PREFERENCES_NAME, 0)
					.getString(ClockPreferenceFragment.LOCATION_KEY + id, null));

			home.widgets.getAppWidgetProviderFor(id).onDeleted(home.app, new int[] { id });
			home.deliver();
			assertEquals(0, locations.getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).size());
		} finally {
			server.stop();
			System.clearProperty("glasswidgets.weather.url");
		}
	}

	/** A geocoder that knows the place of every location. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setLocality("Copenhagen");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void theGeocoderPlaceIsTheAddress() {
		assertEquals("Copenhagen", LocationUtility.getAddressForLocation(RuntimeEnvironment.getApplication(), fix(55.68, 12.57)));
	}
}
