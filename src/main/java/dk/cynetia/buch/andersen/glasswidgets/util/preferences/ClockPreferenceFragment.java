/*
 * Edits per-widget clock and weather settings: a place name or device location, the temperature
 * unit, the weather refresh interval and the time zone. onCreate builds the screen and fills the
 * time-zone list from TimeZoneUtility. It also registers listeners that clear this widget's cached
 * weather through CacheFacade when the location, unit or geolocation setting changes. onResume
 * keeps the widget id in a field, because those listeners run later and need it. Load and save
 * copy each value between the controls and shared preferences, under its key plus the widget id.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeZoneUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;

import java.util.HashMap;
import java.util.List;

public class ClockPreferenceFragment extends AppWidgetPreferenceFragment {
	public static final String LOCATION_KEY = "clock_preferences_location_key";
	public static final String LOCATION_DEFAULT = null;
	public static final String GEOLOCATION_KEY = "clock_preferences_geolocation_key";
	public static final boolean GEOLOCATION_DEFAULT = false;
	public static final String TEMPERATURE_UNIT_KEY = "clock_preferences_temperature_unit_key";
	public static final String TEMPERATURE_UNIT_DEFAULT = "C";
	public static final String WEATHER_REFRESH_INTERVAL_KEY = "clock_preferences_refresh_interval_key";
	public static final String WEATHER_REFRESH_INTERVAL_DEFAULT = "12h";
	public static final String TIMEZONE_KEY = "clock_preferences_timezone_key";
	public static final String TIMEZONE_DEFAULT = "Default";
	
	/**
	 * Set in onResume and read by the listeners registered in onCreate when they clear the weather
	 * cache.
	 */
	private int appWidgetId;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.clock_preferences);
        
        // Register Location change listener to reset cached weather
        final EditTextPreference locationPreference = (EditTextPreference)findPreference(LOCATION_KEY);
        locationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only a real change clears the cache. getText still returns the old text here,
				// because a change listener runs before the preference stores the new value.
				if(!newValue.equals(locationPreference.getText())){
					Log.i("GlassWidgets", "Clear weather cache for appWidgetId: " + appWidgetId);
					CacheFacade.cacheWeather(getActivity(), appWidgetId, null);
				}
				// Returning true lets the preference accept the new value, whether or not the
				// cache was cleared.
				return true;	
			}
		});
        
        // Register unit of temperature change listener to reset cached weather
        final ListPreference unitOfTemperaturePreference = (ListPreference)findPreference(TEMPERATURE_UNIT_KEY);
        unitOfTemperaturePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(!newValue.equals(unitOfTemperaturePreference.getValue())){
					Log.i("GlassWidgets", "Clear weather cache for appWidgetId: " + appWidgetId);
					CacheFacade.cacheWeather(getActivity() , appWidgetId, null);
				}			
				return true;
			}
		});
        
        // Register geolocation change listener to reset cached weather
        Preference geolocationPreference = findPreference(GEOLOCATION_KEY);
        // A click listener is used because it runs on every toggle. The checkbox has already
        // flipped when it runs, so isChecked gives the new state.
        geolocationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean geolocation = ((CheckBoxPreference) preference).isChecked();
				// Either way, the typed location is emptied. The text field is enabled only while
				// geolocation is off.
				locationPreference.setText("");
				locationPreference.setEnabled(!geolocation);
				// always receive a callback when clicking upon a checkbox
				Log.i("GlassWidgets", "Clear weather cache for appWidgetId: " + appWidgetId);
				CacheFacade.cacheWeather(getActivity() , appWidgetId, null);
				return true;				
			}
		});
        
        // Load timezones
        List<HashMap<String, Object>> sortedTimeZones = TimeZoneUtility.getTimeZoneList(getActivity());
        String ids[] = new String[sortedTimeZones.size()];
        String names[] = new String[sortedTimeZones.size()];
        for(int i=0;i<sortedTimeZones.size();i++){
        	HashMap<String, Object> timeZoneMap = sortedTimeZones.get(i);
        	ids[i] = (String)timeZoneMap.get("id");
        	names[i] = (String)timeZoneMap.get("name");
        	String gmt = (String)timeZoneMap.get("gmt");
        	if(gmt != null){
        		names[i] = names[i] + "\n" + gmt;
        	}
        }
    	ListPreference timezonePreference = (ListPreference)findPreference(TIMEZONE_KEY);
    	timezonePreference.setEntries(names);
    	timezonePreference.setEntryValues(ids);
    	// Selects the first zone as a starting value; loadPreferences, run from the base onResume,
    	// then replaces it with the stored value or "Default".
    	timezonePreference.setValueIndex(0);
    }
	
	@Override
	public void onResume() {
		// The base onResume has already loaded the values with the activity's widget id. That same
		// id is kept here for the listeners.
		super.onResume();
		
		// store the appWidgetId for later use
		AppWidgetPreferenceActivity activity = (AppWidgetPreferenceActivity)getActivity();
		appWidgetId = activity.getAppWidgetId();
	}
	
	@Override
	public void loadPreferences(int appWidgetId, SharedPreferences prefs) {
		Log.d("GlassWidgets","load clock and weather fragment");
		boolean geolocation = prefs.getBoolean(GEOLOCATION_KEY + appWidgetId, GEOLOCATION_DEFAULT);
    	CheckBoxPreference geolocationPreference = (CheckBoxPreference)findPreference(GEOLOCATION_KEY);
    	geolocationPreference.setChecked(geolocation);
    	
    	String location = prefs.getString(LOCATION_KEY + appWidgetId, LOCATION_DEFAULT);
    	EditTextPreference locationTextPreference = (EditTextPreference)findPreference(LOCATION_KEY);
    	// A stored location beginning with three commas is shown as an empty text field. Any other
    	// value, null included, is shown as stored.
    	if(location != null && location.startsWith(",,,")){
    		locationTextPreference.setText(null);
    	} else {
    		locationTextPreference.setText(location);
    	}
    	// Matches the click listener's rule: the location field is editable only while geolocation
    	// is off.
    	locationTextPreference.setEnabled(!geolocation);
    	
    	String tempValue = prefs.getString(TEMPERATURE_UNIT_KEY + appWidgetId, TEMPERATURE_UNIT_DEFAULT);
    	ListPreference tempPreference = (ListPreference)findPreference(TEMPERATURE_UNIT_KEY);
    	tempPreference.setValue(tempValue);
    	
    	String refreshIntervalValue = prefs.getString(WEATHER_REFRESH_INTERVAL_KEY + appWidgetId, WEATHER_REFRESH_INTERVAL_DEFAULT);
    	ListPreference refreshIntervalPreference = (ListPreference)findPreference(WEATHER_REFRESH_INTERVAL_KEY);
    	refreshIntervalPreference.setValue(refreshIntervalValue);
    	
    	// A widget with no stored zone gets the value "Default".
    	String timezoneValue = prefs.getString(TIMEZONE_KEY + appWidgetId, TIMEZONE_DEFAULT);
    	ListPreference timezonePreference = (ListPreference)findPreference(TIMEZONE_KEY);
    	timezonePreference.setValue(timezoneValue);
	}

	@Override
	public void savePreferences(int appWidgetId, SharedPreferences prefs) {
		Log.d("GlassWidgets","save clock and weather fragment");
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	// use geolocation
    	CheckBoxPreference geolocationPreference = (CheckBoxPreference)findPreference(GEOLOCATION_KEY);
    	editor.putBoolean(GEOLOCATION_KEY + appWidgetId,geolocationPreference.isChecked());
    	
    	// location name
    	EditTextPreference locationTextPreference = (EditTextPreference)findPreference(LOCATION_KEY);
    	// The text is saved even while the field is disabled for geolocation, so it may be the
    	// empty string set by the click listener.
    	editor.putString(LOCATION_KEY + appWidgetId, locationTextPreference.getText());
    	
    	// unit of temperature
    	ListPreference tempPreference = (ListPreference)findPreference(TEMPERATURE_UNIT_KEY);
    	editor.putString(TEMPERATURE_UNIT_KEY + appWidgetId, tempPreference.getValue());
    	
    	// refresh interval
    	ListPreference refreshIntervalPreference = (ListPreference)findPreference(WEATHER_REFRESH_INTERVAL_KEY);
    	editor.putString(WEATHER_REFRESH_INTERVAL_KEY + appWidgetId, refreshIntervalPreference.getValue());
    	
    	// timezone
    	ListPreference timezonePreference = (ListPreference)findPreference(TIMEZONE_KEY);
    	editor.putString(TIMEZONE_KEY + appWidgetId, timezonePreference.getValue());
    	
        // commit writes synchronously, so all five values are stored before the base onStop calls
        // updateWidget.
        editor.commit();
	}
}
