package dk.cynetia.buch.andersen.glasswidgets.util.weather;

import android.content.ContentValues;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Fetches the current weather and a three day forecast from a JSON weather service in wttr.in's
 * "?format=j1" shape. The base URL is the system property "glasswidgets.weather.url" (default
 * https://wttr.in/); the place is appended URL-encoded.
 * <p>
 * The values are those the weather and forecast panels show, as ready-made strings:
 * <ul>
 * <li>current_temperature: e.g. "14°C" or "57°F"</li>
 * <li>current_condition: e.g. "Partly cloudy"</li>
 * <li>forecast_N_day (N = 1..3): the short weekday name in the default locale, e.g. "Mon"</li>
 * <li>forecast_N_temp: high and low, e.g. "17°/9°"</li>
 * <li>forecast_N_condition: the day's midday condition</li>
 * <li>timestamp: the fetch time in milliseconds (a Long)</li>
 * <li>source: the host that answered</li>
 * </ul>
 */
public class WeatherAPI {

	public static final String WEATHER_URL_PROPERTY = "glasswidgets.weather.url";
	public static final String WEATHER_URL_DEFAULT = "https://wttr.in/";

	/** Weather data older than this is old and is fetched again. */
	private static final long MAX_AGE_MILLIS = 15 * 60 * 1000L;

	private static final int CONNECT_TIMEOUT_MILLIS = 10000;
	private static final int READ_TIMEOUT_MILLIS = 15000;

	/**
	 * Asks the weather service for the location.
	 * 
	 * @param location
	 *            a free-text place, or ",,,&lt;lat&gt;,&lt;lon&gt;" for a geolocation without a place
	 * @param unit
	 *            "C" or "F"
	 * @return the weather values, or null when the service cannot answer
	 */
	public static ContentValues getWeatherData(String location, String unit) {
		try {
			// A geolocation is sent as "<lat>,<lon>".
			String query = location.startsWith(",,,") ? location.substring(3) : location;
			String baseUrl = System.getProperty(WEATHER_URL_PROPERTY, WEATHER_URL_DEFAULT);
			URL url = new URL(baseUrl + URLEncoder.encode(query, "UTF-8") + "?format=j1");
			Log.i("GlassWidgets", "Fetching weather: " + url);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			String json;
			try {
				int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					Log.e("GlassWidgets", "Weather service answered " + responseCode + " for " + url);
					return null;
				}
				json = readString(connection.getInputStream());
			} finally {
				connection.disconnect();
			}

			return parseWeatherData(json, location, unit, url.getHost());
		} catch (Exception e) {
			Log.e("GlassWidgets", "Could not get weather data for " + location, e);
			return null;
		}
	}

	/**
	 * True when there is no data, no fetch time, or the data was fetched more than 15 minutes ago.
	 */
	public static boolean isWeatherDataOld(ContentValues weatherData) {
		if (weatherData == null) {
			return true;
		}
		Long timestamp = weatherData.getAsLong("timestamp");
		if (timestamp == null) {
			return true;
		}
		return System.currentTimeMillis() - timestamp > MAX_AGE_MILLIS;
	}

	private static ContentValues parseWeatherData(String json, String location, String unit, String source)
			throws Exception {
		boolean fahrenheit = "F".equals(unit);
		String temperatureKey = fahrenheit ? "temp_F" : "temp_C";
		String maxKey = fahrenheit ? "maxtempF" : "maxtempC";
		String minKey = fahrenheit ? "mintempF" : "mintempC";

		JSONObject root = new JSONObject(json);
		ContentValues values = new ContentValues();

		JSONObject current = root.getJSONArray("current_condition").getJSONObject(0);
		values.put("current_temperature", current.getString(temperatureKey) + "\u00B0" + (fahrenheit ? "F" : "C"));
		values.put("current_condition", getDescription(current));

		JSONArray days = root.getJSONArray("weather");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
		for (int i = 0; i < 3; i++) {
			JSONObject day = days.getJSONObject(i);
			int n = i + 1;
			values.put("forecast_" + n + "_day", dayFormat.format(dateFormat.parse(day.getString("date"))));
			values.put("forecast_" + n + "_temp", day.getString(maxKey) + "\u00B0/" + day.getString(minKey) + "\u00B0");
			// The hourly entries run through the day; the middle one is midday.
			JSONArray hourly = day.getJSONArray("hourly");
			values.put("forecast_" + n + "_condition", getDescription(hourly.getJSONObject(hourly.length() / 2)));
		}

		values.put("timestamp", System.currentTimeMillis());
		values.put("source", source);
		return values;
	}

	private static String getDescription(JSONObject condition) throws Exception {
		return condition.getJSONArray("weatherDesc").getJSONObject(0).getString("value").trim();
	}

	private static String readString(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
