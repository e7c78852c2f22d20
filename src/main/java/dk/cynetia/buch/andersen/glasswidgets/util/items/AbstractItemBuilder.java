/*
 * Holds the state every widget item builder shares, a context, a text colour and a fill-in intent,
 * which subclasses read when buildViews produces RemoteViews.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.items;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public abstract class AbstractItemBuilder {

	protected Context context;
	protected int textColor;
	protected Intent fillInIntent;

	public AbstractItemBuilder(Context context) {
		this.context = context;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setFillInIntent(Intent fillInIntent) {
		this.fillInIntent = fillInIntent;
	}

	public abstract RemoteViews buildViews();

}
