/*
 * A preference row that shows a seek bar, a value text and a label. The setters only store values
 * in fields, and onBindView copies them into the views of the bound row and attaches
 * seekBarListener. For that reason, values and the listener must be set before the row is bound,
 * and later changes appear only after the row is bound again.
 */
package vario.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import jk.altair.R;

public class PreferenceProgress extends Preference {
	float minValue = 0.0f;
	float maxValue = 1.0f;
	SeekBar seekBar;
	TextView valueView;
	TextView textView;
	String valueText;
	String label;
	/**
	 * Owners assign this field directly. It is attached only if it is non-null when the row is
	 * bound.
	 */
	SeekBar.OnSeekBarChangeListener seekBarListener = null;
	/**
	 * Both stay at 0 until the setters are called, so an unconfigured row shows a bar with no
	 * range.
	 */
	int max = 0;
	int progress = 0;

	public PreferenceProgress(Context context) {
		super(context);
	}

	public PreferenceProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreferenceProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only this three-argument constructor reads minValue, falling back to 1.0. The other two
		// constructors leave it at 0.0.
		minValue = attrs.getAttributeFloatValue("whatever", "minValue", 1.0f);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		return super.onCreateView(parent);
	}

	public void setMax(int max) {
		this.max = max;
	}
	
	public void setValueText(String text) {
		valueText = text;
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// The bound layout must contain views with these three ids.
		seekBar = (SeekBar) view.findViewById(R.id.seekbar);
		valueView = (TextView) view.findViewById(R.id.value);
		textView = (TextView) view.findViewById(R.id.text);
		seekBar.setMax(max);
		// The progress is applied before the listener is attached, so setting the initial position
		// does not call the owner's onProgressChanged.
		seekBar.setProgress(progress);
		valueView.setText(valueText);
		if (label != null)
			textView.setText(label);
		else {
			label = (String) getTitle();
			textView.setText(label);
		}
		if (seekBarListener != null)
			seekBar.setOnSeekBarChangeListener(seekBarListener);
	}
}
