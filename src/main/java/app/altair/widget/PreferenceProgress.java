/*
 * Preference row with a seek bar, a value label and a summary label. The setters only store
 * values; onBindView later copies them into the views found by id and attaches seekBarListener, so
 * values and the listener must be set before the row is bound to show up.
 */
package app.altair.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.altair.R;

public class PreferenceProgress extends Preference {
	float minValue = 0;
	float maxValue = 1;
	int max = 0;
	int progress = 0;
	String summaryText, valueText;
	SeekBar seekBar;
	TextView valueView, textView;
	/**
	 * Assigned directly by the owning activity and attached on each bind.
	 */
	SeekBar.OnSeekBarChangeListener seekBarListener = null;
	
	public PreferenceProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		minValue = attrs.getAttributeFloatValue("whatever", "minValue", 1f);
	}

	public PreferenceProgress(Context context, AttributeSet attrs) { super(context, attrs); }

	public PreferenceProgress(Context context) { super(context); }

	public void setMax(int in_max) { max = in_max; }

	public void setValueText(String t) { valueText = t; }
	
	public void setProgress(int p) { progress = p; }

	public void setSummaryText(String s) { summaryText = s; }

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The row layout must contain views with ids seekbar, value and text, or the calls below
		// fail on null.
		seekBar = (SeekBar)view.findViewById(R.id.seekbar);
		valueView = (TextView)view.findViewById(R.id.value);
		textView = (TextView)view.findViewById(R.id.text);
		seekBar.setMax(max);
		seekBar.setProgress(progress);
		valueView.setText(valueText);
		// Without a summary, the title is copied in once and kept for later binds.
		if (null == summaryText && null != this.getTitle()) summaryText = this.getTitle().toString();
		textView.setText(summaryText);
		if (null != seekBarListener) seekBar.setOnSeekBarChangeListener(seekBarListener);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		return super.onCreateView(parent);
	}
}
