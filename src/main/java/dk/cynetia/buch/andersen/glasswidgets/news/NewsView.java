package dk.cynetia.buch.andersen.glasswidgets.news;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.commonsware.cwac.colormixer.R;

import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.AbstractPanelBuilder;
import dk.cynetia.buch.andersen.glasswidgets.util.panels.PanelBuilderFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.PanelsPreferenceFragment;

/**
 * In this sub-component the widget rendering logic and functionality is encapsulated
 */
public class NewsView {

    /**
     * Static helpers only; never instantiated.
     */
    private NewsView() { }

    /**
     * Displays the widget in its normal state: the panels, their background color and the button
     * menu are rendered.
     *
     * @param context The application context used by the app widget provider and service.
     * @param appWidgetId Identifier of the widget instance we are updating.
     */
    protected static void showNewsLayout(Context context, int appWidgetId) {
        SharedPreferences sharedPreferences = context.
                getSharedPreferences(NewsPreferenceActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Keys carry the appWidgetId suffix so each widget instance keeps its own settings.
        String leftPanelContent = sharedPreferences
                .getString("panels_preferences_left_panel_content_key" + appWidgetId,
                        "hint_left_news");

        String leftPanelApp = sharedPreferences
                .getString("panels_preferences_left_panel_app_key" + appWidgetId,
                        PanelsPreferenceFragment.LEFT_PANEL_APP_DEFAULT);

        // The default is neither list content, so the plain right panel is the one shown until
        // configured.
        String rightPanelContent = sharedPreferences
                .getString("panels_preferences_right_panel_content_key" + appWidgetId,
                        "hint_right_news");

        int backgroundColor = sharedPreferences.getInt(
                "appearance_preferences_background_color_key" + appWidgetId,
                context.getResources().getColor(R.color.default_background_color));

        // Used to create the pending intents for the widget buttons and panels
        IntentFactory intentFactory = new IntentFactory(context, appWidgetId,
                NewsPreferenceActivity.SHARED_PREFERENCES_NAME, NewsService.class);

        // The configuration screen for the widget
        PendingIntent openPreferencesPendingIntent = intentFactory
                .createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.open.preferences");

        // The refresh button for the widget
        PendingIntent refreshWidgetPendingIntent = intentFactory
                .createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.widget");

        // Set up the main layout and its buttons
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.glass_widget_list);
        views.setOnClickPendingIntent(R.id.widget_button_configure, openPreferencesPendingIntent);
        views.setOnClickPendingIntent(R.id.widget_button_refresh, refreshWidgetPendingIntent);

        // Apply custom background color
        views.setInt(R.id.widget_left_panel, "setBackgroundColor", backgroundColor);
        views.setInt(R.id.widget_right_panel, "setBackgroundColor", backgroundColor);
        // The list also gets the color because it replaces the right panel when list content is
        // selected.
        views.setInt(R.id.widget_right_panel_list, "setBackgroundColor", backgroundColor);

        // Update visibility of other layout elements
        setPanelVisibility(views, leftPanelContent, rightPanelContent);

        // Instantiate the correct panel renderers
        AbstractPanelBuilder leftPanelBuilder = PanelBuilderFactory.createPanelBuilder(context,
                sharedPreferences, intentFactory, appWidgetId, leftPanelContent, leftPanelApp);
        leftPanelBuilder.apply(views, R.id.widget_left_panel);

        // Only the left panel is given an app setting; the right panel always receives null.
        AbstractPanelBuilder rightPanelBuilder = PanelBuilderFactory.createPanelBuilder(context,
                sharedPreferences, intentFactory, appWidgetId, rightPanelContent, null);
        rightPanelBuilder.apply(views, R.id.widget_right_panel);

        // Push the updated views to the widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A full update replaces the entire layout, unlike the partial updates used elsewhere in
        // this class.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Allows us to control the visibility of the buttons and the right panels.
     *
     * @param views RemoteViews object to update
     * @param leftPanelContent The currently selected content for the left panel
     * @param rightPanelContent The currently selected content for the right panel
     */
    private static void setPanelVisibility(RemoteViews views, String leftPanelContent,
            String rightPanelContent) {
        // The buttons are shown when the left panel shows a hint or both panels are hidden
        boolean showButtons = leftPanelContent.startsWith("hint")
                || (leftPanelContent.equals("hide")
                && rightPanelContent.equals("hide"));

        if (showButtons) {
            views.setImageViewResource(R.id.widget_button_configure, R.drawable.configure);
            views.setImageViewResource(R.id.widget_button_refresh, R.drawable.ic_menu_refresh);
        } else {
            // Resource 0 clears the images. The click intents set in showNewsLayout stay attached
            // regardless.
            views.setImageViewResource(R.id.widget_button_configure, 0);
            views.setImageViewResource(R.id.widget_button_refresh, 0);
        }

        // These panels update data via ListView, so we make sure to setup the visibility correctly
        boolean isListPanelSelected =
                rightPanelContent.equals("calendar_events")
                        || rightPanelContent.equals("news_items");

        if (isListPanelSelected) {
            // Clears any static content an earlier panel builder placed there, since this
            // container is hidden while the list is shown.
            views.removeAllViews(R.id.widget_right_panel);
            views.setViewVisibility(R.id.widget_right_panel, View.GONE);
            views.setViewVisibility(R.id.widget_right_panel_list, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_right_panel, View.VISIBLE);
            views.setViewVisibility(R.id.widget_right_panel_list, View.GONE);
        }
    }

    /**
     * Interval auto scrolling feature. Bails out if the widget has no news items.
     *
     * @param context The application context used by the app widget provider and service.
     * @param layoutId The app widget layout we wish to update and apply the scrolling item to.
     * @param viewId The resource id of the news layout ListView we need to update.
     * @param appWidgetId Identifier of the widget instance we are scrolling down.
     */
    public static void autoScrollNews(Context context, int layoutId, int viewId, int appWidgetId) {
        int itemCount = CacheFacade.countNewsItems(context, appWidgetId);

        // With no cached items, neither scrolling nor a reset is attempted and the stored position
        // is left unchanged.
        if (itemCount == 0) {
            Log.i("GlassWidgets", "AUTO SCROLL NEWS ABORTED - WIDGET IS EMPTY ["
                    + appWidgetId + "]");
        } else {
            // The position read here uses the same index (1) that is written back below; both must
            // stay in step.
            int position = CacheFacade.getPosition(context, appWidgetId, 1);

            // The stored position may equal itemCount before a reset. For example, with 3 items the
            // position goes 0 to 1, 1 to 2, then 2 to 3 (three scrolls); at 3 it is reset to 0.
            if (position < itemCount) {
                CacheFacade.cachePosition(context, appWidgetId, 1, position + 1);
                RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

                // Scrolls down to next by using a relative scroll position
                views.setRelativeScrollPosition(viewId, 1);
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

                widgetManager.partiallyUpdateAppWidget(appWidgetId, views);
            } else {
                Log.i("GlassWidgets", "AUTO SCROLL RESET TO TOP [" + appWidgetId + "]");
                CacheFacade.cachePosition(context, appWidgetId, 1, 0);
                resetScrollPositionToTop(context, viewId, appWidgetId);
            }
        }
    }

    /**
     * When we reach the end of the selected news category we have to reset to top. The list
     * contents are temporarily switched to the loading state and back again, so that the list
     * view resets its position.
     *
     * @param context The application context used by the app widget provider and service.
     * @param viewId The resource id of the news layout ListView we need to update.
     * @param appWidgetId Identifier of the widget instance we are scrolling down.
     */
    public static void resetScrollPositionToTop(Context context, int viewId, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Order matters: the loading state is set and the list notified first, then cleared and
        // notified again, so the list reloads twice and starts again at the top.
        setLoadingState(context, true, appWidgetId);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, viewId);

        try {
            // The short pause separates the two data-change notifications so that the list can
            // pick up the loading state before it switches back; an interruption just ends the
            // pause early.
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }

        setLoadingState(context, false, appWidgetId);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, viewId);
    }

    /**
     * Renders the refresh button.
     *
     * @param context The application context used by the app widget provider and service.
     * @param appWidgetId Identifier of the widget instance we are updating.
     */
    protected static void showRefreshButton(Context context, int appWidgetId) {
        // Only the refresh image is set on this new RemoteViews; the partial update keeps all
        // other views as they were.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.glass_widget_list);

        views.setImageViewResource(R.id.widget_button_refresh, R.drawable.ic_menu_refresh);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * Marks the widget as loading and updates the empty view to give feedback to the user.
     *
     * @param context The application context used by the app widget provider and service.
     * @param appWidgetId Identifier of the widget instance we are updating.
     */
    protected static void notifyNewsListLoading(Context context, int appWidgetId) {
        setLoadingState(context, true, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.glass_widget_list);
        views.setTextViewText(R.id.widget_empty, context.getText(R.string.loading_message));

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        // Makes the list reload its data now that the loading state has been saved.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
    }

    /**
     * Clears the loading state and notifies the list view that its data has changed.
     *
     * @param context The application context used by the app widget provider and service.
     * @param appWidgetId Identifier of the widget instance we are updating.
     */
    protected static void notifyNewsListUpdated(Context context, int appWidgetId) {
        setLoadingState(context, false, appWidgetId);
        AppWidgetManager.getInstance(context).
                notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
    }

    /**
     * Stores the current loading state of the app widget in shared preferences.
     *
     * @param context The application context used by the provider and service.
     * @param loadingState The updated state we are persisting.
     * @param appWidgetId Identifier of the widget instance whose list is loading.
     */
    private static void setLoadingState(Context context, boolean loadingState, int appWidgetId) {
        SharedPreferences sharedPreferences = context.
                getSharedPreferences(NewsPreferenceActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Suffixed with the widget id, so each widget instance has its own loading state.
        editor.putBoolean("news_preferences_loading_key" + appWidgetId, loadingState);
        // commit() writes synchronously, so the new state is saved before the caller sends its
        // next data-change notification.
        editor.commit();
    }
}
