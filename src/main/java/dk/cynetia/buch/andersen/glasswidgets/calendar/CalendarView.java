package dk.cynetia.buch.andersen.glasswidgets.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.commonsware.cwac.colormixer.R;

import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.AbstractPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.PanelBuilderFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.PanelsPreferenceFragment;

/**
 * Handles the layout of the calendar widgets.
 */
public class CalendarView {

    private CalendarView() {
        // hide default constructor
    }

    /**
     * Shows the layout of the widget.
     * 
     * @param context
     *            the application context
     * @param appWidgetId
     *            the app widget id
     */
    protected static void showCalendarLayout(final Context context, final int appWidgetId) {
        // One preference file is shared by all calendar widgets. Each key gets the appWidgetId
        // appended so every instance keeps its own settings.
        SharedPreferences preferences = context.getSharedPreferences(CalendarPreferenceActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // The left default starts with "hint", so a widget with no saved settings gets the
        // configure and refresh buttons in setPanelVisibility.
        String leftPanelContent = preferences.getString("panels_preferences_left_panel_content_key" + appWidgetId, "hint_left_calendar");
        String leftPanelApp = preferences.getString("panels_preferences_left_panel_app_key" + appWidgetId, PanelsPreferenceFragment.LEFT_PANEL_APP_DEFAULT);
        String rightPanelContent = preferences.getString("panels_preferences_right_panel_content_key" + appWidgetId, "hint_right_calendar");
        int backgroundColor = preferences.getInt("appearance_preferences_background_color_key" + appWidgetId, context.getResources().getColor(R.color.default_background_color));

        IntentFactory intentFactory = new IntentFactory(context, appWidgetId, CalendarPreferenceActivity.SHARED_PREFERENCES_NAME, CalendarService.class);

        PendingIntent preferencePendingIntent = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.open.preferences");
        PendingIntent refreshPendingIntent = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.widget");

        // This is a full layout that updateAppWidget applies as a whole, so every panel, colour,
        // listener and visibility has to be set on it here.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.glass_widget_list);

        // Listeners
        views.setOnClickPendingIntent(R.id.widget_button_configure, preferencePendingIntent);
        views.setOnClickPendingIntent(R.id.widget_button_refresh, refreshPendingIntent);

        // Background
        views.setInt(R.id.widget_left_panel, "setBackgroundColor", backgroundColor);
        views.setInt(R.id.widget_right_panel, "setBackgroundColor", backgroundColor);
        // The list container gets the same colour because it takes the right panel's place when a
        // list is shown.
        views.setInt(R.id.widget_right_panel_list, "setBackgroundColor", backgroundColor);

        // This runs before the panel builders, so removeAllViews on the right panel is queued
        // ahead of anything the builders add to it.
        setPanelVisibility(views, leftPanelContent, rightPanelContent);

        // Left panel
        AbstractPanelBuilder panelBuilder = PanelBuilderFactory.createPanelBuilder(context, preferences, intentFactory, appWidgetId, leftPanelContent, leftPanelApp);
        panelBuilder.apply(views, R.id.widget_left_panel);

        // Right panel
        panelBuilder = PanelBuilderFactory.createPanelBuilder(context, preferences, intentFactory, appWidgetId, rightPanelContent, null);
        panelBuilder.apply(views, R.id.widget_right_panel);

        // Apply
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Sets the visibility of the widgets panels.
     * 
     * @param views
     *            the remote views
     * @param leftPanelContent
     *            the left panel content
     * @param rightPanelContent
     *            the right panel content
     */
    private static void setPanelVisibility(final RemoteViews views, final String leftPanelContent, final String rightPanelContent) {

        // The buttons show while the left panel is still a hint or when both panels are hidden.
        boolean showButtons = leftPanelContent.startsWith("hint")
                || (leftPanelContent.equals("hide") && rightPanelContent
                        .equals("hide"));

        if (showButtons) {
            views.setImageViewResource(R.id.widget_button_configure, R.drawable.configure);
            views.setImageViewResource(R.id.widget_button_refresh, R.drawable.ic_menu_refresh);
        } else {
            // Resource id 0 clears the image, so the buttons disappear in that state.
            views.setImageViewResource(R.id.widget_button_configure, 0);
            views.setImageViewResource(R.id.widget_button_refresh, 0);
        }

        // Only these two contents use the list view. Every other content is drawn into the plain
        // right panel.
        boolean hasRightList = rightPanelContent.equals("calendar_events")
                || rightPanelContent.equals("news_items");

        if (hasRightList) {
            views.removeAllViews(R.id.widget_right_panel);
            views.setViewVisibility(R.id.widget_right_panel, View.GONE);
            views.setViewVisibility(R.id.widget_right_panel_list, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_right_panel, View.VISIBLE);
            views.setViewVisibility(R.id.widget_right_panel_list, View.GONE);
        }

    }

    /**
     * Shows the refresh button.
     * 
     * @param context
     *            the application context
     * @param appWidgetId
     *            the app widget id
     */
    protected static void showRefreshButton(final Context context, final int appWidgetId) {
        // A partial update merges just this icon into the current widget without rebuilding the
        // rest.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.glass_widget_list);
        views.setImageViewResource(R.id.widget_button_refresh, R.drawable.ic_menu_refresh);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * Notifies the system that the calendar list data is about to be changed.
     * 
     * @param context
     *            the application context
     * @param appWidgetId
     *            the app widget id
     */
    protected static void notifyCalendarListLoading(final Context context, final int appWidgetId) {
        // The flag is saved before the list is told its data changed.
        setLoadingState(context, true, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.glass_widget_list);
        views.setTextViewText(R.id.widget_empty, context.getText(R.string.loading_message));
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        // This tells the host to reload the list items for this widget.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
    }

    /**
     * Notifies the system that the calendar list has been updated.
     * 
     * @param context
     *            the application context
     * @param appWidgetId
     *            the app widget id
     */
    protected static void notifyCalendarListUpdated(final Context context, final int appWidgetId) {
        setLoadingState(context, false, appWidgetId);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
    }

    /**
     * Sets the loading state of the calendar list items.
     * 
     * @param context
     *            the application context
     * @param isLoading
     *            the loading state
     * @param appWidgetId
     *            the widget whose list is loading
     */
    private static void setLoadingState(final Context context, final boolean isLoading, final int appWidgetId) {
        SharedPreferences preferences = context.getSharedPreferences(CalendarPreferenceActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Suffixed with the widget id, so each calendar widget has its own loading flag.
        editor.putBoolean("calendar_preferences_loading_key" + appWidgetId, isLoading);
        // commit writes synchronously, unlike apply, so the value is saved before the caller
        // signals the list.
        editor.commit();
    }

}
