/*
 * Builds the right-hand hint panel. setPanelContent picks the hint text from the key's suffix, and
 * buildViews shows it in the panel_right_hint layout with the text color and a tap intent on the
 * whole panel.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.Context;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class RightHintPanelBuilder extends AbstractPanelBuilder {

    private CharSequence hint;

    public RightHintPanelBuilder(Context context) {
        super(context);
    }

    public void setPanelContent(String panelContent) {
        // A suffix test, so hint_right_calendar gives the calendar hint; a key that matches none
        // of the three shows the literal text ERROR.
        if (panelContent.endsWith("clock"))
            hint = context.getText(R.string.clock_hint_right_panel);
        else if (panelContent.endsWith("calendar"))
            hint = context.getText(R.string.calendar_hint_right_panel);
        else if (panelContent.endsWith("news"))
            hint = context.getText(R.string.news_hint_right_panel);
        else
            hint = "ERROR";
    }

    @Override
    protected RemoteViews buildViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.panel_right_hint);
        views.setTextColor(R.id.right_panel_hint, textColor);
        views.setTextViewText(R.id.right_panel_hint, hint);
        views.setOnClickPendingIntent(R.id.right_panel, pendingIntent);
        return views;
    }
}
