/*
 * Sets up a list panel backed by a remote views service, such as calendar events or news items.
 * Unlike the other builders, it writes into an existing RemoteViews through apply instead of
 * building its own layout.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

public class RightPanelBuilderList extends AbstractPanelBuilder {

    /**
     * Fires when the empty text is tapped; the inherited pending intent serves as the template for
     * item taps.
     */
    private PendingIntent emptyViewPendingIntent;
    private int emptyTextId;
    private Intent remoteAdapterIntent;
    private int appWidgetId;

    public RightPanelBuilderList(Context context) {
        super(context);
    }

    public void setEmptyText(int emptyTextId, PendingIntent emptyViewPendingIntent) {
        this.emptyTextId = emptyTextId;
        this.emptyViewPendingIntent = emptyViewPendingIntent;
    }

    public void setRemoteAdapter(Intent remoteAdapterIntent, int appWidgetId) {
        this.remoteAdapterIntent = remoteAdapterIntent;
        this.appWidgetId = appWidgetId;
    }

    @Override
    public void apply(RemoteViews views, int panelViewId) {
        int listId = 0;
        int emptyId = 0;
        // Each of the four right-panel slots has its own list and empty view ids, so panelViewId
        // picks the pair; for example, top_right_panel maps to top_list and top_empty.
        if (panelViewId == R.id.widget_right_panel) {
            listId = R.id.widget_list;
            emptyId = R.id.widget_empty;
        } else if (panelViewId == R.id.top_right_panel) {
            listId = R.id.top_list;
            emptyId = R.id.top_empty;
        } else if (panelViewId == R.id.center_right_panel) {
            listId = R.id.center_list;
            emptyId = R.id.center_empty;
        } else if (panelViewId == R.id.bottom_right_panel) {
            listId = R.id.bottom_list;
            emptyId = R.id.bottom_empty;
        }

        // The host shows the empty view while the adapter has no items.
        views.setEmptyView(listId, emptyId);
        views.setTextColor(emptyId, textColor);
        views.setTextViewText(emptyId, context.getString(emptyTextId));
        views.setOnClickPendingIntent(emptyId, emptyViewPendingIntent);
        // Binds the list to the service named in the adapter intent for this widget id.
        views.setRemoteAdapter(appWidgetId, listId, remoteAdapterIntent);
        views.setPendingIntentTemplate(listId, pendingIntent);
    }

    @Override
    protected RemoteViews buildViews() {
        // Returns no views; all of this builder's views are set in apply.
        return null;
    }
}
