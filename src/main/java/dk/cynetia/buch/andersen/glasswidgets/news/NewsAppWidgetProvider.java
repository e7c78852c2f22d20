/*
 * Receives the platform's widget broadcasts for the news widget and passes the real work to
 * NewsService, starting it with an action string and the affected widget ids. Clock and time zone
 * change broadcasts are caught in onReceive and turned into an update of every widget bound to
 * this provider. All other broadcasts go through the platform dispatch in super.onReceive, which
 * calls onUpdate and onDeleted.
 */
package dk.cynetia.buch.andersen.glasswidgets.news;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class NewsAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both time broadcasts are handled before super.onReceive, so the platform dispatch never
		// sees them; anything else, including a null intent or action, falls through to super.
		if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
			onTimeSettingsChanged(context);
		} else if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			onTimeSettingsChanged(context);
		} else {
			super.onReceive(context, intent);
		}
	}

	private void onTimeSettingsChanged(Context context) {
		Log.w("GlassWidgets", "TIME SETTINGS CHANGED - RE-INITIALIZING NEWS WIDGETS");
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Looks up all ids bound to this provider, so every placed news widget is re-initialized,
		// not just one.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, NewsAppWidgetProvider.class));
		onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i("GlassWidgets", "ONUPDATE NEWS" + Arrays.toString(appWidgetIds));

		// The null check matters because NewsService loops over the id array of update and remove
		// intents directly.
		if (appWidgetIds == null) {
			Log.i("GlassWidgets", "ONUPDATE NEWS ABORTED (no appWidgetIds) ");
		} else {
			NewsService.startNewsService(context, "dk.cynetia.buch.andersen.glasswidgets.update", appWidgetIds);
		}
	}

	@Override
	public void onEnabled(Context context) {
		Log.i("GlassWidgets", "ENABLE NEWS");
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.i("GlassWidgets", "DELETE NEWS" + Arrays.toString(appWidgetIds));

		if (appWidgetIds == null) {
			Log.i("GlassWidgets", "DELETE NEWS ABORTED (no appWidgetIds) ");
		} else {
			NewsService.startNewsService(context, "dk.cynetia.buch.andersen.glasswidgets.remove", appWidgetIds);
		}
	}

	@Override
	public void onDisabled(Context context) {
		Log.i("GlassWidgets", "DISABLE NEWS");
	}

}
