package dk.cynetia.buch.andersen.glasswidgets.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.stubs.CalendarProviderStub;
import dk.cynetia.buch.andersen.glasswidgets.stubs.HomeScreen;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.CalendarPreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ListPreferenceMultiSelectTest {

	/** The stored value: nothing stored (null) means every calendar, "" none, else the ids. */
	@Test
	public void encodeAndDecode() {
		assertNull(ListPreferenceMultiSelect.decodeStoredValue(null));
		String[][] values = { {}, { "4" }, { "1", "2", "3" } };
		for (String[] value : values) {
			String stored = ListPreferenceMultiSelect.encodeStoredValueForAllEntries(value);
			assertEquals(String.join(",", value), stored);
			assertArrayEquals(value, ListPreferenceMultiSelect.decodeStoredValue(stored));
		}
	}

	/** Job 7: the dialog opens with all calendars checked; unchecking one and OK stores the others. */
	@Test
	public void calendarsDialogStoresTheCheckedCalendars() throws Exception {
		CalendarProviderStub.register();
		HomeScreen home = new HomeScreen();
		long[] ids = { CalendarProviderStub.addCalendar(home.app, "Home"), CalendarProviderStub.addCalendar(home.app, "Work"),
				CalendarProviderStub.addCalendar(home.app, "Sport") };
		int id = home.place(CalendarAppWidgetProvider.class);
		ActivityController<? extends PreferenceActivity> settings = home.settings(CalendarPreferenceActivity.class,
				CalendarPreferenceFragment.class, id);
		DialogPreference calendars = (DialogPreference) HomeScreen.fragment(settings.get())
				.findPreference(CalendarPreferenceFragment.CALENDARS_KEY);
		Method showDialog = DialogPreference.class.getDeclaredMethod("showDialog", Bundle.class);
		showDialog.setAccessible(true);
		showDialog.invoke(calendars, (Bundle) null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) calendars.getDialog();
		ListView list = dialog.getListView();
		assertTrue(list.isItemChecked(0) && list.isItemChecked(1) && list.isItemChecked(2));
		list.performItemClick(null, 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.leave(settings);
		assertEquals(ids[0] + "," + ids[2], home.app.getSharedPreferences(CalendarPreferenceActivity.SHARED_PREFERENCES_NAME, 0)
				.getString(CalendarPreferenceFragment.CALENDARS_KEY + id, null));
	}
}
