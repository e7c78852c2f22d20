/*
 * Builds the right-hand clock panel from the current time in the configured timezone. The time is
 * split across the hour, colon, minute and AM/PM text views of the panel_right_time layout, all
 * shown in one text color.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeUtilities;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeZoneUtility;

import java.util.Calendar;

public class RightPanelBuilderClock extends AbstractPanelBuilder {

    private String timeFormat;
    private String timezone;

    public RightPanelBuilderClock(Context context) {
        super(context);
    }

    /**
     * Call this before buildViews; both values are passed unchanged to the time utilities.
     */
    public void setTimeOptions(String timeFormat, String timezone) {
        this.timeFormat = timeFormat;
        this.timezone = timezone;
    }

    @Override
    protected RemoteViews buildViews() {
        // The time is read when the views are built, so the panel shows the time of its last
        // build.
        Calendar now = Calendar.getInstance(TimeZoneUtility.getTimeZone(timezone));
        String hour = TimeUtilities.getFormattedHour(timeFormat, now);
        String colon = ":";
        String minute = TimeUtilities.getFormattedMinute(now);
        // The hour and AM/PM text depend on timeFormat; the minute does not.
        String amPm = TimeUtilities.getFormattedAmPm(timeFormat, now);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.panel_right_time);
        views.setTextColor(R.id.clock_hour, textColor);
        views.setTextColor(R.id.clock_colon, textColor);
        views.setTextColor(R.id.clock_minute, textColor);
        views.setTextColor(R.id.clock_am_pm, textColor);
        views.setTextViewText(R.id.clock_hour, hour);
        views.setTextViewText(R.id.clock_colon, colon);
        views.setTextViewText(R.id.clock_minute, minute);
        views.setTextViewText(R.id.clock_am_pm, amPm);
        views.setOnClickPendingIntent(R.id.right_panel, pendingIntent);
        return views;
    }
}
