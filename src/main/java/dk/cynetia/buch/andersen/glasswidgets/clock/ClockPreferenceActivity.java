/*
 * Keeps the settings of clock widgets in one private preferences file shared by all of them, with
 * every key suffixed by the widget id. The activity builds its headers from XML, and its
 * getSharedPreferences override returns that named file instead of the default one. updateWidget
 * asks ClockService to initialise the widget whose id is held in the inherited appWidgetId, and
 * clearPreferences removes one widget's keys from the same file.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;

import com.commonsware.cwac.colormixer.R;

import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppWidgetPreferenceActivity;

import java.util.List;

/**
 * Maintains the preferences for the clock widgets.
 */
public class ClockPreferenceActivity extends AppWidgetPreferenceActivity {

    /** Name of the shared preference file. */
    public static final String SHARED_PREFERENCES_NAME = ClockPreferenceActivity.class.getName();

    @Override
    public void onBuildHeaders(final List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.clock_preference_headers, target);
    }

    @Override
    protected void updateWidget() {
        // Sends the single id being edited with the init action, unlike the provider, which passes
        // whole id arrays.
        ClockService.startClockService(this, "dk.cynetia.buch.andersen.glasswidgets.init", appWidgetId);
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        // Same name and mode as clearPreferences, so both work on one file.
        return getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Clears the preferences for the given widget id.
     * 
     * @param context
     *            the application context
     * @param appWidgetId
     *            the widget id
     */
    public static void clearPreferences(final Context context, final int appWidgetId) {
        SharedPreferences preferences = context.getSharedPreferences(ClockPreferenceActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Each key is a base name plus the widget id, so widget 7's timezone lives under
        // "clock_preferences_timezone_key7" and other widgets' values are untouched.
        editor.remove("panels_preferences_left_panel_content_key" + appWidgetId);
        editor.remove("panels_preferences_left_panel_app_key" + appWidgetId);
        editor.remove("panels_preferences_right_panel_content_key" + appWidgetId);
        editor.remove("panels_preferences_right_panel_app_key" + appWidgetId);

        editor.remove("clock_preferences_timezone_key" + appWidgetId);
        editor.remove("clock_preferences_geolocation_key" + appWidgetId);
        editor.remove("clock_preferences_location_key" + appWidgetId);
        editor.remove("clock_preferences_temperature_unit_key" + appWidgetId);
        editor.remove("clock_preferences_refresh_interval_key" + appWidgetId);

        editor.remove("date_and_time_format_preferences_time_format_key" + appWidgetId);
        editor.remove("date_and_time_format_preferences_date_format_key" + appWidgetId);
        editor.remove("date_and_time_format_preferences_translate_dates_key" + appWidgetId);

        editor.remove("appearance_preferences_background_color_key" + appWidgetId);
        editor.remove("appearance_preferences_text_color_key" + appWidgetId);

        // commit applies all queued removals together and writes them synchronously before
        // returning.
        editor.commit();
    }
}
