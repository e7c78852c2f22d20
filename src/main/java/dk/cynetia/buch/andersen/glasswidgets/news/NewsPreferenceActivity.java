/*
 * Preference screen for a single news widget, built from a header resource and backed by a private
 * SharedPreferences file named after this class. Settings are stored under keys with the widget id
 * appended, so one file holds the settings of all news widgets, and clearPreferences removes one
 * id's keys. When the base activity asks for a widget update, the service is started with the init
 * action for the current appWidgetId.
 */
package dk.cynetia.buch.andersen.glasswidgets.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;

import com.commonsware.cwac.colormixer.R;

import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppWidgetPreferenceActivity;

import java.util.List;

public class NewsPreferenceActivity extends AppWidgetPreferenceActivity {

	/**
	 * NewsService opens the file under this same name, so renaming it would make the screen and
	 * the service read different files.
	 */
	public final static String SHARED_PREFERENCES_NAME = NewsPreferenceActivity.class.getName();

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		loadHeadersFromResource(R.xml.news_preference_headers, target);
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		// Overrides the default preference source so the screen reads and writes the same file as
		// NewsService and clearPreferences.
		return getSharedPreferences(NewsPreferenceActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	@Override
	protected void updateWidget() {
		// The init action makes the service hide hint panels, re-register alarms, redraw and then
		// queue a news refresh.
		NewsService.startNewsService(this, "dk.cynetia.buch.andersen.glasswidgets.init", appWidgetId);
	}

	/**
	 * Clear the shared preferences.
	 */
	public static void clearPreferences(Context context, int appWidgetId) {
		SharedPreferences preferences = context.getSharedPreferences(NewsPreferenceActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		// Each key is a preference name followed by the widget id, e.g. id 42 gives
		// news_preferences_refresh_interval_key42; any key not listed here stays in the file after
		// the widget is removed.
		editor.remove("panels_preferences_left_panel_content_key" + appWidgetId);
		editor.remove("panels_preferences_left_panel_app_key" + appWidgetId);
		editor.remove("panels_preferences_right_panel_content_key" + appWidgetId);
		editor.remove("news_preferences_news_feeds_key" + appWidgetId);
		editor.remove("news_preferences_details_key" + appWidgetId);
		editor.remove("news_preferences_refresh_interval_key" + appWidgetId);
		editor.remove("news_preferences_auto_scroll_interval_key" + appWidgetId);
		editor.remove("news_preferences_loading_key" + appWidgetId);
		editor.remove("appearance_preferences_background_color_key" + appWidgetId);
		editor.remove("appearance_preferences_text_color_key" + appWidgetId);

		// commit writes synchronously, so these keys are gone before onRemoveWidget goes on to
		// cancel the alarms.
		editor.commit();
	}

}
