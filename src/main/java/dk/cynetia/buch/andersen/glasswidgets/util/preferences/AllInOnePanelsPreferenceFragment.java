/*
 * Edits and queries the six-panel layout of an all-in-one widget: three rows (top, center,
 * bottom), each with a left and a right panel that has a content choice and an optional launch
 * app. Every stored value is keyed by the panel key with the widget id appended, so one
 * preferences file serves many widgets. The fragment fills its list preferences in
 * loadPreferences, collects app picks from the picker through onActivityResult into an in-memory
 * map, and writes both in savePreferences. The static helpers read the same keys, falling back to
 * the hint defaults, to tell widget code which panels show which content.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Panels preferences for AllInOneWidget
 * 
 */
public class AllInOnePanelsPreferenceFragment extends AppWidgetPreferenceFragment {
	// keys
	public static final String TOP_LEFT_PANEL_CONTENT_KEY = "allinone_panels_preferences_top_left_panel_content_key";
	/**
	 * Each key is stored only with the widget id appended, e.g. the top-left app key for widget 12
	 * is the key string followed by "12"; the bare keys also name the preferences that
	 * findPreference looks up in the XML screen.
	 */
	public static final String TOP_LEFT_PANEL_APP_KEY = "allinone_panels_preferences_top_left_panel_app_key";
	public static final String TOP_RIGHT_PANEL_CONTENT_KEY = "allinone_panels_preferences_top_right_panel_content_key";
	public static final String TOP_RIGHT_PANEL_APP_KEY = "allinone_panels_preferences_top_right_panel_app_key";

	public static final String CENTER_LEFT_PANEL_CONTENT_KEY = "allinone_panels_preferences_center_left_panel_content_key";
	public static final String CENTER_LEFT_PANEL_APP_KEY = "allinone_panels_preferences_center_left_panel_app_key";
	public static final String CENTER_RIGHT_PANEL_CONTENT_KEY = "allinone_panels_preferences_center_right_panel_content_key";
	public static final String CENTER_RIGHT_PANEL_APP_KEY = "allinone_panels_preferences_center_right_panel_app_key";

	public static final String BOTTOM_LEFT_PANEL_CONTENT_KEY = "allinone_panels_preferences_bottom_left_panel_content_key";
	public static final String BOTTOM_LEFT_PANEL_APP_KEY = "allinone_panels_preferences_bottom_left_panel_app_key";
	public static final String BOTTOM_RIGHT_PANEL_CONTENT_KEY = "allinone_panels_preferences_bottom_right_panel_content_key";
	public static final String BOTTOM_RIGHT_PANEL_APP_KEY = "allinone_panels_preferences_bottom_right_panel_app_key";

	// defaults
	public static final String TOP_LEFT_PANEL_CONTENT_DEFAULT = "hint_left_clock";
	/**
	 * No app is preselected for any panel; within this class the app keys are written only after
	 * the picker returns a choice.
	 */
	public static final String TOP_LEFT_PANEL_APP_DEFAULT = null;
	/**
	 * All six content defaults start with "hint", so a widget with no stored layout counts as
	 * all-hint in isHintPanelsVisible, and none of the content-specific checks match until
	 * hideHintPanels or a save replaces them.
	 */
	public static final String TOP_RIGHT_PANEL_CONTENT_DEFAULT = "hint_right_clock";
	public static final String TOP_RIGHT_PANEL_APP_DEFAULT = null;

	public static final String CENTER_LEFT_PANEL_CONTENT_DEFAULT = "hint_left_calendar";
	public static final String CENTER_LEFT_PANEL_APP_DEFAULT = null;
	public static final String CENTER_RIGHT_PANEL_CONTENT_DEFAULT = "hint_right_calendar";
	public static final String CENTER_RIGHT_PANEL_APP_DEFAULT = null;

	public static final String BOTTOM_LEFT_PANEL_CONTENT_DEFAULT = "hint_left_news";
	public static final String BOTTOM_LEFT_PANEL_APP_DEFAULT = null;
	public static final String BOTTOM_RIGHT_PANEL_CONTENT_DEFAULT = "hint_right_news";
	public static final String BOTTOM_RIGHT_PANEL_APP_DEFAULT = null;

	/**
	 * Holds picker results keyed by the bare app key (no widget id) until savePreferences writes
	 * them; entries are only added, so a pick lasts for every later save made by this fragment
	 * instance.
	 */
	private Map<String, String> selectedApps = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The XML must be added before the findPreference calls below, since those lookups return
		// null for keys not yet in the hierarchy and the casts and listener wiring would then
		// fail.
		addPreferencesFromResource(R.xml.all_in_one_panels_preferences);

		ListPreference topLeftPanelContentPreference = (ListPreference) findPreference(TOP_LEFT_PANEL_CONTENT_KEY);
		ListPreference topRightPanelContentPreference = (ListPreference) findPreference(TOP_RIGHT_PANEL_CONTENT_KEY);
		ListPreference centerLeftPanelContentPreference = (ListPreference) findPreference(CENTER_LEFT_PANEL_CONTENT_KEY);
		ListPreference centerRightPanelContentPreference = (ListPreference) findPreference(CENTER_RIGHT_PANEL_CONTENT_KEY);
		ListPreference bottomLeftPanelContentPreference = (ListPreference) findPreference(BOTTOM_LEFT_PANEL_CONTENT_KEY);
		ListPreference bottomRightPanelContentPreference = (ListPreference) findPreference(BOTTOM_RIGHT_PANEL_CONTENT_KEY);
		Preference topLeftPanelAppPreference = findPreference(TOP_LEFT_PANEL_APP_KEY);
		Preference topRightPanelAppPreference = findPreference(TOP_RIGHT_PANEL_APP_KEY);
		Preference centerLeftPanelAppPreference = findPreference(CENTER_LEFT_PANEL_APP_KEY);
		Preference centerRightPanelAppPreference = findPreference(CENTER_RIGHT_PANEL_APP_KEY);
		Preference bottomLeftPanelAppPreference = findPreference(BOTTOM_LEFT_PANEL_APP_KEY);
		Preference bottomRightPanelAppPreference = findPreference(BOTTOM_RIGHT_PANEL_APP_KEY);

		// Each content listener gets its panel's app preference, that panel's app summary string
		// and the other two content preferences of the same column, e.g. top-left gets center-left
		// and bottom-left; right-column listeners likewise get only right-column peers.
		topLeftPanelContentPreference.setOnPreferenceChangeListener(new ContentPreferenceChangeListener(topLeftPanelAppPreference,
				R.string.allinone_panels_preferences_top_left_panel_app_summary, centerLeftPanelContentPreference, bottomLeftPanelContentPreference));
		topRightPanelContentPreference.setOnPreferenceChangeListener(new ContentPreferenceChangeListener(topRightPanelAppPreference,
				R.string.allinone_panels_preferences_top_right_panel_app_summary, centerRightPanelContentPreference, bottomRightPanelContentPreference));
		centerLeftPanelContentPreference.setOnPreferenceChangeListener(new ContentPreferenceChangeListener(centerLeftPanelAppPreference,
				R.string.allinone_panels_preferences_center_left_panel_app_summary, topLeftPanelContentPreference, bottomLeftPanelContentPreference));
		centerRightPanelContentPreference.setOnPreferenceChangeListener(new ContentPreferenceChangeListener(centerRightPanelAppPreference,
				R.string.allinone_panels_preferences_center_right_panel_app_summary, topRightPanelContentPreference, bottomRightPanelContentPreference));
		bottomLeftPanelContentPreference.setOnPreferenceChangeListener(new ContentPreferenceChangeListener(bottomLeftPanelAppPreference,
				R.string.allinone_panels_preferences_bottom_left_panel_app_summary, topLeftPanelContentPreference, centerLeftPanelContentPreference));
		bottomRightPanelContentPreference.setOnPreferenceChangeListener(new ContentPreferenceChangeListener(bottomRightPanelAppPreference,
				R.string.allinone_panels_preferences_bottom_right_panel_app_summary, topRightPanelContentPreference, centerRightPanelContentPreference));

		// Each app preference launches the picker with its own request code, which
		// onActivityResult maps back to the matching app key.
		topLeftPanelAppPreference.setOnPreferenceClickListener(new AppPreferenceClickListener(this, SELECT_TOP_LEFT_PANEL_APP_REQUEST_CODE));
		topRightPanelAppPreference.setOnPreferenceClickListener(new AppPreferenceClickListener(this, SELECT_TOP_RIGHT_PANEL_APP_REQUEST_CODE));
		centerLeftPanelAppPreference.setOnPreferenceClickListener(new AppPreferenceClickListener(this, SELECT_CENTER_LEFT_PANEL_APP_REQUEST_CODE));
		centerRightPanelAppPreference.setOnPreferenceClickListener(new AppPreferenceClickListener(this, SELECT_CENTER_RIGHT_PANEL_APP_REQUEST_CODE));
		bottomLeftPanelAppPreference.setOnPreferenceClickListener(new AppPreferenceClickListener(this, SELECT_BOTTOM_LEFT_PANEL_APP_REQUEST_CODE));
		bottomRightPanelAppPreference.setOnPreferenceClickListener(new AppPreferenceClickListener(this, SELECT_BOTTOM_RIGHT_PANEL_APP_REQUEST_CODE));
	}

	// request codes
	private static final int SELECT_TOP_LEFT_PANEL_APP_REQUEST_CODE = 0;
	/**
	 * Codes 0 to 5 identify which panel's picker returned; they must stay distinct and match the
	 * branches in onActivityResult, e.g. code 3 stores its result under the center-right app key.
	 */
	private static final int SELECT_TOP_RIGHT_PANEL_APP_REQUEST_CODE = 1;
	private static final int SELECT_CENTER_LEFT_PANEL_APP_REQUEST_CODE = 2;
	private static final int SELECT_CENTER_RIGHT_PANEL_APP_REQUEST_CODE = 3;
	private static final int SELECT_BOTTOM_LEFT_PANEL_APP_REQUEST_CODE = 4;
	private static final int SELECT_BOTTOM_RIGHT_PANEL_APP_REQUEST_CODE = 5;

	/**
	 * Cancelled picks and null data are ignored, so an earlier selection for that panel survives a
	 * cancelled second attempt. The chosen intent is kept as its intent-scheme URI string, which
	 * Intent.parseUri can turn back into an Intent. A request code outside 0 to 5 matches no
	 * branch and is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			if (requestCode == SELECT_TOP_LEFT_PANEL_APP_REQUEST_CODE) {
				selectedApps.put(TOP_LEFT_PANEL_APP_KEY, data.toUri(Intent.URI_INTENT_SCHEME));
			} else if (requestCode == SELECT_TOP_RIGHT_PANEL_APP_REQUEST_CODE) {
				selectedApps.put(TOP_RIGHT_PANEL_APP_KEY, data.toUri(Intent.URI_INTENT_SCHEME));
			} else if (requestCode == SELECT_CENTER_LEFT_PANEL_APP_REQUEST_CODE) {
				selectedApps.put(CENTER_LEFT_PANEL_APP_KEY, data.toUri(Intent.URI_INTENT_SCHEME));
			} else if (requestCode == SELECT_CENTER_RIGHT_PANEL_APP_REQUEST_CODE) {
				selectedApps.put(CENTER_RIGHT_PANEL_APP_KEY, data.toUri(Intent.URI_INTENT_SCHEME));
			} else if (requestCode == SELECT_BOTTOM_LEFT_PANEL_APP_REQUEST_CODE) {
				selectedApps.put(BOTTOM_LEFT_PANEL_APP_KEY, data.toUri(Intent.URI_INTENT_SCHEME));
			} else if (requestCode == SELECT_BOTTOM_RIGHT_PANEL_APP_REQUEST_CODE) {
				selectedApps.put(BOTTOM_RIGHT_PANEL_APP_KEY, data.toUri(Intent.URI_INTENT_SCHEME));
			}
		}
	}

	/**
	 * Pushes each panel's stored content choice, or its hint default, into the list preferences;
	 * app choices stay in storage and are not read into selectedApps here.
	 */
	@Override
	public void loadPreferences(int appWidgetId, SharedPreferences prefs) {
		Log.d("GlassWidgets", "load all in one panels fragment");
		loadPanelConfiguration(appWidgetId, prefs, TOP_LEFT_PANEL_CONTENT_KEY, TOP_LEFT_PANEL_CONTENT_DEFAULT, TOP_LEFT_PANEL_APP_KEY);
		loadPanelConfiguration(appWidgetId, prefs, TOP_RIGHT_PANEL_CONTENT_KEY, TOP_RIGHT_PANEL_CONTENT_DEFAULT, TOP_RIGHT_PANEL_APP_KEY);
		loadPanelConfiguration(appWidgetId, prefs, CENTER_LEFT_PANEL_CONTENT_KEY, CENTER_LEFT_PANEL_CONTENT_DEFAULT, CENTER_LEFT_PANEL_APP_KEY);
		loadPanelConfiguration(appWidgetId, prefs, CENTER_RIGHT_PANEL_CONTENT_KEY, CENTER_RIGHT_PANEL_CONTENT_DEFAULT, CENTER_RIGHT_PANEL_APP_KEY);
		loadPanelConfiguration(appWidgetId, prefs, BOTTOM_LEFT_PANEL_CONTENT_KEY, BOTTOM_LEFT_PANEL_CONTENT_DEFAULT, BOTTOM_LEFT_PANEL_APP_KEY);
		loadPanelConfiguration(appWidgetId, prefs, BOTTOM_RIGHT_PANEL_CONTENT_KEY, BOTTOM_RIGHT_PANEL_CONTENT_DEFAULT, BOTTOM_RIGHT_PANEL_APP_KEY);
	}

	/**
	 * All six panels go through one editor and a single synchronous commit, so the whole layout is
	 * written as one batch.
	 */
	@Override
	public void savePreferences(int appWidgetId, SharedPreferences prefs) {
		Log.d("GlassWidgets", "save all in one panels fragment");
		Editor editor = prefs.edit();
		savePanelConfiguration(appWidgetId, editor, TOP_LEFT_PANEL_CONTENT_KEY, TOP_LEFT_PANEL_APP_KEY);
		savePanelConfiguration(appWidgetId, editor, TOP_RIGHT_PANEL_CONTENT_KEY, TOP_RIGHT_PANEL_APP_KEY);
		savePanelConfiguration(appWidgetId, editor, CENTER_LEFT_PANEL_CONTENT_KEY, CENTER_LEFT_PANEL_APP_KEY);
		savePanelConfiguration(appWidgetId, editor, CENTER_RIGHT_PANEL_CONTENT_KEY, CENTER_RIGHT_PANEL_APP_KEY);
		savePanelConfiguration(appWidgetId, editor, BOTTOM_LEFT_PANEL_CONTENT_KEY, BOTTOM_LEFT_PANEL_APP_KEY);
		savePanelConfiguration(appWidgetId, editor, BOTTOM_RIGHT_PANEL_CONTENT_KEY, BOTTOM_RIGHT_PANEL_APP_KEY);
		editor.commit();
	}

	/**
	 * Reads contentKey plus appWidgetId, e.g. widget 5 reads the top-left content under the key
	 * ending in "5", and uses the given default when nothing is stored.
	 */
	private void loadPanelConfiguration(int appWidgetId, SharedPreferences prefs, String contentKey, String defaultContentValue, String appKey) {
		String contentValue = prefs.getString(contentKey + appWidgetId, defaultContentValue);
		if (contentValue != null) {
			ListPreference contentPreference = (ListPreference) findPreference(contentKey);
			contentPreference.setValue(contentValue);
			// Calendar events, news items and hidden panels disable the panel's app picker; any
			// other value leaves its enabled state as it already is.
			if (contentValue.equals("calendar_events") || contentValue.equals("news_items") || contentValue.equals("hide")) {
				findPreference(appKey).setEnabled(false);
			}
		}
	}

	/**
	 * The list value is written on every save; the app key is written only when a pick arrived
	 * during this fragment's life, otherwise the app already stored for the panel stays untouched.
	 */
	private void savePanelConfiguration(int appWidgetId, Editor editor, String contentKey, String appKey) {
		ListPreference contentPreference = (ListPreference) findPreference(contentKey);
		editor.putString(contentKey + appWidgetId, contentPreference.getValue());
		String selectedApp = selectedApps.get(appKey);
		if (selectedApp != null) {
			editor.putString(appKey + appWidgetId, selectedApp);
		}
	}

	/**
	 * Scans only the right column, top to bottom, and returns the list view of the first panel set
	 * to calendar events, or -1 if none is; e.g. top "clock", center "calendar_events", bottom
	 * "calendar_events" gives R.id.center_list. Missing values fall back to the hint defaults,
	 * which never match.
	 */
	public static int getCalendarListViewId(SharedPreferences prefs, int appWidgetId) {
		String topRightPanelContent = prefs.getString(TOP_RIGHT_PANEL_CONTENT_KEY + appWidgetId, TOP_RIGHT_PANEL_CONTENT_DEFAULT);
		String centerRightPanelContent = prefs.getString(CENTER_RIGHT_PANEL_CONTENT_KEY + appWidgetId, CENTER_RIGHT_PANEL_CONTENT_DEFAULT);
		String bottomRightPanelContent = prefs.getString(BOTTOM_RIGHT_PANEL_CONTENT_KEY + appWidgetId, BOTTOM_RIGHT_PANEL_CONTENT_DEFAULT);
		return topRightPanelContent.equals("calendar_events") ? R.id.top_list : (centerRightPanelContent.equals("calendar_events") ? R.id.center_list
				: (bottomRightPanelContent.equals("calendar_events") ? R.id.bottom_list : -1));
	}

	/**
	 * Same top-to-bottom scan of the right column as getCalendarListViewId, matching "news_items";
	 * with the layout written by hideHintPanels this returns R.id.bottom_list.
	 */
	public static int getNewsListViewId(SharedPreferences prefs, int appWidgetId) {
		String topRightPanelContent = prefs.getString(TOP_RIGHT_PANEL_CONTENT_KEY + appWidgetId, TOP_RIGHT_PANEL_CONTENT_DEFAULT);
		String centerRightPanelContent = prefs.getString(CENTER_RIGHT_PANEL_CONTENT_KEY + appWidgetId, CENTER_RIGHT_PANEL_CONTENT_DEFAULT);
		String bottomRightPanelContent = prefs.getString(BOTTOM_RIGHT_PANEL_CONTENT_KEY + appWidgetId, BOTTOM_RIGHT_PANEL_CONTENT_DEFAULT);
		return topRightPanelContent.equals("news_items") ? R.id.top_list : (centerRightPanelContent.equals("news_items") ? R.id.center_list
				: (bottomRightPanelContent.equals("news_items") ? R.id.bottom_list : -1));
	}

	/**
	 * Weather counts as shown when any left panel is "weather" or any right panel is "forecast";
	 * the two values belong to opposite columns, so a right-hand "weather" or a left-hand
	 * "forecast" does not count.
	 */
	public static boolean isWeatherPanelsVisible(SharedPreferences prefs, int appWidgetId) {
		String topLeftPanelContent = prefs.getString(TOP_LEFT_PANEL_CONTENT_KEY + appWidgetId, TOP_LEFT_PANEL_CONTENT_DEFAULT);
		String topRightPanelContent = prefs.getString(TOP_RIGHT_PANEL_CONTENT_KEY + appWidgetId, TOP_RIGHT_PANEL_CONTENT_DEFAULT);
		String centerLeftPanelContent = prefs.getString(CENTER_LEFT_PANEL_CONTENT_KEY + appWidgetId, CENTER_LEFT_PANEL_CONTENT_DEFAULT);
		String centerRightPanelContent = prefs.getString(CENTER_RIGHT_PANEL_CONTENT_KEY + appWidgetId, CENTER_RIGHT_PANEL_CONTENT_DEFAULT);
		String bottomLeftPanelContent = prefs.getString(BOTTOM_LEFT_PANEL_CONTENT_KEY + appWidgetId, BOTTOM_LEFT_PANEL_CONTENT_DEFAULT);
		String bottomRightPanelContent = prefs.getString(BOTTOM_RIGHT_PANEL_CONTENT_KEY + appWidgetId, BOTTOM_RIGHT_PANEL_CONTENT_DEFAULT);

		return topLeftPanelContent.equals("weather") || topRightPanelContent.equals("forecast") || centerLeftPanelContent.equals("weather")
				|| centerRightPanelContent.equals("forecast") || bottomLeftPanelContent.equals("weather") || bottomRightPanelContent.equals("forecast");
	}

	/**
	 * Row-level form of the weather check; both arguments must be non-null because equals is
	 * called on them.
	 */
	public static boolean isWeatherInPanel(String leftPanelContent, String rightPanelContent) {
		return leftPanelContent.equals("weather") || rightPanelContent.equals("forecast");
	}

	/**
	 * Only the right column is checked for "clock".
	 */
	public static boolean isTimePanelsVisible(SharedPreferences prefs, int appWidgetId) {
		String topRightPanelContent = prefs.getString(TOP_RIGHT_PANEL_CONTENT_KEY + appWidgetId, TOP_RIGHT_PANEL_CONTENT_DEFAULT);
		String centerRightPanelContent = prefs.getString(CENTER_RIGHT_PANEL_CONTENT_KEY + appWidgetId, CENTER_RIGHT_PANEL_CONTENT_DEFAULT);
		String bottomRightPanelContent = prefs.getString(BOTTOM_RIGHT_PANEL_CONTENT_KEY + appWidgetId, BOTTOM_RIGHT_PANEL_CONTENT_DEFAULT);

		return topRightPanelContent.equals("clock") || centerRightPanelContent.equals("clock") || bottomRightPanelContent.equals("clock");
	}

	/**
	 * Only the left column is checked for "date".
	 */
	public static boolean isDatePanelsVisible(SharedPreferences prefs, int appWidgetId) {
		String topLeftPanelContent = prefs.getString(TOP_LEFT_PANEL_CONTENT_KEY + appWidgetId, TOP_LEFT_PANEL_CONTENT_DEFAULT);
		String centerLeftPanelContent = prefs.getString(CENTER_LEFT_PANEL_CONTENT_KEY + appWidgetId, CENTER_LEFT_PANEL_CONTENT_DEFAULT);
		String bottomLeftPanelContent = prefs.getString(BOTTOM_LEFT_PANEL_CONTENT_KEY + appWidgetId, BOTTOM_LEFT_PANEL_CONTENT_DEFAULT);

		return topLeftPanelContent.equals("date") || centerLeftPanelContent.equals("date") || bottomLeftPanelContent.equals("date");
	}

	/**
	 * True whenever some right-column panel holds calendar events, since getCalendarListViewId
	 * returns -1 only when none does.
	 */
	public static boolean isCalendarPanelsVisible(SharedPreferences prefs, int appWidgetId) {
		return getCalendarListViewId(prefs, appWidgetId) != -1;
	}

	/**
	 * Calendar content is recognised only on the right side; the argument must be non-null.
	 */
	public static boolean isCalendarInPanel(String rightPanelContent) {
		return rightPanelContent.equals("calendar_events");
	}

	public static boolean isNewsPanelsVisible(SharedPreferences prefs, int appWidgetId) {
		return getNewsListViewId(prefs, appWidgetId) != -1;
	}

	/**
	 * News content is recognised only on the right side; the argument must be non-null.
	 */
	public static boolean isNewsInPanel(String rightPanelContent) {
		return rightPanelContent.equals("news_items");
	}

	/**
	 * True only while every one of the six panels still holds a value starting with "hint", stored
	 * or default; a single real choice such as "clock" on top-right makes it false.
	 */
	public static boolean isHintPanelsVisible(SharedPreferences prefs, int appWidgetId) {
		String topLeftPanelContent = prefs.getString(TOP_LEFT_PANEL_CONTENT_KEY + appWidgetId, TOP_LEFT_PANEL_CONTENT_DEFAULT);
		String topRightPanelContent = prefs.getString(TOP_RIGHT_PANEL_CONTENT_KEY + appWidgetId, TOP_RIGHT_PANEL_CONTENT_DEFAULT);
		String centerLeftPanelContent = prefs.getString(CENTER_LEFT_PANEL_CONTENT_KEY + appWidgetId, CENTER_LEFT_PANEL_CONTENT_DEFAULT);
		String centerRightPanelContent = prefs.getString(CENTER_RIGHT_PANEL_CONTENT_KEY + appWidgetId, CENTER_RIGHT_PANEL_CONTENT_DEFAULT);
		String bottomLeftPanelContent = prefs.getString(BOTTOM_LEFT_PANEL_CONTENT_KEY + appWidgetId, BOTTOM_LEFT_PANEL_CONTENT_DEFAULT);
		String bottomRightPanelContent = prefs.getString(BOTTOM_RIGHT_PANEL_CONTENT_KEY + appWidgetId, BOTTOM_RIGHT_PANEL_CONTENT_DEFAULT);

		return topLeftPanelContent.startsWith("hint") && topRightPanelContent.startsWith("hint")
				&& centerLeftPanelContent.startsWith("hint") && centerRightPanelContent.startsWith("hint")
				&& bottomLeftPanelContent.startsWith("hint") && bottomRightPanelContent.startsWith("hint");
	}

	/**
	 * Replaces every panel's content with a fixed layout for this widget and commits at once,
	 * leaving app keys untouched. Afterwards isHintPanelsVisible is false, getCalendarListViewId
	 * gives R.id.center_list, getNewsListViewId gives R.id.bottom_list, and the weather, time and
	 * date checks are all true.
	 */
	public static void hideHintPanels(SharedPreferences prefs, int appWidgetId) {
		Editor editor = prefs.edit();
		editor.putString(TOP_LEFT_PANEL_CONTENT_KEY + appWidgetId, "weather");
		editor.putString(TOP_RIGHT_PANEL_CONTENT_KEY + appWidgetId, "clock");
		editor.putString(CENTER_LEFT_PANEL_CONTENT_KEY + appWidgetId, "date");
		editor.putString(CENTER_RIGHT_PANEL_CONTENT_KEY + appWidgetId, "calendar_events");
		editor.putString(BOTTOM_LEFT_PANEL_CONTENT_KEY + appWidgetId, "label");
		editor.putString(BOTTOM_RIGHT_PANEL_CONTENT_KEY + appWidgetId, "news_items");
		editor.commit();
	}

}
