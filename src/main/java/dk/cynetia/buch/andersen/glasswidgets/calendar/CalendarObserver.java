/*
 * Watches the calendar event content and, on any change, tells each widget of one provider that
 * its event list changed so the list reloads. Callbacks run on the handler given to the
 * constructor. CalendarService creates it once and registers it with the application context.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarAPI;

public class CalendarObserver extends ContentObserver {
	
	private AppWidgetManager appWidgetManager;
	private ComponentName component;
	private int listViewId;
	
	public CalendarObserver(Handler handler, AppWidgetManager appWidgetManager, ComponentName component, int listViewId) {
		super(handler);
		this.appWidgetManager = appWidgetManager;
		this.component = component;
		this.listViewId = listViewId;
	}
	
	public void registerObserver(Context context) {
		// Passing true also reports changes to URIs below the event URI, such as single events.
		context.getContentResolver().registerContentObserver(CalendarAPI.getInstance().getEventURI(), true, this);
	}
	
	public void unregisterObserver(Context context) {
		context.getContentResolver().unregisterContentObserver(this);
	}
	
    @Override
    public void onChange(boolean selfChange) {
    	Log.i("GlassWidgets", "CalendarObserver.onChange");
    	// Ids are read on every change, so widgets added after registration are included too.
    	for (int appWidgetId : appWidgetManager.getAppWidgetIds(component)) {
    		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, getListViewId(appWidgetId));
    	}
    }

    /** The list view that shows a widget's events: the one given, unless a subclass reads it per widget. */
    protected int getListViewId(int appWidgetId) {
    	return listViewId;
    }
}
