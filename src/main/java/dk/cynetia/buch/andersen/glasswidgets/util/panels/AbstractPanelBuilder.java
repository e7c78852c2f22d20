/*
 * Base for panel builders that produce a RemoteViews subtree and swap it into a container of a
 * host RemoteViews; subclasses supply buildViews, and callers set the text color and click intent
 * before apply.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public abstract class AbstractPanelBuilder {

	protected Context context;
	protected int textColor;
	protected PendingIntent pendingIntent;
	
	public AbstractPanelBuilder(Context context) {
		this.context = context;
	}
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	
	public void setPendingIntent(PendingIntent pendingIntent) {
		this.pendingIntent = pendingIntent;
	}
	
	protected abstract RemoteViews buildViews();

	/**
	 * Builds first, then clears the container and adds the subtree, so repeated applies replace
	 * the children instead of stacking them.
	 */
	public void apply(RemoteViews views, int viewId) {
		RemoteViews rviews = buildViews();		
		views.removeAllViews(viewId);
		views.addView(viewId, rviews);
	}
}
