/*
 * Handles the clock app widget's intents on the IntentService worker thread. It dispatches on the
 * action string to handlers that update cached weather, the stored location and scheduled alarms,
 * then redraw through ClockView. Callers queue work through the two startClockService helpers,
 * which carry either one widget id or an array of ids. Every handler reads per-widget settings
 * from one shared preferences file whose keys end with the widget id. registerAlarms schedules
 * refresh intents that come back into onHandleIntent, onRemoveWidget cancels them, and one static
 * observer with its own handler thread is shared until stopObserver runs.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.app.AlarmManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.AlarmUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.LocationUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppearancePreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.ClockPreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.PanelsPreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.ForecastActivity;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.WeatherAPI;

public class ClockService extends IntentService {

	/**
	 * Public so that the location request built in registerAlarms, the one cancelled in
	 * onRemoveWidget and the dispatcher all use the same action string.
	 */
	public final static String ACTION_REFRESH_LOCATION = "dk.cynetia.buch.andersen.glasswidgets.refresh.location";
	public final static String ACTION_REFRESH_WEATHER = "dk.cynetia.buch.andersen.glasswidgets.refresh.weather";

	/**
	 * Static so they outlive each service instance: an IntentService stops once its queue is
	 * empty, while the observer must stay registered. registerAlarms creates all three when
	 * observer is null, and stopObserver clears them.
	 */
	private static HandlerThread handlerThread;
	private static Handler handler;
	private static ClockAlarmObserver observer;

	/**
	 * Puts the ids under EXTRA_APPWIDGET_IDS, the only extra the update and remove branches read.
	 */
	public static void startClockService(Context context, String action, int[] appWidgetIds) {
		Intent intent = new Intent(context, ClockService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}

	/**
	 * Puts one id under EXTRA_APPWIDGET_ID, the extra read by the init, refresh, forecast and open
	 * branches.
	 */
	public static void startClockService(Context context, String action, int appWidgetId) {
		Intent intent = new Intent(context, ClockService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(intent);
	}

	/**
	 * Unregisters the shared observer and ends its handler thread, then nulls all three statics so
	 * the next registerAlarms call builds a fresh set. Each part is guarded on its own, so a
	 * second call, or a call before any observer exists, does nothing.
	 */
	public static void stopObserver() {
		if (observer != null) {
			observer.unregisterObserver();
			observer = null;
		}
		if (handler != null) {
			// Quitting the looper ends the HandlerThread's loop, so the thread can finish.
			handler.getLooper().quit();
			handler = null;
			handlerThread = null;
		}
	}

	public ClockService() {
		// IntentService uses this name for its worker thread.
		super(ClockService.class.getName());
	}

	@Override
	public void onHandleIntent(Intent intent) {

		// Every branch below dispatches on the action, so an intent without one is logged and
		// dropped.
		if (intent == null) {
			Log.w("GlassWidgets", "ClockService started with empty intent");
			return;
		}

		String action = intent.getAction();
		if (action == null) {
			Log.w("GlassWidgets", "ClockService started with empty action");
			return;
		}

		// One preference file holds the settings of every widget, each key suffixed with the
		// widget id.
		SharedPreferences prefs = this.getSharedPreferences(
				ClockPreferenceActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (action.equals("dk.cynetia.buch.andersen.glasswidgets.init")) {

			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			this.onInitializeWidget(prefs, appWidgetId);

		} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.update")) {

			// Each id in the array is handled in turn, in array order.
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			for (int appWidgetId : appWidgetIds) {
				this.onUpdateWidget(prefs, appWidgetId);
			}

		} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.remove")) {

			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			for (int appWidgetId : appWidgetIds) {
				this.onRemoveWidget(appWidgetId);
			}

		} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.widget")) {

			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			// The INVALID_APPWIDGET_ID default marks a missing extra, and such intents are
			// ignored.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onRefreshWidget(prefs, appWidgetId);
			}

		} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.clock")) {

			// The time tick intent built in registerAlarms carries no widget id, so every placed
			// clock widget is looked up here and handled in turn.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this,
					ClockAppWidgetProvider.class));

			for (int appWidgetId : appWidgetIds) {

				this.onRefreshTime(prefs, appWidgetId);

			}

		} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.date")) {

			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

				AppearancePreferenceFragment
						.resetLockedPreferences(this, prefs, appWidgetId);
				this.onRefreshDate(prefs, appWidgetId);
			}

		} else if (action.equals(ACTION_REFRESH_LOCATION)) {

			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// Location fixes delivered through a pending intent arrive under KEY_LOCATION_CHANGED.
			// The value may be null, which onRefreshLocation handles.
			Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

				this.onRefreshLocation(prefs, location, appWidgetId);
			}

		} else if (action.equals(ACTION_REFRESH_WEATHER)) {

			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

				AppearancePreferenceFragment
						.resetLockedPreferences(this, prefs, appWidgetId);
				// false marks the refresh as scheduled, so a failed fetch keeps the cached weather
				// rather than clearing it.
				this.onRefreshWeather(prefs, false, appWidgetId);
			}

		} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.forecast.refresh")) {

			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// Weather data fetched by the forecast screen; a null value is ignored in
			// onRefreshFromForecast.
			ContentValues weatherContent = intent.getParcelableExtra("extra_weather_data");

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

				AppearancePreferenceFragment
						.resetLockedPreferences(this, prefs, appWidgetId);
				this.onRefreshFromForecast(weatherContent, appWidgetId);
			}

		} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.open.preferences")) {

			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			AppearancePreferenceFragment
					.resetLockedPreferences(this, prefs, appWidgetId);
			this.onOpenPreferences(appWidgetId);

		} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.open.weatherforecast")) {

			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			this.onOpenWeatherForecastDialog(prefs, appWidgetId);

		}
	}

	/**
	 * Hides the hint panels if shown, schedules alarms and draws the layout. It then queues a
	 * refresh.widget intent, which runs after this one finishes because the service handles one
	 * intent at a time, and that refresh does the first weather fetch.
	 */
	private void onInitializeWidget(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets",
				"INITIALIZE CLOCK [" + appWidgetId + "]");

		if (PanelsPreferenceFragment.isHintPanelsVisible(prefs, appWidgetId)) {
			PanelsPreferenceFragment.hideHintPanels(this, prefs, appWidgetId);
		}

		this.registerAlarms(prefs, appWidgetId);
		ClockView.showClockLayout(this, appWidgetId);
		ClockService.startClockService(this, "dk.cynetia.buch.andersen.glasswidgets.refresh.widget", appWidgetId);
	}

	/**
	 * Reschedules alarms and redraws only. Unlike init, it leaves hint panels as they are and
	 * queues no refresh.
	 */
	private void onUpdateWidget(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets",
				"UPDATE CLOCK [" + appWidgetId + "]");

		this.registerAlarms(prefs, appWidgetId);
		ClockView.showClockLayout(this, appWidgetId);
	}

	/**
	 * Drops the widget's cache and preferences, then cancels its weather and date alarms and
	 * location updates. The intents are built with the same factory arguments and actions as in
	 * registerAlarms so that the cancellations match what was scheduled.
	 */
	private void onRemoveWidget(int appWidgetId) {
		Log.i("GlassWidgets",
				"REMOVE CLOCK [" + appWidgetId + "]");

		CacheFacade.clearCache(this, appWidgetId);
		ClockPreferenceActivity.clearPreferences(this, appWidgetId);

		IntentFactory intentFactory = new IntentFactory(this, appWidgetId,
				ClockPreferenceActivity.SHARED_PREFERENCES_NAME, ClockService.class);

		AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

		Intent refreshWeatherIntent = intentFactory.createIntent(ACTION_REFRESH_WEATHER);
		AlarmUtility.cancelAlarm(this, alarmManager, refreshWeatherIntent, appWidgetId);
		AlarmUtility.cancelAlarm(this, alarmManager, intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.date"), appWidgetId);

		Intent refreshLocationIntent = intentFactory.createIntent(ACTION_REFRESH_LOCATION);
		LocationUtility.cancelLocationUpdates(this, refreshLocationIntent, appWidgetId);
	}

	private void onRefreshWidget(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets",
				"CLOCK REFRESH WIDGET [" + appWidgetId + "]");

		// A partial update shows the refresh icon at once as feedback while the weather fetch
		// below may take time.
		ClockView.showRefreshButton(this, appWidgetId);

		// true marks a user tap, so a failed fetch clears the cache. The method returns true only
		// when the weather panels are visible, and in that case it has already redrawn.
		boolean isWeatherData = this.onRefreshWeather(prefs, true, appWidgetId);
		// With weather hidden nothing has redrawn yet, so the full layout is drawn here after a
		// half-second pause.
		if (!isWeatherData) {
			// Keep the refresh button visible briefly before redrawing
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			ClockView.showClockLayout(this, appWidgetId);
		}
	}

	/**
	 * Runs for each widget on every time tick; widgets whose time panels are hidden are not
	 * redrawn.
	 */
	private void onRefreshTime(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets",
				"CLOCK REFRESH TIME [" + appWidgetId + "]");

		boolean isTimeVisible = PanelsPreferenceFragment.isTimePanelsVisible(prefs, appWidgetId);
		if (!isTimeVisible) {
			Log.i("GlassWidgets",
					"CLOCK REFRESH TIME ABORTED (time not visible) [" + appWidgetId + "]");
			return;
		}

		ClockView.showClockLayout(this, appWidgetId);
	}

	/**
	 * Runs from the daily date alarm and redraws only when a date panel is visible.
	 */
	private void onRefreshDate(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets",
				"CLOCK REFRESH DATE [" + appWidgetId + "]");

		boolean isDateVisible = PanelsPreferenceFragment.isDatePanelsVisible(prefs, appWidgetId);
		if (!isDateVisible) {
			Log.i("GlassWidgets",
					"CLOCK REFRESH DATE ABORTED (date not visible) [" + appWidgetId + "]");
			return;
		}

		ClockView.showClockLayout(this, appWidgetId);
	}

	/**
	 * Resolves the fix to an address string and acts only when it differs from the stored
	 * location: it saves the new address and forces a weather fetch for it.
	 */
	private void onRefreshLocation(SharedPreferences prefs, Location location, int appWidgetId) {
		Log.i("GlassWidgets", "CLOCK REFRESH LOCATION ["
				+ appWidgetId + "]");

		if (location == null) {
			Log.i("GlassWidgets",
					"REFRESH LOCATION ABORTED (no location) [" + appWidgetId + "]");
			return;
		}

		// Address text is compared rather than coordinates, so moving within the same address
		// triggers no refresh.
		String addressString = LocationUtility.getAddressForLocation(this, location);
		String prevLocation = prefs.getString(
				"clock_preferences_location_key" + appWidgetId,
				ClockPreferenceFragment.LOCATION_DEFAULT);

		if (addressString.equals(prevLocation)) {
			Log.w("GlassWidgets",
					"REFRESH LOCATION ABORTED (location unchanged) [" + appWidgetId + "]");
			return;
		}

		// Update location preference
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("clock_preferences_location_key" + appWidgetId, addressString);
		// commit writes before returning, and onRefreshWeather below reads the new key from this
		// same prefs object.
		editor.commit();

		// Update weather data; the cached weather is the old place's, so it is fetched anew.
		CacheFacade.cacheWeather(this, appWidgetId, null);
		this.onRefreshWeather(prefs, false, appWidgetId);
	}

	/**
	 * Returns false without drawing when weather panels are hidden. Otherwise it updates the cache
	 * for the stored location, redraws and returns true. An empty location clears the cache, and a
	 * cache that is still current skips the fetch. A successful fetch is stored. A failed one
	 * clears the cache only when the user started the refresh; a scheduled refresh keeps the old
	 * data on screen.
	 */
	private boolean onRefreshWeather(SharedPreferences prefs, boolean isInitiatedByUser,
			int appWidgetId) {
		Log.i("GlassWidgets",
				"CLOCK REFRESH WEATHER [" + appWidgetId + "]");

		boolean isWeatherVisible = PanelsPreferenceFragment.isWeatherPanelsVisible(prefs, appWidgetId);
		if (!isWeatherVisible) {
			Log.i("GlassWidgets",
					"CLOCK REFRESH WEATHER ABORTED (weather not visible) [" + appWidgetId + "]");
			return false;
		}

		String location = prefs.getString("clock_preferences_location_key" + appWidgetId,
				ClockPreferenceFragment.LOCATION_DEFAULT);
		// Temperature unit defaults to "C" when the widget has none stored.
		String unit = prefs.getString("clock_preferences_temperature_unit_key" + appWidgetId, "C");

		// With no location set, cached weather is cleared so the panel shows nothing for a place
		// that is no longer configured.
		if (location == null || location.length() == 0) {
			CacheFacade.cacheWeather(this, appWidgetId, null);
		} else {
			ContentValues oldWeatherData = CacheFacade.getWeather(this, appWidgetId);
			// WeatherAPI decides from the cached values whether they are stale enough to fetch
			// again.
			if (WeatherAPI.isWeatherDataOld(oldWeatherData)) {
				ContentValues weatherContent = WeatherAPI.getWeatherData(location, unit);
				if (weatherContent != null) {
					CacheFacade.cacheWeather(this, appWidgetId, weatherContent);
				} else if (isInitiatedByUser) {
					CacheFacade.cacheWeather(this, appWidgetId, null);
				}
			} else {
				Log.i("GlassWidgets",
						"Skipping weather update - weather cache still current [" + appWidgetId + "]");
			}
		}

		// Redraws in every visible case, including when the fetch was skipped or failed.
		ClockView.showClockLayout(this, appWidgetId);
		return true;
	}

	/**
	 * Stores weather fetched by the forecast screen so the widget shows the same data without a
	 * request of its own; null content leaves cache and view untouched.
	 */
	private void onRefreshFromForecast(ContentValues weatherContent, int appWidgetId) {
		Log.i("GlassWidgets",
				"CLOCK REFRESH WEATHER CACHE FROM FORECAST [" + appWidgetId + "]");

		if (weatherContent != null) {
			CacheFacade.cacheWeather(this, appWidgetId, weatherContent);
			ClockView.showClockLayout(this, appWidgetId);
		}
	}

	private void onOpenPreferences(int appWidgetId) {
		Log.i("GlassWidgets",
				"CLOCK OPEN PREFERENCES [" + appWidgetId + "]");

		Intent preferenceIntent = new Intent(this, ClockPreferenceActivity.class);

		// Starting an activity from a service needs NEW_TASK. CLEAR_TASK replaces any existing
		// task, so the preferences screen opens fresh for this widget id.
		preferenceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		preferenceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		startActivity(preferenceIntent);
	}

	/**
	 * Opens the forecast screen with this widget's location and unit, and names this service class
	 * under the callback extra.
	 */
	private void onOpenWeatherForecastDialog(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets",
				"CLOCK OPEN WEATHER FORECAST DIALOG [" + appWidgetId + "]");

		String location = prefs.getString(
				"clock_preferences_location_key" + appWidgetId,
				ClockPreferenceFragment.LOCATION_DEFAULT);

		String unit = prefs.getString(
				"clock_preferences_temperature_unit_key" + appWidgetId, "C");

		Intent forecastIntent = new Intent(this, ForecastActivity.class);
		// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the forecast screen out of the back stack and
		// the recents list once the user leaves it.
		forecastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_NO_HISTORY);

		forecastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		forecastIntent.putExtra("extra_location", location);
		forecastIntent.putExtra("extra_temperature_unit", unit);
		forecastIntent.putExtra("extra_callback_service_class", ClockService.class);

		startActivity(forecastIntent);
	}

	/**
	 * Schedules each refresh when its panel is visible and cancels it when hidden, so calling it
	 * again after settings change brings the alarms in line. Location updates run only when
	 * weather is visible and geolocation is enabled.
	 */
	private void registerAlarms(SharedPreferences prefs, int appWidgetId) {
		IntentFactory intentFactory = new IntentFactory(this, appWidgetId,
				ClockPreferenceActivity.SHARED_PREFERENCES_NAME, ClockService.class);

		AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

		// Time
		boolean isTimeVisible = PanelsPreferenceFragment.isTimePanelsVisible(prefs, appWidgetId);
		if (isTimeVisible) {
			// Built directly rather than through the factory, so it carries no widget id; the
			// refresh.clock branch then redraws every clock widget.
			Intent timeRefreshIntent = new Intent(this, ClockService.class);
			timeRefreshIntent.setAction("dk.cynetia.buch.andersen.glasswidgets.refresh.clock");
			AlarmUtility.setTimeTickAlarm(this, alarmManager, timeRefreshIntent);
		}

		// Date
		boolean isDateVisible = PanelsPreferenceFragment.isDatePanelsVisible(prefs, appWidgetId);

		Intent refreshDateIntent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.date");
		if (isDateVisible) {
			AlarmUtility.setRepeatingAlarm(this, alarmManager, "24h", refreshDateIntent, appWidgetId);
		} else {
			AlarmUtility.cancelAlarm(this, alarmManager, refreshDateIntent, appWidgetId);
		}

		// Weather
		boolean isWeatherVisible = PanelsPreferenceFragment.isWeatherPanelsVisible(prefs, appWidgetId);
		// Interval string passed to AlarmUtility, "12h" when unset; the date alarm above uses
		// "24h".
		String refreshInterval = prefs.getString(
				"clock_preferences_refresh_interval_key" + appWidgetId, "12h");

		Intent refreshWeatherIntent = intentFactory.createIntent(ACTION_REFRESH_WEATHER);
		if (isWeatherVisible) {
			AlarmUtility.setRepeatingAlarm(this, alarmManager, refreshInterval, refreshWeatherIntent, appWidgetId);
		} else {
			AlarmUtility.cancelAlarm(this, alarmManager, refreshWeatherIntent, appWidgetId);
		}

		// Location
		boolean isGeolocation = prefs.getBoolean("clock_preferences_geolocation_key" + appWidgetId, false);

		Intent refreshLocationIntent = intentFactory.createIntent(ACTION_REFRESH_LOCATION);
		if ((isWeatherVisible) && isGeolocation) {
			LocationUtility.requestLocationUpdates(this, refreshLocationIntent, appWidgetId);
		} else {
			LocationUtility.cancelLocationUpdates(this, refreshLocationIntent, appWidgetId);
		}

		// Observer
		if (observer == null) {
			Log.i("GlassWidgets", "start ClockAlarmObserver");
			handlerThread = new HandlerThread("ClockService-HandlerThread");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
			Context appContext = this.getApplicationContext();
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
			ComponentName thisWidget = new ComponentName(appContext, ClockAppWidgetProvider.class);
			observer = new ClockAlarmObserver(
					handler, appContext, appWidgetManager, thisWidget, ClockService.class);
			observer.registerObserver();
		}
	}
}
