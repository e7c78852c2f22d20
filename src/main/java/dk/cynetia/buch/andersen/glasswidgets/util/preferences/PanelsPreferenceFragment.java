/*
 * Backs the settings for the left and right panels of the clock, calendar and news widgets: what
 * each panel shows, plus an app chosen for it. onCreate picks the content choices from the type of
 * the hosting activity and wires listeners; app picks return through onActivityResult as intent
 * URI strings held in fields until savePreferences writes them. All keys get the widget id
 * appended, so widget 3's left content is stored under
 * "panels_preferences_left_panel_content_key3". The static helpers read those stored content
 * values to decide which panels are visible, and hideHintPanels swaps hint content for fixed
 * content chosen by the service type.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarService;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockService;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsService;
import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class PanelsPreferenceFragment extends AppWidgetPreferenceFragment {
   public static final String LEFT_PANEL_CONTENT_KEY =
         "panels_preferences_left_panel_content_key";
   public static final String LEFT_PANEL_APP_KEY =
         "panels_preferences_left_panel_app_key";
   public static final String RIGHT_PANEL_CONTENT_KEY =
         "panels_preferences_right_panel_content_key";
   public static final String RIGHT_PANEL_APP_KEY =
         "panels_preferences_right_panel_app_key";

   /**
    * A null default means no app is stored for that panel.
    */
   public static final String LEFT_PANEL_APP_DEFAULT = null;
   public static final String RIGHT_PANEL_APP_DEFAULT = null;

   /**
    * Separate codes let onActivityResult tell which panel's app picker replied.
    */
   private static final int SELECT_LEFT_PANEL_APP_REQUEST_CODE = 0;
   private static final int SELECT_RIGHT_PANEL_APP_REQUEST_CODE = 1;
   /**
    * These hint values all begin with "hint", the prefix isHintPanelsVisible tests for.
    */
   public static final String CLOCK_LEFT_PANEL_CONTENT_DEFAULT =
         "hint_left_clock";
   public static final String CLOCK_RIGHT_PANEL_CONTENT_DEFAULT =
         "hint_right_clock";
   public static final String CALENDAR_LEFT_PANEL_CONTENT_DEFAULT =
         "hint_left_calendar";
   public static final String CALENDAR_RIGHT_PANEL_CONTENT_DEFAULT =
         "hint_right_calendar";
   public static final String NEWS_LEFT_PANEL_CONTENT_DEFAULT =
         "hint_left_news";
   public static final String NEWS_RIGHT_PANEL_CONTENT_DEFAULT =
         "hint_right_news";

   /**
    * Set only by onActivityResult; null means no app was picked on this screen, so save keeps
    * whatever app was stored before.
    */
   private String selectedLeftPanelApp = null;
   private String selectedRightPanelApp = null;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.panels_preferences);

      /* Initialize widget-dependent options */
      Activity activity = getActivity();
      ListPreference leftPanelContentPreference =
            (ListPreference) findPreference(LEFT_PANEL_CONTENT_KEY);
      ListPreference rightPanelContentPreference =
            (ListPreference) findPreference(RIGHT_PANEL_CONTENT_KEY);
      Preference leftPanelAppPreference = findPreference(LEFT_PANEL_APP_KEY);
      Preference rightPanelAppPreference = findPreference(RIGHT_PANEL_APP_KEY);
      // The entry arrays depend on which widget's settings activity hosts this fragment; the
      // calendar and news branches also disable the right panel's app row.
      if (activity instanceof ClockPreferenceActivity) {
         leftPanelContentPreference.setEntries(R.array.clock_left_panel_content_entries);
         leftPanelContentPreference.setEntryValues(R.array.clock_left_panel_content_values);
         rightPanelContentPreference.setEntries(R.array.clock_right_panel_content_entries);
         rightPanelContentPreference.setEntryValues(R.array.clock_right_panel_content_values);
      } else if (activity instanceof CalendarPreferenceActivity) {
         leftPanelContentPreference.setEntries(R.array.calendar_left_panel_content_entries);
         leftPanelContentPreference.setEntryValues(R.array.calendar_left_panel_content_values);
         rightPanelContentPreference.setEntries(R.array.calendar_right_panel_content_entries);
         rightPanelContentPreference.setEntryValues(R.array.calendar_right_panel_content_values);
         rightPanelAppPreference.setEnabled(false);
      } else if (activity instanceof NewsPreferenceActivity) {
         leftPanelContentPreference.setEntries(R.array.news_left_panel_content_entries);
         leftPanelContentPreference.setEntryValues(R.array.news_left_panel_content_values);
         rightPanelContentPreference.setEntries(R.array.news_right_panel_content_entries);
         rightPanelContentPreference.setEntryValues(R.array.news_right_panel_content_values);
         rightPanelAppPreference.setEnabled(false);
      } else {
         // For an unknown host, both lists are emptied and set to "NONE", which matches none of
         // the content values that the visibility helpers test.
         Log.e("GlassWidgets", "ERROR: Cannot initialize panel options. Unknown preference activity:"+activity);
         leftPanelContentPreference.setEntries(R.array.empty_list);
         leftPanelContentPreference.setEntryValues(R.array.empty_list_values);
         rightPanelContentPreference.setEntries(R.array.empty_list);
         rightPanelContentPreference.setEntryValues(R.array.empty_list_values);

         leftPanelContentPreference.setValue("NONE");
         rightPanelContentPreference.setValue("NONE");
      }

      /* Add listeners */
      leftPanelContentPreference.setOnPreferenceChangeListener(
            new ContentPreferenceChangeListener(
            leftPanelAppPreference,
            R.string.panels_preferences_left_panel_app_summary));
      // Each content list gets a change listener bound to its own panel's app row and that panel's
      // summary string.
      rightPanelContentPreference.setOnPreferenceChangeListener(
            new ContentPreferenceChangeListener(
            rightPanelAppPreference,
            R.string.panels_preferences_right_panel_app_summary));
      // Each click listener receives this fragment and its panel's request code, the same codes
      // onActivityResult checks.
      leftPanelAppPreference.setOnPreferenceClickListener(
            new AppPreferenceClickListener(this, SELECT_LEFT_PANEL_APP_REQUEST_CODE));
      rightPanelAppPreference.setOnPreferenceClickListener(
            new AppPreferenceClickListener(this, SELECT_RIGHT_PANEL_APP_REQUEST_CODE));
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Both checks run on every result, but each code matches only one of them, so just one
      // panel's field changes, and only on RESULT_OK with data present.
      if (resultCode == Activity.RESULT_OK &&
            requestCode == SELECT_LEFT_PANEL_APP_REQUEST_CODE && data != null) {
         // Serialises the returned intent as an intent-scheme URI string, which SharedPreferences
         // can store and Intent.parseUri can turn back into an intent.
         selectedLeftPanelApp = data.toUri(Intent.URI_INTENT_SCHEME);
      }
      if (resultCode == Activity.RESULT_OK &&
            requestCode == SELECT_RIGHT_PANEL_APP_REQUEST_CODE && data != null) {
         selectedRightPanelApp = data.toUri(Intent.URI_INTENT_SCHEME);
      }
   }

   @Override
   public void loadPreferences(int appWidgetId, SharedPreferences prefs) {
      Log.d("GlassWidgets", "load panels fragment");
      // A null default tells "nothing stored" apart from a stored value; in that case the list
      // keeps the value set in onCreate or from the XML.
      String leftPanelContentValue =
            prefs.getString(LEFT_PANEL_CONTENT_KEY+appWidgetId , null);
      if (leftPanelContentValue != null) {
         ListPreference leftPanelContentPreference =
               (ListPreference) findPreference(LEFT_PANEL_CONTENT_KEY);
         leftPanelContentPreference.setValue(leftPanelContentValue);
      }
      String rightPanelContentValue =
            prefs.getString(RIGHT_PANEL_CONTENT_KEY+appWidgetId, null);
      if (rightPanelContentValue != null) {
         ListPreference rightPanelContentPreference =
               (ListPreference) findPreference(RIGHT_PANEL_CONTENT_KEY);
         // Only the right panel is checked for a missing preference; the left lookup is used
         // directly.
         if (rightPanelContentPreference != null) {
            rightPanelContentPreference.setValue(rightPanelContentValue);
         }
      }
   }

   @Override
   public void savePreferences(int appWidgetId, SharedPreferences prefs) {
      Log.d("GlassWidgets", "save panels fragment");
      SharedPreferences.Editor editor = prefs.edit();

      ListPreference leftPanelContentPreference =
            (ListPreference) findPreference(LEFT_PANEL_CONTENT_KEY);
      // Content values are always written, even when the user left them unchanged.
      editor.putString(LEFT_PANEL_CONTENT_KEY+appWidgetId,
            leftPanelContentPreference.getValue());
      // The app key is written only after a pick on this screen; otherwise the stored app stays as
      // it was.
      if (selectedLeftPanelApp != null) {
         editor.putString(LEFT_PANEL_APP_KEY+appWidgetId,
               selectedLeftPanelApp);
      }

      ListPreference rightPanelContentPreference =
            (ListPreference) findPreference(RIGHT_PANEL_CONTENT_KEY);
      editor.putString(RIGHT_PANEL_CONTENT_KEY+appWidgetId,
            rightPanelContentPreference.getValue());
      if (selectedRightPanelApp != null) {
         editor.putString(RIGHT_PANEL_APP_KEY+appWidgetId,
               selectedRightPanelApp);
      }
      editor.commit();
   }

   /**
    * A missing key reads as "", so a widget with no stored content reports false; weather shows
    * when the left panel is "weather" or the right is "forecast".
    */
   public static boolean isWeatherPanelsVisible(SharedPreferences prefs,
         int appWidgetId) {
      String leftPanelContent =
            prefs.getString(LEFT_PANEL_CONTENT_KEY+appWidgetId, "");
      String rightPanelContent =
            prefs.getString(RIGHT_PANEL_CONTENT_KEY+appWidgetId, "");
      return leftPanelContent.equals("weather") ||
            rightPanelContent.equals("forecast");
   }

   /**
    * These checks each compare one side's stored value exactly, and the missing-key default ""
    * never matches.
    */
   public static boolean isTimePanelsVisible(SharedPreferences prefs,
         int appWidgetId) {
      return prefs.getString(RIGHT_PANEL_CONTENT_KEY+appWidgetId, "").equals("clock");
   }

   public static boolean isDatePanelsVisible(SharedPreferences prefs,
         int appWidgetId) {
      return prefs.getString(LEFT_PANEL_CONTENT_KEY+appWidgetId, "").equals("date");
   }

   public static boolean isCalendarPanelsVisible(SharedPreferences prefs,
         int appWidgetId) {
      return prefs.getString(RIGHT_PANEL_CONTENT_KEY+appWidgetId, "").equals("calendar_events");
   }

   public static boolean isNewsPanelsVisible(SharedPreferences prefs,
         int appWidgetId) {
      return prefs.getString(RIGHT_PANEL_CONTENT_KEY+appWidgetId, "").equals("news_items");
   }

   /**
    * Here a missing key defaults to "hint", so a widget with nothing stored counts as showing
    * hints; "hint_left_clock" with "hint_right_clock" gives true, but "weather" with
    * "hint_right_clock" gives false because both sides must start with "hint".
    */
   public static boolean isHintPanelsVisible(SharedPreferences prefs,
         int appWidgetId) {
      String leftPanelContent =
               prefs.getString(LEFT_PANEL_CONTENT_KEY+appWidgetId, "hint");
      String rightPanelContent =
            prefs.getString(RIGHT_PANEL_CONTENT_KEY+appWidgetId, "hint");
      return leftPanelContent.startsWith("hint") &&
            rightPanelContent.startsWith("hint");
   }

   /**
    * Writes a fixed left and right content pair for the clock, calendar or news service, none
    * starting with "hint", so isHintPanelsVisible then returns false; any other service type
    * writes nothing.
    */
   public static void hideHintPanels(Service service,
         SharedPreferences prefs, int appWidgetId) {
      if (service instanceof ClockService) {
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString(LEFT_PANEL_CONTENT_KEY+appWidgetId, "weather");
         editor.putString(RIGHT_PANEL_CONTENT_KEY+appWidgetId, "clock");
         // commit is synchronous, so a visibility check made right after this call already sees
         // the new values.
         editor.commit();
      } else if (service instanceof CalendarService) {
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString(LEFT_PANEL_CONTENT_KEY+appWidgetId, "date");
         editor.putString(RIGHT_PANEL_CONTENT_KEY+appWidgetId, "calendar_events");
         editor.commit();
      } else if (service instanceof NewsService) {
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString(LEFT_PANEL_CONTENT_KEY+appWidgetId, "label");
         editor.putString(RIGHT_PANEL_CONTENT_KEY+appWidgetId, "news_items");
         editor.commit();
      }
   }
}
