/*
 * Turns system and widget-host broadcasts into calls on CalendarService. A clock or time-zone
 * change looks up every placed calendar widget and runs the same update path as a regular update.
 * Updates and deletions are forwarded as service intents that carry the widget ids. Disabling the
 * last widget stops the shared calendar observer and its thread.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class CalendarAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Clock and time-zone changes share one path. Every other broadcast, including a null
		// intent, goes to the base class, which dispatches to onUpdate, onDeleted and the other
		// callbacks.
		if(intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
			onTimeSettingsChanged(context);
		}
		else if(intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			onTimeSettingsChanged(context);
		}
		else {
			// handle default stuff
			super.onReceive(context, intent);
		}
	}
	
	private void onTimeSettingsChanged(Context context) {
		Log.w("GlassWidgets", "TIME SETTINGS CHANGED - RE-INITIALIZING CALENDAR WIDGETS");
		
		// update all calendar appWidgets
		AppWidgetManager appManager = AppWidgetManager.getInstance(context);
		// These broadcasts carry no widget ids, so the ids of all instances of this provider are
		// fetched here.
		int[] appWidgetIds = appManager.getAppWidgetIds(new ComponentName(context, CalendarAppWidgetProvider.class));
		onUpdate(context, appManager, appWidgetIds);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i("GlassWidgets", "UPDATE CALENDAR" + Arrays.toString(appWidgetIds));
		
		// Only null aborts here. An empty array still starts the service, which then loops over
		// nothing.
		if(appWidgetIds == null) {
			Log.i("GlassWidgets", "UPDATE CALENDAR ABORTED (no appWidgetIds) ");
		}
		else {
			CalendarService.startCalendarService(context, "dk.cynetia.buch.andersen.glasswidgets.update", appWidgetIds);
		}
	}
	
	@Override
	public void onEnabled(Context context) {
		// initialize the first time this type of widget is added
		Log.i("GlassWidgets", "ENABLE CALENDAR");
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// delete widget when removed from the board
		Log.i("GlassWidgets", "DELETE CALENDAR" + Arrays.toString(appWidgetIds));
		
		if(appWidgetIds == null) {
			Log.i("GlassWidgets", "DELETE CALENDAR ABORTED (no appWidgetIds) ");
		}
		else {
			CalendarService.startCalendarService(context, "dk.cynetia.buch.andersen.glasswidgets.remove", appWidgetIds);
		}
	}
	
	@Override
	public void onDisabled(Context context) {
		// clean up the last time this type of widget is removed
		Log.i("GlassWidgets", "DISABLE CALENDAR");
		
		Context appContext = context.getApplicationContext();
		CalendarService.stopObserver(appContext);
	}
	
}
