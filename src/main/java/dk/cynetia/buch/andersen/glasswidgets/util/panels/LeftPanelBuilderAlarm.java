/*
 * Left panel that shows the system's next-alarm text, read fresh on every build and upper-cased
 * into the alarm layout.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.Context;
import android.provider.Settings;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class LeftPanelBuilderAlarm extends AbstractPanelBuilder {
	
	public LeftPanelBuilderAlarm(Context context) {
		super(context);
	}

	@Override
	protected RemoteViews buildViews() {
		String alarm = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
		// Null or empty means no alarm is reported, so a prompt label replaces it; otherwise the
		// label string is joined directly before the alarm text, with no separator added here.
		if(alarm == null || alarm.length() == 0) {
			alarm = context.getString(R.string.clock_alarm_label_set_alarm);
		} else {
			alarm = context.getString(R.string.clock_alarm_label_next_alarm) + alarm;
		}
		alarm = alarm.toUpperCase();

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.panel_left_alarm);
		views.setTextColor(R.id.alarm_text, textColor);
		views.setTextViewText(R.id.alarm_text, alarm);
		views.setOnClickPendingIntent(R.id.alarm_panel, pendingIntent);
		return views;
	}

}
