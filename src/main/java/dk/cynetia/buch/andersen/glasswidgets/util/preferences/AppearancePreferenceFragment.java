/*
 * Edits two colours per widget, background and text, with colour pickers. Values are stored in
 * shared preferences under the key constant followed by the widget id, with resource default
 * colours used when nothing is stored. resetLockedPreferences needs no fragment instance: it sets
 * both colours back to the defaults when the app is not unlocked.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.commonsware.cwac.colormixer.ColorPreference;

import dk.cynetia.buch.andersen.glasswidgets.util.LockUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class AppearancePreferenceFragment extends AppWidgetPreferenceFragment{
	public static final String BACKGROUND_COLOR_KEY = "appearance_preferences_background_color_key";
	public static final String TEXT_COLOR_KEY = "appearance_preferences_text_color_key";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.apperance_preferences);
    }

	@Override
	public void loadPreferences(int appWidgetId, SharedPreferences prefs) {
		// For widget 7 the key is "appearance_preferences_background_color_key7"; if that key is
		// absent, the default background colour resource is used.
		int backgroundColorValue = prefs.getInt(BACKGROUND_COLOR_KEY + appWidgetId, getResources().getColor(R.color.default_background_color));
		ColorPreference backgroundColorPreference = (ColorPreference) findPreference(BACKGROUND_COLOR_KEY);
    	backgroundColorPreference.setColor(backgroundColorValue);
		
		int textColorValue = prefs.getInt(TEXT_COLOR_KEY + appWidgetId, getResources().getColor(R.color.default_text_color));
		ColorPreference textColorPreference = (ColorPreference) findPreference(TEXT_COLOR_KEY);
    	textColorPreference.setColor(textColorValue);
    	
    	// Locking runs after both colours are set; each picker is passed with the locked summary
    	// and its normal summary resource.
    	LockUtility.lockPreference(backgroundColorPreference, R.string.locked_preference_summary, R.string.appearance_preferences_background_color_summary);
    	LockUtility.lockPreference(textColorPreference, R.string.locked_preference_summary, R.string.appearance_preferences_text_color_summary);
	}

	@Override
	public void savePreferences(int appWidgetId, SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		
		ColorPreference backgroundColorPreference = (ColorPreference) findPreference(BACKGROUND_COLOR_KEY);
    	editor.putInt(BACKGROUND_COLOR_KEY + appWidgetId, backgroundColorPreference.getColor());

		ColorPreference textColorPreference = (ColorPreference) findPreference(TEXT_COLOR_KEY);
    	editor.putInt(TEXT_COLOR_KEY + appWidgetId, textColorPreference.getColor());
    	
    	// commit writes synchronously, so both colours are stored before the base onStop calls
    	// updateWidget.
    	editor.commit();
	}

	/**
	 * Does nothing when LockUtility reports the app unlocked; otherwise it overwrites both colours
	 * for this widget with the resource defaults, discarding any chosen colours.
	 */
	public static void resetLockedPreferences(Context context, SharedPreferences prefs, int appWidgetId) {
		if(!LockUtility.isUnlocked(context)){
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt(BACKGROUND_COLOR_KEY + appWidgetId, context.getResources().getColor(R.color.default_background_color));
			edit.putInt(TEXT_COLOR_KEY + appWidgetId, context.getResources().getColor(R.color.default_text_color));
			edit.commit();
		}
	}	
}
