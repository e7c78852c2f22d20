/*
 * Left panel that shows a location heading, the current temperature and a condition line taken
 * from a weather value map, with placeholder text when either input is missing. setWeatherData
 * supplies both values, and buildViews only reads them.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.ContentValues;
import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class LeftPanelBuilderWeather extends AbstractPanelBuilder {

	private String location;
	private ContentValues weatherValues;

	public LeftPanelBuilderWeather(Context context) {
		super(context);
	}

	public void setWeatherData(String location, ContentValues weatherValues) {
		this.location = location;
		this.weatherValues = weatherValues;
    }
	
	@Override
	protected RemoteViews buildViews() {
		String leftPanelTop, leftPanelCenter, leftPanelBottom;
		// An unset or empty location shows the no-location error strings with "?" between them,
		// whatever weather values are held.
		if (location == null || location.length() == 0) {
			leftPanelTop = context
					.getString(R.string.clock_error_no_location_top);
			leftPanelCenter = "?";
			leftPanelBottom = context
					.getString(R.string.clock_error_no_location_bottom);
		} else {
			// A location beginning with three commas shows the GPS label as its heading; any other
			// location is upper-cased and shown as the heading itself.
			if (location.startsWith(",,,")) {
				leftPanelTop = context
						.getString(R.string.clock_location_gps);
				// Without a value map the center shows "?" and the bottom stays blank; with one,
				// the two keys are read with getAsString, which yields null for a missing key.
				if (weatherValues != null) {
					leftPanelCenter = weatherValues.getAsString("current_temperature");
					leftPanelBottom = weatherValues.getAsString("current_condition");
				} else {
					leftPanelCenter = "?";
					leftPanelBottom = "";
				}
			} else {
				leftPanelTop = location.toUpperCase();
				if (weatherValues != null) {
					leftPanelCenter = weatherValues.getAsString("current_temperature");
					leftPanelBottom = weatherValues.getAsString("current_condition");
				} else {
					leftPanelCenter = "?";
					leftPanelBottom = "";				
				}
			}
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.panel_left_weather);
		views.setTextColor(R.id.weather_panel_top, textColor);
		views.setTextColor(R.id.weather_panel_center, textColor);
		views.setTextColor(R.id.weather_panel_bottom, textColor);
		views.setTextViewText(R.id.weather_panel_top, leftPanelTop);
		views.setTextViewText(R.id.weather_panel_center, leftPanelCenter);
		views.setTextViewText(R.id.weather_panel_bottom, leftPanelBottom);
		views.setOnClickPendingIntent(R.id.weather_panel, pendingIntent);

		return views;
	}
	
}
