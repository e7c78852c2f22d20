package dk.cynetia.buch.andersen.glasswidgets.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

/**
 * The colour settings are a paid feature. They are unlocked only by the separate unlocker app,
 * installed and signed with the same key as this app.
 */
public class LockUtility {
	private static final String TAG = "GlassWidgets";

	/**
	 * Package name of the paid unlocker app.
	 */
	public static final String UNLOCKER_PACKAGE = "dk.cynetia.buch.andersen.glasswidgets.unlocker";

	private LockUtility() {
	}

	/**
	 * True only when the unlocker app is installed and signed with this app's signature. A missing
	 * or differently signed unlocker leaves the app locked.
	 */
	public static boolean isUnlocked(Context context) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager.checkSignatures(context.getPackageName(), UNLOCKER_PACKAGE) == PackageManager.SIGNATURE_MATCH;
	}

	/**
	 * Opens the unlocker's page in the store, in a new task. Shows a message when nothing can open
	 * it.
	 */
	public static void openAndroidMarket(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + UNLOCKER_PACKAGE));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Unable to open the market", e);
			Toast.makeText(context, R.string.error_unable_to_open_market, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * While locked, the preference is disabled and shows the locked summary; once unlocked it is
	 * enabled and shows its own summary.
	 */
	public static void lockPreference(Preference preference, int lockedSummaryId, int summaryId) {
		if (isUnlocked(preference.getContext())) {
			preference.setEnabled(true);
			preference.setSummary(summaryId);
		} else {
			preference.setEnabled(false);
			preference.setSummary(lockedSummaryId);
		}
	}
}
