/*
 * Drives the forecast dialog opened from a clock widget's right panel through three states: no
 * location, a place the server answers with 404, and a place it answers from the stub Copenhagen
 * file. The weather URL is pointed at a local server through the "glasswidgets.weather.url" system
 * property. AsyncTask work is captured in the background list instead of running, so the test
 * controls when the fetch happens and can first see the fetching state. After a successful fetch
 * the dialog starts the clock service with the weather, and the widget shows it only once
 * home.deliver runs.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dk.cynetia.buch.andersen.glasswidgets.clock.ClockService;
import dk.cynetia.buch.andersen.glasswidgets.stubs.HomeScreen;
import dk.cynetia.buch.andersen.glasswidgets.stubs.LocalWebServer;
import dk.cynetia.buch.andersen.glasswidgets.tablet.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 4: the forecast dialog opened from a clock widget's panel, and its hand-back to the widget. */
@RunWith(RobolectricTestRunner.class)
public class ForecastActivityTest {

	/**
	 * The folder root is what the server serves, and its "weather" subfolder starts empty, so
	 * every place is answered with 404 until a file is copied in.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HomeScreen home = new HomeScreen();
	/**
	 * Holds the AsyncTask runnables that the executor override queues here instead of running.
	 */
	List<Runnable> background = new ArrayList<>();

	@Test
	public void dialogShowsItsThreeStatesAndHandsTheWeatherBack() throws Exception {
		File weather = folder.newFolder("weather");
		LocalWebServer server = new LocalWebServer(folder.getRoot());
		System.setProperty("glasswidgets.weather.url", server.start() + "weather/");
		// From here every AsyncTask is queued in background and runs only when runBackground is
		// called.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		try {
			// The app picker's built-in "Open Weather Forecast" on the forecast panel.
			int id = WeatherTest.clock(home, "com.example.glasswidgets.open.weatherforecast");

			Activity dialog = open(id);
			assertEquals(home.app.getString(R.string.forecast_no_location_error), text(dialog, R.id.forecast_status));
			// With no location set, the dialog shows the error and queues no fetch.
			assertEquals(0, background.size());

			// The service has no answer for the place (404).
			WeatherTest.weatherSettings(home, id, "Copenhagen", "F");
			dialog = open(id);
			assertEquals("Copenhagen", text(dialog, R.id.forecast_location));
			assertEquals(home.app.getString(R.string.forecast_fetching_weather_data), text(dialog, R.id.forecast_status));
			assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressbar).getVisibility());
			runBackground();
			assertEquals(home.app.getString(R.string.forecast_no_data_error), text(dialog, R.id.forecast_status));
			assertEquals(View.GONE, dialog.findViewById(R.id.progressbar).getVisibility());
			// A failed fetch starts no service, so nothing goes back to the widget.
			assertEquals(null, shadowOf(home.app).peekNextStartedService());

			// It answers.
			Files.copy(Path.of("stubs/data/weather/Copenhagen"), new File(weather, "Copenhagen").toPath());
			dialog = open(id);
			runBackground();
			// Child 1 of the switcher is the forecast view, which replaces the status view after a
			// successful fetch.
			assertEquals(1, ((ViewSwitcher) dialog.findViewById(R.id.forecast_view_switcher)).getDisplayedChild());
			List<String> shown = new ArrayList<>();
			for (int view : new int[] { R.id.forecast_current_weather_temperature, R.id.forecast_current_weather_condition,
					R.id.forecast_weather_source, R.id.day1, R.id.temperature1, R.id.condition1, R.id.day2,
					R.id.temperature2, R.id.condition2, R.id.day3, R.id.temperature3, R.id.condition3 }) {
				shown.add(text(dialog, view));
			}
			// The figures are in Fahrenheit because the unit was set to F, and the source line
			// names the local server's host.
			assertEquals(Arrays.asList("63°F", "Partly cloudy", "Weather data: 127.0.0.1", "Mon", "66°/52°", "Sunny",
					"Tue", "64°/54°", "Light rain", "Wed", "61°/50°", "Overcast"), shown);

			// The weather goes back to the widget's service, and the widget shows it.
			Intent handBack = shadowOf(home.app).peekNextStartedService();
			assertEquals(ClockService.class.getName(), handBack.getComponent().getClassName());
			assertEquals("dk.cynetia.buch.andersen.glasswidgets.forecast.refresh", handBack.getAction());
			assertEquals("63°F", ((ContentValues) handBack.getParcelableExtra("extra_weather_data")).getAsString("current_temperature"));
			// Until the started service is delivered, the widget still shows the place with "?"
			// placeholders.
			assertEquals(Arrays.asList("COPENHAGEN", "?", "?", "?", "?"), home.texts(id));
			home.deliver();
			assertEquals(Arrays.asList("COPENHAGEN", "63°F", "Partly cloudy", "MON", "66°/52°", "Sunny", "TUE",
					"64°/54°", "Light rain", "WED", "61°/50°", "Overcast"), home.texts(id));
		} finally {
			server.stop();
			System.clearProperty("glasswidgets.weather.url");
		}
	}

	/** Taps the forecast panel and shows the dialog it starts. */
	Activity open(int id) {
		// The right panel is set to open the forecast, so this tap starts the dialog's intent.
		home.tap(id, R.id.right_panel);
		Intent intent = shadowOf(home.app).getNextStartedActivity();
		return Robolectric.buildActivity(ForecastActivity.class, intent).setup().get();
	}

	/** The fetch finishing off the main thread, then its result on the main thread. */
	void runBackground() {
		// Runs the queued fetches, then idles the main looper so their results, posted to the main
		// thread, reach the dialog.
		for (Runnable task : background) {
			task.run();
		}
		// Clearing the list keeps a later call from running the same fetches again.
		background.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
