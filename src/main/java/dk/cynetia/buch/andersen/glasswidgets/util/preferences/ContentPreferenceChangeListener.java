package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import android.preference.ListPreference;
import android.preference.Preference;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

/**
 * Listens to the content preference of a panel. The panel's app preference is only of use when
 * the panel shows a content that can be tapped: it is disabled for "hide" and for the two lists,
 * and enabled with its own summary otherwise.
 * <p>
 * On the all-in-one screen the two other panels of the same column are given too. The widget
 * shows one calendar list and one news list per column, so when a panel takes one of the lists,
 * another panel of the column holding the same list is set to "hide".
 */
public class ContentPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

	private Preference appPreference;
	private int appSummaryResId;
	private ListPreference otherPanel1;
	private ListPreference otherPanel2;

	/**
	 * @param appPreference
	 *            the app preference of the panel
	 * @param appSummaryResId
	 *            its summary while enabled
	 */
	public ContentPreferenceChangeListener(Preference appPreference, int appSummaryResId) {
		this(appPreference, appSummaryResId, null, null);
	}

	/**
	 * @param appPreference
	 *            the app preference of the panel
	 * @param appSummaryResId
	 *            its summary while enabled
	 * @param otherPanel1
	 *            the content preference of another panel of the same column
	 * @param otherPanel2
	 *            the content preference of the third panel of the same column
	 */
	public ContentPreferenceChangeListener(Preference appPreference, int appSummaryResId,
			ListPreference otherPanel1, ListPreference otherPanel2) {
		this.appPreference = appPreference;
		this.appSummaryResId = appSummaryResId;
		this.otherPanel1 = otherPanel1;
		this.otherPanel2 = otherPanel2;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String content = (String) newValue;

		if ("hide".equals(content)) {
			appPreference.setEnabled(false);
			appPreference.setSummary(R.string.panels_preferences_hidden_summary);
		} else if ("calendar_events".equals(content)) {
			appPreference.setEnabled(false);
			appPreference.setSummary(R.string.panels_preferences_reserved_for_scrolling_summary);
		} else if ("news_items".equals(content)) {
			appPreference.setEnabled(false);
			appPreference.setSummary(R.string.panels_preferences_reserved_for_news_summary);
		} else {
			appPreference.setEnabled(true);
			appPreference.setSummary(appSummaryResId);
		}

		if ("calendar_events".equals(content) || "news_items".equals(content)) {
			hideIfShowing(otherPanel1, content);
			hideIfShowing(otherPanel2, content);
		}

		return true;
	}

	/**
	 * Sets the other panel to "hide" when it shows the given list. Its own listener runs first, so
	 * its app preference follows.
	 */
	private void hideIfShowing(ListPreference otherPanel, String content) {
		if (otherPanel != null && content.equals(otherPanel.getValue())) {
			Preference.OnPreferenceChangeListener listener = otherPanel.getOnPreferenceChangeListener();
			if (listener != null) {
				listener.onPreferenceChange(otherPanel, "hide");
			}
			otherPanel.setValue("hide");
		}
	}
}
