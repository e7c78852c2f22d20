package dk.cynetia.buch.andersen.glasswidgets.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import dk.cynetia.buch.andersen.glasswidgets.clock.ClockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class IntentFactoryTest {

	private static IntentFactory factory(int appWidgetId) {
		return new IntentFactory(RuntimeEnvironment.getApplication(), appWidgetId, "clock_prefs", ClockService.class);
	}

	/** Job 12: no app, the two built-ins (to the widget's service) and an app's activity in a new task. */
	@Test
	public void appPendingIntentOfEachKind() {
		assertNull(factory(7).createAppPendingIntent(null));
		for (String builtIn : new String[] { "open.preferences", "open.weatherforecast" }) {
			String uri = new Intent("com.example.glasswidgets." + builtIn).toUri(Intent.URI_INTENT_SCHEME);
			ShadowPendingIntent tap = shadowOf(factory(7).createAppPendingIntent(uri));
			Intent intent = tap.getSavedIntent();
			assertTrue(tap.isServiceIntent() && intent.getComponent().getClassName().equals(ClockService.class.getName()));
			assertEquals("dk.cynetia.buch.andersen.glasswidgets." + builtIn + " 7",
					intent.getAction() + " " + intent.getIntExtra("appWidgetId", -1));
		}
		Intent app = new Intent().setClassName("com.example.mail", "com.example.mail.Inbox");
		ShadowPendingIntent tap = shadowOf(factory(7).createAppPendingIntent(app.toUri(Intent.URI_INTENT_SCHEME)));
		assertTrue(tap.isActivityIntent() && app.getComponent().equals(tap.getSavedIntent().getComponent()));
		assertTrue((tap.getSavedIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** Jobs 1, 10: one action for two widgets gives two pending intents, each with its own id. */
	@Test
	public void twoWidgetsPendingIntentsDoNotCollapse() {
		PendingIntent first = factory(7).createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.widget");
		factory(8).createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.widget");
		assertEquals(7, shadowOf(first).getSavedIntent().getIntExtra("appWidgetId", -1));
	}
}
