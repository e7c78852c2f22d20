/*
 * Forwards the widget lifecycle broadcasts for all-in-one widget instances to AllInOneService as
 * action strings, together with the affected widget ids. A clock or time zone change is handled
 * like an update of every placed instance, so the displayed times are rebuilt. When the last
 * instance is removed, the time-tick alarm aimed at the service is cancelled and the service's
 * observer is stopped.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.AlarmUtility;

import java.util.Arrays;

public class AllInOneAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both time broadcasts take the same path. The null checks let intents with no action fall
        // through to the default handling.
        if ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals(Intent.ACTION_TIME_CHANGED))) {
            onTimeSettingsChanged(context);
        } else if ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))) {
            onTimeSettingsChanged(context);
        } else {
            // Let the default implementation handle all other intents...
            super.onReceive(context, intent);
        }
    }

    private void onTimeSettingsChanged(Context context) {
        Log.w("GlassWidgets", "TIME SETTINGS CHANGED - RE-INITIALIZING ALL-IN-ONE WIDGETS");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName allInOneWidget = new ComponentName(context, AllInOneAppWidgetProvider.class);

        // getAppWidgetIds returns the id of every instance of this provider, so all instances are
        // rebuilt, not just one.
        int appWidgetIds[] = appWidgetManager.getAppWidgetIds(allInOneWidget);

        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds == null) {
            Log.i("GlassWidgets", "UPDATE ALL-IN-ONE ABORTED (no appWidgetIds)");
            return;
        }

        // No views are built here; the service receives the update action and the ids and does the
        // rendering.
        AllInOneService.startAllInOneService(context, "dk.cynetia.buch.andersen.glasswidgets.update", appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        Log.i("GlassWidgets", "ENABLE ALL-IN-ONE WIDGET");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i("GlassWidgets", "DELETE ALL-IN-ONE WIDGET" + Arrays.toString(appWidgetIds));

        if (appWidgetIds == null) {
            Log.i("GlassWidgets", "DELETE ALL-IN-ONE WIDGET ABORTED (no appWidgetIds)");
            return;
        }

        // The remove action hands the deleted ids to the service for per-instance cleanup.
        AllInOneService.startAllInOneService(context, "dk.cynetia.buch.andersen.glasswidgets.remove", appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.i("GlassWidgets", "DISABLE ALL-IN-ONE WIDGET");

        // The intent names the service and the clock-refresh action; AlarmUtility receives it to
        // identify which time-tick alarm to cancel.
        Intent refreshTimeIntent = new Intent(context, AllInOneService.class);
        refreshTimeIntent.setAction("dk.cynetia.buch.andersen.glasswidgets.refresh.clock");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmUtility.cancelTimeTickAlarm(context, alarmManager, refreshTimeIntent);

        // The framework calls onDisabled only after the last instance is gone, so the observer is
        // stopped only when no widget needs it.
        AllInOneService.stopObserver(context.getApplicationContext());
    }

}
