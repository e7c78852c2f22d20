/*
 * Maps a panel content key to a configured panel builder for one widget instance, reading that
 * widget's settings from shared preferences. createPanelBuilder picks a branch by the key and
 * creates the matching builder. It gives that builder the text color, a tap intent and any data
 * the content needs: cached weather, date or time options, a news label, or a remote adapter for a
 * list. Keys starting with hint_left or hint_right give hint panels, the other known keys must
 * match exactly, and any other key gives a hidden panel.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheFacade;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.ClockPreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.NewsPreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.remoteviews.CalendarRemoteViewsService;
import dk.cynetia.buch.andersen.glasswidgets.util.remoteviews.NewsRemoteViewsService;

public class PanelBuilderFactory {

    /**
     * Private so the class is used only through its static method.
     */
    private PanelBuilderFactory() {
    }

    /**
     * Returns a new builder on each call. panelContent selects the panel kind, and panelApp
     * selects the app that the weather, alarm, date, label, clock and forecast panels open when
     * tapped.
     */
    public static AbstractPanelBuilder createPanelBuilder(
            Context context,
            SharedPreferences sharedPreferences,
            IntentFactory intentFactory,
            int appWidgetId,
            String panelContent,
            String panelApp) {
        // Every preference key ends with the widget id, so each widget instance keeps its own
        // settings; for widget 7 this reads appearance_preferences_text_color_key7 and falls back
        // to the default text color resource.
        int textColor = sharedPreferences.getInt("appearance_preferences_text_color_key" + appWidgetId,
                context.getResources().getColor(R.color.default_text_color));
        // The app intent for the panels that open an app on tap; hint and list panels are given
        // their own intents instead.
        PendingIntent pendingIntent = intentFactory.createAppPendingIntent(panelApp);
        AbstractPanelBuilder panelBuilder;

        // A prefix test, so hint_left_clock, hint_left_calendar and similar keys all land here;
        // the full key is handed to the builder.
        if (panelContent.startsWith("hint_left")) {
            // Hint panels get an intent for the init action instead of the app intent.
            PendingIntent initPendingIntent = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.init");
            LeftHintPanelBuilder leftHintPanelBuilder = new LeftHintPanelBuilder(context);
            leftHintPanelBuilder.setTextColor(textColor);
            leftHintPanelBuilder.setPendingIntent(initPendingIntent);
            leftHintPanelBuilder.setPanelContent(panelContent);
            panelBuilder = leftHintPanelBuilder;
        } else if (panelContent.equals("weather")) {
            // The weather panel gets this widget's configured location together with its cached
            // weather values.
            String location = sharedPreferences.getString("clock_preferences_location_key" + appWidgetId, ClockPreferenceFragment.LOCATION_DEFAULT);
            ContentValues weatherValues = CacheFacade.getWeather(context, appWidgetId);
            LeftPanelBuilderWeather leftPanelBuilderWeather = new LeftPanelBuilderWeather(context);
            leftPanelBuilderWeather.setTextColor(textColor);
            leftPanelBuilderWeather.setPendingIntent(pendingIntent);
            leftPanelBuilderWeather.setWeatherData(location, weatherValues);
            panelBuilder = leftPanelBuilderWeather;
        } else if (panelContent.equals("alarm")) {
            LeftPanelBuilderAlarm leftPanelBuilderAlarm = new LeftPanelBuilderAlarm(context);
            leftPanelBuilderAlarm.setTextColor(textColor);
            leftPanelBuilderAlarm.setPendingIntent(pendingIntent);
            panelBuilder = leftPanelBuilderAlarm;
        } else if (panelContent.equals("date")) {
            // Timezone, date format and the translation flag fall back to Default, DDMMYYYY and
            // true when the widget has no saved value.
            String timezone = sharedPreferences.getString("clock_preferences_timezone_key" + appWidgetId, "Default");
            String dateFormat = sharedPreferences.getString("date_and_time_format_preferences_date_format_key" + appWidgetId, "DDMMYYYY");
            boolean translateDates = sharedPreferences.getBoolean("date_and_time_format_preferences_translate_dates_key" + appWidgetId, true);
            LeftPanelBuilderDate leftPanelBuilderDate = new LeftPanelBuilderDate(context);
            leftPanelBuilderDate.setTextColor(textColor);
            leftPanelBuilderDate.setPendingIntent(pendingIntent);
            leftPanelBuilderDate.setDateOptions(dateFormat, translateDates, timezone);
            panelBuilder = leftPanelBuilderDate;
        } else if (panelContent.equals("label")) {
            // The news preference fragment resolves the label text from this widget's settings.
            String newsFeedLabel = NewsPreferenceFragment.getNewsFeedLabel(context, sharedPreferences, appWidgetId);
            LeftPanelBuilderNewsLabel leftPanelBuilderNewsLabel = new LeftPanelBuilderNewsLabel(context);
            leftPanelBuilderNewsLabel.setTextColor(textColor);
            leftPanelBuilderNewsLabel.setPendingIntent(pendingIntent);
            leftPanelBuilderNewsLabel.setLabelText(newsFeedLabel);
            panelBuilder = leftPanelBuilderNewsLabel;
        } else if (panelContent.startsWith("hint_right")) {
            PendingIntent initPendingIntent = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.init");
            RightHintPanelBuilder rightHintPanelBuilder = new RightHintPanelBuilder(context);
            rightHintPanelBuilder.setTextColor(textColor);
            rightHintPanelBuilder.setPendingIntent(initPendingIntent);
            rightHintPanelBuilder.setPanelContent(panelContent);
            panelBuilder = rightHintPanelBuilder;
        } else if (panelContent.equals("clock")) {
            // Uses the same timezone key as the date panel, so a widget's clock and date follow
            // one setting; the time format falls back to 24_hour.
            String timezone = sharedPreferences.getString("clock_preferences_timezone_key" + appWidgetId, "Default");
            String timeFormat = sharedPreferences.getString("date_and_time_format_preferences_time_format_key" + appWidgetId, "24_hour");
            RightPanelBuilderClock rightPanelBuilderClock = new RightPanelBuilderClock(context);
            rightPanelBuilderClock.setTextColor(textColor);
            rightPanelBuilderClock.setPendingIntent(pendingIntent);
            rightPanelBuilderClock.setTimeOptions(timeFormat, timezone);
            panelBuilder = rightPanelBuilderClock;
        } else if (panelContent.equals("forecast")) {
            // Reads the same cache as the weather panel but passes no location.
            ContentValues weatherValues = CacheFacade.getWeather(context, appWidgetId);
            RightPanelBuilderForecast rightPanelBuilderForecast = new RightPanelBuilderForecast(context);
            rightPanelBuilderForecast.setTextColor(textColor);
            rightPanelBuilderForecast.setPendingIntent(pendingIntent);
            rightPanelBuilderForecast.setWeatherData(weatherValues);
            panelBuilder = rightPanelBuilderForecast;
        } else if (panelContent.equals("calendar_events")) {
            // A list panel uses three intents: refresh for a tap on the empty view, the open-event
            // action as the template for item taps, and an adapter intent for the calendar views
            // service.
            PendingIntent refreshPendingIntent = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.widget");
            PendingIntent openEventPendingIntent = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.appwidget.calendar.open.event");
            Intent calendarRemoteAdapterIntent = intentFactory.createRemoteAdapterIntent(CalendarRemoteViewsService.class);
            RightPanelBuilderList rightPanelBuilderList = new RightPanelBuilderList(context);
            rightPanelBuilderList.setTextColor(textColor);
            rightPanelBuilderList.setPendingIntent(openEventPendingIntent);
            rightPanelBuilderList.setEmptyText(R.string.calendar_no_events, refreshPendingIntent);
            rightPanelBuilderList.setRemoteAdapter(calendarRemoteAdapterIntent, appWidgetId);
            panelBuilder = rightPanelBuilderList;
        } else if (panelContent.equals("news_items")) {
            // Wired the same way as the calendar list, using the news service, the news empty text
            // and the news open action.
            PendingIntent refreshPendingIntent = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.widget");
            PendingIntent openNewsItemPendingIntent = intentFactory.createPendingIntent("dk.cynetia.buch.andersen.appwidget.news.open");
            Intent newsRemoteAdapterIntent = intentFactory.createRemoteAdapterIntent(NewsRemoteViewsService.class);
            RightPanelBuilderList rightPanelBuilderList = new RightPanelBuilderList(context);
            rightPanelBuilderList.setTextColor(textColor);
            rightPanelBuilderList.setPendingIntent(openNewsItemPendingIntent);
            rightPanelBuilderList.setEmptyText(R.string.news_no_items, refreshPendingIntent);
            rightPanelBuilderList.setRemoteAdapter(newsRemoteAdapterIntent, appWidgetId);
            panelBuilder = rightPanelBuilderList;
        } else {
            // Any other key, including an empty string, gives a hidden panel with no color or
            // intent set.
            panelBuilder = new HiddenPanelBuilder(context);
        }

        return panelBuilder;
    }

}
