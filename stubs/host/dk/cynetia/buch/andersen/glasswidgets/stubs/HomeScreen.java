/*
 * Stand-in for the Android home screen (the launcher that hosts app widgets) in Robolectric runs.
 * It is not part of the app: it places widgets, runs the services that Android would start, fires
 * alarms, taps views, binds the list services as a host binds them, and prints what each widget
 * shows. Its start() is the app's start: mvn -q test -Dtest=HomeScreen
 */
package dk.cynetia.buch.andersen.glasswidgets.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Application;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOneAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.allinone.AllInOnePreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.calendar.CalendarAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.clock.ClockPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsAppWidgetProvider;
import dk.cynetia.buch.andersen.glasswidgets.news.NewsPreferenceActivity;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.ClockPreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.util.preferences.NewsPreferenceFragment;
import dk.cynetia.buch.andersen.glasswidgets.tablet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	public final Application app = RuntimeEnvironment.getApplication();
	public final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/** Places a widget as a user drops it on the home screen, and runs what that starts. */
	public int place(Class<? extends AppWidgetProvider> provider) {
		int appWidgetId = widgets.createWidget(provider, R.layout.initial_layout);
		deliver();
		return appWidgetId;
	}

	/** Runs every started service intent, as Android runs an IntentService, until none is left. */
	public void deliver() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
				if (!IntentService.class.isAssignableFrom(serviceClass)) {
					continue;
				}
				IntentService service = (IntentService) Robolectric
						.buildIntentService(serviceClass.asSubclass(IntentService.class), intent).create().get();
				Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(service, intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The view of a placed widget, as the home screen shows it. */
	public View view(int appWidgetId) {
		return widgets.getViewFor(appWidgetId);
	}

	/** Taps a view of a widget and runs what the tap starts. */
	public void tap(int appWidgetId, int viewId) {
		view(appWidgetId).findViewById(viewId).performClick();
		deliver();
	}

	/** Fires every scheduled alarm once, as time passing would, and runs what they start. */
	public void fireAlarms() {
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarmManager).getScheduledAlarms())) {
			try {
				alarm.operation.send();
			} catch (android.app.PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		}
		deliver();
	}

	/** Binds the list service of a widget's list, as the host does, and gives its row views. */
	public List<View> rows(int appWidgetId, int listViewId) {
		ListView list = (ListView) view(appWidgetId).findViewById(listViewId);
		List<View> rows = new ArrayList<>();
		try {
			Intent intent = adapterIntent(appWidgetId, listViewId);
			if (intent == null) {
				return rows;
			}
			Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
			RemoteViewsService service = (RemoteViewsService) Robolectric
					.buildService(serviceClass.asSubclass(RemoteViewsService.class), intent).create().get();
			RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
			factory.onCreate();
			factory.onDataSetChanged();
			for (int position = 0; position < factory.getCount(); position++) {
				RemoteViews row = factory.getViewAt(position);
				// As the host's adapter does, marks the row a collection child, so its fill-in intents apply.
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				rows.add(row.apply(app, list));
			}
			// As a connected adapter does, the rows replace the list's empty view.
			list.setAdapter(new ArrayAdapter<View>(app, 0, rows) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return getItem(position);
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}

	/**
	 * The list service intent of a widget's last update. Android hands it to the list inside an
	 * AppWidgetHostView only, which Robolectric's widget views are not, so it is read from the update.
	 */
	private Intent adapterIntent(int appWidgetId, int listViewId) throws ReflectiveOperationException {
		Field widgetInfos = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
		widgetInfos.setAccessible(true);
		Object widgetInfo = ((Map<?, ?>) widgetInfos.get(widgets)).get(appWidgetId);
		Field lastRemoteViews = widgetInfo.getClass().getDeclaredField("lastRemoteViews");
		lastRemoteViews.setAccessible(true);
		Field actions = RemoteViews.class.getDeclaredField("mActions");
		actions.setAccessible(true);
		for (Object action : (List<?>) actions.get(lastRemoteViews.get(widgetInfo))) {
			if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
				Field viewId = action.getClass().getSuperclass().getDeclaredField("mViewId");
				Field intent = action.getClass().getDeclaredField("mIntent");
				viewId.setAccessible(true);
				intent.setAccessible(true);
				if (viewId.getInt(action) == listViewId) {
					return (Intent) intent.get(action);
				}
			}
		}
		return null;
	}

	/** Taps a row of a widget's list and runs what the tap starts. */
	public void tapRow(int appWidgetId, int listViewId, int position) {
		ListView list = (ListView) view(appWidgetId).findViewById(listViewId);
		rows(appWidgetId, listViewId);
		// As on screen, the rows are laid out as the list's children: a row's fill-in intent looks for its list.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 10000);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, position);
		deliver();
	}

	/** The texts a widget shows, in layout order, with the rows of its visible lists. */
	public List<String> texts(int appWidgetId) {
		List<String> texts = new ArrayList<>();
		collect(view(appWidgetId), appWidgetId, texts);
		return texts;
	}

	private void collect(View view, int appWidgetId, List<String> texts) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChildAt(i) instanceof ListView) {
					rows(appWidgetId, group.getChildAt(i).getId());
				}
			}
		}
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ListView) {
			for (View row : rows(appWidgetId, view.getId())) {
				collect(row, appWidgetId, texts);
			}
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), appWidgetId, texts);
			}
		}
	}

	/** Opens a widget's settings screen on one fragment, as a tap on its header does. */
	public ActivityController<? extends PreferenceActivity> settings(Class<? extends PreferenceActivity> activity,
			Class<? extends Fragment> fragment, int appWidgetId) {
		Intent intent = new Intent(app, activity);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** The fragment a settings screen shows. */
	public static PreferenceFragment fragment(Activity activity) {
		return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	/** Leaves a settings screen, which saves it, and runs the widget update that this starts. */
	public void leave(ActivityController<?> settings) {
		settings.pause().stop().destroy();
		deliver();
	}

	private void print(String title, int appWidgetId) {
		System.out.println("== " + title + " [" + appWidgetId + "]");
		for (String text : texts(appWidgetId)) {
			System.out.println("   " + text.replace('\n', ' '));
		}
	}

	/** The start: a home screen with one widget of each kind, set up and used as a user would. */
	@Test
	public void start() throws Exception {
		CalendarProviderStub.register();
		long calendarId = CalendarProviderStub.addCalendar(app, "Home");
		String[][] events = { { "Dentist", "Main Street 4", "2" }, { "Book club", "Library", "26" }, { "Team lunch", "Canteen", "50" } };
		for (String[] event : events) {
			long begin = System.currentTimeMillis() + Long.parseLong(event[2]) * 3600000L;
			CalendarProviderStub.addEvent(app, calendarId, event[0], event[1], begin, begin + 3600000L, false);
		}
		LocalWebServer server = new LocalWebServer(new File("stubs/data"));
		String base = server.start();
		System.setProperty("glasswidgets.weather.url", base + "weather/");
		try {
			int clock = place(ClockAppWidgetProvider.class);
			int calendarWidget = place(CalendarAppWidgetProvider.class);
			int news = place(NewsAppWidgetProvider.class);
			int allInOne = place(AllInOneAppWidgetProvider.class);
			print("Clock", clock);
			print("Calendar", calendarWidget);
			print("News", news);
			print("All-in-one", allInOne);

			for (int appWidgetId : new int[] { clock, calendarWidget, news, allInOne }) {
				tap(appWidgetId, R.id.left_panel);
			}

			for (int appWidgetId : new int[] { clock, allInOne }) {
				Class<? extends PreferenceActivity> activity = appWidgetId == clock ? ClockPreferenceActivity.class : AllInOnePreferenceActivity.class;
				ActivityController<? extends PreferenceActivity> settings = settings(activity, ClockPreferenceFragment.class, appWidgetId);
				((EditTextPreference) fragment(settings.get()).findPreference(ClockPreferenceFragment.LOCATION_KEY)).setText("Copenhagen");
				leave(settings);
			}

			String feed = "Local news|" + base + "news.xml";
			for (int appWidgetId : new int[] { news, allInOne }) {
				Class<? extends PreferenceActivity> activity = appWidgetId == news ? NewsPreferenceActivity.class : AllInOnePreferenceActivity.class;
				ActivityController<? extends PreferenceActivity> settings = settings(activity, NewsPreferenceFragment.class, appWidgetId);
				fragment(settings.get()).onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("newsFeedDefinition", feed));
				leave(settings);
			}
			fireAlarms();

			print("Clock", clock);
			print("Calendar", calendarWidget);
			print("News", news);
			print("All-in-one", allInOne);
		} finally {
			server.stop();
		}
	}
}
