/*
 * Backs the news widget's settings screen, storing each value under its key with the widget id
 * appended, so widget 7's detail level lives under "news_preferences_details_key7". The chosen
 * feed is not a preference view: it is kept in a field, handed to the feed picker when its row is
 * clicked, replaced in onActivityResult when a pick comes back, and written out by
 * savePreferences. loadPreferences fills the three list preferences from stored values or
 * defaults. onCreate must run before load or save, because both look up preferences that are
 * inflated from the XML there.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeedPickerActivity;

public class NewsPreferenceFragment extends AppWidgetPreferenceFragment {
   public static final String NEWS_FEED_KEY =
         "news_preferences_news_feeds_key";
   public static final String IS_LOADING_KEY =
         "news_preferences_loading_key";
   public static final String DETAILS_KEY =
         "news_preferences_details_key";
   public static final String REFRESH_INTERVAL_KEY =
         "news_preferences_refresh_interval_key";
   public static final String AUTO_SCROLL_INTERVAL_KEY =
         "news_preferences_auto_scroll_interval_key";

   public static final boolean IS_LOADING_DEFAULT = false;
   public static final String DETAILS_DEFAULT =
         "headlines_and_content";
   public static final String REFRESH_INTERVAL_DEFAULT =
         "1h";
   public static final String AUTO_SCROLL_INTERVAL_DEFAULT =
         "1m";

   /**
    * Matched in onActivityResult to recognise the picker's reply.
    */
   private static final int SELECT_NEWS_FEED_REQUEST_CODE = 0;

   /**
    * Feed definition string for the widget being edited; it stays null until loadPreferences or
    * the picker sets it.
    */
   private String selectedNewsDefinition;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.news_preferences);

      Preference newsFeedsPreference = findPreference(NEWS_FEED_KEY);
      newsFeedsPreference.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener() {
         @Override
         public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(getActivity(), NewsFeedPickerActivity.class);
            // Sends the current definition so the picker can start from it; this is null if no
            // load or pick has happened yet.
            intent.putExtra("newsFeedDefinition", selectedNewsDefinition);
            startActivityForResult(intent, SELECT_NEWS_FEED_REQUEST_CODE);
            return true;
         }
      });
   }

   @Override
   public void loadPreferences(int appWidgetId, SharedPreferences prefs) {
      Log.d("GlassWidgets", "load news fragment");
      // Only fills the field when it is empty, so a feed just returned from the picker is not
      // overwritten by the stored one when preferences are reloaded.
      if (selectedNewsDefinition == null) {
         selectedNewsDefinition = prefs.getString(NEWS_FEED_KEY+appWidgetId,
               getString(R.string.news_feed_picker_default));
      }

      // Falls back to DETAILS_DEFAULT when this widget has no stored value, for example a newly
      // added widget.
      String detailsValue = prefs.getString(DETAILS_KEY+appWidgetId,
            DETAILS_DEFAULT);
      ListPreference detailsPreference = (ListPreference)
            findPreference(DETAILS_KEY);
      detailsPreference.setValue(detailsValue);

      String refreshIntervalValue = prefs.getString(REFRESH_INTERVAL_KEY+appWidgetId,
            REFRESH_INTERVAL_DEFAULT);
      ListPreference refreshIntervalPreference = (ListPreference)
            findPreference(REFRESH_INTERVAL_KEY);
      refreshIntervalPreference.setValue(refreshIntervalValue);

      String autoscrollIntervalValue = prefs.getString(AUTO_SCROLL_INTERVAL_KEY+appWidgetId,
            AUTO_SCROLL_INTERVAL_DEFAULT);
      ListPreference autoscrollIntervalPreference = (ListPreference)
            findPreference(AUTO_SCROLL_INTERVAL_KEY);
      autoscrollIntervalPreference.setValue(autoscrollIntervalValue);
   }

   @Override
   public void savePreferences(int appWidgetId, SharedPreferences prefs) {
      Log.d("GlassWidgets", "save news fragment");
      SharedPreferences.Editor editor = prefs.edit();
      // When no feed has been loaded or picked, the feed key is left untouched and keeps any
      // earlier value.
      if (selectedNewsDefinition != null) {
         editor.putString(NEWS_FEED_KEY+appWidgetId, selectedNewsDefinition);
      }
      ListPreference detailsPreference = (ListPreference)
            findPreference(DETAILS_KEY);
      editor.putString(DETAILS_KEY+appWidgetId, detailsPreference.getValue());

      ListPreference refreshIntervalPreference = (ListPreference)
            findPreference(REFRESH_INTERVAL_KEY);
      editor.putString(REFRESH_INTERVAL_KEY+appWidgetId, refreshIntervalPreference.getValue());

      ListPreference autoscrollIntervalPreference = (ListPreference)
            findPreference(AUTO_SCROLL_INTERVAL_KEY);
      editor.putString(AUTO_SCROLL_INTERVAL_KEY+appWidgetId, autoscrollIntervalPreference.getValue());
      // commit writes synchronously, so readers such as getNewsFeedLabel see the new values as
      // soon as this returns.
      editor.commit();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      Log.d("GlassWidgets", "onActivityResult");
      // A cancelled picker, another request code or a missing intent leaves the current selection
      // unchanged.
      if (resultCode == Activity.RESULT_OK && requestCode == SELECT_NEWS_FEED_REQUEST_CODE && data != null) {
         selectedNewsDefinition = data.getStringExtra("newsFeedDefinition");
      }
   }

   /**
    * Reads the stored definition, or the default string resource when none is stored, builds a
    * NewsFeed from it and returns that feed's label, without needing a fragment instance.
    */
   public static String getNewsFeedLabel(Context context, SharedPreferences prefs, int appWidgetId) {
      String newsFeedDefintion = prefs.getString(NEWS_FEED_KEY+appWidgetId,
            context.getString(R.string.news_feed_picker_default));
      NewsFeed feed = new NewsFeed(newsFeedDefintion);
      return feed.getLabel();
   }
}
