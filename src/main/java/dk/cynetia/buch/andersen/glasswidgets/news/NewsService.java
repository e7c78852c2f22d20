/*
 * Runs the news widget operations on the IntentService worker thread, one intent at a time,
 * choosing the work by the intent action. The provider, the preference screen and the service
 * itself start it through two startNewsService overloads, one putting an id array and the other a
 * single id in the extras. Settings come from the NewsPreferenceActivity preferences file, using
 * keys suffixed with the widget id. Init and update register repeating alarms whose intents carry
 * the refresh, auto-scroll and date actions back to this class. Remove clears the cache, the
 * settings and those alarms.
 */
package dk.cynetia.buch.andersen.glasswidgets.news;

import android.app.AlarmManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.commonsware.cwac.colormixer.R;

import dk.cynetia.buch.andersen.glasswidgets.util.AlarmUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsAPI;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppearancePreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.PanelsPreferenceFragment;

import java.util.List;

public class NewsService extends IntentService {

	/**
	 * Actions carried by the refresh and auto-scroll alarms; removal cancels alarms by rebuilding
	 * intents with these same strings, so registering and cancelling must use the same value.
	 */
	public final static String ACTION_REFRESH_NEWS = "dk.cynetia.buch.andersen.glasswidgets.refresh.news";
	public final static String ACTION_AUTO_SCROLL_NEWS = "dk.cynetia.buch.andersen.glasswidgets.autoscroll.news";

	public NewsService() {
		// The name only labels the IntentService worker thread.
		super(NewsService.class.getName());
	}

	/**
	 * Starts the intent service, if it is not already running.
	 */
	public static void startNewsService(Context context, String action, int[] appWidgetIds) {
		Intent intent = new Intent(context, NewsService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		// Array form, read back by the update and remove branches with getIntArrayExtra.
		context.startService(intent);
	}

	/**
	 * Starts the intent service, if it is not already running.
	 */
	public static void startNewsService(Context context, String action, int appWidgetId) {
		Intent intent = new Intent(context, NewsService.class);
		intent.setAction(action);
		// Single-id form, read by all other branches with getIntExtra, which falls back to
		// INVALID_APPWIDGET_ID when the extra is missing.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(intent);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (intent == null) {
			Log.w("GlassWidgets", "NewsService started with empty intent");
		} else {
			String action = intent.getAction();

			if (action == null) {
				Log.w("GlassWidgets", "NewsService started with empty action");
			} else {
				// Opened once per intent and passed down, so every handler for this intent reads
				// the same file.
				SharedPreferences prefs = getSharedPreferences(NewsPreferenceActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

				if (action.equals("dk.cynetia.buch.andersen.glasswidgets.init")) {
					int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
					onInitializeWidget(prefs, appWidgetId);
				} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.update")) {
					int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
					// Precondition: update and remove intents must carry an id array; the provider
					// checks for null before sending.
					for (int appWidgetId : appWidgetIds) {
						onUpdateWidget(prefs, appWidgetId);
					}
				} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.remove")) {
					int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
					for (int appWidgetId : appWidgetIds) {
						onRemoveWidget(appWidgetId);
					}
				} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.widget")) {
					int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

					// In this branch the locked preferences are reset before the id check, so it
					// also runs for an invalid id; the date and news branches check the id first.
					AppearancePreferenceFragment.resetLockedPreferences(this, prefs, appWidgetId);

					if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						onRefreshWidget(prefs, appWidgetId);
					}
				} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.refresh.date")) {
					int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

					if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						AppearancePreferenceFragment.resetLockedPreferences(this, prefs, appWidgetId);
						onRefreshDate(prefs, appWidgetId);
					}
				} else if (action.equals(NewsService.ACTION_REFRESH_NEWS)) {
					int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

					if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						AppearancePreferenceFragment.resetLockedPreferences(this, prefs, appWidgetId);
						// false marks an alarm-driven refresh, so a fetch that returns null keeps
						// the cached list and position.
						onRefreshNews(prefs, false, appWidgetId);
					}
				} else if (action.equals(NewsService.ACTION_AUTO_SCROLL_NEWS)) {
					int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

					if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						// Auto-scroll only moves the list; no preferences are reset and nothing is
						// fetched.
						onAutoScrollNews(appWidgetId);
					}
				} else if (action.equals("dk.cynetia.buch.andersen.glasswidgets.open.preferences")) {
					int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
					AppearancePreferenceFragment.resetLockedPreferences(this, prefs, appWidgetId);
					// The id is passed on without a check, so an invalid id reaches the preference
					// activity unchanged.
					onOpenPreferences(appWidgetId);
				} else if (action.equals("dk.cynetia.buch.andersen.appwidget.news.open")) {
					int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
					String link = intent.getStringExtra("news_item_link");

					// A missing news_item_link extra yields null, which opens the feed itself
					// instead of a single item.
					onOpenNewsItem(prefs, link, appWidgetId);
				}
			}
		}
	}

	/**
	 * The widget is initialized.
	 */
	private void onInitializeWidget(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets", "INITIALIZE NEWS [" + appWidgetId + "]");

		if (PanelsPreferenceFragment.isHintPanelsVisible(prefs, appWidgetId)) {
			PanelsPreferenceFragment.hideHintPanels(this, prefs, appWidgetId);
		}

		registerAlarms(prefs, appWidgetId);

		NewsView.showNewsLayout(this, appWidgetId);

		// The refresh is queued as a new intent rather than called directly, so it runs after this
		// intent finishes and after any intents already waiting.
		NewsService.startNewsService(this, "dk.cynetia.buch.andersen.glasswidgets.refresh.widget", appWidgetId);
	}

	/**
	 * The widget is updated.
	 */
	private void onUpdateWidget(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets", "UPDATE NEWS [" + appWidgetId + "]");

		// Unlike init, an update redraws without fetching; new data comes from the refresh alarm
		// or a manual refresh.
		registerAlarms(prefs, appWidgetId);

		NewsView.showNewsLayout(this, appWidgetId);
	}

	/**
	 * The widget is removed. Remove timers, preferences and data cache.
	 */
	private void onRemoveWidget(int appWidgetId) {
		Log.i("GlassWidgets", "REMOVE CALENDAR [" + appWidgetId + "]");

		CacheFacade.clearCache(this, appWidgetId);
		NewsPreferenceActivity.clearPreferences(this, appWidgetId);

		// Cancelling needs intents that match the registered ones, so the factory gets the same
		// id, preferences name and class as in registerAlarms.
		IntentFactory intentFactory = new IntentFactory(this, appWidgetId, NewsPreferenceActivity.SHARED_PREFERENCES_NAME, NewsService.class);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		Intent refreshNewsIntent = intentFactory.createIntent(NewsService.ACTION_REFRESH_NEWS);
		AlarmUtility.cancelAlarm(this, alarmManager, refreshNewsIntent, appWidgetId);

		Intent autoScrollNewsIntent = intentFactory.createIntent(NewsService.ACTION_AUTO_SCROLL_NEWS);
		AlarmUtility.cancelAlarm(this, alarmManager, autoScrollNewsIntent, appWidgetId);
		// All three alarms that registerAlarms can set are cancelled here, whatever the panel
		// visibility was.
		AlarmUtility.cancelAlarm(this, alarmManager, intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.date"), appWidgetId);
	}

	/**
	 * The widget is (manually) refreshed. Display the refresh button.
	 */
	private void onRefreshWidget(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets", "NEWS REFRESH WIDGET [" + appWidgetId + "]");

		// The view changes first, then the fetch runs on this thread; the button stays until
		// showNewsLayout redraws.
		NewsView.showRefreshButton(this, appWidgetId);

		boolean isRefreshed = onRefreshNews(prefs, true, appWidgetId);

		// onRefreshNews returns false only when the news panels are hidden; the half-second pause
		// keeps the refresh state on screen briefly before the normal layout comes back, and an
		// interrupt only shortens it.
		if (!isRefreshed) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				// Do nothing
			}
			NewsView.showNewsLayout(this, appWidgetId);
		}
	}

	/**
	 * The date is refreshed.
	 */
	private void onRefreshDate(SharedPreferences prefs, int appWidgetId) {
		Log.i("GlassWidgets", "NEWS REFRESH DATE [" + appWidgetId + "]");

		// The daily date alarm only redraws the layout; with date panels hidden it does nothing.
		boolean isDateVisible = PanelsPreferenceFragment.isDatePanelsVisible(prefs, appWidgetId);
		if (!isDateVisible) {
			Log.i("GlassWidgets", "NEWS REFRESH DATE ABORTED (date not visible) [" + appWidgetId + "]");
		} else {
			NewsView.showNewsLayout(this, appWidgetId);
		}
	}

	/**
	 * Refresh the news.
	 */
	private boolean onRefreshNews(SharedPreferences prefs, boolean isInitiatedByUser, int appWidgetId) {
		boolean refreshed = false;

		Log.i("GlassWidgets", "REFRESH NEWS [" + appWidgetId + "]");

		boolean isNewsVisible = PanelsPreferenceFragment.isNewsPanelsVisible(prefs, appWidgetId);

		if (!isNewsVisible) {
			Log.i("GlassWidgets", "REFRESH NEWS ABORTED (news not visible) [" + appWidgetId + "]");
		} else {
			// Loading is signalled before the blocking fetch, so the list shows it while the
			// network call runs.
			NewsView.notifyNewsListLoading(this, appWidgetId);

			// Uses the default feed string resource when the widget has no stored feed.
			String newsFeedDefinition = prefs.getString("news_preferences_news_feeds_key" + appWidgetId, getString(R.string.news_feed_picker_default));
			NewsFeed feed = new NewsFeed(newsFeedDefinition);

			// Network fetch on the worker thread; a null result counts as a failed fetch below.
			List<NewsItem> items = NewsAPI.getInstance().fetchNewsItems(feed.url);

			// A user refresh always replaces the cache, even when items is null; an alarm refresh
			// replaces it only when items is not null. Each replacement also stores position 1, 0
			// through cachePosition.
			if (isInitiatedByUser || items != null) {
				CacheFacade.cachePosition(this, appWidgetId, 1, 0); // Reset cursor position
				CacheFacade.cacheNewsItems(this, appWidgetId, items);
			}

			NewsView.notifyNewsListUpdated(this, appWidgetId);
			NewsView.showNewsLayout(this, appWidgetId);

			// True whenever news panels are visible, even if the fetch returned null;
			// onRefreshWidget uses it to decide whether to redraw itself.
			refreshed = true;
		}

		return refreshed;
	}

	/**
	 * Automatically scroll the news.
	 */
	private void onAutoScrollNews(int appWidgetId) {
		Log.i("GlassWidgets", "AUTO SCROLL NEWS [" + appWidgetId + "]");

		// The layout and list ids tell NewsView which list view in the widget to scroll.
		NewsView.autoScrollNews(this, R.layout.glass_widget_list, R.id.widget_list, appWidgetId);
	}

	/**
	 * Open the news preferences activity.
	 */
	private void onOpenPreferences(int appWidgetId) {
		Log.i("GlassWidgets", "NEWS OPEN PREFERENCES [" + appWidgetId + "]");

		Intent preferenceIntent = new Intent(this, NewsPreferenceActivity.class);
		// NEW_TASK is required to start an activity from a service context; CLEAR_TASK clears any
		// preference screen already on that task, so it opens fresh for this id.
		preferenceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		preferenceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		startActivity(preferenceIntent);
	}

	/**
	 * Open a news article or the news feed in a browser.
	 */
	private void onOpenNewsItem(SharedPreferences prefs, String link, int appWidgetId) {
		Log.i("GlassWidgets", "OPEN NEWS IN BROSER [" + appWidgetId + "]");

		// A null link means the tap was not on an item, so the configured feed is opened instead.
		if (link == null) {
			String newsFeedDefinition = prefs.getString("news_preferences_news_feeds_key" + appWidgetId, getString(R.string.news_feed_picker_default));
			NewsFeed feed = new NewsFeed(newsFeedDefinition);

			NewsAPI.getInstance().openBrowser(this, feed);
		} else {
			NewsAPI.getInstance().openBrowser(this, link);
		}
	}

	/**
	 * Register alarms used by this widget.
	 */
	private void registerAlarms(SharedPreferences prefs, int appWidgetId) {
		IntentFactory intentFactory = new IntentFactory(this, appWidgetId, NewsPreferenceActivity.SHARED_PREFERENCES_NAME, NewsService.class);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		boolean isDateVisible = PanelsPreferenceFragment.isDatePanelsVisible(prefs, appWidgetId);
		Intent refreshDateIntent = intentFactory.createIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.date");
		if (isDateVisible) {
			// The date panel is redrawn once every 24h while it is visible.
			AlarmUtility.setRepeatingAlarm(this, alarmManager, "24h", refreshDateIntent, appWidgetId);
		} else {
			AlarmUtility.cancelAlarm(this, alarmManager, refreshDateIntent, appWidgetId);
		}

		boolean isNewsVisible = PanelsPreferenceFragment.isNewsPanelsVisible(prefs, appWidgetId);
		// Intervals are kept as strings, with defaults 1h and 1m, and are handed to AlarmUtility
		// as they are.
		String newsRefreshInterval = prefs.getString("news_preferences_refresh_interval_key" + appWidgetId, "1h");
		Intent refreshNewsIntent = intentFactory.createIntent(NewsService.ACTION_REFRESH_NEWS);
		String newsAutoScrollInterval = prefs.getString("news_preferences_auto_scroll_interval_key" + appWidgetId, "1m");
		Intent autoScrollNewsIntent = intentFactory.createIntent(NewsService.ACTION_AUTO_SCROLL_NEWS);
		// Alarms are reset on every init and update, so changed panel settings take effect; hidden
		// news panels cancel both news alarms.
		if (isNewsVisible) {
			AlarmUtility.setRepeatingAlarm(this, alarmManager, newsRefreshInterval, refreshNewsIntent, appWidgetId);
			AlarmUtility.setRepeatingAlarm(this, alarmManager, newsAutoScrollInterval, autoScrollNewsIntent, appWidgetId);
		} else {
			AlarmUtility.cancelAlarm(this, alarmManager, refreshNewsIntent, appWidgetId);
			AlarmUtility.cancelAlarm(this, alarmManager, autoScrollNewsIntent, appWidgetId);
		}
	}

}
