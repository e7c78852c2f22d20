/*
 * Base for per-widget settings screens: on resume it gets the widget id and shared preferences
 * from the host activity and has the subclass fill its controls, and on stop it has the subclass
 * write them back, then asks the activity to update the widget.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

public abstract class AppWidgetPreferenceFragment extends PreferenceFragment {
	@Override
	public void onResume() {
		super.onResume();
		
		// The cast requires the host to be an AppWidgetPreferenceActivity; any other host throws
		// ClassCastException.
		AppWidgetPreferenceActivity activity = (AppWidgetPreferenceActivity)getActivity();
		int appWidgetId = activity.getAppWidgetId();
		SharedPreferences prefs = activity.getSharedPreferences();
		loadPreferences(appWidgetId, prefs);		
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		AppWidgetPreferenceActivity preferenceActivity = (AppWidgetPreferenceActivity)getActivity();
		int appWidgetId = preferenceActivity.getAppWidgetId();
		SharedPreferences sharedPreferences = preferenceActivity.getSharedPreferences();
		// Saving comes first, so the values are stored before updateWidget is called.
		savePreferences(appWidgetId, sharedPreferences);
		preferenceActivity.updateWidget();
	}
	
	public abstract void loadPreferences(int appWidgetId, SharedPreferences prefs);
	public abstract void savePreferences(int appWidgetId, SharedPreferences prefs);
}
