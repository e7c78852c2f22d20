package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.AlarmUtility;

import java.util.Arrays;

/**
 * Controls the java flow of the clock widgets, i.e. the initialization, removal and update actions.
 */
public class ClockAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // AppWidgetProvider only dispatches widget actions, so time and time zone changes are
        // handled here instead of passing them to super.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
            onTimeSettingsChanged(context);
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            onTimeSettingsChanged(context);
        } else {
            super.onReceive(context, intent);
        }

    }

    /**
     * A listener for changes of the date and time settings on a device.
     * 
     * @param context
     *            the application context
     */
    private void onTimeSettingsChanged(final Context context) {
        Log.w("GlassWidgets", "TIME SETTINGS CHANGED - RE-INITIALIZING CLOCK WIDGETS");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every clock instance shows time, so all of them are updated after a time or time zone
        // change.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockAppWidgetProvider.class));
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Gets called regularly when the AppWidget instance is updated.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        Log.i("GlassWidgets", "UPDATE CLOCK" + Arrays.toString(appWidgetIds));
        // Arrays.toString prints "null" for a null array, so the log line above cannot fail. An
        // empty array still reaches the service.
        if (appWidgetIds == null) {
            Log.i("GlassWidgets", "UPDATE CLOCK ABORTED (no appWidgetIds) ");
            return;
        }
        ClockService.startClockService(context, "dk.cynetia.buch.andersen.glasswidgets.update", appWidgetIds);
    }

    /**
     * Gets called when the AppWidget is first added to the home screen. Note, that it will not be
     * called if an instance or other is already present.
     */
    @Override
    public void onEnabled(final Context context) {
        // Nothing is started here. The first update for a new widget comes through onUpdate.
        Log.i("GlassWidgets", "ENABLE CLOCK");
    }

    /**
     * Gets called every time an AppWidget is removed from the home screen.
     */
    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        Log.i("GlassWidgets", "DELETE CLOCK" + Arrays.toString(appWidgetIds));

        if (appWidgetIds == null) {
            Log.i("GlassWidgets", "DELETE CLOCK ABORTED (no appWidgetIds)");
            return;
        }

        // Removing the widgets is left to the service, with one action for all deleted ids.
        ClockService.startClockService(context, "dk.cynetia.buch.andersen.glasswidgets.remove", appWidgetIds);
    }

    /**
     * Gets called when the last AppWidget is removed from the home screen. Cancels the clock
     * refresh alarm and stops the alarm observer.
     */
    @Override
    public void onDisabled(final Context context) {
        Log.i("GlassWidgets", "DISABLE CLOCK");
        // Cancelling only works if this intent matches the one the refresh alarm was scheduled
        // with, in component and action.
        Intent refreshTimeIntent = new Intent(context, ClockService.class);
        refreshTimeIntent.setAction("dk.cynetia.buch.andersen.glasswidgets.refresh.clock");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmUtility.cancelTimeTickAlarm(context, alarmManager, refreshTimeIntent);
        // The observer is stopped only here, after the last clock instance is gone.
        ClockService.stopObserver();
    }

}
