/*
 * Edits per-widget calendar settings: which calendars to show, the detail level and the refresh
 * interval. Loading first asks CalendarAPI for the device calendars and fills the multi-select
 * list with their names and ids. When there are none, it disables the list and shows an error
 * summary instead. The list's enabled state then decides whether a selection is read on load and
 * what is written on save. The other two lists are stored as plain strings under their key plus
 * the widget id, with fixed defaults.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.AvailableCalendars;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarAPI;

public class CalendarPreferenceFragment extends AppWidgetPreferenceFragment {
	public static final String CALENDARS_KEY = "calendar_preferences_calendars_key";
	public static final String DETAILS_KEY = "calendar_preferences_details_key";
	public static final String DETAILS_DEFAULT = "compact";
	public static final String REFRESH_INTERVAL_KEY = "calendar_preferences_refresh_interval_key";
	public static final String REFRESH_INTERVAL_DEFAULT = "24h";
	public static final String IS_LOADING_KEY = "calendar_preferences_loading_key";
	public static final boolean IS_LOADING_DEFAULT = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.calendar_preferences);        
    }
	
	@Override
	public void loadPreferences(int appWidgetId, SharedPreferences prefs) {	
		Log.d("GlassWidgets","load calendar fragment");
		// Calendars are fetched on every resume, so the list shows calendars added or removed
		// since the screen was last shown.
		AvailableCalendars calendars = CalendarAPI.getInstance().fetchCalendars(getActivity());
    	if (calendars == null || calendars.isEmpty()){
    		ListPreference calendarsPreference = (ListPreference)findPreference(CALENDARS_KEY);
    		calendarsPreference.setSummary(R.string.calendar_error_select_calendars_not_supprted);
    		calendarsPreference.setEnabled(false);
    	} else {    		
    		ListPreference calendarsPreference = (ListPreference)findPreference(CALENDARS_KEY);
    		calendarsPreference.setEntries(calendars.getCalendarNames());
    		calendarsPreference.setEntryValues(calendars.getCalendarIds());
    		calendarsPreference.setEnabled(true);
    	}
		
    	ListPreference calendarsPreference = (ListPreference)findPreference(CALENDARS_KEY);
    	// Enabled is only set in the branch where calendars is non-null and non-empty, so
    	// calendars can be used safely inside this block.
    	if(calendarsPreference.isEnabled()){
    		String calendarsValue = prefs.getString(CALENDARS_KEY + appWidgetId, null);
    		Log.d("Glasswidgets", "loaded calendars value " + calendarsValue);
    		// A widget with no stored selection starts with every available calendar chosen, using
    		// ListPreferenceMultiSelect's encoding of all the ids.
    		if(calendarsValue == null){
	    		calendarsValue = ListPreferenceMultiSelect.encodeStoredValueForAllEntries(calendars.getCalendarIds());
    		}
	    	calendarsPreference.setValue(calendarsValue);
    	}
    	
    	// With nothing stored, the detail level defaults to "compact" and the refresh interval to
    	// "24h".
    	String detailsValue = prefs.getString(DETAILS_KEY + appWidgetId, DETAILS_DEFAULT);
    	ListPreference detailsPreference = (ListPreference)findPreference(DETAILS_KEY);
    	detailsPreference.setValue(detailsValue);
    	
    	String refreshIntervalValue = prefs.getString(REFRESH_INTERVAL_KEY + appWidgetId, REFRESH_INTERVAL_DEFAULT);
    	ListPreference refreshIntervalPreference = (ListPreference)findPreference(REFRESH_INTERVAL_KEY);
    	refreshIntervalPreference.setValue(refreshIntervalValue);
	}

	@Override
	public void savePreferences(int appWidgetId, SharedPreferences prefs) {
		Log.d("GlassWidgets","save calendar fragment");
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	// calendars
    	ListPreference calendarsPreference = (ListPreference)findPreference(CALENDARS_KEY);
    	// When the list is disabled, null is written, and SharedPreferences treats that as
    	// removing the key. The next load that finds calendars then falls back to selecting all of
    	// them.
    	if(calendarsPreference.isEnabled()){
    		Log.d("Glasswidgets", "saved calendars value " + calendarsPreference.getValue());
			editor.putString(CALENDARS_KEY + appWidgetId,calendarsPreference.getValue());
    	} else {
    		Log.d("Glasswidgets", "saved calendars value: empty/disabled");
    		editor.putString(CALENDARS_KEY + appWidgetId, null);
    	}
    	
    	// details
    	ListPreference detailsPreference = (ListPreference)findPreference(DETAILS_KEY);
    	editor.putString(DETAILS_KEY + appWidgetId, detailsPreference.getValue());
    	
    	// refresh interval
    	ListPreference refreshIntervalPreference = (ListPreference)findPreference(REFRESH_INTERVAL_KEY);
    	editor.putString(REFRESH_INTERVAL_KEY + appWidgetId, refreshIntervalPreference.getValue());

        editor.commit();
	}
}
