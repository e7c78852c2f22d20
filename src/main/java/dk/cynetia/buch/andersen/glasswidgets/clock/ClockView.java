/*
 * Builds the whole RemoteViews layout of a clock widget from its per-widget preferences and pushes
 * it to AppWidgetManager. The layout sets the background color, the button icons, the click
 * intents that lead back to ClockService, and the left and right panel content, which comes from
 * panel builders chosen by the stored content and app keys. showRefreshButton instead sends a
 * partial update that only sets the refresh icon.
 */
package dk.cynetia.buch.andersen.glasswidgets.clock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.commonsware.cwac.colormixer.R;

import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.AbstractPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.PanelBuilderFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.PanelsPreferenceFragment;

public class ClockView {

	/**
	 * All members are static, so no instance is needed.
	 */
	private ClockView() {
	}

	/**
	 * Each call rebuilds the layout from scratch and replaces the widget's views with
	 * updateAppWidget, so anything set earlier, such as the icon from showRefreshButton, is
	 * overwritten.
	 */
	protected static void showClockLayout(Context context, int appWidgetId) {

		SharedPreferences prefs = context.getSharedPreferences(
				ClockPreferenceActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		// The default begins with "hint", so a widget with no stored content shows its buttons.
		String leftContent = prefs.getString("panels_preferences_left_panel_content_key" +
				appWidgetId, "hint_left_clock");

		String leftApp = prefs.getString("panels_preferences_left_panel_app_key" + appWidgetId,
				PanelsPreferenceFragment.LEFT_PANEL_APP_DEFAULT);

		String rightContent = prefs.getString("panels_preferences_right_panel_content_key" +
				appWidgetId, "hint_right_clock");

		String rightApp = prefs.getString("panels_preferences_right_panel_app_key" + appWidgetId,
				PanelsPreferenceFragment.RIGHT_PANEL_APP_DEFAULT);

		int bgColor = prefs.getInt("appearance_preferences_background_color_key" +
				appWidgetId,
				context.getResources().getColor(R.color.default_background_color));

		IntentFactory intentFactory = new IntentFactory(context, appWidgetId,
				ClockPreferenceActivity.SHARED_PREFERENCES_NAME, ClockService.class);

		// Both click intents carry this widget's id, so a tap runs the matching ClockService
		// branch for this widget.
		PendingIntent openPreferencesPendingIntent =
				intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.open.preferences");

		PendingIntent refreshWidgetPendingIntent =
				intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.widget");

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.glass_widget);
		views.setOnClickPendingIntent(R.id.widget_button_configure, openPreferencesPendingIntent);
		views.setOnClickPendingIntent(R.id.widget_button_refresh, refreshWidgetPendingIntent);

		// Background color
		views.setInt(R.id.widget_left_panel, "setBackgroundColor", bgColor);
		views.setInt(R.id.widget_right_panel, "setBackgroundColor", bgColor);

		// Configure and refresh buttons
		if (ClockView.shouldShowButtons(leftContent, rightContent)) {
			views.setImageViewResource(R.id.widget_button_configure, R.drawable.configure);
			views.setImageViewResource(R.id.widget_button_refresh, R.drawable.ic_menu_refresh);
		} else {
			// Resource 0 clears the image, hiding the buttons while their click intents stay
			// attached.
			views.setImageViewResource(R.id.widget_button_configure, 0);
			views.setImageViewResource(R.id.widget_button_refresh, 0);
		}

		// Insert left panel
		AbstractPanelBuilder panelBuilder = PanelBuilderFactory
				.createPanelBuilder(context, prefs, intentFactory, appWidgetId,
						leftContent, leftApp);
		panelBuilder.apply(views, R.id.widget_left_panel);

		// Insert right panel
		panelBuilder = PanelBuilderFactory
				.createPanelBuilder(context, prefs, intentFactory, appWidgetId,
						rightContent, rightApp);
		panelBuilder.apply(views, R.id.widget_right_panel);

		// Submit updates to central manager
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * True when the left content starts with "hint" or both panels are "hide". Only the left side
	 * is checked for a hint: left "hide" with right "hint_right_clock" gives false.
	 */
	private static boolean shouldShowButtons(String leftContent, String rightContent) {

		if (leftContent.startsWith("hint")) {
			return true;
		}

		if (leftContent.equals("hide") &&
				rightContent.equals("hide")) {
			return true;
		}

		return false;
	}

	/**
	 * partiallyUpdateAppWidget merges into the current views, so only the refresh icon changes and
	 * panels and intents stay as they are.
	 */
	public static void showRefreshButton(Context context, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.glass_widget);
		views.setImageViewResource(R.id.widget_button_refresh, R.drawable.ic_menu_refresh);

		// Submit updates to central manager
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
	}
}
