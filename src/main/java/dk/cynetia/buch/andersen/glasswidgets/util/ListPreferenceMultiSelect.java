package dk.cynetia.buch.andersen.glasswidgets.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose dialog lets several entries be checked. The values of the checked
 * entries are stored as one string, joined by {@link #SEPARATOR}, e.g. "1,3,4".
 */
public class ListPreferenceMultiSelect extends ListPreference {

	/**
	 * Joins the stored values. Calendar ids are numbers, so they never hold it.
	 */
	private static final String SEPARATOR = ",";

	private boolean[] checkedEntries;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the entries as multi-choice items, checked from the stored value.
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();
		if (entries == null || entryValues == null || entries.length != entryValues.length) {
			throw new IllegalStateException("ListPreferenceMultiSelect requires entries and entryValues of the same length");
		}

		checkedEntries = new boolean[entryValues.length];
		String[] storedValues = decodeStoredValue(getValue());
		if (storedValues != null) {
			for (int i = 0; i < entryValues.length; i++) {
				for (String storedValue : storedValues) {
					if (entryValues[i].toString().equals(storedValue)) {
						checkedEntries[i] = true;
					}
				}
			}
		}

		builder.setMultiChoiceItems(entries, checkedEntries, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checkedEntries[which] = isChecked;
			}
		});
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);
	}

	/**
	 * On OK, stores the values of the checked entries, in the order of the entries.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		CharSequence[] entryValues = getEntryValues();
		if (positiveResult && entryValues != null && checkedEntries != null) {
			StringBuilder value = new StringBuilder();
			for (int i = 0; i < entryValues.length; i++) {
				if (checkedEntries[i]) {
					if (value.length() > 0) {
						value.append(SEPARATOR);
					}
					value.append(entryValues[i]);
				}
			}
			String newValue = value.toString();
			if (callChangeListener(newValue)) {
				setValue(newValue);
			}
		}
	}

	/**
	 * The stored value that checks every entry, e.g. {"1", "2", "3"} gives "1,2,3".
	 */
	public static String encodeStoredValueForAllEntries(CharSequence[] values) {
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				value.append(SEPARATOR);
			}
			value.append(values[i]);
		}
		return value.toString();
	}

	/**
	 * The values of a stored value: "1,3" gives {"1", "3"}, "" (nothing checked) gives an empty
	 * array, and null (nothing stored: every entry) stays null.
	 */
	public static String[] decodeStoredValue(String value) {
		if (value == null) {
			return null;
		}
		if (value.length() == 0) {
			return new String[0];
		}
		return value.split(SEPARATOR);
	}
}
