/*
 * Base screen for widget settings: onCreate adds a footer with a button that calls
 * LockUtility.openAndroidMarket, and each onResume reads the widget id from the launching intent
 * and shows that button only while LockUtility.isUnlocked reports false. Intents passed to
 * startActivity carry the current widget id, and subclasses supply the preferences store and the
 * widget refresh.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.preferences;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import dk.cynetia.buch.andersen.glasswidgets.util.LockUtility;
import dk.cynetia.buch.andersen.glasswidgets.util.R;

public abstract class AppWidgetPreferenceActivity extends PreferenceActivity {

    /**
     * Keeps INVALID_APPWIDGET_ID until onResume finds a valid id in the launching intent; a
     * missing or invalid extra leaves the earlier value in place.
     */
    protected int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Button unlockButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create unlock button
        unlockButton = new Button(this);
        unlockButton.setText("Buy unlocker");
        unlockButton.setMinimumWidth(100);
        unlockButton.setGravity(Gravity.CENTER);
        unlockButton.setBackgroundColor(getResources().getColor(R.color.button_color));
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LockUtility.openAndroidMarket(AppWidgetPreferenceActivity.this);
            }
        });
        LinearLayout buttonPanel = new LinearLayout(this);
        buttonPanel.setOrientation(LinearLayout.HORIZONTAL);
        buttonPanel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margin is in pixels, keeping the button off the bottom edge of the footer.
        layoutParams.bottomMargin = 10;
        buttonPanel.addView(unlockButton, layoutParams);
        setListFooter(buttonPanel);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Find the appWidgetId
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read on every resume rather than once in onCreate, so the id follows the intent the
            // activity currently holds.
            int id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                appWidgetId = id;
            }
        }

        // INVISIBLE keeps the button's space in the footer, so the list layout does not shift when
        // the unlock state changes.
        if (unlockButton != null) {
            if (LockUtility.isUnlocked(this)) {
                unlockButton.setVisibility(View.INVISIBLE);
            } else {
                unlockButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds the id current at call time, so an activity started before the first onResume receives
     * INVALID_APPWIDGET_ID; an extra of the same name already on the intent is replaced.
     */
    @Override
    public void startActivity(Intent intent) {
        // make sure to add appWidgetId to intents
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        super.startActivity(intent);
    }

    protected abstract SharedPreferences getSharedPreferences();

    protected abstract void updateWidget();

    public int getAppWidgetId() {
        return appWidgetId;
    }

}
