/*
 * Screen for editing the widget that WidgetManager reports as selected, shown live in a
 * CustomizedWidgetView. It looks up all controls, gives up if no widget is selected, then seeds
 * each control from the model and adds listeners. Each listener writes straight into the model and
 * marks it dirty; the border and transparency changes also redraw the preview. Averaging time uses
 * a two-speed slider mapping, transparency the raw alpha 0 to 255.
 */
package app.altair.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import app.altair.ColorPickerDialog;
import app.altair.R;
import app.field.Widget;

public class Settings extends Activity {

	CustomizedWidgetView widgetView;
	public Widget model = null;

	/**
	 * Progress 0 to 9 maps to tenths of a second, higher steps to whole seconds: 5 gives 0.5, 10
	 * gives 1 and 69 gives 60.
	 */
	float progressToAveragingTime(int progress) {
		if (progress < 10) return (float)progress / 10f;
		if (progress < 0) return 0;
		return  (float)(progress - 9);
	}

	/**
	 * Inverse of progressToAveragingTime: values below 1 round to the nearest tenth, so 0.46 gives
	 * 5; larger values drop their fraction, so 2.7 gives 11, which maps back to 2 s.
	 */
	int valueToProgress(double value) {
		if (value < 1) return (int)(value * 10 + 0.5);
		if (value < 0) return 0;
		return (int)(value + 9);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_settings);
        widgetView = (CustomizedWidgetView)findViewById(R.id.customized_widget);

		// get selected widget, or quit
		model = WidgetManager.getSelected();
        // The preview skips drawing while model is null.
        widgetView.model = model;

        final TextView averagingText = (TextView)findViewById(R.id.averaging_time);
        final SeekBar averagingBar = (SeekBar)findViewById(R.id.averaging_time_seekbar);
        final TextView transparentText = (TextView)findViewById(R.id.transparent);
        final SeekBar transparentBar = (SeekBar)findViewById(R.id.transparent_seekbar);
        final CheckBox borderBox = (CheckBox)findViewById(R.id.border);
        final Button colorButton = (Button)findViewById(R.id.color);
        final Button textColorButton = (Button)findViewById(R.id.text_color);
        final Button textBorderColorButton = (Button)findViewById(R.id.text_color_border);
        // Kept for the color dialogs, since inside the anonymous listeners this refers to the
        // listener.
        final Context settings = Settings.this; // self reference
		
		// Without a selected widget the screen stays open with its controls unset and without
		// listeners.
		if (model == null) return;

		// progress 0-9 gives 0.0-0.9 s, each step above that one more second
		final int maxAveragingTime = 60;
		// A max of 69 makes the top position 60 s.
		averagingBar.setMax(maxAveragingTime + 9);

		if (model != null) setTitle("Settings: " + model.parameterName);
        averagingBar.setProgress(valueToProgress(model.getAveragingTime()));
        averagingText.setText(getString(R.string.averaging_time) + ": " + model.getAveragingTime() + " s");
        averagingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label follows the bar before the null check, so it updates even without a
				// model.
				averagingText.setText(getString(R.string.averaging_time) + ": " + progressToAveragingTime(progress) + " s");
				if (model == null) return;
				model.setAveragingTime(progressToAveragingTime(progress));
				model.setDirty(true);
			}
		});

		borderBox.setChecked(model.drawBorder);
		borderBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				model.drawBorder = borderBox.isChecked();
				widgetView.invalidate();
				model.setDirty(true);
			}
		});

		String transparentString = getString(R.string.transparent);
		// Alpha 0 to 255 is shown as a rounded percentage: 128 gives 50.2, plus 0.5 and truncated,
		// 50 percent.
		transparentText.setText(transparentString + ": " + ((int)(model.alpha * 100 / 255.0 + 0.5)) + "%");
		transparentBar.setMax(255);
		transparentBar.setProgress(model.alpha);
		transparentBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				transparentText.setText(getString(R.string.transparent) + ": " + ((int)(progress * 100 / 255.0 + 0.5)) + "%");
				if (model == null) return;
				model.setAlpha(progress);
				widgetView.invalidate();
				model.setDirty(true);
			}
		});
		
		colorButton.setOnClickListener(new View.OnClickListener() {
			// Created once per button listener and reused for every dialog that button opens.
			ColorPickerDialog.ColorListener l = new ColorPickerDialog.ColorListener() {
				@Override
				public void onColorSelected(int color) {
					model.paint.setColor(color);
					model.setDirty(true);
				}
			};
			
			@Override
			public void onClick(View v) {
				// The dialog opens on the current color of the model's paint.
				new ColorPickerDialog(settings, l, model.paint.getColor()).show();
			}
		});

		textColorButton.setOnClickListener(new View.OnClickListener() {
			ColorPickerDialog.ColorListener l = new ColorPickerDialog.ColorListener() {
				@Override
				public void onColorSelected(int color) {
					model.setTextColor(color);
					model.setDirty(true);
				}
			};

			@Override
			public void onClick(View v) {
				new ColorPickerDialog(settings, l, model.getTextColor()).show();
			}
		});

		textBorderColorButton.setOnClickListener(new View.OnClickListener() {
			ColorPickerDialog.ColorListener l = new ColorPickerDialog.ColorListener() {
				@Override
				public void onColorSelected(int color) {
					model.setTextBorderColor(color);
					model.setDirty(true);
				}
			};
			@Override
			public void onClick(View v) {
				new ColorPickerDialog(settings, l, model.getTextBorderColor()).show();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

}
