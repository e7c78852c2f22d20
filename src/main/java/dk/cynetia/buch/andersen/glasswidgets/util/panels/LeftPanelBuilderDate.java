/*
 * Shows today's date as three stacked text lines in a configurable time zone. buildViews takes the
 * current instant and shifts it so that formatting in the device's zone prints the chosen zone's
 * wall clock. It then arranges weekday, day of month, month and year across the top, center and
 * bottom lines according to dateFormat. setDateOptions must run first, since a null dateFormat
 * throws at the first equals check.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeUtilities;
import dk.cynetia.buch.andersen.glasswidgets.util.TimeZoneUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LeftPanelBuilderDate extends AbstractPanelBuilder {
	
	private String dateFormat;
	private boolean translateDates;
	private String timezone;
	
	public LeftPanelBuilderDate(Context context) {
		super(context);
	}

	public void setDateOptions(String dateFormat, boolean translateDates, String timezone) {
		this.dateFormat = dateFormat;
		this.translateDates = translateDates;
		this.timezone = timezone;
	}
	
	@Override
	protected RemoteViews buildViews() {
		Calendar cal = Calendar.getInstance(TimeZoneUtility.getTimeZone(timezone));
		// The formats read a Date in the device's zone, so it is moved to the widget zone's wall clock.
		long now = cal.getTimeInMillis();
		// For example, with the widget zone at UTC+2 and the device at UTC+0, the instant moves
		// two hours ahead, so device-zone formatting prints the widget zone's clock. Both offsets
		// are taken at the same instant, so daylight saving in either zone is reflected.
		Date date = new Date(now + cal.getTimeZone().getOffset(now) - TimeZone.getDefault().getOffset(now));
		String leftPanelTop, leftPanelCenter, leftPanelBottom;
		// Weekday names follow this locale, while the month helpers below take the translateDates
		// flag directly.
		Locale locale = translateDates ? Locale.getDefault() : Locale.US;
		
		// Five format strings are matched exactly; any other value, including an unrecognised one,
		// falls to the last branch, which puts year and long month on top. Every branch uses the
		// day of month for the center line.
		if (dateFormat.equals("DDMMYYYY")) {
			leftPanelTop = TimeUtilities
					.getFormattedDayOfWeekLong(locale, date);
			leftPanelCenter = TimeUtilities
					.getFormattedDayOfMonth(date);
			leftPanelBottom = TimeUtilities
					.getShortFormattedMonth(date, translateDates)
					+ ", "
					+ TimeUtilities.getFormattedYear(date);
		} else if (dateFormat.equals("DDDMMMYYYY")) {
			leftPanelTop = TimeUtilities
					.getFormattedDayOfWeekLong(locale, date);
			leftPanelCenter = TimeUtilities
					.getFormattedDayOfMonth(date);
			leftPanelBottom = TimeUtilities
					.getLongFormattedMonth(date, translateDates)
					+ ", "
					+ TimeUtilities.getFormattedYear(date);
		} else if (dateFormat.equals("MMDDYYYY")) {
			// Month-first formats move the weekday to the top line after the month, leaving the
			// year alone at the bottom.
			leftPanelTop = TimeUtilities
					.getShortFormattedMonth(date, translateDates)
					+ ", "
					+ TimeUtilities
							.getFormattedDayOfWeekLong(locale, date);
			leftPanelCenter = TimeUtilities
					.getFormattedDayOfMonth(date);
			leftPanelBottom = TimeUtilities.getFormattedYear(date);
		} else if (dateFormat.equals("MMMDDDYYYY")) {
			leftPanelTop = TimeUtilities
					.getLongFormattedMonth(date, translateDates)
					+ ", "
					+ TimeUtilities
							.getFormattedDayOfWeekLong(locale, date);

			leftPanelCenter = TimeUtilities
					.getFormattedDayOfMonth(date);
			leftPanelBottom = TimeUtilities.getFormattedYear(date);
		} else if (dateFormat.equals("YYYYMMDD")) {
			// Year-first formats put year and month on top and the weekday at the bottom.
			leftPanelTop = TimeUtilities
					.getFormattedYear(date)
					+ ", "
					+ TimeUtilities
							.getShortFormattedMonth(date, translateDates);

			leftPanelCenter = TimeUtilities
					.getFormattedDayOfMonth(date);
			leftPanelBottom = TimeUtilities
					.getFormattedDayOfWeekLong(locale, date);
		} else {
			leftPanelTop = TimeUtilities
					.getFormattedYear(date)
					+ ", "
					+ TimeUtilities
							.getLongFormattedMonth(date, translateDates);

			leftPanelCenter = TimeUtilities
					.getFormattedDayOfMonth(date);
			leftPanelBottom = TimeUtilities
					.getFormattedDayOfWeekLong(locale, date);
		}

		// All three lines share the inherited color; the click intent is attached to the panel's
		// container id, not to the individual lines.
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.panel_left_date);
		views.setTextColor(R.id.date_panel_top, textColor);
		views.setTextColor(R.id.date_panel_center, textColor);
		views.setTextColor(R.id.date_panel_bottom, textColor);
		views.setTextViewText(R.id.date_panel_top, leftPanelTop);
		views.setTextViewText(R.id.date_panel_center, leftPanelCenter);
		views.setTextViewText(R.id.date_panel_bottom, leftPanelBottom);
		views.setOnClickPendingIntent(R.id.date_panel, pendingIntent);

		return views;
	}

}
