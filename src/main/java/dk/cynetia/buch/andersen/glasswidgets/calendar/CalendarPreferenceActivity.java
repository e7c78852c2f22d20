/*
 * Per-widget settings screen for the calendar widget. Its headers come from an XML resource, and
 * every value lives in one private preferences file, with each key suffixed by the widget id.
 * Saving sends the init action to CalendarService, and clearPreferences drops a removed widget's
 * keys.
 */
package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;

import com.commonsware.cwac.colormixer.R;

import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppWidgetPreferenceActivity;

import java.util.List;

public class CalendarPreferenceActivity extends AppWidgetPreferenceActivity  {
	
	/**
	 * CalendarService opens the same file by this name, so settings written here are what its
	 * panels and alarms read.
	 */
	public static final String SHARED_PREFERENCES_NAME = CalendarPreferenceActivity.class.getName();
	
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		loadHeadersFromResource(R.xml.calendar_preference_headers, target);
	}
	
	@Override
	public SharedPreferences getSharedPreferences() {
		return getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
	}
	
	@Override
	protected void updateWidget() {
		CalendarService.startCalendarService(this, "dk.cynetia.buch.andersen.glasswidgets.init", appWidgetId);
	}
	
	public static void clearPreferences(Context context, int appWidgetId) {
		// Keys are the base name plus the id, so widget 7's refresh interval is stored under
		// "calendar_preferences_refresh_interval_key7".
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("panels_preferences_left_panel_content_key" + appWidgetId);
		editor.remove("panels_preferences_left_panel_app_key" + appWidgetId);
		editor.remove("panels_preferences_right_panel_content_key" + appWidgetId);
		editor.remove("calendar_preferences_calendars_key" + appWidgetId);
		editor.remove("calendar_preferences_details_key" + appWidgetId);
		editor.remove("calendar_preferences_refresh_interval_key" + appWidgetId);
		editor.remove("calendar_preferences_loading_key" + appWidgetId);
		editor.remove("date_and_time_format_preferences_time_format_key" + appWidgetId);
		editor.remove("date_and_time_format_preferences_date_format_key" + appWidgetId);
		editor.remove("date_and_time_format_preferences_translate_dates_key" + appWidgetId);
		editor.remove("appearance_preferences_background_color_key" + appWidgetId);
		editor.remove("appearance_preferences_text_color_key" + appWidgetId);
		// Any per-widget key not removed above stays in the file after the widget is gone.
		editor.commit();
	}
}
