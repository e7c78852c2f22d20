/*
 * Lists every launchable activity plus two built-in entries and returns the chosen entry's intent
 * as the activity result. onCreate queries the package manager, wraps each activity in an AppInfo,
 * sorts by label and prepends the built-in entries; AppAdapter renders the list and
 * onListItemClick hands back the picked intent. The static checks recognise the built-in entries
 * from a stored intent URI string.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.apps;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppPickerActivity extends ListActivity {

	/**
	 * Each check matches an action name only where it directly follows this prefix in the URI
	 * text.
	 */
	private static final String URI_ACTION_PREFIX = "action=";

	/**
	 * True only for a non-null string containing the preferences action after the prefix; null
	 * gives false rather than throwing.
	 */
	public static boolean isPreferencesApp(String appIntentUri) {
		return appIntentUri != null && appIntentUri.contains(URI_ACTION_PREFIX + "com.example.glasswidgets.open.preferences");
	}

	public static boolean isForecastApp(String appIntentUri) {
		return appIntentUri != null && appIntentUri.contains(URI_ACTION_PREFIX + "com.example.glasswidgets.open.weatherforecast");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create a list of AppInfo objects for the list adapter
		List<AppInfo> apps = new ArrayList<AppInfo>();

		PackageManager packageManager = getPackageManager();

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Flags 0 means no extra filtering; an empty result still leaves the two built-in entries
		// in the list.
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(mainIntent, 0);
		for (ResolveInfo info : resolveInfo) {
			Drawable icon = info.loadIcon(packageManager);
			CharSequence label = info.loadLabel(packageManager);
			Intent appIntent = new Intent();
			// An explicit package and class makes the returned intent start exactly this activity,
			// with no action set.
			appIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			apps.add(new AppInfo(icon, label.toString(), appIntent));
		}

		// Sorting happens before the built-in entries are inserted, so those two stay at the top
		// instead of being sorted in.
		Collections.sort(apps, new AppComparator());

		apps.add(0, new AppInfo(null, "Open Weather Forecast", new Intent("com.example.glasswidgets.open.weatherforecast")));
		// Inserting at index 0 after the forecast entry pushes it down, so preferences ends up
		// first and forecast second; neither has an icon.
		apps.add(0, new AppInfo(null, "Open Widget Preferences", new Intent("com.example.glasswidgets.open.preferences")));

		setListAdapter(new AppAdapter(this, apps));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter item at the clicked position supplies the intent, so list position and
		// adapter index must agree.
		setResult(RESULT_OK, ((AppInfo) getListAdapter().getItem(position)).intent);
		finish();
	}

	private static class AppInfo {
		Drawable icon;
		String label;
		Intent intent;

		public AppInfo(Drawable icon, String label, Intent intent) {
			this.icon = icon;
			this.label = label;
			this.intent = intent;
		}
	}

	private class AppAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<AppInfo> apps;

		public AppAdapter(Context context, List<AppInfo> apps) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.apps = apps;
		}

		@Override
		public int getCount() {
			return apps == null ? 0 : apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps == null ? null : apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppInfo app = apps.get(position);
			if (app == null) {
				return null;
			}

			// A row is inflated only when no recycled view is offered; its child views are cached
			// in an AppHolder tag so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.app_picker_list_item, parent, false);
				ImageView icon = (ImageView) convertView.findViewById(R.id.app_icon);
				TextView label = (TextView) convertView.findViewById(R.id.app_label);
				AppHolder holder = new AppHolder(icon, label);
				convertView.setTag(holder);
			}

			AppHolder holder = (AppHolder) convertView.getTag();
			holder.label.setText(app.label);
			holder.icon.setImageDrawable(app.icon);

			return convertView;
		}
	}

	private class AppHolder {
		private ImageView icon;
		private TextView label;

		public AppHolder(ImageView icon, TextView label) {
			this.icon = icon;
			this.label = label;
		}
	}

	private class AppComparator implements Comparator<AppInfo> {

		@Override
		public int compare(AppInfo app1, AppInfo app2) {
			// String.compareTo orders by character code, so labels starting with an uppercase
			// letter sort before lowercase ones.
			return app1.label.compareTo(app2.label);
		}

	}

}
