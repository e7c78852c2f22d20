/*
 * Caches weather, three news items and a position for widget ids 1 and 2, then overwrites one
 * position and clears widget 1. Widget 1 must come back empty while widget 2 keeps everything,
 * which shows that each entry is stored per widget id.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.cache;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;

import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFacadeTest {

	/** Jobs 2, 8, 14: weather, news items in order and positions per widget; one widget cleared. */
	@Test
	public void cacheIsKeptPerWidgetAndCleared() {
		Context context = RuntimeEnvironment.getApplication();
		for (int id = 1; id <= 2; id++) {
			ContentValues weather = new ContentValues();
			// The temperature is "11" for id 1 and "12" for id 2, so values read back can be
			// traced to their widget.
			weather.put("current_temperature", "1" + id);
			weather.put("timestamp", 1000L * id);
			CacheFacade.cacheWeather(context, id, weather);
			List<NewsItem> items = new ArrayList<>();
			// The titles are deliberately out of alphabetical order, so the read-back check proves
			// insertion order is kept and no sorting happens.
			for (String title : new String[] { "c", "a", "b" }) {
				items.add(new NewsItem());
				items.get(items.size() - 1).title = title + id;
			}
			CacheFacade.cacheNewsItems(context, id, items);
			CacheFacade.cachePosition(context, id, 1, id);
		}
		// Overwrites widget 2's position 1 from 2 to 7, so the later read shows that a second
		// write replaces the first.
		CacheFacade.cachePosition(context, 2, 1, 7);
		CacheFacade.clearCache(context, 1);
		assertNull(CacheFacade.getWeather(context, 1));
		assertEquals("0 [] 0", CacheFacade.countNewsItems(context, 1) + " " + CacheFacade.getNewsItems(context, 1) + " "
				+ CacheFacade.getPosition(context, 1, 1));

		ContentValues weather = CacheFacade.getWeather(context, 2);
		// Both stored values come back with their types, and size 2 shows that no extra columns
		// are added.
		assertEquals("12 2000 2", weather.get("current_temperature") + " " + (Long) weather.get("timestamp") + " " + weather.size());
		List<NewsItem> items = CacheFacade.getNewsItems(context, 2);
		assertEquals("3 c2 a2 b2 7", CacheFacade.countNewsItems(context, 2) + " " + items.get(0).title + " "
				+ items.get(1).title + " " + items.get(2).title + " " + CacheFacade.getPosition(context, 2, 1));
		// Caching null weather removes the entry rather than storing an empty one.
		CacheFacade.cacheWeather(context, 2, null);
		assertNull(CacheFacade.getWeather(context, 2));
	}
}
