/*
 * Edits the current widget settings through a layout of seek bars, a checkbox and color buttons.
 * onCreate takes the settings object from SettingsProvider and shares it with the preview view. It
 * then seeds each control from the settings and registers listeners that write every change back
 * and call setChanged(true); border and transparency changes also redraw the preview. When no
 * current settings exist, the controls keep their layout defaults and get no listeners.
 */
package vario.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import jk.altair.R;
import jk.settings.WidgetSettings;
import vario.ColorPickerDialog;

public class Settings extends Activity {
    CustomizedWidgetView widgetView;
    public WidgetSettings settings = null;

    // Seekbar positions 0..9 step by 0.1 s, higher positions by whole seconds
    double progressToValue(int progress) {
        // Worked values: progress 5 gives 0.5 s, 9 gives 0.9 s, 10 gives 1 s, and 69 gives 60 s.
        if (progress < 10)
            return progress / 10.0;
        else if (progress < 0)
            return 0;
        else
            return progress - 9;
    }

    /**
     * Inverse of progressToValue. 0.5 s rounds to position 5 and 1.0 s maps to 10. Values of one
     * second and above are truncated, so 2.5 s maps to 11, which reads back as 2 s.
     */
    int valueToProgress(double value) {
        if (value < 1.0)
            return (int)(10 * value + 0.5);
        else if (value < 0)
            return 0;
        else
            return (int)(9 + value);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_settings);

        widgetView = (CustomizedWidgetView)findViewById(R.id.customized_widget);

        settings = SettingsProvider.getCurrentSettings();
        // The preview draws from this same object, so writes made by the listeners below show up
        // once widgetView is invalidated.
        widgetView.settings = settings;

        final TextView averagingTimeView = (TextView)findViewById(R.id.averaging_time);
        final SeekBar averagingTimeSeekBar = (SeekBar)findViewById(R.id.averaging_time_seekbar);
        final TextView transparentView = (TextView)findViewById(R.id.transparent);
        final SeekBar transparentSeekBar = (SeekBar)findViewById(R.id.transparent_seekbar);
        final CheckBox border = (CheckBox)findViewById(R.id.border);
        final Button color = (Button)findViewById(R.id.color);
        final Button textColor = (Button)findViewById(R.id.text_color);
        final Button textColorBorder = (Button)findViewById(R.id.text_color_border);

        if (settings != null) {
            // Positions 0..9 cover 0.0 to 0.9 s in tenths and positions 10..69 cover 1 to 60 s, so
            // 69 is the 60-second maximum.
            averagingTimeSeekBar.setMax(69);
            if (settings != null)
                setTitle("Settings: " + settings.name);
            // The position is set before the listener is registered, so seeding the bar does not
            // write the value back or mark the settings changed.
            averagingTimeSeekBar.setProgress(valueToProgress(settings.getAveragingTime()));
            averagingTimeView.setText(getString(R.string.averaging_time) + ": " + settings.getAveragingTime() + " s");
            averagingTimeSeekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The label shows the converted value, not the raw position; position
                            // 12, for example, shows "3.0 s".
                            averagingTimeView.setText(getString(R.string.averaging_time) + ": " + progressToValue(progress) + " s");
                            if (settings != null) {
                                settings.setAveragingTime(progressToValue(progress));
                                settings.setChanged(true);
                            }
                        }
                        public void onStartTrackingTouch(SeekBar seekBar) {}
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    }
            );

            // Clicking the checkbox has already toggled it, so isChecked() gives the new state
            // that is copied into drawBorder.
            border.setChecked(settings.drawBorder);
            border.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    settings.drawBorder = border.isChecked();
                    widgetView.invalidate();
                    settings.setChanged(true);
                }
            });

            // Transparency is stored on a 0..255 scale, which is also the seek bar range, and is
            // shown as a rounded percentage. For example, 128 gives 128*100/255 = 50.2, plus 0.5,
            // truncated to 50%, and 255 gives 100%.
            transparentView.setText(getString(R.string.transparent) + ": " + ((int)(settings.transparency * 100 / 255.0 + 0.5)) + "%");
            transparentSeekBar.setMax(255);
            transparentSeekBar.setProgress(settings.transparency);
            transparentSeekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            transparentView.setText(getString(R.string.transparent) + ": " + ((int)(progress * 100 / 255.0 + 0.5)) + "%");
                            if (settings != null) {
                                settings.setTransparency(progress);
                                widgetView.invalidate();
                                settings.setChanged(true);
                            }
                        }
                        public void onStartTrackingTouch(SeekBar seekBar) {}
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    }
            );

            // Inside the anonymous listeners, this refers to the listener, so the activity is
            // captured here to serve as the dialog's context.
            final Settings settingsActivity = this;
            
            color.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog opens at the current fill color, and the chosen color arrives
                    // through colorListener.
                    new ColorPickerDialog(settingsActivity, colorListener, settings.paint.getColor()).show();
                }

                // Each click listener holds its own color listener, created once and reused by
                // every dialog that button opens.
                ColorPickerDialog.ColorListener colorListener = new ColorPickerDialog.ColorListener() {
                    public void onColorChanged(int color) {
                        settings.paint.setColor(color);
                        settings.setChanged(true);
                    }
                };
            });

            textColor.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The text color is read and written through accessors on the settings object,
                    // while the fill color goes directly through settings.paint.
                    new ColorPickerDialog(settingsActivity, colorListener, settings.getTextColor()).show();
                }

                ColorPickerDialog.ColorListener colorListener = new ColorPickerDialog.ColorListener() {
                    public void onColorChanged(int color) {
                        settings.setTextColor(color);
                        settings.setChanged(true);
                    }
                };
            });

            textColorBorder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new ColorPickerDialog(settingsActivity, colorListener, settings.getTextBorderColor()).show();
                }

                ColorPickerDialog.ColorListener colorListener = new ColorPickerDialog.ColorListener() {
                    public void onColorChanged(int color) {
                        settings.setTextBorderColor(color);
                        settings.setChanged(true);
                    }
                };
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true still lets the options menu be shown.
        return true;
    }
}
