package dk.cynetia.buch.andersen.glasswidgets.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import dk.cynetia.buch.andersen.glasswidgets.clock.ClockAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.stubs.HomeScreen;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.PanelsPreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.TimeZone;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class AlarmUtilityTest {

	/** Jobs 1, 2, 6: alarms start on whole local intervals; a panel switch cancels only its alarm. */
	@Test
	public void alarmsStartOnWholeLocalIntervalsAndCancelOnlyTheirOwn() {
		TimeZone deviceZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
		try {
			HomeScreen home = new HomeScreen();
			long start = System.currentTimeMillis();
			int a = home.place(ClockAppWidgetProvider.class);
			int b = home.place(ClockAppWidgetProvider.class);
			home.tap(a, R.id.left_panel);
			home.tap(b, R.id.left_panel);
			ActivityController<? extends PreferenceActivity> settings = home.settings(ClockPreferenceActivity.class,
					PanelsPreferenceFragment.class, a);
			((ListPreference) HomeScreen.fragment(settings.get()).findPreference(PanelsPreferenceFragment.LEFT_PANEL_CONTENT_KEY))
					.setValue("date");
			home.leave(settings);
			long end = System.currentTimeMillis();

			TreeMap<String, Long> alarms = new TreeMap<>();
			for (ScheduledAlarm alarm : shadowOf((AlarmManager) home.app.getSystemService("alarm")).getScheduledAlarms()) {
				Intent intent = shadowOf(alarm.operation).getSavedIntent();
				long at = alarm.triggerAtTime;
				assertTrue(at > start && at <= end + alarm.interval);
				assertEquals(0, (at + TimeZone.getDefault().getOffset(at)) % alarm.interval);
				alarms.put(intent.getAction().replace("dk.cynetia.buch.andersen.glasswidgets.", "")
						+ intent.getIntExtra("appWidgetId", -1), alarm.interval);
			}
			TreeMap<String, Long> expected = new TreeMap<>();
			expected.put("refresh.clock-1", 60000L);
			expected.put("refresh.date" + a, 24 * 3600000L);
			expected.put("refresh.weather" + b, 12 * 3600000L);
			assertEquals(expected, alarms);
		} finally {
			TimeZone.setDefault(deviceZone);
		}
	}
}
