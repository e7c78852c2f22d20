/*
 * Stand-in for the ColorPreference of the CommonsWare colour-mixer library (cwac-colormixer),
 * which no package registry serves. It is a small DialogPreference written for this project with
 * only the members the app calls: a dialog (cwac_colormixer_main) with red, green, blue and alpha
 * bars and the resulting colour, and setColor/getColor.
 */
package com.commonsware.cwac.colormixer;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference whose dialog mixes a colour from red, green, blue and alpha bars. It does not store
 * the colour itself: the owner sets it with setColor and reads it back with getColor. A colour
 * chosen in the dialog is offered to the change listener as an Integer first.
 */
public class ColorPreference extends DialogPreference {
	private int color = 0;

	private View resultColor;
	private TextView resultColorLabel;
	private SeekBar red;
	private SeekBar green;
	private SeekBar blue;
	private SeekBar alpha;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(R.string.cwac_colormixer_set);
		setNegativeButtonText(R.string.cwac_colormixer_cancel);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	@Override
	protected View onCreateDialogView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.cwac_colormixer_main, null);

		resultColor = view.findViewById(R.id.resultColor);
		resultColorLabel = (TextView) view.findViewById(R.id.resultColorLabel);
		red = (SeekBar) view.findViewById(R.id.red);
		green = (SeekBar) view.findViewById(R.id.green);
		blue = (SeekBar) view.findViewById(R.id.blue);
		alpha = (SeekBar) view.findViewById(R.id.alpha);

		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showMixedColor();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		initBar(red, Color.red(color), listener);
		initBar(green, Color.green(color), listener);
		initBar(blue, Color.blue(color), listener);
		initBar(alpha, Color.alpha(color), listener);
		showMixedColor();

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			int mixedColor = getMixedColor();
			if (callChangeListener(Integer.valueOf(mixedColor))) {
				setColor(mixedColor);
			}
		}
	}

	private static void initBar(SeekBar bar, int value, SeekBar.OnSeekBarChangeListener listener) {
		bar.setMax(255);
		bar.setProgress(value);
		bar.setOnSeekBarChangeListener(listener);
	}

	private int getMixedColor() {
		return Color.argb(alpha.getProgress(), red.getProgress(), green.getProgress(), blue.getProgress());
	}

	private void showMixedColor() {
		int mixedColor = getMixedColor();
		resultColor.setBackgroundColor(mixedColor);
		resultColorLabel.setText(String.format("#%08X", mixedColor));
	}
}
