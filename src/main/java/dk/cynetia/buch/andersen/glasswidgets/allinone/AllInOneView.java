/*
 * Renders one all-in-one widget instance into RemoteViews from its stored preferences and pushes
 * the result to AppWidgetManager. The layout has three rows (top, center, bottom), each with a
 * left and a right panel. For each row, the stored content values either hide the row or select
 * panel builders from PanelBuilderFactory. The configure and refresh buttons carry pending intents
 * aimed at AllInOneService. Smaller helpers partially update the widget, either to restore a
 * refresh icon or to mark list data as loading or loaded. They record that state as a boolean
 * preference before telling the list view to reload.
 */
package dk.cynetia.buch.andersen.glasswidgets.allinone;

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
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AllInOnePanelsPreferenceFragment;

/**
 * User interface class for the all-in-one widget.
 */
public class AllInOneView {

    /**
     * Only static methods are used; the class has no state.
     */
    private AllInOneView() {
        // Disallow instantiation
    }

    /**
     * updateAppWidget replaces the whole widget view, so every row, color and click target is set
     * again on each call.
     */
    protected static void showAllInOneLayout(Context context, int appWidgetId) {

        SharedPreferences preferences = context.getSharedPreferences(AllInOnePreferenceActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // The stored color, or the resource default, is applied to all nine panel and list views
        // below.
        int backgroundColor = preferences.getInt("appearance_preferences_background_color_key" + appWidgetId, context.getResources().getColor(R.color.default_background_color));

        // When nothing is stored, the content defaults are "hint_..." values. In
        // setPanelVisibility such a left value makes the configure and refresh icons show.
        String topLeftPanelContent = preferences.getString("allinone_panels_preferences_top_left_panel_content_key" + appWidgetId, "hint_left_clock");
        String topRightPanelContent = preferences.getString("allinone_panels_preferences_top_right_panel_content_key" + appWidgetId, "hint_right_clock");

        String centerLeftPanelContent = preferences.getString("allinone_panels_preferences_center_left_panel_content_key" + appWidgetId, "hint_left_calendar");
        String centerRightPanelContent = preferences.getString("allinone_panels_preferences_center_right_panel_content_key" + appWidgetId, "hint_right_calendar");

        String bottomLeftPanelContent = preferences.getString("allinone_panels_preferences_bottom_left_panel_content_key" + appWidgetId, "hint_left_news");
        String bottomRightPanelContent = preferences.getString("allinone_panels_preferences_bottom_right_panel_content_key" + appWidgetId, "hint_right_news");

        // When no app is stored, the app defaults come from the constants on
        // AllInOnePanelsPreferenceFragment.
        String topLeftPanelApp = preferences.getString("allinone_panels_preferences_top_left_panel_app_key" + appWidgetId, AllInOnePanelsPreferenceFragment.TOP_LEFT_PANEL_APP_DEFAULT);
        String topRightPanelApp = preferences.getString("allinone_panels_preferences_top_right_panel_app_key" + appWidgetId, AllInOnePanelsPreferenceFragment.TOP_RIGHT_PANEL_APP_DEFAULT);

        String centerLeftPanelApp = preferences.getString("allinone_panels_preferences_center_left_panel_app_key" + appWidgetId, AllInOnePanelsPreferenceFragment.CENTER_LEFT_PANEL_APP_DEFAULT);
        String centerRightPanelApp = preferences.getString("allinone_panels_preferences_center_right_panel_app_key" + appWidgetId, AllInOnePanelsPreferenceFragment.CENTER_RIGHT_PANEL_APP_DEFAULT);

        String bottomLeftPanelApp = preferences.getString("allinone_panels_preferences_bottom_left_panel_app_key" + appWidgetId, AllInOnePanelsPreferenceFragment.BOTTOM_LEFT_PANEL_APP_DEFAULT);
        String bottomRightPanelApp = preferences.getString("allinone_panels_preferences_bottom_right_panel_app_key" + appWidgetId, AllInOnePanelsPreferenceFragment.BOTTOM_RIGHT_PANEL_APP_DEFAULT);

        /*
         * Prepare a factory for creating intents for this widget.
         */
        IntentFactory intentFactory = new IntentFactory(context, appWidgetId, AllInOnePreferenceActivity.SHARED_PREFERENCES_NAME, AllInOneService.class);

        // The factory holds this widget's id, the preference file name and the service class. Each
        // action string becomes one PendingIntent, and openPreferences is reused by all three
        // configure buttons.
        PendingIntent openPreferences = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.open.preferences");
        PendingIntent refreshTopPanel = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.toppanel");
        PendingIntent refreshCenterPanel = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.centerpanel");
        PendingIntent refreshBottomPanel = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.bottompanel");

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.all_in_one_widget);

        // Click targets and colors are set before the hide check, so they are in place even for a
        // row that is hidden.
        remoteViews.setOnClickPendingIntent(R.id.top_button_configure, openPreferences);
        remoteViews.setOnClickPendingIntent(R.id.top_button_refresh, refreshTopPanel);

        remoteViews.setInt(R.id.top_left_panel, "setBackgroundColor", backgroundColor);
        remoteViews.setInt(R.id.top_right_panel, "setBackgroundColor", backgroundColor);
        remoteViews.setInt(R.id.top_right_panel_list, "setBackgroundColor", backgroundColor);

        // A row is hidden only when both sides are "hide", and then no builder runs for it. For
        // example, left "hide" with right "news_items" keeps the row visible and builds both
        // sides.
        if (topLeftPanelContent.equals("hide") && topRightPanelContent.equals("hide")) {

            remoteViews.setViewVisibility(R.id.top_panel, View.GONE);

        } else {

            // Runs before the builders, so the right panel and its list view are switched first
            // and the builders then fill the panels.
            setPanelVisibility(remoteViews, R.id.top_panel, R.id.top_button_configure, R.id.top_button_refresh, R.id.top_right_panel, R.id.top_right_panel_list, topLeftPanelContent, topRightPanelContent);

            // Each side gets its own builder, chosen from the row's content value and app setting;
            // the builder then writes into that side's panel id.
            AbstractPanelBuilder leftPanelBuilder = PanelBuilderFactory.createPanelBuilder(context, preferences, intentFactory, appWidgetId, topLeftPanelContent, topLeftPanelApp);
            leftPanelBuilder.apply(remoteViews, R.id.top_left_panel);

            AbstractPanelBuilder rightPanelBuilder = PanelBuilderFactory.createPanelBuilder(context, preferences, intentFactory, appWidgetId, topRightPanelContent, topRightPanelApp);
            rightPanelBuilder.apply(remoteViews, R.id.top_right_panel);
        }

        // The center row repeats the top row's steps with its own ids and settings.
        remoteViews.setOnClickPendingIntent(R.id.center_button_configure, openPreferences);
        remoteViews.setOnClickPendingIntent(R.id.center_button_refresh, refreshCenterPanel);

        remoteViews.setInt(R.id.center_left_panel, "setBackgroundColor", backgroundColor);
        remoteViews.setInt(R.id.center_right_panel, "setBackgroundColor", backgroundColor);
        remoteViews.setInt(R.id.center_right_panel_list, "setBackgroundColor", backgroundColor);

        if (centerLeftPanelContent.equals("hide") && centerRightPanelContent.equals("hide")) {

            remoteViews.setViewVisibility(R.id.center_panel, View.GONE);

        } else {

            setPanelVisibility(remoteViews, R.id.center_panel, R.id.center_button_configure, R.id.center_button_refresh, R.id.center_right_panel, R.id.center_right_panel_list, centerLeftPanelContent, centerRightPanelContent);

            AbstractPanelBuilder leftPanelBuilder = PanelBuilderFactory.createPanelBuilder(context, preferences, intentFactory, appWidgetId, centerLeftPanelContent, centerLeftPanelApp);
            leftPanelBuilder.apply(remoteViews, R.id.center_left_panel);

            AbstractPanelBuilder rightPanelBuilder = PanelBuilderFactory.createPanelBuilder(context, preferences, intentFactory, appWidgetId, centerRightPanelContent, centerRightPanelApp);
            rightPanelBuilder.apply(remoteViews, R.id.center_right_panel);
        }

        // The bottom row repeats the same steps with its own ids and settings.
        remoteViews.setOnClickPendingIntent(R.id.bottom_button_configure, openPreferences);
        remoteViews.setOnClickPendingIntent(R.id.bottom_button_refresh, refreshBottomPanel);

        remoteViews.setInt(R.id.bottom_left_panel, "setBackgroundColor", backgroundColor);
        remoteViews.setInt(R.id.bottom_right_panel, "setBackgroundColor", backgroundColor);
        remoteViews.setInt(R.id.bottom_right_panel_list, "setBackgroundColor", backgroundColor);

        if (bottomLeftPanelContent.equals("hide") && bottomRightPanelContent.equals("hide")) {

            remoteViews.setViewVisibility(R.id.bottom_panel, View.GONE);

        } else {

            setPanelVisibility(remoteViews, R.id.bottom_panel, R.id.bottom_button_configure, R.id.bottom_button_refresh, R.id.bottom_right_panel, R.id.bottom_right_panel_list, bottomLeftPanelContent, bottomRightPanelContent);

            AbstractPanelBuilder leftPanelBuilder = PanelBuilderFactory.createPanelBuilder(context, preferences, intentFactory, appWidgetId, bottomLeftPanelContent, bottomLeftPanelApp);
            leftPanelBuilder.apply(remoteViews, R.id.bottom_left_panel);

            AbstractPanelBuilder rightPanelBuilder = PanelBuilderFactory.createPanelBuilder(context, preferences, intentFactory, appWidgetId, bottomRightPanelContent, bottomRightPanelApp);
            rightPanelBuilder.apply(remoteViews, R.id.bottom_right_panel);
        }

        // A single full update is pushed after all three rows have been prepared.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Makes the row visible, shows or clears the row's button icons, and switches the right side
     * between a plain panel and a list view.
     */
    private static void setPanelVisibility(RemoteViews remoteViews, int containerPanelId, int configureButtonId, int refreshButtonId, int rightPanelId, int rightPanelListId,
            String leftPanelContent, String rightPanelContent) {

        remoteViews.setViewVisibility(containerPanelId, View.VISIBLE);

        // Show hints?
        boolean showButtons = leftPanelContent.startsWith("hint") || (leftPanelContent.equals("hide") && rightPanelContent.equals("hide"));

        if (showButtons) {
            remoteViews.setImageViewResource(configureButtonId, R.drawable.configure);
            remoteViews.setImageViewResource(refreshButtonId, R.drawable.ic_menu_refresh);
        } else {
            // Resource id 0 sets no drawable, which clears the icon.
            remoteViews.setImageViewResource(configureButtonId, 0);
            remoteViews.setImageViewResource(refreshButtonId, 0);
        }

        // Only "calendar_events" and "news_items" use the list view. The plain right panel is
        // emptied of views added by earlier builds and then hidden.
        boolean isRightPanelList = rightPanelContent.equals("calendar_events") || rightPanelContent.equals("news_items");

        if (isRightPanelList) {
            // Clear child views from the right panel
            remoteViews.removeAllViews(rightPanelId);
            remoteViews.setViewVisibility(rightPanelId, View.GONE);
            remoteViews.setViewVisibility(rightPanelListId, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(rightPanelId, View.VISIBLE);
            remoteViews.setViewVisibility(rightPanelListId, View.GONE);
        }
    }

    /**
     * Shows the refresh button.
     *
     * @param context
     * @param appWidgetId
     */
    protected static void showRefreshButton(Context context, int refreshButtonResId, int appWidgetId) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.all_in_one_widget);
        remoteViews.setImageViewResource(refreshButtonResId, R.drawable.ic_menu_refresh);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Notifies that the list data are being loaded.
     *
     * @param context
     * @param preferenceKey
     */
    protected static void notifyListLoading(Context context, SharedPreferences preferences, String preferenceKey, int listViewId, int appWidgetId) {

        // The flag key is preferenceKey plus the id. For example, "news_preferences_loading_key"
        // with id 12 gives "news_preferences_loading_key12", which is committed as true.
        setLoadingState(preferences, preferenceKey + appWidgetId, true);

        int emptyViewId = -1;

        // Each row's list id maps to that row's empty view, which shows the loading text while the
        // list has no items.
        if (listViewId == R.id.top_list) {

            emptyViewId = R.id.top_empty;

        } else if (listViewId == R.id.center_list) {

            emptyViewId = R.id.center_empty;

        } else if (listViewId == R.id.bottom_list) {

            emptyViewId = R.id.bottom_empty;
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.all_in_one_widget);
        remoteViews.setTextViewText(emptyViewId, context.getText(R.string.loading_message));

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // The partial update puts the loading text in place first. notifyAppWidgetViewDataChanged
        // then makes the list's collection data reload.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, listViewId);
    }

    /**
     * Notifies that the list data have been loaded.
     *
     * @param context
     * @param preferenceKey
     */
    protected static void notifyListUpdated(Context context, SharedPreferences preferences, String preferenceKey, int listViewId, int appWidgetId) {

        // The flag is committed as false before the list is told to reload.
        setLoadingState(preferences, preferenceKey + appWidgetId, false);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, listViewId);
    }

    /**
     * commit writes synchronously, so the flag is stored before the caller notifies the list.
     */
    private static void setLoadingState(SharedPreferences preferences, String preferenceKey, boolean loadingState) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(preferenceKey, loadingState);
        editor.commit();
    }
}
