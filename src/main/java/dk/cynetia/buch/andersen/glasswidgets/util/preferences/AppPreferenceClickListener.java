/*
 * Opens the app picker when an app preference is clicked, starting it through the owning fragment
 * with a fixed request code so the result returns to that fragment's onActivityResult, where the
 * code tells which panel made the request; returning true marks the click as handled.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import android.content.Intent;
import android.preference.Preference;

import dk.cynetia.buch.andersen.glasswidgets.util.apps.AppPickerActivity;

/**
 * OnPreferenceClickListener for selecting an application
 * 
 */
public class AppPreferenceClickListener implements Preference.OnPreferenceClickListener {

    private final AppWidgetPreferenceFragment fragment;
    private int requestCode;

    public AppPreferenceClickListener(AppWidgetPreferenceFragment fragment, int requestCode) {
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // open app picker
        Intent appPickerIntent = new Intent(fragment.getActivity(), AppPickerActivity.class);
        fragment.startActivityForResult(appPickerIntent, requestCode);
        return true;
    }

}
