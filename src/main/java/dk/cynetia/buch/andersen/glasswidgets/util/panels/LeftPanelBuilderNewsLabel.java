/*
 * Left panel that shows a news label, shrinking the font for longer labels.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class LeftPanelBuilderNewsLabel extends AbstractPanelBuilder {

	private String labelText;
	private int fontSize;
	
	public LeftPanelBuilderNewsLabel(Context context) {
		super(context);
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
		// Labels under five characters get the default size, five or more the small one; for
		// example "NEWS" (4) stays default and "WORLD" (5) is small. A null label throws here.
		if(labelText.length() < 5) {
			fontSize = context.getResources().getInteger(R.integer.news_label_font_size_default);
		} else {
			fontSize = context.getResources().getInteger(R.integer.news_label_font_size_small);
		}
	}
	
	@Override
	protected RemoteViews buildViews() {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.panel_left_label);
		views.setTextColor(R.id.left_panel_label, textColor);
		// setFloat invokes TextView.setTextSize(float), which reads the value as scaled pixels;
		// the integer resource is widened to float.
		views.setFloat(R.id.left_panel_label, "setTextSize", fontSize);
		views.setTextViewText(R.id.left_panel_label, labelText);
		views.setOnClickPendingIntent(R.id.left_panel, pendingIntent);
		return views;
	}

}
