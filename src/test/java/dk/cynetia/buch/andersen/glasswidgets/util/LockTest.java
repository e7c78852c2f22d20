/*
 * Fakes package signatures through the Robolectric package manager shadow, so the unlocker package
 * counts as signed with this app's key or with another one. The tests then drive a calendar widget
 * and its appearance settings. With a mismatch, a refresh resets the stored colours to their
 * defaults, the colour preferences are disabled and open no dialog, and a buy button opens the
 * store page or shows a toast. With a match, colours mixed in the dialog are stored and drawn on
 * the widget.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

import static dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppearancePreferenceFragment.BACKGROUND_COLOR_KEY;
import static dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppearancePreferenceFragment.TEXT_COLOR_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.stubs.HomeScreen;
import dk.cynetia.buch.andersen.glasswidgets.tablet.R;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.AppearancePreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 13: colours locked and reset unless the unlocker with this app's signature is installed. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	private final HomeScreen home = new HomeScreen();
	/**
	 * The calendar's preferences file, where the colour keys carry the widget id as a suffix.
	 */
	private final SharedPreferences prefs = home.app.getSharedPreferences(CalendarPreferenceActivity.SHARED_PREFERENCES_NAME, 0);

	@Test
	public void lockedColoursAreResetAndDisabledAndTheStorePageOpens() {
		// An unlocker signed with another key unlocks nothing
		install("cafe01", "beef02");
		int id = home.place(CalendarAppWidgetProvider.class);
		// Non-default colours are stored first, so the reset on refresh can be observed.
		prefs.edit().putInt(BACKGROUND_COLOR_KEY + id, 0xff112233).putInt(TEXT_COLOR_KEY + id, 0xff445566).commit();
		// The refresh tap is what runs the lock check and the reset.
		home.tap(id, R.id.widget_button_refresh);
		assertEquals(home.app.getColor(R.color.default_background_color), prefs.getInt(BACKGROUND_COLOR_KEY + id, 0));
		assertEquals(home.app.getColor(R.color.default_text_color), prefs.getInt(TEXT_COLOR_KEY + id, 0));

		ActivityController<? extends PreferenceActivity> settings = home.settings(CalendarPreferenceActivity.class, AppearancePreferenceFragment.class, id);
		PreferenceFragment fragment = HomeScreen.fragment(settings.get());
		for (String key : new String[] { BACKGROUND_COLOR_KEY, TEXT_COLOR_KEY }) {
			Preference preference = fragment.findPreference(key);
			assertFalse(preference.isEnabled());
			assertEquals(home.app.getString(R.string.locked_preference_summary), preference.getSummary());
		}
		// Position 0 is the background colour preference; being disabled, it opens no dialog.
		assertNull(open(fragment, 0));

		// The button has no id to find it by, so buyButton searches the activity's view tree for
		// its label.
		Button buy = buyButton(settings.get().getWindow().getDecorView());
		assertEquals(View.VISIBLE, buy.getVisibility());
		buy.performClick();
		Intent store = shadowOf(home.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store intent opens the unlocker's details page.
		assertEquals(Uri.parse("market://details?id=dk.cynetia.buch.andersen.glasswidgets.unlocker"), store.getData());
		assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// No store on the device
		shadowOf(home.app).checkActivities(true);
		buy.performClick();
		assertEquals(home.app.getString(R.string.error_unable_to_open_market), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unlockedColoursAreChosenSavedAndDrawn() {
		install("cafe01", "cafe01");
		int id = home.place(CalendarAppWidgetProvider.class);
		// Tapping the left panel starts the widget, so its panels exist when the new colours are
		// drawn.
		home.tap(id, R.id.left_panel);
		ActivityController<? extends PreferenceActivity> settings = home.settings(CalendarPreferenceActivity.class, AppearancePreferenceFragment.class, id);
		PreferenceFragment fragment = HomeScreen.fragment(settings.get());
		assertTrue(fragment.findPreference(BACKGROUND_COLOR_KEY).isEnabled());
		assertEquals(home.app.getString(R.string.appearance_preferences_text_color_summary), fragment.findPreference(TEXT_COLOR_KEY).getSummary());
		// Once unlocked, the button is hidden but keeps its space in the layout.
		assertEquals(View.INVISIBLE, buyButton(settings.get().getWindow().getDecorView()).getVisibility());

		// The four seek bars are read as alpha, red, green and blue bytes, so 0x80, 0x10, 0x20 and
		// 0x30 are stored as 0x80102030.
		mix(fragment, 0, 0x80, 0x10, 0x20, 0x30);
		mix(fragment, 1, 0xff, 0xf0, 0xe0, 0xd0);
		home.leave(settings);
		assertEquals(0x80102030, prefs.getInt(BACKGROUND_COLOR_KEY + id, 0));
		assertEquals(0xfff0e0d0, prefs.getInt(TEXT_COLOR_KEY + id, 0));

		View widget = home.view(id);
		// The background colour goes on the left panel's drawable and the text colour on the
		// date's centre text.
		assertEquals(0x80102030, ((ColorDrawable) widget.findViewById(R.id.widget_left_panel).getBackground()).getColor());
		assertEquals(0xfff0e0d0, ((TextView) widget.findViewById(R.id.date_panel_center)).getCurrentTextColor());
	}

	/** Gives this app a signature and installs the unlocker with the given one. */
	private void install(String appSignature, String unlockerSignature) {
		// Sets the signature on this app's own package info, against which the unlocker's
		// signature is compared.
		shadowOf(home.app.getPackageManager()).getInternalMutablePackageInfo(home.app.getPackageName()).signatures =
				new Signature[] { new Signature(appSignature) };
		PackageInfo unlocker = new PackageInfo();
		// The unlocker is recognised by the package name LockUtility names.
		unlocker.packageName = LockUtility.UNLOCKER_PACKAGE;
		unlocker.signatures = new Signature[] { new Signature(unlockerSignature) };
		shadowOf(home.app.getPackageManager()).installPackage(unlocker);
	}

	/** Taps a preference of the screen and gives the dialog it opens, if any. */
	private static AlertDialog open(PreferenceFragment fragment, int position) {
		((ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(null, position, position);
		// The click posts its work to the main looper, which must be idled before the dialog
		// exists; getLatestDialog gives null when nothing opened.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Mixes a colour in a colour preference's dialog and sets it. */
	private static void mix(PreferenceFragment fragment, int position, int alpha, int red, int green, int blue) {
		AlertDialog dialog = open(fragment, position);
		((SeekBar) dialog.findViewById(R.id.alpha)).setProgress(alpha);
		((SeekBar) dialog.findViewById(R.id.red)).setProgress(red);
		((SeekBar) dialog.findViewById(R.id.green)).setProgress(green);
		((SeekBar) dialog.findViewById(R.id.blue)).setProgress(blue);
		// The positive button applies the mixed colour; idling lets the resulting preference
		// change finish.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button buyButton(View view) {
		// Depth-first search returning the first Button labelled "Buy unlocker", or null when none
		// exists; contentEquals compares against any CharSequence the button holds.
		if (view instanceof Button && "Buy unlocker".contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button button = buyButton(((ViewGroup) view).getChildAt(i));
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}
}
