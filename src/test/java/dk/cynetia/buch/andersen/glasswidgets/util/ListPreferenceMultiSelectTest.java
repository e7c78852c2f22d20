/*
 * Round-trips the multi-select preference's stored string: encoding joins the values with commas
 * and decoding gives the same array back, while null stays null.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListPreferenceMultiSelectTest {

	/** The stored value: nothing stored (null) means every calendar, "" none, else the ids. */
	@Test
	public void encodeAndDecode() {
		assertNull(ListPreferenceMultiSelect.decodeStoredValue(null));
		// Covers no ids, one id and several ids, each of which must survive encoding and decoding
		// unchanged.
		String[][] values = { {}, { "4" }, { "1", "2", "3" } };
		for (String[] value : values) {
			String stored = ListPreferenceMultiSelect.encodeStoredValueForAllEntries(value);
			assertEquals(String.join(",", value), stored);
			assertArrayEquals(value, ListPreferenceMultiSelect.decodeStoredValue(stored));
		}
	}
}
