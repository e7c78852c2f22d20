package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads news feeds (RSS or Atom, through ROME) and opens their addresses in a browser.
 */
public class NewsAPI {

	private static final int CONNECT_TIMEOUT_MILLIS = 15000;
	private static final int READ_TIMEOUT_MILLIS = 30000;

	private static NewsAPI instance;

	private NewsAPI() {
	}

	public static synchronized NewsAPI getInstance() {
		if (instance == null) {
			instance = new NewsAPI();
		}
		return instance;
	}

	/**
	 * Fetches the feed at the url and returns its items in feed order: the title, the description
	 * (or else the first content) as plain text, and the link. A missing title or content is an
	 * empty string, a missing link null. Blocks while fetching, so it is only called from the
	 * services' worker threads.
	 *
	 * @return the items, or null when the feed cannot be read
	 */
	public List<NewsItem> fetchNewsItems(String url) {
		XmlReader reader = null;
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			reader = new XmlReader(connection);
			SyndFeed feed = new SyndFeedInput().build(reader);

			List<NewsItem> items = new ArrayList<NewsItem>();
			for (SyndEntry entry : feed.getEntries()) {
				NewsItem item = new NewsItem();
				item.title = entry.getTitle() == null ? "" : entry.getTitle().trim();
				SyndContent content = entry.getDescription();
				if (content == null && !entry.getContents().isEmpty()) {
					content = entry.getContents().get(0);
				}
				item.content = toPlainText(content == null ? null : content.getValue());
				item.link = entry.getLink();
				items.add(item);
			}
			return items;
		} catch (Exception e) {
			Log.e("GlassWidgets", "Could not read news feed " + url, e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					// Nothing more to do with a reader that fails to close.
				}
			}
		}
	}

	/**
	 * Opens the feed's address in a browser.
	 */
	public void openBrowser(Context context, NewsFeed feed) {
		openBrowser(context, feed.url);
	}

	/**
	 * Opens the address in a browser, in a new task since the callers are services. With no
	 * activity to view it, a toast says so.
	 */
	public void openBrowser(final Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("GlassWidgets", "No browser for " + url, e);
			// The toast is shown from the main thread: a service's worker thread ends its looper
			// when its work is done.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.news_error_no_browser, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Removes markup and decodes entities; null gives an empty string. Images in the markup would
	 * leave object replacement characters, which are dropped.
	 */
	private static String toPlainText(String html) {
		if (html == null) {
			return "";
		}
		return Html.fromHtml(html).toString().replace("\uFFFC", "").trim();
	}
}
