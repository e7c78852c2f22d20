package dk.cynetia.buch.andersen.glasswidgets.util;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import dk.cynetia.buch.andersen.glasswidgets.util.apps.AppPickerActivity;

import java.net.URISyntaxException;

/**
 * Creates the intents of one widget instance: service intents for taps and alarms, the pending
 * intents of the panel apps and the adapter intents of the lists.
 * <p>
 * Every intent made here is distinct per widget (and per action), so the pending intents of two
 * widgets never collapse into one.
 */
public class IntentFactory {

	private static final String OPEN_PREFERENCES_ACTION = "dk.cynetia.buch.andersen.glasswidgets.open.preferences";
	private static final String OPEN_WEATHER_FORECAST_ACTION = "dk.cynetia.buch.andersen.glasswidgets.open.weatherforecast";

	private Context context;
	private int appWidgetId;
	private String sharedPreferencesName;
	private Class<?> serviceClass;

	/**
	 * @param context
	 *            the context the intents are made in
	 * @param appWidgetId
	 *            the widget the intents belong to
	 * @param sharedPreferencesName
	 *            the preferences file of the widget kind
	 * @param serviceClass
	 *            the service handling the widget's actions
	 */
	public IntentFactory(Context context, int appWidgetId, String sharedPreferencesName, Class<?> serviceClass) {
		this.context = context;
		this.appWidgetId = appWidgetId;
		this.sharedPreferencesName = sharedPreferencesName;
		this.serviceClass = serviceClass;
	}

	/**
	 * An explicit intent for the widget's service with the given action and the widget id. Its
	 * data URI names the preferences file, the widget id and the action, which makes it distinct
	 * per widget and action.
	 */
	public Intent createIntent(String action) {
		Intent intent = new Intent(context, serviceClass);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setData(Uri.parse("glasswidgets://" + sharedPreferencesName + "/" + appWidgetId + "/" + action));
		return intent;
	}

	/**
	 * The intent of {@link #createIntent(String)} wrapped for starting the service.
	 */
	public PendingIntent createPendingIntent(String action) {
		return PendingIntent.getService(context, 0, createIntent(action), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The tap action of a panel app chosen in the app picker.
	 *
	 * @param appIntentUri
	 *            the stored intent URI of the app, or null for no app
	 * @return null when no app is chosen (or the URI cannot be read); the service's open
	 *         preferences or open weather forecast action for the two built-in apps; otherwise the
	 *         app's activity started in a new task
	 */
	public PendingIntent createAppPendingIntent(String appIntentUri) {
		if (appIntentUri == null) {
			return null;
		}

		if (AppPickerActivity.isPreferencesApp(appIntentUri)) {
			return createPendingIntent(OPEN_PREFERENCES_ACTION);
		}

		if (AppPickerActivity.isForecastApp(appIntentUri)) {
			return createPendingIntent(OPEN_WEATHER_FORECAST_ACTION);
		}

		Intent appIntent;
		try {
			appIntent = Intent.parseUri(appIntentUri, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			Log.e("GlassWidgets", "Cannot read app intent: " + appIntentUri, e);
			return null;
		}
		appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The widget id as request code keeps the apps of different widgets apart.
		return PendingIntent.getActivity(context, appWidgetId, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * An explicit intent for a list's RemoteViewsService, carrying the widget id and the name of
	 * the preferences file. Its data URI is the intent itself, so it is distinct per widget.
	 */
	public Intent createRemoteAdapterIntent(Class<?> remoteViewsServiceClass) {
		Intent intent = new Intent(context, remoteViewsServiceClass);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("extra_shared_preference_name", sharedPreferencesName);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		return intent;
	}
}
