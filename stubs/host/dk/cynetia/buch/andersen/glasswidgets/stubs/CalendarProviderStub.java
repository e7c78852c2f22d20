/* Stand-in for the device's calendar provider in Robolectric runs; not part of the app (see the class comment). */
package dk.cynetia.buch.andersen.glasswidgets.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.TimeZone;

/**
 * STAND-IN (stubs/, not part of the app): stands in for the device's calendar provider
 * (authority "com.android.calendar", android.provider.CalendarContract) in Robolectric runs, which
 * have none. It keeps calendars and events in its own in-memory SQLite tables and answers only
 * what ICSCalendarAPI and the start/tests ask for:
 * <ul>
 * <li>insert into CalendarContract.Calendars.CONTENT_URI (Calendars.CALENDAR_DISPLAY_NAME) and
 * CalendarContract.Events.CONTENT_URI (Events.CALENDAR_ID, TITLE, EVENT_LOCATION, DTSTART, DTEND,
 * ALL_DAY, EVENT_TIMEZONE), returning the new row's URI;</li>
 * <li>query of the calendars (Calendars._ID, CALENDAR_DISPLAY_NAME) and of
 * CalendarContract.Instances.CONTENT_URI/&lt;begin&gt;/&lt;end&gt;: every event overlapping
 * [begin, end] as one instance (no recurrence; BEGIN = DTSTART, END = DTEND, EVENT_ID = the event's
 * _ID), with projection, selection, selectionArgs and sortOrder applied as SQL;</li>
 * <li>delete of events (Events.CONTENT_URI with a selection, or an event's own URI).</li>
 * </ul>
 * Every change is announced on CalendarContract.Events.CONTENT_URI, as the real provider does, so
 * that content observers of the events (CalendarObserver) fire.
 * <p>
 * Registration in a Robolectric run (one line; the provider lives until the test ends):
 * <pre>
 * Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
 * </pre>
 */
public class CalendarProviderStub extends ContentProvider {

	private static final int CALENDARS = 1;
	private static final int EVENTS = 2;
	private static final int EVENT_ID = 3;
	private static final int INSTANCES_WHEN = 4;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
		URI_MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
		URI_MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
		URI_MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES_WHEN);
	}

	private static final String CALENDARS_TABLE = "calendars";
	private static final String EVENTS_TABLE = "events";

	/** The events seen as instances: one instance per event, with the instance column names */
	private static final String INSTANCES_TABLE = "(SELECT "
			+ CalendarContract.Events._ID + " AS " + CalendarContract.Instances._ID + ", "
			+ CalendarContract.Events._ID + " AS " + CalendarContract.Instances.EVENT_ID + ", "
			+ CalendarContract.Events.CALENDAR_ID + ", "
			+ CalendarContract.Events.TITLE + ", "
			+ CalendarContract.Events.EVENT_LOCATION + ", "
			+ CalendarContract.Events.DTSTART + " AS \"" + CalendarContract.Instances.BEGIN + "\", "
			+ CalendarContract.Events.DTEND + " AS \"" + CalendarContract.Instances.END + "\", "
			+ CalendarContract.Events.ALL_DAY + ", "
			+ CalendarContract.Events.EVENT_TIMEZONE
			+ " FROM " + EVENTS_TABLE + ")";

	private SQLiteOpenHelper databaseHelper;

	@Override
	public boolean onCreate() {
		databaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = databaseHelper.getReadableDatabase();
		final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri)) {
		case CALENDARS:
			builder.setTables(CALENDARS_TABLE);
			return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		case INSTANCES_WHEN:
			// instances/when/<begin>/<end>: the events that overlap [begin, end]
			final List<String> segments = uri.getPathSegments();
			final String begin = segments.get(2);
			final String end = segments.get(3);
			String where = "\"" + CalendarContract.Instances.BEGIN + "\" <= ? AND \""
					+ CalendarContract.Instances.END + "\" >= ?";
			if (selection != null) {
				where += " AND (" + selection + ")";
			}
			final int extraArgs = selectionArgs == null ? 0 : selectionArgs.length;
			final String[] whereArgs = new String[2 + extraArgs];
			whereArgs[0] = end;
			whereArgs[1] = begin;
			for (int i = 0; i < extraArgs; i++) {
				whereArgs[2 + i] = selectionArgs[i];
			}
			builder.setTables(INSTANCES_TABLE);
			return builder.query(db, projection, where, whereArgs, null, null, sortOrder);

		default:
			throw new IllegalArgumentException("The calendar stand-in does not query " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final String table;
		switch (URI_MATCHER.match(uri)) {
		case CALENDARS:
			table = CALENDARS_TABLE;
			break;
		case EVENTS:
			table = EVENTS_TABLE;
			break;
		default:
			throw new IllegalArgumentException("The calendar stand-in does not insert into " + uri);
		}
		final long id = databaseHelper.getWritableDatabase().insertOrThrow(table, null, values);
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final String where;
		final String[] whereArgs;
		switch (URI_MATCHER.match(uri)) {
		case EVENTS:
			where = selection;
			whereArgs = selectionArgs;
			break;
		case EVENT_ID:
			// An event's own URI deletes that event only
			where = CalendarContract.Events._ID + " = ?";
			whereArgs = new String[] { uri.getLastPathSegment() };
			break;
		default:
			throw new IllegalArgumentException("The calendar stand-in does not delete from " + uri);
		}
		final int count = databaseHelper.getWritableDatabase().delete(EVENTS_TABLE, where, whereArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The calendar stand-in does not update " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
	}

	/** The calendars and events tables, in memory (no file name) */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, null, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + CALENDARS_TABLE + " ("
					+ CalendarContract.Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " TEXT)");
			db.execSQL("CREATE TABLE " + EVENTS_TABLE + " ("
					+ CalendarContract.Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ CalendarContract.Events.CALENDAR_ID + " INTEGER, "
					+ CalendarContract.Events.TITLE + " TEXT, "
					+ CalendarContract.Events.EVENT_LOCATION + " TEXT, "
					+ CalendarContract.Events.DTSTART + " INTEGER, "
					+ CalendarContract.Events.DTEND + " INTEGER, "
					+ CalendarContract.Events.ALL_DAY + " INTEGER NOT NULL DEFAULT 0, "
					+ CalendarContract.Events.EVENT_TIMEZONE + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** Registers the stand-in, as a device has its calendar provider. */
	public static void register() {
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
	}

	/** Adds a calendar, as a calendar app does, and gives its id. */
	public static long addCalendar(Context context, String name) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
		return ContentUris.parseId(context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values));
	}

	/** Adds an event to a calendar, as a calendar app does; an all-day event spans whole UTC days. */
	public static long addEvent(Context context, long calendarId, String title, String location, long begin, long end,
			boolean allDay) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.EVENT_LOCATION, location);
		values.put(CalendarContract.Events.DTSTART, begin);
		values.put(CalendarContract.Events.DTEND, end);
		values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
		values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
		return ContentUris.parseId(context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
	}
}
