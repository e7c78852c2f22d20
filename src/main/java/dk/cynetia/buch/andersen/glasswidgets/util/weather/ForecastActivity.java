package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

/**
 * Dialog showing the current weather and a three day forecast for a widget's location. The
 * weather is fetched in the background; when it arrives it is shown and handed to the widget's
 * service (the "extra_callback_service_class" extra) with the forecast.refresh action, so the
 * widget shows it too.
 */
public class ForecastActivity extends Activity {

	public static final String ACTION_FORECAST_REFRESH = "dk.cynetia.buch.andersen.glasswidgets.forecast.refresh";

	private int appWidgetId;
	private Class<?> callbackServiceClass;

	private ViewSwitcher viewSwitcher;
	private ProgressBar progressBar;
	private TextView statusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forecast_activity_layout);

		Intent intent = getIntent();
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		String location = intent.getStringExtra("extra_location");
		String temperatureUnit = intent.getStringExtra("extra_temperature_unit");
		callbackServiceClass = (Class<?>) intent.getSerializableExtra("extra_callback_service_class");

		viewSwitcher = (ViewSwitcher) findViewById(R.id.forecast_view_switcher);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		statusView = (TextView) findViewById(R.id.forecast_status);
		TextView locationView = (TextView) findViewById(R.id.forecast_location);

		// Without a location there is nothing to ask for.
		if (location == null || location.length() == 0) {
			showError(R.string.forecast_no_location_error);
			return;
		}

		// A location starting with ",,," is a GPS position without a place name.
		if (location.startsWith(",,,")) {
			locationView.setText(R.string.forecast_location_gps);
		} else {
			locationView.setText(location);
		}

		viewSwitcher.setDisplayedChild(0);
		progressBar.setVisibility(View.VISIBLE);
		statusView.setText(R.string.forecast_fetching_weather_data);

		new FetchWeatherTask().execute(location, temperatureUnit);
	}

	private void showError(int messageId) {
		viewSwitcher.setDisplayedChild(0);
		progressBar.setVisibility(View.GONE);
		statusView.setText(messageId);
	}

	private void showWeather(ContentValues weatherData) {
		((TextView) findViewById(R.id.forecast_current_weather_temperature)).setText(weatherData
				.getAsString("current_temperature"));
		((TextView) findViewById(R.id.forecast_current_weather_condition)).setText(weatherData
				.getAsString("current_condition"));
		((TextView) findViewById(R.id.forecast_weather_timestamp)).setText(DateUtils.formatDateTime(this,
				weatherData.getAsLong("timestamp"), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		((TextView) findViewById(R.id.forecast_weather_source)).setText(getString(
				R.string.forecast_weather_source, weatherData.getAsString("source")));

		((TextView) findViewById(R.id.day1)).setText(weatherData.getAsString("forecast_1_day"));
		((TextView) findViewById(R.id.temperature1)).setText(weatherData.getAsString("forecast_1_temp"));
		((TextView) findViewById(R.id.condition1)).setText(weatherData.getAsString("forecast_1_condition"));
		((TextView) findViewById(R.id.day2)).setText(weatherData.getAsString("forecast_2_day"));
		((TextView) findViewById(R.id.temperature2)).setText(weatherData.getAsString("forecast_2_temp"));
		((TextView) findViewById(R.id.condition2)).setText(weatherData.getAsString("forecast_2_condition"));
		((TextView) findViewById(R.id.day3)).setText(weatherData.getAsString("forecast_3_day"));
		((TextView) findViewById(R.id.temperature3)).setText(weatherData.getAsString("forecast_3_temp"));
		((TextView) findViewById(R.id.condition3)).setText(weatherData.getAsString("forecast_3_condition"));

		progressBar.setVisibility(View.GONE);
		viewSwitcher.setDisplayedChild(1);
	}

	/**
	 * Hands the fetched weather to the widget's service, which caches it and redraws the widget.
	 */
	private void sendToCallbackService(ContentValues weatherData) {
		Intent intent = new Intent(this, callbackServiceClass);
		intent.setAction(ACTION_FORECAST_REFRESH);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("extra_weather_data", weatherData);
		startService(intent);
	}

	/**
	 * Fetches the weather off the main thread: the parameters are the location and the
	 * temperature unit.
	 */
	private class FetchWeatherTask extends AsyncTask<String, Void, ContentValues> {

		@Override
		protected ContentValues doInBackground(String... params) {
			return WeatherAPI.getWeatherData(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(ContentValues weatherData) {
			if (weatherData == null) {
				Log.i("GlassWidgets", "FORECAST NO WEATHER DATA [" + appWidgetId + "]");
				showError(R.string.forecast_no_data_error);
			} else {
				showWeather(weatherData);
				sendToCallbackService(weatherData);
			}
		}
	}
}
