/*
 * Handles every action of the all-in-one home-screen widget on an IntentService worker thread:
 * lifecycle events (init, update, remove), per-panel and per-feature refreshes, and taps that open
 * preferences, the forecast, a calendar event or a news link. onHandleIntent reads the action
 * string and the widget id extras, then routes each intent to one handler. Most handlers finish by
 * redrawing through AllInOneView.showAllInOneLayout. Per-widget settings share one
 * SharedPreferences file whose keys carry the widget id as a suffix. registerAlarms schedules the
 * recurring refresh intents back to this service and builds, once, a shared handler thread plus
 * clock and calendar observers held in static fields until stopObserver releases them.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import android.app.AlarmManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.commonsware.cwac.colormixer.R;

import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarObserver;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockAlarmObserver;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsView;
import dk.cynetia.buch.andersen.glasswidgets.util.AlarmUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.LocationUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarAPI;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsAPI;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AllInOnePanelsPreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppearancePreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.ClockPreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.ForecastActivity;
import dk.cynetia.buch.andersen.glasswidgets.util.weather.WeatherAPI;

import java.util.List;

/**
 * An IntentService instance stops once its queue drains, but the static fields below persist for
 * the process, so one handler thread and one pair of observers serve every widget across service
 * instances.
 */
public class AllInOneService extends IntentService {

	/**
	 * Created lazily in registerAlarms and released only by stopObserver; a null value means the
	 * observer still has to be built.
	 */
	private static ClockAlarmObserver clockAlarmObserver;
	private static CalendarObserver calendarObserver;

	/**
	 * Background looper that both observers are constructed with, so their callbacks run off the
	 * main thread.
	 */
	private static HandlerThread handlerThread;
	private static Handler handler;
	
	public AllInOneService() {
		// The name passed to IntentService labels its worker thread.
		super(AllInOneService.class.getName());
	}
	
	/**
	 * Use this overload for the update and remove actions, which read the EXTRA_APPWIDGET_IDS array.
	 * Every other action reads the single EXTRA_APPWIDGET_ID extra.
	 */
	public static void startAllInOneService(Context context, String action, int[] appWidgetIds) {
		Intent intent = new Intent(context, AllInOneService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}
	
	public static void startAllInOneService(Context context, String action, int appWidgetId) {
		// startService only queues the intent; if this service is busy, the intent runs after the
		// current one, in arrival order.
		Intent intent = new Intent(context, AllInOneService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(intent);
	}
	
	/**
	 * Unregisters both observers before quitting the looper they were built with. All four fields
	 * are nulled so the next registerAlarms call creates a fresh thread, handler and observers.
	 */
	public static void stopObserver(Context context) {
		if (calendarObserver != null) {
			calendarObserver.unregisterObserver(context);
			calendarObserver = null;
		}
		if (clockAlarmObserver != null) {
			clockAlarmObserver.unregisterObserver();
			clockAlarmObserver = null;
		}
		if (handler != null) {
			// Only handler is checked because registerAlarms always sets handler and handlerThread
			// together.
			handler.getLooper().quit();
			handler = null;
			handlerThread = null;
		}
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, so the 500 ms sleeps in the
	 * refresh handlers delay every intent queued behind them.
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		if (intent == null) {
			Log.w("GlassWidgets", "AllInOneService started with empty intent");
			return;
		}
		String action = intent.getAction();
		// An intent without an action cannot be routed, so it is logged and dropped.
		if (action == null) {
			Log.w("GlassWidgets", "AllInOneService started with empty action");
			return;
		}
		
		// A single preferences file serves every widget, and each key read below has the widget id
		// appended; for example, widget 42 reads its location from
		// "clock_preferences_location_key42".
		SharedPreferences preferences = getSharedPreferences(AllInOnePreferenceActivity.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		
		// First placement and the explicit whole-widget refresh share one path, which also
		// re-queues the three panel refreshes.
		if (action.equals("dk.cynetia.buch.andersen.glasswidgets.init") || action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.widget")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			onInitializeWidget(preferences, appWidgetId);
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.update")) {
			// update and remove are the only actions that carry an id array, sent through the
			// int[] overload of startAllInOneService.
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			for (int appWidgetId : appWidgetIds) {
				onUpdateWidget(preferences, appWidgetId);
			}
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.remove")) {
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			for (int appWidgetId : appWidgetIds) {
				onRemoveWidget(appWidgetId);
			}
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.toppanel")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// AppWidgetManager.INVALID_APPWIDGET_ID is the default when the extra is missing, so these
			// refreshes are skipped for it.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// Panel contents fall back to the hint values when the widget has no saved choice;
				// onRefreshWidget uses both sides to decide which feeds to reload.
				String leftPanel = preferences.getString("allinone_panels_preferences_top_left_panel_content_key" + appWidgetId, 
						"hint_left_clock");
				String rightPanel = preferences.getString("allinone_panels_preferences_top_right_panel_content_key" + appWidgetId, 
						"hint_right_clock");
				// The button id names this panel's refresh button, which onRefreshWidget passes to
				// AllInOneView.showRefreshButton.
				onRefreshWidget(preferences, R.id.top_button_refresh, leftPanel, rightPanel, appWidgetId);
			}
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.centerpanel")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				String leftPanel = preferences.getString("allinone_panels_preferences_center_left_panel_content_key" + appWidgetId, 
						"hint_left_calendar");
				String rightPanel = preferences.getString("allinone_panels_preferences_center_right_panel_content_key" + appWidgetId, 
						"hint_right_calendar");
				onRefreshWidget(preferences, R.id.center_button_refresh, leftPanel, rightPanel, appWidgetId);
			}
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.bottompanel")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				String leftPanel = preferences.getString("allinone_panels_preferences_bottom_left_panel_content_key" + appWidgetId, 
						"hint_left_news");
				String rightPanel = preferences.getString("allinone_panels_preferences_bottom_right_panel_content_key" + appWidgetId, 
						"hint_right_news");
				onRefreshWidget(preferences, R.id.bottom_button_refresh, leftPanel, rightPanel, appWidgetId);
			}
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.clock")) {
			// The clock tick carries no widget id, so every placed instance of this provider is
			// visited; instances with time hidden return early in onRefreshTime.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, AllInOneAppWidgetProvider.class));
			for (int appWidgetId : appWidgetIds) {
				onRefreshTime(preferences, appWidgetId);
			}
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.date")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// resetLockedPreferences runs before the date, weather, forecast, calendar and
				// news refreshes and before opening preferences, but not for the panel, clock,
				// location or auto-scroll actions.
				AppearancePreferenceFragment.resetLockedPreferences(this, preferences, appWidgetId);
				onRefreshDate(preferences, appWidgetId);
			}
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.location")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// The fix comes from LocationManager's changed-location extra and may be null;
			// onRefreshLocation rejects that case.
			Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				onRefreshLocation(preferences, location, appWidgetId);
			}
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.weather")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				AppearancePreferenceFragment.resetLockedPreferences(this, preferences, appWidgetId);
				// false marks a scheduled refresh, so a failed fetch keeps the cached weather.
				onRefreshWeather(preferences, false, appWidgetId);
			}
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.forecast.refresh")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// Weather already fetched elsewhere arrives as ContentValues; a null value leaves
			// cache and layout unchanged.
			ContentValues weather = intent.getParcelableExtra("extra_weather_data");
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				AppearancePreferenceFragment.resetLockedPreferences(this, preferences, appWidgetId);
				onRefreshFromForecast(weather, appWidgetId);
			}
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.calendar")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				AppearancePreferenceFragment.resetLockedPreferences(this, preferences, appWidgetId);
				onRefreshCalendar(preferences, appWidgetId);
			}
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.news")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				AppearancePreferenceFragment.resetLockedPreferences(this, preferences, appWidgetId);
				// false marks a scheduled refresh, so a failed fetch keeps the cached items and
				// scroll position.
				onRefreshNews(preferences, false, appWidgetId);
			}
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.autoscroll.news")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				onAutoScrollNews(preferences, appWidgetId);
			}
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.open.preferences")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// The id is passed on here without the invalid-id check that the refresh actions
			// apply.
			AppearancePreferenceFragment.resetLockedPreferences(this, preferences, appWidgetId);
			onOpenPreferences(appWidgetId);
		}
		else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.open.weatherforecast")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// The id and the stored location settings go straight to the forecast activity, with
			// no invalid-id check.
			onOpenWeatherForecastDialog(preferences, appWidgetId);
		}
		else if (action.equals("dk.cynetia.buch.andersen.appwidget.calendar.open.event")) {
			// Calendar taps carry an event id and time range instead of a widget id; missing
			// extras default to -1 and 0.
			long calendarEventId = intent.getLongExtra("calendar_event_id", -1L);
			long calendarEventBegin = intent.getLongExtra("calendar_event_begin", 0L);
			long calendarEventEnd = intent.getLongExtra("calendar_event_end", 0L);
			onOpenCalendarEvent(calendarEventId, calendarEventBegin, calendarEventEnd);
		}
		else if (action.equals("dk.cynetia.buch.andersen.appwidget.news.open")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			String itemUrl = intent.getStringExtra("news_item_link");
			// A null link opens the configured feed instead of a single item.
			onOpenNewsItem(preferences, itemUrl, appWidgetId);
		}
	}
	
	/**
	 * Hides any visible hint panels, registers alarms and observers, draws the layout, then queues
	 * the three panel refreshes back to this service. Because IntentService handles one intent at
	 * a time, those refreshes run after this intent returns, in top, center, bottom order.
	 */
	private void onInitializeWidget(SharedPreferences preferences, int appWidgetId) {
		Log.i("GlassWidgets", "INITIALIZE ALL-IN-ONE WIDGET [" + appWidgetId + "]");
		if (AllInOnePanelsPreferenceFragment.isHintPanelsVisible(preferences, appWidgetId)) {
			AllInOnePanelsPreferenceFragment.hideHintPanels(preferences, appWidgetId);
		}
		registerAlarms(preferences, appWidgetId);
		AllInOneView.showAllInOneLayout(this, appWidgetId);
		
		startAllInOneService(this, "dk.cynetia.buch.andersen.glasswidgets.refresh.toppanel", appWidgetId);
		startAllInOneService(this, "dk.cynetia.buch.andersen.glasswidgets.refresh.centerpanel", appWidgetId);
		startAllInOneService(this, "dk.cynetia.buch.andersen.glasswidgets.refresh.bottompanel", appWidgetId);
	}
	
	/**
	 * Re-registers alarms on each widget update so changed intervals, visible panels and
	 * geolocation take effect, then redraws. Unlike init, it leaves the hint panels alone and
	 * queues no panel refreshes.
	 */
	private void onUpdateWidget(SharedPreferences preferences, int appWidgetId) {
		Log.i("GlassWidgets", "UPDATE ALL-IN-ONE WIDGET [" + appWidgetId + "]");
		registerAlarms(preferences, appWidgetId);
		AllInOneView.showAllInOneLayout(this, appWidgetId);
	}
	
	/**
	 * Undoes the per-widget cache, preferences, alarms and location request. The clock tick alarm
	 * and the static observers serve all widgets and are not touched here.
	 */
	private void onRemoveWidget(int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REMOVE WIDGET [" + appWidgetId + "]");
		// The factory takes the same widget id, preferences name and service class as in
		// registerAlarms, so each intent created below names the same scheduled alarm or location
		// request that registerAlarms set.
		IntentFactory intentFactory = new IntentFactory(this, appWidgetId, 
				AllInOnePreferenceActivity.SHARED_PREFERENCES_NAME, AllInOneService.class);
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		
		CacheFacade.clearCache(this, appWidgetId);
		AllInOnePreferenceActivity.clearPreferences(this, appWidgetId);
		
		Intent refreshDateIntent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.date");
		AlarmUtility.cancelAlarm(this, alarmManager, refreshDateIntent, appWidgetId);
		
		Intent refreshWeatherIntent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.weather");
		AlarmUtility.cancelAlarm(this, alarmManager, refreshWeatherIntent, appWidgetId);
		Intent refreshLocationIntent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.location");
		LocationUtility.cancelLocationUpdates(this, refreshLocationIntent, appWidgetId);
		
		Intent refreshCalendarIntent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.calendar");
		AlarmUtility.cancelAlarm(this, alarmManager, refreshCalendarIntent, appWidgetId);
		
		Intent refreshNewsIntent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.news");
		AlarmUtility.cancelAlarm(this, alarmManager, refreshNewsIntent, appWidgetId);
		Intent autoScrollNewsIntent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.autoscroll.news");
		AlarmUtility.cancelAlarm(this, alarmManager, autoScrollNewsIntent, appWidgetId);
	}
	
	/**
	 * Reloads whichever of weather, calendar and news a panel pair shows, after showing the
	 * panel's refresh button. callbackReturned turns true once any called refresh returns true,
	 * which means that refresh already redrew the layout. Example: weather hidden (false) and
	 * calendar shown (true) gives true, so no extra redraw happens. If no refresh ran, or all of
	 * them returned false, the layout is redrawn here after a 500 ms pause.
	 */
	private void onRefreshWidget(SharedPreferences preferences, int refreshButtonId, 
			String leftPanel, String rightPanel, int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH PANEL [" + appWidgetId + "]");
		AllInOneView.showRefreshButton(this, refreshButtonId, appWidgetId);
		boolean callbackReturned = false;
		
		// calendar and news are only checked in the right-side panel
		if (AllInOnePanelsPreferenceFragment.isWeatherInPanel(leftPanel, rightPanel)) {
			callbackReturned |= onRefreshWeather(preferences, true, appWidgetId);
		}
		if (AllInOnePanelsPreferenceFragment.isCalendarInPanel(rightPanel)) {
			callbackReturned |= onRefreshCalendar(preferences, appWidgetId);
		}
		if (AllInOnePanelsPreferenceFragment.isNewsInPanel(rightPanel)) {
			callbackReturned |= onRefreshNews(preferences, true, appWidgetId);
		}
		if (callbackReturned == false) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			AllInOneView.showAllInOneLayout(this, appWidgetId);
		}
	}
	
	/**
	 * Redraws the whole layout, not only the time views, and only for widgets that show a time
	 * panel.
	 */
	private void onRefreshTime(SharedPreferences preferences, int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH TIME");
		boolean isVisible = AllInOnePanelsPreferenceFragment.isTimePanelsVisible(preferences, appWidgetId);
		if (isVisible == false) {
			Log.i("GlassWidgets", "ALL-IN-ONE REFRESH TIME ABORTED (time not visible) [" + appWidgetId + "]");
			return;
		}
		AllInOneView.showAllInOneLayout(this, appWidgetId);
	}
	
	/**
	 * Target of the daily date alarm; it redraws only when a date panel is visible.
	 */
	private void onRefreshDate(SharedPreferences preferences, int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH DATE [" + appWidgetId + "]");
		boolean isDateVisible = AllInOnePanelsPreferenceFragment.isDatePanelsVisible(preferences, appWidgetId);
		if (isDateVisible == false) {
			Log.i("GlassWidgets", "ALL-IN-ONE REFRESH DATE ABORTED (date not visible) [" + appWidgetId + "]");
			return;
		}
		AllInOneView.showAllInOneLayout(this, appWidgetId);
	}
	
	/**
	 * Turns a location fix into an address string and stores it as the widget's location. Weather
	 * is fetched again only when that text changed, so repeated fixes at the same place make no
	 * weather request.
	 */
	private void onRefreshLocation(SharedPreferences preferences, Location location, int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH LOCATION [" + appWidgetId + "]");
		if (location == null) {
			Log.i("GlassWidgets", "REFRESH LOCATION ABORTED (no location) [" + appWidgetId + "]");
			return;
		}
		
		String locationString = LocationUtility.getAddressForLocation(this, location);
		String oldLocationString = preferences.getString("clock_preferences_location_key" + appWidgetId, null);
		// The comparison uses the address text, not coordinates. With no stored value,
		// oldLocationString is null, equals returns false, and the fix counts as a change.
		if (locationString.equals(oldLocationString)) {
			Log.w("GlassWidgets", "REFRESH LOCATION ABORTED (location unchanged) [" + appWidgetId + "]");
			return;
		}

		// save address of the new location
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("clock_preferences_location_key" + appWidgetId, locationString);
		// commit writes synchronously, which is acceptable here because this runs on the worker
		// thread.
		editor.commit();

		// update weather with new location; the cached weather is the old place's
		CacheFacade.cacheWeather(this, appWidgetId, null);
		onRefreshWeather(preferences, false, appWidgetId);
	}
	
	/**
	 * Returns false only when the weather panels are hidden. It returns true in every other case,
	 * whether or not a fetch happened or succeeded, because each such path ends in a redraw that
	 * onRefreshWidget relies on.
	 */
	private boolean onRefreshWeather(SharedPreferences preferences, boolean isUserRefresh, int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH WEATHER [" + appWidgetId + "]");
		boolean isVisible = AllInOnePanelsPreferenceFragment.isWeatherPanelsVisible(preferences, appWidgetId);
		if (isVisible == false) {
			Log.i("GlassWidgets", "ALL-IN-ONE REFRESH WEATHER ABORTED (weather not visible) [" + appWidgetId + "]");
			return false;
		}
		String location = preferences.getString("clock_preferences_location_key" + appWidgetId, 
				ClockPreferenceFragment.LOCATION_DEFAULT);
		String temperatureUnit = preferences.getString("clock_preferences_temperature_unit_key" + appWidgetId, 
				"C");
		// An empty or missing location leaves nothing to fetch, so the cache is cleared instead.
		if ((location == null) || (location.length() == 0)) {
			CacheFacade.cacheWeather(this, appWidgetId, null);
		}
		else {
			ContentValues cachedWeather = CacheFacade.getWeather(this, appWidgetId);
			if (WeatherAPI.isWeatherDataOld(cachedWeather) == false) {
				Log.i("GlassWidgets", "Skipping weather update - weather cache still current [" 
						+ appWidgetId + "]");
			}
			else {
				ContentValues weather = WeatherAPI.getWeatherData(location, temperatureUnit);
				// A successful fetch replaces the cache. On failure, a user refresh from a panel
				// button clears the cache, while a scheduled refresh keeps the last good data.
				if (weather != null) {
					CacheFacade.cacheWeather(this, appWidgetId, weather);
				}
				else if (isUserRefresh) {
					CacheFacade.cacheWeather(this, appWidgetId, null);
				}
			}
		}
		AllInOneView.showAllInOneLayout(this, appWidgetId);
		return true;
	}
	
	/**
	 * Stores weather handed in by another component and redraws; null weather changes nothing.
	 */
	private void onRefreshFromForecast(ContentValues weather, int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH WEATHER CACHE FROM FORECAST [" + appWidgetId + "]");
		if (weather != null) {
			CacheFacade.cacheWeather(this, appWidgetId, weather);
			AllInOneView.showAllInOneLayout(this, appWidgetId);
		}
	}
	
	/**
	 * Nothing is fetched here. The calendar list is marked as loading, then marked updated after
	 * 500 ms, and the layout is redrawn. A list view id of -1 means no panel shows the calendar,
	 * and that ends the call with false.
	 */
	private boolean onRefreshCalendar(SharedPreferences preferences, int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH CALENDAR [" + appWidgetId + "]");
		int calendarListViewId = AllInOnePanelsPreferenceFragment.getCalendarListViewId(preferences, appWidgetId);
		if (calendarListViewId == -1) {
			Log.e("GlassWidgets", "ALL-IN-ONE REFRESH CALENDAR ABORTED (calendar not visible) [" + appWidgetId + "]");
			return false;
		}
		AllInOneView.notifyListLoading(this, preferences, 
				"calendar_preferences_loading_key", calendarListViewId, appWidgetId);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		AllInOneView.notifyListUpdated(this, preferences,
				"calendar_preferences_loading_key", calendarListViewId, appWidgetId);
		AllInOneView.showAllInOneLayout(this, appWidgetId);
		return true;
	}
	
	/**
	 * Fetches the configured feed on the worker thread; a list view id of -1 means no news list is
	 * shown, and that ends the call with false.
	 */
	private boolean onRefreshNews(SharedPreferences preferences, boolean isUserRefresh, int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE REFRESH NEWS [" + appWidgetId + "]");
		int newsListViewId = AllInOnePanelsPreferenceFragment.getNewsListViewId(preferences, appWidgetId);
		if (newsListViewId == -1) {
			Log.e("GlassWidgets", "ALL-IN-ONE REFRESH NEWS ABORTED (news not visible) [" + appWidgetId + "]");
			return false;
		}
		AllInOneView.notifyListLoading(this, preferences, 
				"news_preferences_loading_key", newsListViewId, appWidgetId);
		String newsFeedString = preferences.getString("news_preferences_news_feeds_key" + appWidgetId, 
				getString(R.string.news_feed_picker_default));
		// The stored feed string, or the resource default, is parsed by NewsFeed, and only its url
		// is fetched.
		NewsFeed feed = new NewsFeed(newsFeedString);
		List<NewsItem> newsItems = NewsAPI.getInstance().fetchNewsItems(feed.url);
		// A scheduled refresh that fails (null items) keeps the existing cache and position, while
		// a user refresh always overwrites, even with null. Either write first resets the cached
		// position to (1, 0) and then stores the items.
		if ((isUserRefresh == true) || (newsItems != null)) {
			CacheFacade.cachePosition(this, appWidgetId, 1, 0); 
			CacheFacade.cacheNewsItems(this, appWidgetId, newsItems);
		}
		AllInOneView.notifyListUpdated(this, preferences, 
				"news_preferences_loading_key", newsListViewId, appWidgetId);
		AllInOneView.showAllInOneLayout(this, appWidgetId);
		return true;
	}
	
	/**
	 * Advances the news list when the auto-scroll alarm fires; it returns silently when no news
	 * list is shown.
	 */
	private void onAutoScrollNews(SharedPreferences preferences, int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE AUTO SCROLL NEWS [" + appWidgetId + "]");
		int newsListViewId = AllInOnePanelsPreferenceFragment.getNewsListViewId(preferences, appWidgetId);
		if (newsListViewId == -1) {
			return;
		}
		NewsView.autoScrollNews(this, R.layout.all_in_one_widget, newsListViewId, appWidgetId);
	}
	
	private void onOpenPreferences(int appWidgetId) {
		Log.i("GlassWidgets", "OPEN ALL-IN-ONE PREFERENCES [" + appWidgetId + "]");
		Intent intent = new Intent(this, AllInOnePreferenceActivity.class);
		// NEW_TASK is required to start an activity from a service; CLEAR_TASK makes the
		// preferences screen open in a fresh task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startActivity(intent);
	}
	
	/**
	 * Reads the same location and unit keys and defaults as onRefreshWeather, then hands them,
	 * with this service's class, to the forecast activity.
	 */
	private void onOpenWeatherForecastDialog(SharedPreferences preferences, int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE OPEN WEATHER FORECAST DIALOG [" + appWidgetId + "]");
		String location = preferences.getString("clock_preferences_location_key" + appWidgetId, 
				ClockPreferenceFragment.LOCATION_DEFAULT);
		String temperatureUnit = preferences.getString("clock_preferences_temperature_unit_key" + appWidgetId, 
				"C");
		Intent intent = new Intent(this, ForecastActivity.class);
		// NEW_TASK is required from a service; NO_HISTORY and EXCLUDE_FROM_RECENTS keep the screen
		// out of the back stack and the recents list.
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("extra_location", location);
		intent.putExtra("extra_temperature_unit", temperatureUnit);
		intent.putExtra("extra_callback_service_class", AllInOneService.class);
		startActivity(intent);
	}
	
	/**
	 * Opens the event in the system calendar viewer; below Ice Cream Sandwich the call does
	 * nothing.
	 */
	private void onOpenCalendarEvent(long calendarEventId, long calendarEventBegin, long calendarEventEnd) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The event id is appended to the event URI; for example, id 7 gives that URI followed
			// by "/7", and begin and end go in as the time-range extras.
			Uri uri = ContentUris.withAppendedId(CalendarAPI.getInstance().getEventURI(), calendarEventId);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(uri);
			intent.putExtra(CalendarAPI.getInstance().getEventExtraBeginTime(), calendarEventBegin);
			intent.putExtra(CalendarAPI.getInstance().getEventExtraEndTime(), calendarEventEnd);
			startActivity(intent);
		}
	}
	
	/**
	 * Opens the whole configured feed when no item link was supplied, otherwise the single item's
	 * URL.
	 */
	private void onOpenNewsItem(SharedPreferences preferences, String itemUrl, int appWidgetId) {
		Log.i("GlassWidgets", "ALL-IN-ONE OPEN NEWS IN BROSER [" + appWidgetId + "]");
		if (itemUrl == null) {
			String newsFeedString = preferences.getString("news_preferences_news_feeds_key" + appWidgetId, 
					getString(R.string.news_feed_picker_default));
			NewsFeed feed = new NewsFeed(newsFeedString);
			NewsAPI.getInstance().openBrowser(this, feed);
		}
		else {
			NewsAPI.getInstance().openBrowser(this, itemUrl);
		}
	}
	
	/**
	 * Aligns each per-widget schedule with the current settings: a feature's alarm is set when its
	 * panels are visible and cancelled otherwise, so calling this again after a settings change
	 * both adds and removes work. Interval strings such as "12h" or "1m" are read from preferences
	 * and passed to AlarmUtility as stored.
	 */
	private void registerAlarms(SharedPreferences preferences, int appWidgetId) {
		IntentFactory intentFactory = new IntentFactory(this, appWidgetId, 
				AllInOnePreferenceActivity.SHARED_PREFERENCES_NAME, AllInOneService.class);
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		
		// refresh clock?
		boolean isVisible = AllInOnePanelsPreferenceFragment.isTimePanelsVisible(preferences, appWidgetId);
		if (isVisible) {
			// Unlike the factory intents, this one is built without a widget id, because
			// refresh.clock redraws every widget. It is set whenever this widget shows time and is
			// never cancelled in this method.
			Intent intent = new Intent(this, AllInOneService.class);
			intent.setAction("dk.cynetia.buch.andersen.glasswidgets.refresh.clock");
			AlarmUtility.setTimeTickAlarm(this, alarmManager, intent);
		}
		
		// refresh date daily
		isVisible = AllInOnePanelsPreferenceFragment.isDatePanelsVisible(preferences, appWidgetId);
		Intent refreshDateIntent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.date");
		if (isVisible) {
			AlarmUtility.setRepeatingAlarm(this, alarmManager, "24h", refreshDateIntent, appWidgetId);
		}
		else {
			AlarmUtility.cancelAlarm(this, alarmManager, refreshDateIntent, appWidgetId);
		}
		
		// adjust weather refresh interval + geolocation
		isVisible = AllInOnePanelsPreferenceFragment.isWeatherPanelsVisible(preferences, appWidgetId);
		String refreshInterval = preferences.getString("clock_preferences_refresh_interval_key" + appWidgetId, 
				"12h");
		Intent refreshWeatherIntent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.weather");
		if (isVisible) {
			AlarmUtility.setRepeatingAlarm(this, alarmManager, refreshInterval, refreshWeatherIntent, appWidgetId);
		}
		else {
			AlarmUtility.cancelAlarm(this, alarmManager, refreshWeatherIntent, appWidgetId);
		}
		// Location updates need both visible weather panels and the geolocation setting; turning
		// off either one cancels them.
		boolean geolocationActive = preferences.getBoolean("clock_preferences_geolocation_key" + appWidgetId, false);
		Intent refreshLocationIntent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.location");
		if ((isVisible == true) && (geolocationActive == true)) {
			LocationUtility.requestLocationUpdates(this, refreshLocationIntent, appWidgetId);
		}
		else {
			LocationUtility.cancelLocationUpdates(this, refreshLocationIntent, appWidgetId);
		}
		
		// refresh calendar according to preference
		isVisible = AllInOnePanelsPreferenceFragment.isCalendarPanelsVisible(preferences, appWidgetId);
		refreshInterval = preferences.getString("calendar_preferences_refresh_interval_key" + appWidgetId, 
				"24h");
		Intent refreshCalendarIntent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.calendar");
		if (isVisible) {
			AlarmUtility.setRepeatingAlarm(this, alarmManager, refreshInterval, refreshCalendarIntent, appWidgetId);
		}
		else {
			AlarmUtility.cancelAlarm(this, alarmManager, refreshCalendarIntent, appWidgetId);
		}
		
		// refresh news according to preference + auto-scroll
		isVisible = AllInOnePanelsPreferenceFragment.isNewsPanelsVisible(preferences, appWidgetId);
		refreshInterval = preferences.getString("news_preferences_refresh_interval_key" + appWidgetId, 
				"1h");
		Intent refreshNewsIntent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.news");
		String autoScroll = preferences.getString("news_preferences_auto_scroll_interval_key" + appWidgetId, 
				"1m");
		Intent autoScrollNewsIntent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.autoscroll.news");
		if (isVisible) {
			// The refresh and auto-scroll alarms are set and cancelled together, both controlled
			// by news visibility.
			AlarmUtility.setRepeatingAlarm(this, alarmManager, refreshInterval, refreshNewsIntent, appWidgetId);
			AlarmUtility.setRepeatingAlarm(this, alarmManager, autoScroll, autoScrollNewsIntent, appWidgetId);
		}
		else {
			AlarmUtility.cancelAlarm(this, alarmManager, refreshNewsIntent, appWidgetId);
			AlarmUtility.cancelAlarm(this, alarmManager, autoScrollNewsIntent, appWidgetId);
		}
		
		// create handler thread
		if (handlerThread == null) {
			Log.i("GlassWidgets", "start AllInOne handler thread");
			handlerThread = new HandlerThread("AllInOneService-HandlerThread");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
		}
		
		// Built on the first registerAlarms call for any widget, using the application context so
		// it outlives this service instance; later calls skip it until stopObserver clears the
		// field.
		if (clockAlarmObserver == null) {
			Log.i("GlassWidgets", "start AllInOne ClockAlarmObserver");
			Context context = getApplicationContext();
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName appWidgetComponentName = new ComponentName(context, AllInOneAppWidgetProvider.class);
			clockAlarmObserver = new ClockAlarmObserver(handler, context, appWidgetManager, 
					appWidgetComponentName, AllInOneService.class);
			clockAlarmObserver.registerObserver();
		}
		// Built once a widget shows a calendar list. On each change it reloads every widget's own
		// calendar list, read from that widget's current panel settings.
		int listViewId = AllInOnePanelsPreferenceFragment.getCalendarListViewId(preferences, appWidgetId);
		// The list view id of the widget that triggers creation goes to the constructor; other
		// widgets supply theirs through getListViewId.
		if (calendarObserver == null && listViewId != -1)  {
			Log.i("GlassWidgets", "start AllInOne CalendarObserver");
			Context context = getApplicationContext();
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName appWidgetComponentName = new ComponentName(context, AllInOneAppWidgetProvider.class);
			calendarObserver = new CalendarObserver(handler, appWidgetManager, appWidgetComponentName, listViewId) {
				@Override
				protected int getListViewId(int appWidgetId) {
					// preferences is the instance captured from the registerAlarms call that built
					// the observer, while appWidgetId here is the callback's own argument, not the
					// outer one.
					return AllInOnePanelsPreferenceFragment.getCalendarListViewId(preferences, appWidgetId);
				}
			};
			calendarObserver.registerObserver(context);
		}
	}
}
