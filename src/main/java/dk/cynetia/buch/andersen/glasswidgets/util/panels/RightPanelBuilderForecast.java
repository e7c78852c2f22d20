/*
 * Builds the right-hand three-day forecast panel from a ContentValues map of weather data. Each of
 * the three forecast slots gets a day, a temperature and a condition text view, all in one text
 * color. A tap anywhere on the panel fires the panel's pending intent.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.ContentValues;
import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class RightPanelBuilderForecast extends AbstractPanelBuilder {

    /**
     * Read through the keys forecast_1_day to forecast_3_condition; null means no data was set.
     */
    private ContentValues weatherValues;

    public RightPanelBuilderForecast(Context context) {
        super(context);
    }

    public void setWeatherData(ContentValues weatherValues) {
        this.weatherValues = weatherValues;
    }

    @Override
    protected RemoteViews buildViews() {
        // Placeholders used only when no weather data was set: blank day and condition, and a
        // question mark for each temperature.
        String day1 = "";
        String temp1 = "?";
        String condition1 = "";
        String day2 = "";
        String temp2 = "?";
        String condition2 = "";
        String day3 = "";
        String temp3 = "?";
        String condition3 = "";
        // When data is present, every value is read straight from the map and replaces its
        // placeholder.
        if (weatherValues != null) {
            day1 = weatherValues.getAsString("forecast_1_day");
            temp1 = weatherValues.getAsString("forecast_1_temp");
            condition1 = weatherValues.getAsString("forecast_1_condition");
            day2 = weatherValues.getAsString("forecast_2_day");
            temp2 = weatherValues.getAsString("forecast_2_temp");
            condition2 = weatherValues.getAsString("forecast_2_condition");
            day3 = weatherValues.getAsString("forecast_3_day");
            temp3 = weatherValues.getAsString("forecast_3_temp");
            condition3 = weatherValues.getAsString("forecast_3_condition");
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.panel_right_forecast);
        views.setTextColor(R.id.day1, textColor);
        views.setTextColor(R.id.temperature1, textColor);
        views.setTextColor(R.id.condition1, textColor);
        views.setTextColor(R.id.day2, textColor);
        views.setTextColor(R.id.temperature2, textColor);
        views.setTextColor(R.id.condition2, textColor);
        views.setTextColor(R.id.day3, textColor);
        views.setTextColor(R.id.temperature3, textColor);
        views.setTextColor(R.id.condition3, textColor);
        // Day names are shown in upper case, so a day value of Mon appears as MON; temperature and
        // condition text are shown as given.
        views.setTextViewText(R.id.day1, day1.toUpperCase());
        views.setTextViewText(R.id.temperature1, temp1);
        views.setTextViewText(R.id.condition1, condition1);
        views.setTextViewText(R.id.day2, day2.toUpperCase());
        views.setTextViewText(R.id.temperature2, temp2);
        views.setTextViewText(R.id.condition2, condition2);
        views.setTextViewText(R.id.day3, day3.toUpperCase());
        views.setTextViewText(R.id.temperature3, temp3);
        views.setTextViewText(R.id.condition3, condition3);
        // The tap target is the panel container, not the individual text views.
        views.setOnClickPendingIntent(R.id.right_panel, pendingIntent);
        return views;
    }
}
