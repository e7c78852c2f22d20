/*
 * Left panel showing a hint text chosen from the main content's name, drawn with the inherited
 * color and click intent.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class LeftHintPanelBuilder extends AbstractPanelBuilder {

	private CharSequence hint;

	public LeftHintPanelBuilder(Context context) {
		super(context);
	}

	/**
	 * Matches by suffix, tested in the order clock, calendar, news; any other value shows the
	 * literal "ERROR". A null argument throws on endsWith, and until this runs the hint stays
	 * null.
	 */
	public void setPanelContent(String mainContent) {
		if(mainContent.endsWith("clock")) {
			hint = context.getText(R.string.clock_hint_left_panel);
		} else if(mainContent.endsWith("calendar")) {
			hint = context.getText(R.string.calendar_hint_left_panel);
		} else if(mainContent.endsWith("news")) {
			hint = context.getText(R.string.news_hint_left_panel);
		} else {
			hint = "ERROR";
		}
	}

	@Override
	protected RemoteViews buildViews() {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.panel_left_hint);
		views.setTextColor(R.id.left_panel_hint, textColor);
		views.setTextViewText(R.id.left_panel_hint, hint);
		views.setOnClickPendingIntent(R.id.left_panel, pendingIntent);
		return views;
	}

}
