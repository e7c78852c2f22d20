/*
 * Checks that pending intents made by IntentFactory for the same action stay separate for each
 * widget id, and that no app pending intent is made for a null argument.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;

import dk.cynetia.buch.andersen.glasswidgets.clock.ClockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentFactoryTest {

	private static IntentFactory factory(int appWidgetId) {
		// Each factory is bound to the application, one widget id, a preferences name and
		// ClockService as the target.
		return new IntentFactory(RuntimeEnvironment.getApplication(), appWidgetId, "clock_prefs", ClockService.class);
	}

	/** Jobs 1, 10, 12: one action for two widgets gives two pending intents, each with its own id; no app, no tap. */
	@Test
	public void twoWidgetsPendingIntentsDoNotCollapse() {
		PendingIntent first = factory(7).createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.widget");
		// The second widget's intent is made after the first; if the two matched as one
		// PendingIntent, the later id could replace 7 in the first one's extras.
		factory(8).createPendingIntent("dk.cynetia.buch.andersen.glasswidgets.refresh.widget");
		assertEquals(7, shadowOf(first).getSavedIntent().getIntExtra("appWidgetId", -1));
		assertNull(factory(7).createAppPendingIntent(null));
	}
}
