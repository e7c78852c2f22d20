/*
 * Supplies the settings screens for an all-in-one widget instance and the preference storage
 * shared with the view and the service. All settings live in one private SharedPreferences file
 * named after this class. Each key is suffixed with the widget id, so several instances can
 * coexist in that file. updateWidget overrides the base activity's hook and asks the service to
 * re-initialize the instance. clearPreferences deletes one instance's keys.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;

import com.commonsware.cwac.colormixer.R;

import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppWidgetPreferenceActivity;

import java.util.List;

public class AllInOnePreferenceActivity extends AppWidgetPreferenceActivity {

    /**
     * Other classes use this constant to reach the same file; AllInOneView uses it, for example.
     */
    public static final String SHARED_PREFERENCES_NAME = AllInOnePreferenceActivity.class.getName();

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.all_in_one_preference_headers, target);
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        // Always returns the named shared file, so the screens read and write the same storage
        // that AllInOneView reads.
        return getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * Sends the init action with this activity's appWidgetId, so the service rebuilds that one
     * instance from the new settings.
     */
    @Override
    protected void updateWidget() {
        // Update widget
        AllInOneService.startAllInOneService(this, "dk.cynetia.buch.andersen.glasswidgets.init", appWidgetId);
    }

    /**
     * Reads this widget's stored feed definition and falls back to the default string resource
     * when nothing is stored. It returns the label that NewsFeed derives from that definition.
     */
    public static String getNewsFeedLabel(Context context, SharedPreferences prefs, int appWidgetId) {

        String newsFeedDefintion = prefs.getString("news_preferences_news_feeds_key" + appWidgetId, context.getString(R.string.news_feed_picker_default));

        NewsFeed feed = new NewsFeed(newsFeedDefintion);

        return feed.getLabel();
    }

    /**
     * Removes all preferences for all-in-one widget specified by appWidgetId.
     *
     * @param context
     * @param appWidgetId
     */
    public static void clearPreferences(Context context, int appWidgetId) {

        // Only the keys listed below are removed; any other key for this widget stays in the file.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // Remove panel preferences
        for (String row : new String[] { "top", "center", "bottom" }) {
            // Builds 3 × 4 = 12 keys. For example, row "top", suffix "_left_panel_app_key" and id
            // 7 give "allinone_panels_preferences_top_left_panel_app_key7", the same form
            // AllInOneView reads.
            for (String panel : new String[] { "_left_panel_content_key", "_left_panel_app_key", "_right_panel_content_key", "_right_panel_app_key" }) {
                editor.remove("allinone_panels_preferences_" + row + panel + appWidgetId);
            }
        }

        // Clock settings for this instance: time zone, location, temperature unit and refresh
        // interval.
        editor.remove("clock_preferences_timezone_key" + appWidgetId);
        editor.remove("clock_preferences_geolocation_key" + appWidgetId);
        editor.remove("clock_preferences_location_key" + appWidgetId);
        editor.remove("clock_preferences_temperature_unit_key" + appWidgetId);
        editor.remove("clock_preferences_refresh_interval_key" + appWidgetId);

        // Keys without the "allinone_" prefix are removed here as well.
        editor.remove("panels_preferences_left_panel_content_key" + appWidgetId);
        editor.remove("panels_preferences_left_panel_app_key" + appWidgetId);
        editor.remove("panels_preferences_right_panel_content_key" + appWidgetId);
        editor.remove("calendar_preferences_calendars_key" + appWidgetId);
        editor.remove("calendar_preferences_details_key" + appWidgetId);
        editor.remove("calendar_preferences_refresh_interval_key" + appWidgetId);
        // Loading flags are stored per widget like the other keys. AllInOneView's list
        // notifications write booleans under keys built the same way: a key plus the widget id.
        editor.remove("calendar_preferences_loading_key" + appWidgetId);

        editor.remove("news_preferences_news_feeds_key" + appWidgetId);
        editor.remove("news_preferences_details_key" + appWidgetId);
        editor.remove("news_preferences_refresh_interval_key" + appWidgetId);
        editor.remove("news_preferences_auto_scroll_interval_key" + appWidgetId);
        editor.remove("news_preferences_loading_key" + appWidgetId);

        // Remove general preferences
        editor.remove("date_and_time_format_preferences_time_format_key" + appWidgetId);
        editor.remove("date_and_time_format_preferences_date_format_key" + appWidgetId);
        editor.remove("date_and_time_format_preferences_translate_dates_key" + appWidgetId);

        editor.remove("appearance_preferences_background_color_key" + appWidgetId);
        editor.remove("appearance_preferences_text_color_key" + appWidgetId);

        // commit writes synchronously, so all removals have taken effect together when the method
        // returns.
        editor.commit();
    }
}
