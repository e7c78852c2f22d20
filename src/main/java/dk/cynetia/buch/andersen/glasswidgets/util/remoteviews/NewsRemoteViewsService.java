/*
 * Supplies the rows of a news list widget, each showing one cached news item as numbered text
 * whose tap carries the item's link. The service hands each intent to a new factory, which reads
 * the widget id and preferences file name from it. In onDataSetChanged the factory reloads the
 * text color, the detail mode and that widget's cached items, and getViewAt turns each item into a
 * row. A per-widget loading flag empties the list until a reload finds it cleared.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.remoteviews;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;

import java.util.List;

public class NewsRemoteViewsService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(final Intent intent) {
		return new NewsRemoteViewsFactory(getApplicationContext(), intent);
	}
	
	static class NewsRemoteViewsFactory implements RemoteViewsFactory {
		private Context context;
		
		private int appWidgetId;
		
		private String sharedPreferenceName;
		
		private int textColor;
		private String details;
		
		/**
		 * Null until a reload with the loading flag clear, and reset to null while it is set;
		 * count and rows then fall back to empty.
		 */
		List<NewsItem> items;
		
		public NewsRemoteViewsFactory(final Context context, final Intent intent) {
			this.context = context;
			// A missing id falls back to AppWidgetManager.INVALID_APPWIDGET_ID, leaving the list empty.
			this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			this.sharedPreferenceName = intent.getStringExtra("extra_shared_preference_name");
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDestroy() {
		}

		@Override
		public void onDataSetChanged() {
			final SharedPreferences sharedPrefs = context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE);
			
			// Keys end in the widget id, so widget 7 reads "news_preferences_loading_key7". While
			// loading, textColor and details keep their earlier values.
			final boolean loading = sharedPrefs.getBoolean("news_preferences_loading_key" + appWidgetId, false);
			if (loading) {
				items = null;
			} else {
				textColor = sharedPrefs.getInt("appearance_preferences_text_color_key" + appWidgetId, context.getResources().getColor(R.color.default_text_color));
				details = sharedPrefs.getString("news_preferences_details_key" + appWidgetId, "headlines_and_content");
				
				// Items are read from the cache for this widget id during the reload, not in
				// getViewAt.
				items = CacheFacade.getNewsItems(context, appWidgetId);
			}
		}

		@Override
		public int getCount() {
			return appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || items == null ? 0 : items.size();
		}

		@Override
		public RemoteViews getViewAt(final int position) {
			final RemoteViews rv;
			
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && items != null && position < items.size()) {
				final NewsItem item = items.get(position);

				final SpannableStringBuilder itemToSet = new SpannableStringBuilder();
				
				// A null entry gives a row with empty text and a fill-in intent without a link.
				if (item != null) {
					// Numbering starts at 1: position 2 of 10 items gives the prefix "3/10: ".
					itemToSet.append((position + 1) + "/" + items.size() + ": ");
					if (details.equals("headlines")) {
						itemToSet.append(item.title);
					} else if (details.equals("content")) {
						itemToSet.append(item.content);
					} else {
						// Any other details value, including the default "headlines_and_content",
						// shows the title and then the content. The bold span covers everything so
						// far, prefix included, and being exclusive at its end it does not spread
						// to later text: "3/10: Rain" is bold, then " " and the content are plain.
						itemToSet.append(item.title);
						itemToSet.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, itemToSet.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						itemToSet.append(" ");
						itemToSet.append(item.content);
					}
				}
				
				final Intent fillInIntent = new Intent();
				if (item != null) {
					fillInIntent.putExtra("news_item_link", item.link);
				}
				
				rv = new RemoteViews(context.getPackageName(), R.layout.item_news);
				rv.setTextColor(R.id.news_item, textColor);
				rv.setTextViewText(R.id.news_item, itemToSet);
				// When the row is tapped, the platform merges this fill-in intent with the list's
				// pending-intent template, so the tap carries news_item_link.
				rv.setOnClickFillInIntent(R.id.news_item, fillInIntent);
			} else {
				// A blank row for an invalid id, no items, or a position past the end.
				rv = new RemoteViews(context.getPackageName(), R.layout.item_news);
				rv.setTextColor(R.id.news_item, textColor);
				rv.setTextViewText(R.id.news_item, "");
			}
			
			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
}
