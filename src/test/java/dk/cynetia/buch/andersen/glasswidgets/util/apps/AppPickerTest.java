/*
 * Runs the panel app picker end to end under Robolectric. Two launcher activities are registered
 * with the shadow package manager, a clock widget is placed, and its panels settings are opened.
 * The pick helper clicks a panel's app preference, builds the picker from the intent started for
 * result, reads the listed labels, clicks one and hands the picker's result back to settings.
 * Intents started on the application go into one shared queue, which the test drains after leaving
 * settings so that the intents it reads next come from the panel taps.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.preference.*;
import android.widget.*;

import dk.cynetia.buch.andersen.glasswidgets.clock.*;
import dk.cynetia.buch.andersen.glasswidgets.stubs.HomeScreen;
import dk.cynetia.buch.andersen.glasswidgets.tablet.R;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.PanelsPreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.*;

/** Job 12: panel apps chosen in the app picker run on a tap of the panel. */
@RunWith(RobolectricTestRunner.class)
public class AppPickerTest {

	@Test
	public void pickerListsLauncherAppsAndBuiltInsAndThePickedAppRunsOnATap() {
		HomeScreen home = new HomeScreen();
		ShadowPackageManager packages = shadowOf(home.app.getPackageManager());
		ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Main");
		// Each app gets a label and a MAIN/LAUNCHER intent filter, because the picker lists
		// activities that the shadow package manager resolves as launcher entries.
		for (ComponentName app : new ComponentName[] { notes, new ComponentName("org.example.calc", "org.example.calc.Main") }) {
			ActivityInfo info = packages.addActivityIfNotPresent(app);
			info.nonLocalizedLabel = app == notes ? "Notes" : "Calculator";
			packages.addOrUpdateActivity(info);
			IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			packages.addIntentFilterForActivity(app, launcher);
		}
		int id = home.place(ClockAppWidgetProvider.class);
		home.tap(id, R.id.left_panel);

		ActivityController<? extends PreferenceActivity> settings = home.settings(ClockPreferenceActivity.class, PanelsPreferenceFragment.class, id);
		// The two built-in entries come first, then the launcher apps in label order: Calculator
		// is listed before Notes although Notes was registered first.
		assertEquals(Arrays.asList("Open Widget Preferences", "Open Weather Forecast", "Calculator", "Notes"),
				pick(settings, PanelsPreferenceFragment.LEFT_PANEL_APP_KEY, "Notes"));
		pick(settings, PanelsPreferenceFragment.RIGHT_PANEL_APP_KEY, "Open Widget Preferences");
		home.leave(settings);
		while (shadowOf(home.app).getNextStartedActivity() != null) {
			// What the settings screen started is not what the taps start.
		}

		home.tap(id, R.id.weather_panel);
		// The weather panel tap starts the app picked under the left panel key.
		assertEquals(notes, shadowOf(home.app).getNextStartedActivity().getComponent());
		home.tap(id, R.id.right_panel);
		Intent opened = shadowOf(home.app).getNextStartedActivity();
		// Picking the built-in "Open Widget Preferences" makes the right panel open this widget's
		// settings, with the widget id passed as the standard app widget extra.
		assertEquals(ClockPreferenceActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	/** Taps a panel's app setting, picks the label in the picker it opens, hands back the result; gives the listed labels. */
	private static List<String> pick(ActivityController<? extends PreferenceActivity> settings, String appKey, String label) {
		Preference app = HomeScreen.fragment(settings.get()).findPreference(appKey);
		app.getOnPreferenceClickListener().onPreferenceClick(app);
		IntentForResult request = shadowOf(settings.get()).getNextStartedActivityForResult();
		AppPickerActivity picker = Robolectric.buildActivity(AppPickerActivity.class, request.intent).setup().get();
		ListView list = picker.getListView();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.app_label)).getText().toString());
		}
		// The label must be in the list, because indexOf gives -1 for a missing label.
		shadowOf(list).performItemClick(labels.indexOf(label));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Delivers the picker's result intent to the settings activity as though the picker had
		// finished, so the preference stores the choice.
		shadowOf(settings.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		return labels;
	}
}
