/*
 * Panel variant that only hides its container: apply sets the view GONE and never calls
 * buildViews, which returns null.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

public class HiddenPanelBuilder extends AbstractPanelBuilder {
	
	public HiddenPanelBuilder(Context context) {
		super(context);
	}

	@Override
	public void apply(RemoteViews views, int viewId) {
		views.setViewVisibility(viewId, View.GONE);
	}
	
	@Override
	protected RemoteViews buildViews() {
		return null;
	}
	
}
