package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.app.AlarmManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.commonsware.cwac.colormixer.R;

import dk.cynetia.buch.andersen.glasswidgets.util.AlarmUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarAPI;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppearancePreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.PanelsPreferenceFragment;

/**
 * IntentService handles one intent at a time on a worker thread, so the 500 ms sleeps below block
 * only that thread. The observer, handler and thread are static and shared by all calendar
 * widgets.
 */
public class CalendarService extends IntentService {
	
	public static final String ACTION_REFRESH_CALENDAR = "dk.cynetia.buch.andersen.glasswidgets.refresh.calendar";
	
	public static final long INVALID_CALENDAR_EVENT_ID = -1;
	/**
	 * Static so the single observer and its thread outlive each service instance. IntentService
	 * stops itself once its queue is empty. Only stopObserver clears these.
	 */
	private static Handler handler;
	private static HandlerThread handlerThread;
	private static CalendarObserver observer;
	
	/**
	 * Constructor
	 */
	public CalendarService() {
		super(CalendarService.class.getName());
	}
	
	/**
	 * Start the service with an action and an array of application widget
	 * identifiers
	 * 
	 * @param context Application context
	 * @param action Intent action
	 * @param appWidgetIds Array of application widget identifiers
	 */
	public static void startCalendarService(Context context, String action, int[] appWidgetIds) {
		Intent intent = new Intent(context, CalendarService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}
	
	/**
	 * Start the service with an action and an application widget identifier
	 * 
	 * @param context Application context
	 * @param action Intent action
	 * @param appWidgetId Application widget identifier
	 */
	public static void startCalendarService(Context context, String action, int appWidgetId) {
		Intent intent = new Intent(context, CalendarService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(intent);
	}
	
	/**
	 * Stops all calendar observers and quits the thread handling observer events 
	 * 
	 * @param context Application context
	 */
	public static void stopObserver(Context context) {
		// The observer is unregistered before its looper quits, so no change is posted to a dead
		// thread.
		if(observer != null) {
			observer.unregisterObserver(context);
			observer = null;
		}
		if(handler != null) {
			// Quitting the looper ends the handler thread. With the fields nulled, the next
			// registerAlarms creates a new thread and observer.
			handler.getLooper().quit();
			handler = null;
			handlerThread = null;
		}
	}
	
	/**
	 * Runs OFF the main thread on the service thread - performs work based on the specified intent action
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		if(intent == null) {
			Log.w("GlassWidgets", "CalendarService started with empty intent");
			return;
		}
		
		String action = intent.getAction();
		if(action == null) {
			Log.w("GlassWidgets", "CalendarService started with empty action");
			return;
		}
		
		// shared calendar preferences
		SharedPreferences prefs = getSharedPreferences(CalendarPreferenceActivity.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		
		if(action.equals("dk.cynetia.buch.andersen.glasswidgets.init")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			onInitializeWidget(prefs, appWidgetId);
		}
		else if(action.equals("dk.cynetia.buch.andersen.glasswidgets.update")) {
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			for(int appWidgetId : appWidgetIds) {
				onUpdateWidget(prefs, appWidgetId);
			}
		}
		else if(action.equals("dk.cynetia.buch.andersen.glasswidgets.remove")) {
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			for(int appWidgetId : appWidgetIds) {
				onRemoveWidget(appWidgetId);
			}
		}
		else if(action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.widget")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			AppearancePreferenceFragment.resetLockedPreferences(this, prefs, appWidgetId);
			if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				onRefreshWidget(prefs, appWidgetId);
			}
		}
		else if(action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.date")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				AppearancePreferenceFragment.resetLockedPreferences(this, prefs, appWidgetId);
				onRefreshDate(prefs, appWidgetId);
			}
		}
		else if(action.equals(ACTION_REFRESH_CALENDAR)) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				AppearancePreferenceFragment.resetLockedPreferences(this, prefs, appWidgetId);
				onRefreshCalendar(prefs, appWidgetId);
			}
		}
		else if(action.equals("dk.cynetia.buch.andersen.glasswidgets.open.preferences")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			AppearancePreferenceFragment.resetLockedPreferences(this, prefs, appWidgetId);
			onOpenPreferences(appWidgetId);
		}
		else if(action.equals("dk.cynetia.buch.andersen.appwidget.calendar.open.event")) {
			// If the extras are missing, the id falls back to INVALID_CALENDAR_EVENT_ID and both
			// times to 0.
			long eventId = intent.getLongExtra("calendar_event_id", INVALID_CALENDAR_EVENT_ID);
			long beginTime = intent.getLongExtra("calendar_event_begin", 0);
			long endTime = intent.getLongExtra("calendar_event_end", 0);
			onOpenCalendarEvent(eventId, beginTime, endTime);
		}
	}
	
	/**
	 * Hides the "hint" panels of the widget layout
	 * 
	 * @param prefs Shared preferences
	 * @param appWidgetId Application widget identifier
	 */
	private void onInitializeWidget(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets", "INITIALIZE CALENDAR [" + appWidgetId + "]");
		
		// update the appWidget when it is first added 
		boolean hintLayoutVisible = PanelsPreferenceFragment.isHintPanelsVisible(prefs, appWidgetId); // check if the current layout is the initial layout
		// The hint panels are hidden only once, on the widget's first initialization.
		if(hintLayoutVisible) {
			PanelsPreferenceFragment.hideHintPanels(this, prefs, appWidgetId); // update layout
		}
		// Order: alarms first, then the content layout replaces the loading view, then the first
		// refresh is queued.
		registerAlarms(prefs, appWidgetId);
		CalendarView.showCalendarLayout(this, appWidgetId); // show the content instead of a loading view
		// This is queued behind the current intent on the same worker thread, so it runs only
		// after this initialization has finished.
		startCalendarService(this, "dk.cynetia.buch.andersen.glasswidgets.refresh.widget", appWidgetId); // manually initiate the first refresh of the appWidget
	}
	
	/**
	 * Re-registers the refresh alarms and shows the widget layout
	 * 
	 * @param prefs Shared preferences
	 * @param appWidgetId Application widget identifier
	 */
	private void onUpdateWidget(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets", "UPDATE CALENDAR [" + appWidgetId + "]");
		
		registerAlarms(prefs, appWidgetId);
		
		CalendarView.showCalendarLayout(this, appWidgetId); // The date and calendar panels may not be visible - clear "loading" status
	}
	
	/**
	 * Clears cache and preferences and cancels alarms when app widget is removed
	 * 
	 * @param appWidgetId Application widget identifier
	 */
	private void onRemoveWidget(int appWidgetId) {
		Log.i("GlassWidgets", "REMOVE CALENDAR [" + appWidgetId + "]");
		CacheFacade.clearCache(this, appWidgetId);
		CalendarPreferenceActivity.clearPreferences(this, appWidgetId);
		
		IntentFactory intentFactory = new IntentFactory(this, appWidgetId, CalendarPreferenceActivity.SHARED_PREFERENCES_NAME, CalendarService.class);
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intent = intentFactory.createIntent(ACTION_REFRESH_CALENDAR);
		AlarmUtility.cancelAlarm(this, alarmManager, intent, appWidgetId);
		AlarmUtility.cancelAlarm(this, alarmManager, intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.date"), appWidgetId);
	}
	
	/**
	 * Updates the panels with time and calendar information
	 * 
	 * @param prefs Shared preferences
	 * @param appWidgetId Application widget identifier
	 */
	private void onRefreshWidget(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets", "CALENDAR REFRESH WIDGET [" + appWidgetId + "]");
		
		CalendarView.showRefreshButton(this, appWidgetId);
		
		// When the calendar is visible, onRefreshCalendar already sleeps and shows the layout. The
		// branch below gives the same delay and layout when it is not.
		boolean isRefreshed = onRefreshCalendar(prefs, appWidgetId);
		if(!isRefreshed) {
			// simulate a short loading delay (the loading delay is performed in onRefreshCalendar() if required)
			try {
				// Keeps the loading state on screen for 500 ms. An interrupt is swallowed and only
				// cuts the delay short.
				Thread.sleep(500);
			}
			catch(InterruptedException e) {
				// ignore
			}
			
			// if the calendar panels are not visible, we need to update the visible panels
			CalendarView.showCalendarLayout(this, appWidgetId); // The date and calendar panels may not be visible - clear "loading" status
		}
	}
	
	/**
	 * Updates the panel with the current date
	 * 
	 * @param prefs Shared preferences
	 * @param appWidgetId Application widget identifier
	 */
	private void onRefreshDate(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets", "CALENDAR REFRESH DATE [" + appWidgetId + "]");
		
		// Checked again when the alarm fires, because the panels may have been hidden since the
		// alarm was set.
		boolean isDateVisible = PanelsPreferenceFragment.isDatePanelsVisible(prefs, appWidgetId);
		if(!isDateVisible) {
			Log.i("GlassWidgets", "CALENDAR REFRESH DATE ABORTED (date not visible) [" + appWidgetId + "]");
			return;
		}
		
		CalendarView.showCalendarLayout(this, appWidgetId);
	}
	
	/**
	 * Forces a simulated refresh of the calendar to reflect any changes in calendar events.
	 * 
	 * @param prefs Shared preferences
	 * @param appWidgetId Application widget identifier
	 * @return true if the calendar panels are visible and were refreshed
	 */
	private boolean onRefreshCalendar(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets", "REFRESH CALENDAR [" + appWidgetId + "]");
		
		boolean isRefreshed = false;
		
		boolean isCalendarVisible = PanelsPreferenceFragment.isCalendarPanelsVisible(prefs, appWidgetId);
		if(!isCalendarVisible) {
			Log.i("GlassWidgets", "REFRESH CALENDAR ABORTED (calendar not visible) [" + appWidgetId + "]");
			return isRefreshed;
		}
		
		// show that a refresh is in progress
		CalendarView.notifyCalendarListLoading(this, appWidgetId);
		
		// simulate a short loading delay
		try {
			Thread.sleep(500);
		}
		catch(InterruptedException e) {
			// ignore
		}
		
		CalendarView.notifyCalendarListUpdated(this, appWidgetId);
		CalendarView.showCalendarLayout(this, appWidgetId);
		isRefreshed = true;
		
		return isRefreshed;
	}
	
	/**
	 * Open configuration activity from calendar panel
	 * 
	 * @param appWidgetId Application widget identifier
	 */
	private void onOpenPreferences(int appWidgetId) {
		Log.i("GlassWidgets", "CALENDAR OPEN PREFERENCES [" + appWidgetId + "]");
		
		Intent preferenceIntent = new Intent(this, CalendarPreferenceActivity.class);
		// NEW_TASK is required to start an activity from a service context. CLEAR_TASK makes the
		// preference screen open in a fresh task for this widget id.
		preferenceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		preferenceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startActivity(preferenceIntent);
	}
	
	/**
	 * Open calendar event from calendar panel
	 * @param eventId The identification number of the event that will be opened
	 * @param beginTime The unix time code of the beginning of the event that will be opened
	 * @param endTime The unix time code of the end of the event that will be opened
	 */
	private void onOpenCalendarEvent(long eventId, long beginTime, long endTime) {
		Log.i("GlassWidgets", "CALENDAR OPEN EVENT");
		
		// Before ICE_CREAM_SANDWICH, tapping an event does nothing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final Uri eventUri = CalendarAPI.getInstance().getEventURI();
			// Appends the id as a path segment; for example, event id 42 gives the event URI
			// followed by "/42".
			final Uri uri = ContentUris.withAppendedId(eventUri, eventId);
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(uri);
			intent.putExtra(CalendarAPI.getInstance().getEventExtraBeginTime(), beginTime);
			intent.putExtra(CalendarAPI.getInstance().getEventExtraEndTime(), endTime);
			startActivity(intent);
		}
	}
	
	/**
	 * Sets or cancels the date and calendar refresh alarms and starts the calendar observer
	 * 
	 * @param prefs Shared preferences
	 * @param appWidgetId Application widget identifier
	 */
	private void registerAlarms(SharedPreferences prefs, int appWidgetId) {
		IntentFactory intentFactory = new IntentFactory(this, appWidgetId, CalendarPreferenceActivity.SHARED_PREFERENCES_NAME, CalendarService.class);
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		
		// check if the date panels are visible
		boolean isDateVisible = PanelsPreferenceFragment.isDatePanelsVisible(prefs, appWidgetId);
		
		// create intent for the date refresh alarm
		Intent intent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.date");
		
		// Both branches run on every call, so a panel hidden since the last call has its alarm
		// cancelled.
		if(isDateVisible) {
			// register the date panel to refresh every day
			AlarmUtility.setRepeatingAlarm(this, alarmManager, "24h", intent, appWidgetId);
		}
		else {
			// cancel the date panel refresh alarm
			AlarmUtility.cancelAlarm(this, alarmManager, intent, appWidgetId);
		}
		
		// check if the calendar panels are visible
		boolean isCalendarVisible = PanelsPreferenceFragment.isCalendarPanelsVisible(prefs, appWidgetId);
		
		// register the calendar panel to refresh at the specified interval
		String refreshInterval = prefs.getString("calendar_preferences_refresh_interval_key" + appWidgetId, "24h");
		
		// create intent for the calendar refresh alarm
		intent = intentFactory.createIntent(ACTION_REFRESH_CALENDAR);
		
		// onRemoveWidget builds this same intent to cancel the calendar alarm when the widget is
		// removed.
		if(isCalendarVisible) {
			AlarmUtility.setRepeatingAlarm(this, alarmManager, refreshInterval, intent, appWidgetId);
		}
		else {
			// cancel the calendar panel refresh alarm
			AlarmUtility.cancelAlarm(this, alarmManager, intent, appWidgetId);
		}
		
		// observe calendar event changes on a dedicated handler thread
		if(observer == null) {
			Log.i("GlassWidgets", "start CalendarObserver");
		    handlerThread = new HandlerThread("CalendarService-HandlerThread");
		    handlerThread.start();
		    // Observer callbacks are delivered on this dedicated thread, not on the main thread.
		    handler = new Handler(handlerThread.getLooper());
		    // The application context is used so the long-lived observer does not hold on to this
		    // short-lived service instance.
		    Context appContext = getApplicationContext();
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
	    	ComponentName component = new ComponentName(appContext, CalendarAppWidgetProvider.class);
		    // R.id.widget_list is the list view whose data is reloaded when events change.
		    observer = new CalendarObserver(handler, appWidgetManager, component, R.id.widget_list);
		    observer.registerObserver(appContext);
		}
	}
	
}
