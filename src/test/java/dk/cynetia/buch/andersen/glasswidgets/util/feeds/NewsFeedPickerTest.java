/*
 * Exercises the news feed picker. It is opened with a "newsFeedDefinition" extra naming the
 * current feed and returns the chosen definition in that same extra, as "label|url" for feeds the
 * user adds. The helpers find a row by its visible text, click it at its adapter position, fill
 * and confirm the add dialog, and read the finished picker's result. Feeds added in one picker
 * still appear in a newly opened one, and deleting a feed removes it from later pickers too. The
 * last test runs the whole path from the news widget's settings to the widget's texts, using a
 * local web server that serves stubs/data.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.news.NewsAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.stubs.HomeScreen;
import dk.cynetia.buch.andersen.glasswidgets.stubs.LocalWebServer;
import dk.cynetia.buch.andersen.glasswidgets.tablet.R;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.NewsPreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 9: the news feed picker, and its choice reaching the widget. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedPickerTest {

	private final android.content.Context app = RuntimeEnvironment.getApplication();

	private NewsFeedPickerActivity open(String current) {
		Intent intent = new Intent(app, NewsFeedPickerActivity.class).putExtra("newsFeedDefinition", current);
		return Robolectric.buildActivity(NewsFeedPickerActivity.class, intent).setup().get();
	}

	/** The row showing the text as its feed label, add-row title or category title; null when there is none. */
	private static View row(NewsFeedPickerActivity picker, String text) {
		ListView list = picker.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Asks the adapter for a view at each position and checks the three text views a row
			// may have, so feed rows, add rows and category headers can all be matched.
			View row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] { R.id.news_custom_feed_label, R.id.news_add_buton_title, R.id.title }) {
				TextView view = (TextView) row.findViewById(id);
				if (view != null && text.equals(view.getText().toString())) {
					// Stores the adapter position on the returned view, so tap can pass it to
					// performItemClick without searching again.
					row.setTag(i);
					return row;
				}
			}
		}
		// Null lets tests assert that a feed is absent.
		return null;
	}

	private static void tap(NewsFeedPickerActivity picker, String text) {
		View row = row(picker, text);
		// The position doubles as the item id, and the text must be present, because a missing row
		// gives a null view and the tap fails.
		picker.getListView().performItemClick(row, (Integer) row.getTag(), (Integer) row.getTag());
	}

	/** Taps an add row, fills the dialog and presses OK. */
	private static void add(NewsFeedPickerActivity picker, int addRowTitle, String label, String urlOrSubject) {
		tap(picker, picker.getString(addRowTitle));
		// The dialog is the one that the add row just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.custom_label)).setText(label);
		((EditText) dialog.findViewById(R.id.custom_url_or_subject)).setText(urlOrSubject);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper by the OK click, such as a toast or a list
		// refresh, before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String result(Activity picker) {
		// A choice counts only when the picker has finished with RESULT_OK.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent().getStringExtra("newsFeedDefinition");
	}

	@Test
	public void listsCategoriesMarksCurrentAndReturnsTappedBuiltInFeed() {
		String[] google = app.getResources().getStringArray(R.array.google_news_feeds);
		String[] other = app.getResources().getStringArray(R.array.other_news_feeds);
		// Opens the picker with the first Google feed as the current one, so that feed's row must
		// show a checked radio button.
		NewsFeedPickerActivity picker = open(google[0]);
		for (int category : new int[] { R.string.news_feed_picker_google_feed_category, R.string.news_feed_picker_other_feed_category,
				R.string.news_feed_picker_local_feed_category, R.string.news_feed_picker_custom_feed_category }) {
			assertTrue(row(picker, app.getString(category)) != null);
		}
		assertTrue(row(picker, new NewsFeed(app.getResources().getStringArray(R.array.local_news_feeds)[0]).getLabel()) != null);
		View current = row(picker, new NewsFeed(google[0]).getLabel());
		assertTrue(((RadioButton) current.findViewById(R.id.news_custom_feed_radio)).isChecked());
		// The built-in current feed shows no delete button.
		assertEquals(View.GONE, current.findViewById(R.id.news_feed_delete_button).getVisibility());
		View tapped = row(picker, new NewsFeed(other[0]).getLabel());
		assertFalse(((RadioButton) tapped.findViewById(R.id.news_custom_feed_radio)).isChecked());
		// Tapping a built-in feed returns its definition string unchanged.
		tap(picker, new NewsFeed(other[0]).getLabel());
		assertEquals(other[0], result(picker));
	}

	@Test
	public void addsGoogleNewsSearchFeedAndRefusesBadAddress() {
		NewsFeedPickerActivity picker = open(null);
		// An address with no scheme is refused with a toast: the picker stays open and no row is
		// added.
		add(picker, R.string.news_feed_picker_add_rss_feed_buton_title, "Bad", "news.example.org/feed.xml");
		assertEquals(app.getString(R.string.news_feed_picker_error_invalid_feed_url), ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());
		assertEquals(null, row(picker, "Bad"));
		// An ftp address is refused too; the check at the end of this test shows that it was never
		// stored.
		add(picker, R.string.news_feed_picker_add_rss_feed_buton_title, "Ftp", "ftp://news.example.org/feed.xml");
		assertFalse(picker.isFinishing());

		add(picker, R.string.news_feed_picker_add_google_feed_buton_title, "Rye", "rye bread & co");
		// A search feed is built as the label, '|', the base URL, and the subject form-encoded:
		// "rye bread & co" becomes "rye+bread+%26+co".
		String google = "Rye|" + app.getString(R.string.news_feed_picker_custom_google_feed_base_url) + "rye+bread+%26+co";
		assertEquals(google, result(picker));
		// A fresh picker still lists "Rye", so added feeds are kept between picker instances.
		assertTrue(row(open(google), "Rye") != null);
		assertEquals(null, row(open(google), "Ftp"));
	}

	@Test
	public void addedCustomFeedReachesTheWidgetAndCanBeDeleted() {
		HomeScreen home = new HomeScreen();
		LocalWebServer server = new LocalWebServer(new File("stubs/data"));
		// start gives the server's base URL, and "news.xml" is a file under stubs/data.
		String url = server.start() + "news.xml";
		try {
			int id = home.place(NewsAppWidgetProvider.class);
			ActivityController<? extends PreferenceActivity> settings = home.settings(NewsPreferenceActivity.class,
					NewsPreferenceFragment.class, id);
			PreferenceFragment fragment = HomeScreen.fragment(settings.get());
			((PreferenceScreen) fragment.getPreferenceScreen()).onItemClick(null, null, 0, 0);
			Intent request = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
			// With no feed chosen yet, the request carries the default feed definition.
			assertEquals(app.getString(R.string.news_feed_picker_default), request.getStringExtra("newsFeedDefinition"));

			NewsFeedPickerActivity picker = Robolectric.buildActivity(NewsFeedPickerActivity.class, request).setup().get();
			add(picker, R.string.news_feed_picker_add_rss_feed_buton_title, "Town news", url);
			assertEquals("Town news|" + url, result(picker));
			// Hands the picker's result back, and leaving the settings saves it and redraws the
			// widget from the local feed.
			shadowOf(settings.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
			home.leave(settings);
			// The widget's first text is the feed label and the second is the first of the five
			// items in news.xml.
			assertEquals("Town news", home.texts(id).get(0));
			assertEquals("1/5: Harbour ferry gets a new timetable The morning ferry now leaves at 7:15 & returns at 8:05.",
					home.texts(id).get(1));

			picker = open("Town news|" + url);
			View custom = row(picker, "Town news");
			assertEquals(url, ((TextView) custom.findViewById(R.id.news_custom_feed_url)).getText().toString());
			assertTrue(((RadioButton) custom.findViewById(R.id.news_custom_feed_radio)).isChecked());
			// Deleting the current feed removes its row at once, and the check that follows shows
			// it is gone from a newly opened picker as well.
			custom.findViewById(R.id.news_feed_delete_button).performClick();
			assertEquals(null, row(picker, "Town news"));
			assertEquals(null, row(open(null), "Town news"));
		} finally {
			server.stop();
		}
	}
}
