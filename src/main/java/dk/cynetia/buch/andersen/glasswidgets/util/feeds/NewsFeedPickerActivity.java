package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists the built-in news feeds by category and the custom feeds the user added, and returns the
 * tapped feed's definition ("label|url") as the activity result under the extra
 * "newsFeedDefinition". The current definition comes in under the same extra and is marked.
 * Custom feeds are added (an RSS address, or a Google News search subject) and deleted here, and
 * kept in this activity's own preferences file.
 */
public class NewsFeedPickerActivity extends ListActivity {

	private static final String EXTRA_NEWS_FEED_DEFINITION = "newsFeedDefinition";

	private static final String PREFERENCES_NAME = "news_feed_picker";
	private static final String CUSTOM_FEEDS_KEY = "news_feed_picker_custom_feeds_key";

	// Row kinds; the two add rows share one layout, so there are three view types.
	private static final int CATEGORY_ROW = 0;
	private static final int FEED_ROW = 1;
	private static final int ADD_RSS_ROW = 2;
	private static final int ADD_GOOGLE_ROW = 3;

	private String currentDefinition;

	private FeedAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_feed_picker_layout);
		setTitle(R.string.news_feed_picker_title);

		// Null when the settings screen had no feed yet; then no row is marked.
		currentDefinition = getIntent().getStringExtra(EXTRA_NEWS_FEED_DEFINITION);

		adapter = new FeedAdapter();
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Row row = adapter.getItem(position);
		if (row.type == FEED_ROW) {
			returnFeed(row.definition);
		} else if (row.type == ADD_RSS_ROW) {
			showAddCustomFeedDialog(false);
		} else if (row.type == ADD_GOOGLE_ROW) {
			showAddCustomFeedDialog(true);
		}
	}

	private void returnFeed(String definition) {
		Intent result = new Intent();
		result.putExtra(EXTRA_NEWS_FEED_DEFINITION, definition);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Asks for a label and an RSS address or a Google News search subject. On OK the feed is added
	 * to the custom feeds and returned as the choice.
	 */
	private void showAddCustomFeedDialog(final boolean isGoogleFeed) {
		View view = getLayoutInflater().inflate(R.layout.news_feed_picker_edit_custom_feed_dialog_layout, null);
		final EditText labelText = (EditText) view.findViewById(R.id.custom_label);
		final EditText urlOrSubjectText = (EditText) view.findViewById(R.id.custom_url_or_subject);
		urlOrSubjectText.setHint(isGoogleFeed ? R.string.news_feed_picker_custom_google_feed_hint
				: R.string.news_feed_picker_custom_rss_feed_hint);

		new AlertDialog.Builder(this)
				.setTitle(isGoogleFeed ? R.string.news_feed_picker_custom_google_feed_title
						: R.string.news_feed_picker_custom_rss_feed_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addCustomFeed(isGoogleFeed, labelText.getText().toString().trim(),
								urlOrSubjectText.getText().toString().trim());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * A Google News search feed is the base url with the encoded subject appended. A url that is
	 * not a valid http(s) address is refused with a toast and nothing is added.
	 */
	private void addCustomFeed(boolean isGoogleFeed, String label, String urlOrSubject) {
		String url = urlOrSubject;
		if (isGoogleFeed) {
			try {
				url = getString(R.string.news_feed_picker_custom_google_feed_base_url)
						+ URLEncoder.encode(urlOrSubject, "UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
				url = null;
			}
		}
		if (!isValidFeedUrl(url)) {
			Toast.makeText(this, R.string.news_feed_picker_error_invalid_feed_url, Toast.LENGTH_LONG).show();
			return;
		}

		String definition = label + "|" + url;
		List<String> customFeeds = loadCustomFeeds();
		if (!customFeeds.contains(definition)) {
			customFeeds.add(definition);
			saveCustomFeeds(customFeeds);
		}
		returnFeed(definition);
	}

	private void deleteCustomFeed(String definition) {
		List<String> customFeeds = loadCustomFeeds();
		customFeeds.remove(definition);
		saveCustomFeeds(customFeeds);
		adapter.refresh();
	}

	/**
	 * Valid: an absolute http or https address with a host, e.g. "http://127.0.0.1:8080/news.xml".
	 */
	private static boolean isValidFeedUrl(String url) {
		if (url == null) {
			return false;
		}
		try {
			URI uri = new URI(url);
			return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
					&& uri.getHost() != null;
		} catch (Exception e) {
			return false;
		}
	}

	private List<String> loadCustomFeeds() {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		String joined = prefs.getString(CUSTOM_FEEDS_KEY, "");
		List<String> customFeeds = new ArrayList<String>();
		for (String definition : joined.split(Pattern.quote(getString(R.string.news_feed_picker_custom_feeds_separator)))) {
			if (definition.length() > 0) {
				customFeeds.add(definition);
			}
		}
		return customFeeds;
	}

	private void saveCustomFeeds(List<String> customFeeds) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		prefs.edit().putString(CUSTOM_FEEDS_KEY,
				TextUtils.join(getString(R.string.news_feed_picker_custom_feeds_separator), customFeeds)).commit();
	}

	private static class Row {
		int type;
		/** The category or add row title. */
		String title;
		/** The feed definition of a feed row. */
		String definition;
		boolean isCustom;

		Row(int type, String title, String definition, boolean isCustom) {
			this.type = type;
			this.title = title;
			this.definition = definition;
			this.isCustom = isCustom;
		}
	}

	private class FeedAdapter extends BaseAdapter {

		private List<Row> rows = new ArrayList<Row>();

		FeedAdapter() {
			refresh();
		}

		/**
		 * Rebuilds the rows: the three built-in categories, the custom feeds, then the two add rows.
		 */
		void refresh() {
			rows.clear();
			addCategory(R.string.news_feed_picker_google_feed_category, R.array.google_news_feeds);
			addCategory(R.string.news_feed_picker_other_feed_category, R.array.other_news_feeds);
			addCategory(R.string.news_feed_picker_local_feed_category, R.array.local_news_feeds);
			rows.add(new Row(CATEGORY_ROW, getString(R.string.news_feed_picker_custom_feed_category), null, false));
			for (String definition : loadCustomFeeds()) {
				rows.add(new Row(FEED_ROW, null, definition, true));
			}
			rows.add(new Row(ADD_RSS_ROW, getString(R.string.news_feed_picker_add_rss_feed_buton_title), null, false));
			rows.add(new Row(ADD_GOOGLE_ROW, getString(R.string.news_feed_picker_add_google_feed_buton_title), null, false));
			notifyDataSetChanged();
		}

		private void addCategory(int titleId, int feedsId) {
			rows.add(new Row(CATEGORY_ROW, getString(titleId), null, false));
			for (String definition : getResources().getStringArray(feedsId)) {
				rows.add(new Row(FEED_ROW, null, definition, false));
			}
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Row getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			int type = rows.get(position).type;
			return type == ADD_GOOGLE_ROW ? ADD_RSS_ROW : type;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Category headers are not tappable.
			return rows.get(position).type != CATEGORY_ROW;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Row row = rows.get(position);

			if (row.type == CATEGORY_ROW) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.news_feed_picker_category_item_layout, parent, false);
				}
				((TextView) convertView.findViewById(R.id.title)).setText(row.title);
			} else if (row.type == FEED_ROW) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.news_feed_picker_feed_item_layout, parent, false);
				}
				NewsFeed feed = new NewsFeed(row.definition);
				((TextView) convertView.findViewById(R.id.news_custom_feed_label)).setText(feed.getLabel());
				// Only custom feeds show their address and can be deleted.
				TextView urlView = (TextView) convertView.findViewById(R.id.news_custom_feed_url);
				urlView.setText(feed.url);
				urlView.setVisibility(row.isCustom ? View.VISIBLE : View.GONE);
				TextView deleteButton = (TextView) convertView.findViewById(R.id.news_feed_delete_button);
				deleteButton.setVisibility(row.isCustom ? View.VISIBLE : View.GONE);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteCustomFeed(row.definition);
					}
				});
				((RadioButton) convertView.findViewById(R.id.news_custom_feed_radio))
						.setChecked(row.definition.equals(currentDefinition));
			} else {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.news_feed_picker_add_button_layout, parent, false);
				}
				((TextView) convertView.findViewById(R.id.news_add_buton_title)).setText(row.title);
			}

			return convertView;
		}
	}
}
