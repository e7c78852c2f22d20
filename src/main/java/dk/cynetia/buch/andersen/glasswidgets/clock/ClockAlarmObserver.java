/*
 * Turns a change of the system's next-alarm setting into a widget update: registerObserver
 * subscribes this instance to that setting, onChange then asks the given service to update every
 * widget of the given provider component, and unregisterObserver detaches the same instance. The
 * four fields are set once by the constructor and read only in onChange.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

/**
 * Listens for changes of the scheduled date of the next alarm.
 */
public class ClockAlarmObserver extends ContentObserver {

    private Context context;
    private AppWidgetManager appWidgetManager;
    private ComponentName component;
    private Class<? extends Service> service;

    public ClockAlarmObserver(final Handler handler, final Context context, final AppWidgetManager appWidgetManager, final ComponentName component,
            final Class<? extends Service> service) {
        super(handler);
        this.context = context;
        this.appWidgetManager = appWidgetManager;
        this.component = component;
        this.service = service;
    }

    /**
     * Registers the content observer.
     */
    public void registerObserver() {
        // The true argument also delivers changes made to URIs below this setting's URI.
        context.getContentResolver().registerContentObserver(Uri.withAppendedPath(Settings.System.CONTENT_URI, Settings.System.NEXT_ALARM_FORMATTED), true, this);
    }

    /**
     * Unregisters the content observer.
     */
    public void unregisterObserver() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(final boolean selfChange) {
        Log.i("GlassWidgets", "ClockAlarmObserver.onChange");
        // Ids are looked up at each change rather than stored, so widgets added or removed after
        // construction are covered; an empty array is still sent.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
        Intent intent = new Intent(context, service);
        intent.setAction("dk.cynetia.buch.andersen.glasswidgets.update");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intent);
    }

}
