/*
 * Edits per-widget date and time display settings: the date format, the time format, and whether
 * dates are translated. Loading reads each value from shared preferences under its key constant
 * followed by the widget id, falling back to "DDMMYYYY", "24_hour" and true, and sets the matching
 * control. Saving writes the controls back under the same keys in one commit.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class DateAndTimeFormatPreferenceFragment extends AppWidgetPreferenceFragment {
	public static final String DATE_FORMAT_KEY = "date_and_time_format_preferences_date_format_key";
	public static final String DATE_FORMAT_DEFAULT = "DDMMYYYY";
	public static final String TIME_FORMAT_KEY = "date_and_time_format_preferences_time_format_key";
	public static final String TIME_FORMAT_DEFAULT = "24_hour";
	public static final String TRANSLATE_DATES_KEY = "date_and_time_format_preferences_translate_dates_key";
	public static final boolean TRANSLATE_DATES_DEFAULT = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.date_and_time_format_preferences);      
    }

	@Override
	public void loadPreferences(int appWidgetId, SharedPreferences prefs) {
		// For widget 7 the date format is read from
		// "date_and_time_format_preferences_date_format_key7"; if that key is absent, the list
		// shows "DDMMYYYY".
		String dateFormatValue = prefs.getString(DATE_FORMAT_KEY + appWidgetId, DATE_FORMAT_DEFAULT);
    	ListPreference dateFormatPreference = (ListPreference)findPreference(DATE_FORMAT_KEY);
    	dateFormatPreference.setValue(dateFormatValue);  
    	
    	String timeFormatValue = prefs.getString(TIME_FORMAT_KEY + appWidgetId, TIME_FORMAT_DEFAULT);
    	ListPreference timeFormatPreference = (ListPreference)findPreference(TIME_FORMAT_KEY);
    	timeFormatPreference.setValue(timeFormatValue);
    	
    	// Translation is on by default, so a widget with nothing stored starts with the box
    	// checked.
    	boolean translateDatesValue = prefs.getBoolean(TRANSLATE_DATES_KEY + appWidgetId, TRANSLATE_DATES_DEFAULT);
    	CheckBoxPreference translateDatesPreference = (CheckBoxPreference)findPreference(TRANSLATE_DATES_KEY);
    	translateDatesPreference.setChecked(translateDatesValue);
	}

	@Override
	public void savePreferences(int appWidgetId, SharedPreferences prefs) {
		// All three values go through one editor, so they are written together by the single
		// commit below.
		SharedPreferences.Editor editor = prefs.edit();
		
		// date format
    	ListPreference dateFormatPreference = (ListPreference)findPreference(DATE_FORMAT_KEY);
    	editor.putString(DATE_FORMAT_KEY + appWidgetId, dateFormatPreference.getValue());
    	
    	// time format
    	ListPreference timeFormatPreference = (ListPreference)findPreference(TIME_FORMAT_KEY);
    	editor.putString(TIME_FORMAT_KEY + appWidgetId, timeFormatPreference.getValue());
    	
    	// translate dates
    	CheckBoxPreference translateDatesPreference = (CheckBoxPreference)findPreference(TRANSLATE_DATES_KEY);
    	editor.putBoolean(TRANSLATE_DATES_KEY + appWidgetId, translateDatesPreference.isChecked());
    	
    	// commit blocks until the values are written, so they are stored before the base onStop
    	// calls updateWidget.
    	editor.commit();
	}
}
