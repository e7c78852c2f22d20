/*
 * Shows a fixed acknowledgements screen inflated from an XML resource; since it holds no
 * per-widget settings, its load and save hooks do nothing for any widget id or preferences object
 * they are given.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

/**
 * Acknowledgements
 * 
 */
public class AcknowledgementPreferenceFragment extends AppWidgetPreferenceFragment {
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.acknowledgements_preferences);
    }

    
    @Override
    public void loadPreferences(int appWidgetId, SharedPreferences prefs) {
        // nothing to load
    }

    @Override
    public void savePreferences(int appWidgetId, SharedPreferences prefs) {
        // nothing to save
    }
    
}
