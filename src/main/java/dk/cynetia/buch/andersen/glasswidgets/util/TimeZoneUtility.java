package dk.cynetia.buch.andersen.glasswidgets.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The time zones a widget can show. "Default" stands for the device's own zone.
 */
public class TimeZoneUtility {

	private static final String DEFAULT_TIMEZONE_ID = "Default";

	private TimeZoneUtility() {
	}

	/**
	 * @param id
	 *            "Default" or a zone id such as "Europe/Copenhagen"
	 * @return the device's zone for "Default", else the zone of the id
	 */
	public static TimeZone getTimeZone(String id) {
		if (DEFAULT_TIMEZONE_ID.equals(id)) {
			return TimeZone.getDefault();
		}
		return TimeZone.getTimeZone(id);
	}

	/**
	 * The zones to choose from, as maps with "id", "name" and "gmt" (e.g. "GMT+01:00"). The first
	 * is the device's zone (id "Default", no "gmt"), then the zones of res/xml/timezones.xml sorted
	 * by their current offset from GMT.
	 */
	public static List<HashMap<String, Object>> getTimeZoneList(Context context) {
		final long now = System.currentTimeMillis();
		List<HashMap<String, Object>> timeZones = new ArrayList<HashMap<String, Object>>();

		XmlResourceParser parser = context.getResources().getXml(R.xml.timezones);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("timezone")) {
					String id = parser.getAttributeValue(null, "id");
					String name = parser.nextText();
					HashMap<String, Object> timeZone = new HashMap<String, Object>();
					timeZone.put("id", id);
					timeZone.put("name", name);
					timeZone.put("gmt", getGmtText(TimeZone.getTimeZone(id).getOffset(now)));
					timeZones.add(timeZone);
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("GlassWidgets", "Cannot read the time zones", e);
		} catch (IOException e) {
			Log.e("GlassWidgets", "Cannot read the time zones", e);
		} finally {
			parser.close();
		}

		// The sort is stable, so zones of the same offset keep the order of the file.
		Collections.sort(timeZones, new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> zone1, HashMap<String, Object> zone2) {
				int offset1 = TimeZone.getTimeZone((String) zone1.get("id")).getOffset(now);
				int offset2 = TimeZone.getTimeZone((String) zone2.get("id")).getOffset(now);
				return offset1 < offset2 ? -1 : (offset1 == offset2 ? 0 : 1);
			}
		});

		HashMap<String, Object> defaultTimeZone = new HashMap<String, Object>();
		defaultTimeZone.put("id", DEFAULT_TIMEZONE_ID);
		defaultTimeZone.put("name", context.getString(R.string.default_timezone_label));
		timeZones.add(0, defaultTimeZone);

		return timeZones;
	}

	/**
	 * 3600000 gives "GMT+01:00", -12600000 gives "GMT-03:30", 0 gives "GMT+00:00".
	 */
	private static String getGmtText(int offsetMillis) {
		int offsetMinutes = Math.abs(offsetMillis) / 60000;
		int hours = offsetMinutes / 60;
		int minutes = offsetMinutes % 60;
		return "GMT" + (offsetMillis < 0 ? "-" : "+") + (hours < 10 ? "0" : "") + hours + ":"
				+ (minutes < 10 ? "0" : "") + minutes;
	}
}
