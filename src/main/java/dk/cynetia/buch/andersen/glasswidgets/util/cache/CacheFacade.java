package dk.cynetia.buch.andersen.glasswidgets.util.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The cache of every widget in one SQLite database: the weather values, the news items and the
 * scroll positions, each kept per widget id. The services and the list factories call it from
 * different threads, so each call runs alone.
 */
public class CacheFacade {

	private static final String DATABASE_NAME = "glasswidgets_cache.db";
	private static final int DATABASE_VERSION = 1;

	private static final String WEATHER_TABLE = "weather";
	private static final String NEWS_TABLE = "news";
	private static final String POSITION_TABLE = "positions";

	private static final String WIDGET_ID = "widget_id";
	private static final String WIDGET_ID_SELECTION = WIDGET_ID + " = ?";

	private CacheFacade() {
	}

	/**
	 * Removes everything cached for the widget.
	 */
	public static synchronized void clearCache(Context context, int appWidgetId) {
		CacheDatabaseHelper helper = new CacheDatabaseHelper(context);
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			String[] selectionArgs = { String.valueOf(appWidgetId) };
			db.beginTransaction();
			try {
				db.delete(WEATHER_TABLE, WIDGET_ID_SELECTION, selectionArgs);
				db.delete(NEWS_TABLE, WIDGET_ID_SELECTION, selectionArgs);
				db.delete(POSITION_TABLE, WIDGET_ID_SELECTION, selectionArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			helper.close();
		}
	}

	/**
	 * Replaces the widget's weather with the given values (each key with its value); null just
	 * clears it.
	 */
	public static synchronized void cacheWeather(Context context, int appWidgetId, ContentValues weather) {
		CacheDatabaseHelper helper = new CacheDatabaseHelper(context);
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete(WEATHER_TABLE, WIDGET_ID_SELECTION, new String[] { String.valueOf(appWidgetId) });
				if (weather != null) {
					for (Map.Entry<String, Object> entry : weather.valueSet()) {
						ContentValues row = new ContentValues();
						row.put(WIDGET_ID, appWidgetId);
						row.put("name", entry.getKey());
						putValue(row, "value", entry.getValue());
						db.insert(WEATHER_TABLE, null, row);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			helper.close();
		}
	}

	/**
	 * The widget's weather as it was cached, or null when none is.
	 */
	public static synchronized ContentValues getWeather(Context context, int appWidgetId) {
		CacheDatabaseHelper helper = new CacheDatabaseHelper(context);
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = db.query(WEATHER_TABLE, new String[] { "name", "value" }, WIDGET_ID_SELECTION,
					new String[] { String.valueOf(appWidgetId) }, null, null, null);
			try {
				if (cursor.getCount() == 0) {
					return null;
				}
				ContentValues weather = new ContentValues();
				while (cursor.moveToNext()) {
					String name = cursor.getString(0);
					if (cursor.getType(1) == Cursor.FIELD_TYPE_INTEGER) {
						weather.put(name, cursor.getLong(1));
					} else {
						weather.put(name, cursor.getString(1));
					}
				}
				return weather;
			} finally {
				cursor.close();
			}
		} finally {
			helper.close();
		}
	}

	/**
	 * Replaces the widget's news items with the given ones, in their order; null just clears
	 * them.
	 */
	public static synchronized void cacheNewsItems(Context context, int appWidgetId, List<NewsItem> items) {
		CacheDatabaseHelper helper = new CacheDatabaseHelper(context);
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete(NEWS_TABLE, WIDGET_ID_SELECTION, new String[] { String.valueOf(appWidgetId) });
				if (items != null) {
					for (int i = 0; i < items.size(); i++) {
						NewsItem item = items.get(i);
						ContentValues row = new ContentValues();
						row.put(WIDGET_ID, appWidgetId);
						row.put("item_index", i);
						if (item != null) {
							row.put("title", item.title);
							row.put("content", item.content);
							row.put("link", item.link);
						}
						db.insert(NEWS_TABLE, null, row);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			helper.close();
		}
	}

	/**
	 * The widget's news items in their cached order; empty when none are cached.
	 */
	public static synchronized List<NewsItem> getNewsItems(Context context, int appWidgetId) {
		List<NewsItem> items = new ArrayList<NewsItem>();
		CacheDatabaseHelper helper = new CacheDatabaseHelper(context);
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = db.query(NEWS_TABLE, new String[] { "title", "content", "link" }, WIDGET_ID_SELECTION,
					new String[] { String.valueOf(appWidgetId) }, null, null, "item_index");
			try {
				while (cursor.moveToNext()) {
					NewsItem item = new NewsItem();
					item.title = cursor.getString(0);
					item.content = cursor.getString(1);
					item.link = cursor.getString(2);
					items.add(item);
				}
			} finally {
				cursor.close();
			}
		} finally {
			helper.close();
		}
		return items;
	}

	/**
	 * The number of news items cached for the widget.
	 */
	public static synchronized int countNewsItems(Context context, int appWidgetId) {
		CacheDatabaseHelper helper = new CacheDatabaseHelper(context);
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = db.query(NEWS_TABLE, new String[] { "COUNT(*)" }, WIDGET_ID_SELECTION,
					new String[] { String.valueOf(appWidgetId) }, null, null, null);
			try {
				return cursor.moveToFirst() ? cursor.getInt(0) : 0;
			} finally {
				cursor.close();
			}
		} finally {
			helper.close();
		}
	}

	/**
	 * Stores a scroll position of the widget under the given index.
	 */
	public static synchronized void cachePosition(Context context, int appWidgetId, int index, int position) {
		CacheDatabaseHelper helper = new CacheDatabaseHelper(context);
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues row = new ContentValues();
			row.put(WIDGET_ID, appWidgetId);
			row.put("position_index", index);
			row.put("position", position);
			db.insertWithOnConflict(POSITION_TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			helper.close();
		}
	}

	/**
	 * The scroll position of the widget under the given index; 0 when none is stored.
	 */
	public static synchronized int getPosition(Context context, int appWidgetId, int index) {
		CacheDatabaseHelper helper = new CacheDatabaseHelper(context);
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = db.query(POSITION_TABLE, new String[] { "position" },
					WIDGET_ID_SELECTION + " AND position_index = ?",
					new String[] { String.valueOf(appWidgetId), String.valueOf(index) }, null, null, null);
			try {
				return cursor.moveToFirst() ? cursor.getInt(0) : 0;
			} finally {
				cursor.close();
			}
		} finally {
			helper.close();
		}
	}

	/**
	 * Puts a weather value under the key: whole numbers (the fetch time) as numbers, the rest as
	 * text.
	 */
	private static void putValue(ContentValues row, String key, Object value) {
		if (value instanceof Long || value instanceof Integer) {
			row.put(key, ((Number) value).longValue());
		} else {
			row.put(key, value == null ? null : value.toString());
		}
	}

	/**
	 * The cache tables. The weather value column has no type, so each value keeps the type it was
	 * stored with.
	 */
	private static class CacheDatabaseHelper extends SQLiteOpenHelper {

		CacheDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + WEATHER_TABLE + " (" + WIDGET_ID + " INTEGER NOT NULL, "
					+ "name TEXT NOT NULL, value, PRIMARY KEY (" + WIDGET_ID + ", name))");
			db.execSQL("CREATE TABLE " + NEWS_TABLE + " (" + WIDGET_ID + " INTEGER NOT NULL, "
					+ "item_index INTEGER NOT NULL, title TEXT, content TEXT, link TEXT, PRIMARY KEY (" + WIDGET_ID
					+ ", item_index))");
			db.execSQL("CREATE TABLE " + POSITION_TABLE + " (" + WIDGET_ID + " INTEGER NOT NULL, "
					+ "position_index INTEGER NOT NULL, position INTEGER NOT NULL, PRIMARY KEY (" + WIDGET_ID
					+ ", position_index))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The cache can always be fetched again.
			db.execSQL("DROP TABLE IF EXISTS " + WEATHER_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + NEWS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + POSITION_TABLE);
			onCreate(db);
		}
	}
}
