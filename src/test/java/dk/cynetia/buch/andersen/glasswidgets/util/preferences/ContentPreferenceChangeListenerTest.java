/*
 * Checks the change listeners on the panel content list preferences. A content choice decides
 * whether the panel's app preference is enabled and which summary it shows, and on the all-in-one
 * screen a list kept in a column may appear in only one of that column's panels. Each test opens
 * the settings for widget 1 and keeps the fragment in panels, which choose and assertApp then
 * read.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import static dk.cynetia.buch.andersen.glasswidgets.util.preferences.AllInOnePanelsPreferenceFragment.*;
import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOnePreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.stubs.HomeScreen;
import dk.cynetia.buch.andersen.glasswidgets.util.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentPreferenceChangeListenerTest {

	private final HomeScreen home = new HomeScreen();
	private PreferenceFragment panels;

	private void open(Class<? extends PreferenceActivity> activity, Class<? extends PreferenceFragment> fragment) {
		panels = HomeScreen.fragment(home.settings(activity, fragment, 1).get());
	}

	/** Chooses a panel content as the list dialog does: the change listener, then the value. */
	private ListPreference choose(String contentKey, String content) {
		ListPreference preference = (ListPreference) panels.findPreference(contentKey);
		// The value is stored only when the listener accepts it, as the list dialog does; a null
		// content skips the change and just returns the preference so its value can be read.
		if (content != null && preference.getOnPreferenceChangeListener().onPreferenceChange(preference, content)) {
			preference.setValue(content);
		}
		return preference;
	}

	private void assertApp(String appKey, boolean enabled, int summary) {
		Preference app = panels.findPreference(appKey);
		// Compares "enabled summary" as one string, so a failure shows both parts, with the key as
		// the message.
		assertEquals(appKey, enabled + " " + home.app.getString(summary), app.isEnabled() + " " + app.getSummary());
	}

	/** Job 12: a hidden panel has no app to choose; a shown one gets it back. */
	@Test
	public void panelAppFollowsTheContent() {
		open(ClockPreferenceActivity.class, PanelsPreferenceFragment.class);
		choose(PanelsPreferenceFragment.LEFT_PANEL_CONTENT_KEY, "hide");
		assertApp(PanelsPreferenceFragment.LEFT_PANEL_APP_KEY, false, R.string.panels_preferences_hidden_summary);
		choose(PanelsPreferenceFragment.LEFT_PANEL_CONTENT_KEY, "weather");
		assertApp(PanelsPreferenceFragment.LEFT_PANEL_APP_KEY, true, R.string.panels_preferences_left_panel_app_summary);
	}

	/** Job 10: a list chosen for one panel is taken from the other panel of its column that held it. */
	@Test
	public void allInOneColumnHoldsEachListOnce() {
		open(AllInOnePreferenceActivity.class, AllInOnePanelsPreferenceFragment.class);
		// Puts the news list at the bottom and the calendar list in the center, then moves the
		// calendar list to the top.
		choose(BOTTOM_RIGHT_PANEL_CONTENT_KEY, "news_items");
		choose(CENTER_RIGHT_PANEL_CONTENT_KEY, "calendar_events");
		choose(TOP_RIGHT_PANEL_CONTENT_KEY, "calendar_events");
		// Taking the calendar list for the top panel resets the center panel to "hide".
		assertEquals("hide", choose(CENTER_RIGHT_PANEL_CONTENT_KEY, null).getValue());
		// The bottom panel keeps the news list, because only the panel that held the moved list is
		// changed.
		assertEquals("news_items", choose(BOTTOM_RIGHT_PANEL_CONTENT_KEY, null).getValue());
		// A panel that shows a list has its app disabled, with a summary saying which list
		// reserves it.
		assertApp(TOP_RIGHT_PANEL_APP_KEY, false, R.string.panels_preferences_reserved_for_scrolling_summary);
		assertApp(CENTER_RIGHT_PANEL_APP_KEY, false, R.string.panels_preferences_hidden_summary);
		assertApp(BOTTOM_RIGHT_PANEL_APP_KEY, false, R.string.panels_preferences_reserved_for_news_summary);
	}
}
