/*
 * Writes a three-item RSS feed into a temporary folder, serves it through LocalWebServer and picks
 * it on the news settings screen as the feed picker's result would. The tests then check the
 * widget's rows in each detail mode, the auto-scroll alarm and position, what row taps open and
 * how refreshes treat an unreadable feed. placeWidget gives each test a fresh folder, server and
 * placed widget before it runs, and stopServer stops the server after it.
 */
package dk.cynetia.buch.andersen.glasswidgets.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import dk.cynetia.buch.andersen.glasswidgets.stubs.HomeScreen;
import dk.cynetia.buch.andersen.glasswidgets.stubs.LocalWebServer;
import dk.cynetia.buch.andersen.glasswidgets.tablet.R;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.NewsPreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 8: the news widget fed from a feed served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NewsWidgetTest {

	/**
	 * The first item's description is escaped HTML with a doubly escaped ampersand, so the widget
	 * must strip the tags and decode the entities to show "7:15 & returns."; the third item has no
	 * link, and a tap on its row opens the feed instead.
	 */
	private static final String FEED = "<rss version=\"2.0\"><channel><title>Town</title><link>https://news.example.org/</link>"
			+ "<description>d</description>"
			+ "<item><title>Ferry timetable</title><description>&lt;p&gt;The &lt;b&gt;ferry&lt;/b&gt; leaves at 7:15 &amp;amp; returns.&lt;/p&gt;</description>"
			+ "<link>https://news.example.org/ferry</link></item>"
			+ "<item><title>Reading garden</title><description>Books outdoors.</description><link>https://news.example.org/garden</link></item>"
			+ "<item><title>Choir concert</title><description>Forty pupils sang.</description></item>"
			+ "</channel></rss>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final HomeScreen home = new HomeScreen();
	private LocalWebServer server;
	private String feedUrl;
	private int id;

	@Before
	public void placeWidget() throws Exception {
		// The feed is written before the server starts, so the first fetch already finds it.
		Files.write(new File(folder.getRoot(), "feed.xml").toPath(), FEED.getBytes("UTF-8"));
		server = new LocalWebServer(folder.getRoot());
		// The same URL is given to the widget and opened when a row has no link of its own.
		feedUrl = server.start() + "feed.xml";
		id = home.place(NewsAppWidgetProvider.class);
		// An unconfigured widget's first text is the start hint.
		assertEquals("Tap to start", home.texts(id).get(0));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Sets the feed (as the picker's result arrives), the detail mode and the scroll interval on the settings screen, and leaves it. */
	private void configure(String details, String autoScroll) {
		ActivityController<?> settings = home.settings(NewsPreferenceActivity.class, NewsPreferenceFragment.class, id);
		PreferenceFragment fragment = HomeScreen.fragment((Activity) settings.get());
		// The picker's result is a "label|url" string; the label "Town" becomes the widget's first
		// row.
		fragment.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("newsFeedDefinition", "Town|" + feedUrl));
		((ListPreference) fragment.findPreference(NewsPreferenceFragment.DETAILS_KEY)).setValue(details);
		((ListPreference) fragment.findPreference(NewsPreferenceFragment.AUTO_SCROLL_INTERVAL_KEY)).setValue(autoScroll);
		home.leave(settings);
	}

	private ScheduledAlarm alarm(String action) {
		AlarmManager alarms = (AlarmManager) home.app.getSystemService(Context.ALARM_SERVICE);
		// Returns the first alarm whose saved intent has the action; unlike the clock test it does
		// not check that only one exists.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		throw new AssertionError("no alarm " + action);
	}

	private void fire(String action) throws Exception {
		alarm(action).operation.send();
		home.deliver();
	}

	@Test
	public void showsLabelAndItemsInEachDetailMode() {
		configure("headlines", "1m");
		// Each row is numbered as "position/total: text", counting from 1.
		assertEquals(Arrays.asList("Town", "1/3: Ferry timetable", "2/3: Reading garden", "3/3: Choir concert"), home.texts(id));
		configure("content", "1m");
		assertEquals(Arrays.asList("Town", "1/3: The ferry leaves at 7:15 & returns.", "2/3: Books outdoors.", "3/3: Forty pupils sang."),
				home.texts(id));
		configure("headlines_and_content", "1m");
		// The combined mode puts headline and content in one row separated by a space, so the
		// count stays at four texts.
		assertEquals("1/3: Ferry timetable The ferry leaves at 7:15 & returns.", home.texts(id).get(1));
		assertEquals(4, home.texts(id).size());
	}

	@Test
	public void autoScrollStepsOneItemPerIntervalAndReturnsToTop() throws Exception {
		configure("headlines", "15s");
		// The "15s" setting becomes a repeating alarm of 15000 ms.
		assertEquals(15000L, alarm(NewsService.ACTION_AUTO_SCROLL_NEWS).interval);
		assertEquals(0, CacheFacade.getPosition(home.app, id, 1));
		// Each fired scroll advances the stored position by one, to 1, 2 and then 3; the next
		// firing wraps it back to 0.
		for (int step = 1; step <= 3; step++) {
			fire(NewsService.ACTION_AUTO_SCROLL_NEWS);
			assertEquals(step, CacheFacade.getPosition(home.app, id, 1));
		}
		fire(NewsService.ACTION_AUTO_SCROLL_NEWS);
		assertEquals(0, CacheFacade.getPosition(home.app, id, 1));
		// The reset's loading state is cleared again: the rows are still there.
		assertEquals(3, home.rows(id, R.id.widget_list).size());
		// A refresh starts the list at the top again.
		fire(NewsService.ACTION_AUTO_SCROLL_NEWS);
		fire(NewsService.ACTION_REFRESH_NEWS);
		assertEquals(0, CacheFacade.getPosition(home.app, id, 1));
	}

	@Test
	public void rowTapOpensItsLinkOrElseTheFeed() {
		configure("headlines", "1m");
		// Row 1 is "Reading garden", whose own link is opened.
		home.tapRow(id, R.id.widget_list, 1);
		Intent browser = shadowOf(home.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://news.example.org/garden", browser.getDataString());
		// The activity is started from a non-activity context, which Android allows only with
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		home.tapRow(id, R.id.widget_list, 2);
		// Row 2, "Choir concert", has no link, so the feed URL is opened instead.
		assertEquals(feedUrl, shadowOf(home.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void unreadableFeedKeepsItemsOnScheduledRefreshAndEmptiesThemOnUserRefresh() {
		configure("headlines", "1m");
		// With the file deleted, fetches of the feed fail while the server still runs; a scheduled
		// refresh must keep the items already shown.
		assertTrue(new File(folder.getRoot(), "feed.xml").delete());
		home.fireAlarms();
		assertEquals(Arrays.asList("Town", "1/3: Ferry timetable", "2/3: Reading garden", "3/3: Choir concert"), home.texts(id));
		// With the server stopped, a refresh the user taps must clear the list to the no-items
		// message.
		server.stop();
		home.tap(id, R.id.widget_button_refresh);
		assertEquals(Arrays.asList("Town", home.app.getString(R.string.news_no_items)), home.texts(id));
	}
}
