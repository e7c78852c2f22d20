package dk.cynetia.buch.andersen.glasswidgets.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.TimeZone;

/**
 * Sets and cancels the repeating alarms that start the widget services.
 * <p>
 * Intervals are the stored strings: a number and a unit, "s", "m", "h" or "d", e.g. "1m", "12h"
 * or "24h". An alarm first fires at the next whole multiple of its interval in local time, so
 * "24h" fires at midnight and "1m" on the minute.
 */
public class AlarmUtility {

	private static final long ONE_MINUTE = 60 * 1000L;

	private AlarmUtility() {
	}

	/**
	 * Sets a repeating alarm that starts the service of the given intent.
	 *
	 * @param interval
	 *            e.g. "1m", "12h", "24h"
	 * @param intent
	 *            the service intent, from IntentFactory
	 * @param appWidgetId
	 *            the request code of the pending intent
	 */
	public static void setRepeatingAlarm(Context context, AlarmManager alarmManager, String interval, Intent intent,
			int appWidgetId) {
		long intervalMillis = parseInterval(interval);
		if (intervalMillis <= 0) {
			Log.e("GlassWidgets", "Invalid alarm interval: " + interval);
			return;
		}
		PendingIntent pendingIntent = createPendingIntent(context, intent, appWidgetId);
		long triggerAtMillis = getNextTriggerTime(System.currentTimeMillis(), intervalMillis);
		alarmManager.setRepeating(AlarmManager.RTC, triggerAtMillis, intervalMillis, pendingIntent);
	}

	/**
	 * Cancels an alarm set by {@link #setRepeatingAlarm} with the same intent and widget id.
	 */
	public static void cancelAlarm(Context context, AlarmManager alarmManager, Intent intent, int appWidgetId) {
		PendingIntent pendingIntent = createPendingIntent(context, intent, appWidgetId);
		alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
	}

	/**
	 * Sets a repeating one-minute alarm from the next whole minute. The intent carries no widget
	 * id; one alarm serves every widget of a kind.
	 */
	public static void setTimeTickAlarm(Context context, AlarmManager alarmManager, Intent intent) {
		PendingIntent pendingIntent = createPendingIntent(context, intent, 0);
		long triggerAtMillis = getNextTriggerTime(System.currentTimeMillis(), ONE_MINUTE);
		alarmManager.setRepeating(AlarmManager.RTC, triggerAtMillis, ONE_MINUTE, pendingIntent);
	}

	/**
	 * Cancels the alarm set by {@link #setTimeTickAlarm} with the same intent.
	 */
	public static void cancelTimeTickAlarm(Context context, AlarmManager alarmManager, Intent intent) {
		PendingIntent pendingIntent = createPendingIntent(context, intent, 0);
		alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
	}

	private static PendingIntent createPendingIntent(Context context, Intent intent, int requestCode) {
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * "30s" gives 30000, "1m" 60000, "12h" 43200000, "1d" 86400000. Anything else gives 0.
	 */
	private static long parseInterval(String interval) {
		if (interval == null || interval.length() < 2) {
			return 0;
		}
		long number;
		try {
			number = Long.parseLong(interval.substring(0, interval.length() - 1));
		} catch (NumberFormatException e) {
			return 0;
		}
		char unit = interval.charAt(interval.length() - 1);
		switch (unit) {
		case 's':
			return number * 1000L;
		case 'm':
			return number * ONE_MINUTE;
		case 'h':
			return number * 60 * ONE_MINUTE;
		case 'd':
			return number * 24 * 60 * ONE_MINUTE;
		default:
			return 0;
		}
	}

	/**
	 * The first moment after now that is a whole multiple of the interval in local time.
	 */
	private static long getNextTriggerTime(long now, long intervalMillis) {
		TimeZone timeZone = TimeZone.getDefault();
		long localNow = now + timeZone.getOffset(now);
		long localNext = (localNow / intervalMillis + 1) * intervalMillis;
		long next = localNext - timeZone.getOffset(now);
		// The offset at the trigger time may differ from now's (daylight saving time).
		return localNext - timeZone.getOffset(next);
	}
}
