package dk.cynetia.buch.andersen.glasswidgets.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Location updates for the weather of a widget, and the place name of a location.
 */
public class LocationUtility {

	/**
	 * Weather does not need frequent fixes: at most one each quarter of an hour, and only after a
	 * move of a kilometre.
	 */
	private static final long MIN_TIME_MILLIS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
	private static final float MIN_DISTANCE_METERS = 1000f;

	private LocationUtility() {
	}

	/**
	 * Requests network location updates for a widget. Each fix starts the service of the intent
	 * with the extra "location" ({@link LocationManager#KEY_LOCATION_CHANGED}).
	 */
	public static void requestLocationUpdates(Context context, Intent intent, int appWidgetId) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		PendingIntent pendingIntent = createPendingIntent(context, intent, appWidgetId);
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MILLIS,
					MIN_DISTANCE_METERS, pendingIntent);
		} catch (IllegalArgumentException e) {
			Log.w("GlassWidgets", "No network location provider [" + appWidgetId + "]", e);
		} catch (SecurityException e) {
			Log.w("GlassWidgets", "No permission for location updates [" + appWidgetId + "]", e);
		}
	}

	/**
	 * Removes the updates requested by {@link #requestLocationUpdates} with the same intent and
	 * widget id.
	 */
	public static void cancelLocationUpdates(Context context, Intent intent, int appWidgetId) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		PendingIntent pendingIntent = createPendingIntent(context, intent, appWidgetId);
		locationManager.removeUpdates(pendingIntent);
	}

	/**
	 * The place name of a location from the Geocoder: the locality, else the area or first address
	 * line. Without one (no geocoder, no answer, no address) it is ",,,&lt;lat&gt;,&lt;lon&gt;".
	 * Never null.
	 */
	public static String getAddressForLocation(Context context, Location location) {
		if (Geocoder.isPresent()) {
			Geocoder geocoder = new Geocoder(context);
			try {
				List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					String placeName = getPlaceName(addresses.get(0));
					if (placeName != null) {
						return placeName;
					}
				}
			} catch (IOException e) {
				Log.w("GlassWidgets", "Geocoder failed: " + e.getMessage());
			}
		}
		return ",,," + location.getLatitude() + "," + location.getLongitude();
	}

	private static String getPlaceName(Address address) {
		String[] candidates = { address.getLocality(), address.getSubAdminArea(), address.getAdminArea(),
				address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null };
		for (String candidate : candidates) {
			if (candidate != null && candidate.length() > 0) {
				return candidate;
			}
		}
		return null;
	}

	private static PendingIntent createPendingIntent(Context context, Intent intent, int appWidgetId) {
		return PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
