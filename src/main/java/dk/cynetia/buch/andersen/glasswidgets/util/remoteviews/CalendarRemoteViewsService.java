/*
 * Supplies the rows of a calendar list widget through a RemoteViewsService. The system asks the
 * service for a factory for each intent, and the factory takes the widget id and the preferences
 * file name from that intent. In onDataSetChanged the factory reloads its display settings and the
 * event list; getViewAt then builds one row per event from those fields. Rows therefore reflect
 * the last reload. A per-widget loading flag in the preferences empties the list until a later
 * reload finds it cleared.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.remoteviews;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import dk.cynetia.buch.andersen.glasswidgets.util.ListPreferenceMultiSelect;
import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.CalendarEvent;
import dk.cynetia.buch.andersen.glasswidgets.util.calendars.ICSCalendarAPI;
import dk.cynetia.buch.andersen.glasswidgets.util.items.CalendarEventCompactItemBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.items.CalendarEventDetailedItemBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.items.CalendarEventMediumItemBuilder;

import java.util.List;

public class CalendarRemoteViewsService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(final Intent intent) {
		// The factory is given the application context rather than the service itself, so it holds
		// a context that is not tied to this service instance's lifecycle.
		return new CalendarRemoteViewsFactory(getApplicationContext(), intent);
	}
	
	/**
	 * The display fields and the event list are set only in onDataSetChanged, so getViewAt works
	 * from whatever the last reload stored.
	 */
	static class CalendarRemoteViewsFactory implements RemoteViewsFactory {
		private Context context;
		
		private int appWidgetId;
		
		private String sharedPreferenceName;
		
		private int textColor;
		private String timeFormat;
		private String dateFormat;
		private boolean translateDates;
		private String details;
		
		/**
		 * Null until the first reload that finds the loading flag clear, and set back to null
		 * while the flag is set; getCount and getViewAt treat null as an empty list.
		 */
		List<CalendarEvent> events;
		
		public CalendarRemoteViewsFactory(final Context context, final Intent intent) {
			this.context = context;
			// A missing id falls back to AppWidgetManager.INVALID_APPWIDGET_ID, so such a factory
			// always reports an empty list.
			this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// Names the SharedPreferences file read on every reload; the settings of different
			// widgets share it and are told apart by the widget id suffix on each key.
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
			
			// Every key carries the widget id as a suffix, so widget 7 reads
			// "calendar_preferences_loading_key7". While the flag is true only the events are
			// dropped, and the display fields keep the values from the previous reload.
			final boolean loading = sharedPrefs.getBoolean("calendar_preferences_loading_key" + appWidgetId, false);
			if (loading) {
				events = null;
			} else {
				textColor = sharedPrefs.getInt("appearance_preferences_text_color_key" + appWidgetId, context.getResources().getColor(R.color.default_text_color));
				timeFormat = sharedPrefs.getString("date_and_time_format_preferences_time_format_key" + appWidgetId, "24_hour");
				dateFormat = sharedPrefs.getString("date_and_time_format_preferences_date_format_key" + appWidgetId, "DDMMYYYY");
				translateDates = sharedPrefs.getBoolean("date_and_time_format_preferences_translate_dates_key" + appWidgetId, true);
				details = sharedPrefs.getString("calendar_preferences_details_key" + appWidgetId, "compact");
				final String calendarsValue = sharedPrefs.getString("calendar_preferences_calendars_key" + appWidgetId, null);
				// The stored multi-select string is decoded into the array of calendars passed to
				// the fetch; an unset preference reaches the decoder as null.
				final String[] calendars = ListPreferenceMultiSelect.decodeStoredValue(calendarsValue);
				
				// The fetch runs here, once per data-set change, not in getViewAt, so every row
				// comes from this one snapshot.
				events = ICSCalendarAPI.getInstance().fetchAllCalendarEvents(context, calendars);
			}
		}

		@Override
		public int getCount() {
			// Reports 0 for an invalid widget id or while no events are loaded, so the host then
			// asks for no rows.
			return appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || events == null ? 0 : events.size();
		}

		@Override
		public RemoteViews getViewAt(final int position) {
			final RemoteViews rv;
			
			// The position check covers a request past the end of the list; such rows, and those
			// for an invalid id or no events, get the blank row below.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && events != null && position < events.size()) {
				final CalendarEvent event = events.get(position);
				final Intent fillInIntent = new Intent();
				fillInIntent.putExtra("calendar_event_id", event.id);
				// All-day events pass the begin time as both begin and end
				if (event.beginTime.allDay) {
					fillInIntent.putExtra("calendar_event_begin", event.beginMillis);
					fillInIntent.putExtra("calendar_event_end", event.beginMillis);
				} else {
					fillInIntent.putExtra("calendar_event_begin", event.beginMillis);
					fillInIntent.putExtra("calendar_event_end", event.endMillis);
				}
				
				// The details setting picks one of three item builders, each given the same color,
				// fill-in intent, date options and event; "compact" is also the default when the
				// preference is unset.
				if (details.equals("compact")) {
					final CalendarEventCompactItemBuilder builder = new CalendarEventCompactItemBuilder(context);
					builder.setTextColor(textColor);
					builder.setFillInIntent(fillInIntent);
					builder.setDateOptions(timeFormat, dateFormat, translateDates);
					builder.setEvent(event);
					rv = builder.buildViews();
				} else if (details.equals("medium")) {
					final CalendarEventMediumItemBuilder builder = new CalendarEventMediumItemBuilder(context);
					builder.setTextColor(textColor);
					builder.setFillInIntent(fillInIntent);
					builder.setDateOptions(timeFormat, dateFormat, translateDates);
					builder.setEvent(event);
					rv = builder.buildViews();
				} else if (details.equals("detailed")) {
					final CalendarEventDetailedItemBuilder builder = new CalendarEventDetailedItemBuilder(context);
					builder.setTextColor(textColor);
					builder.setFillInIntent(fillInIntent);
					builder.setDateOptions(timeFormat, dateFormat, translateDates);
					builder.setEvent(event);
					rv = builder.buildViews();
				} else {
					// Any other stored value is logged, and the row shows the text ERROR instead
					// of failing.
					Log.e("GlassWidgets", "Invalid calendar details setting: " + details);
					rv = new RemoteViews(context.getPackageName(), R.layout.item_calendar_event);
					rv.setTextColor(R.id.calendar_event, textColor);
					rv.setTextViewText(R.id.calendar_event, "ERROR");
				}
			} else {
				// A blank row in the single-text layout, coloured with the last loaded text color,
				// which is 0 if no settings have been read yet.
				rv = new RemoteViews(context.getPackageName(), R.layout.item_calendar_event);
				rv.setTextColor(R.id.calendar_event, textColor);
				rv.setTextViewText(R.id.calendar_event, "");
			}
			
			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Returning null lets the host use its default loading view.
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions, and with hasStableIds returning true the host treats
			// position n as the same item across reloads.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
}
