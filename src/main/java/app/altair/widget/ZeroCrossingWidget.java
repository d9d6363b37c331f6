/*
 * Number field showing where a line crosses zero: the solver smooths two input values separately
 * and returns minus the first over the second, and getAverageValue clamps that root between
 * lowerLimit and upperLimit. The solver is installed as the field's averager, and setting its time
 * constant passes the same constant to both inner smoothers.
 */
package app.altair.widget;

import app.field.NumberField;
import app.field.SmoothedValue;
import app.field.ValueHolder;

@SuppressWarnings("serial")
public class ZeroCrossingWidget extends NumberField {
	public static float defaultStep = 15f;
	public static double upperLimit = 9999;
	public static double lowerLimit = 0;

	/** An averaging algorithm that computes the zero crossing of two lines
	 */
	public class ZeroCrossingSolver extends SmoothedValue
	{
		double root = 0;
		final SmoothedValue firstLine, secondLine;

		ZeroCrossingSolver(ValueHolder v1, ValueHolder v2)
		{
			firstLine = new SmoothedValue();
			// Each smoother is registered as a listener on its input, so the cast needs
			// SmoothedValue to be a ValueListener.
			v1.addListener((ValueHolder.ValueListener) firstLine);
			secondLine = new SmoothedValue();
			v2.addListener((ValueHolder.ValueListener) secondLine);
		}

		@Override
		public void setTimeConstant(float interval) {
			super.setTimeConstant(interval);
			firstLine.setTimeConstant(interval);
			secondLine.setTimeConstant(interval);
		}

		@Override
		public double getValue() {
			double l1 = firstLine.getValue();
			double l2 = secondLine.getValue();
			// For -30 and 2 the root is 15; a zero second value gives 0 when both are zero and
			// upperLimit otherwise.
			if (l2 != 0) root = -l1 / l2;
			else if (l1 == 0) root = 0;
			else root = upperLimit;
			return root;
		}
	}

	final ZeroCrossingSolver solver;

	@Override
	public double getAverageValue() {
		double v = solver.getValue();
		// With the default lowerLimit, negative roots show as 0.
		if (v > upperLimit) return upperLimit;
		if (v < lowerLimit) return lowerLimit;
		return v;
	}

	@Override
	public SmoothedValue getAverager() {
		return solver;
	}

	public ZeroCrossingWidget(String name, String title, 
				ValueHolder line1, ValueHolder line2, 
				float x, float y, float w, float h) 
	{
		super(name, title, null, "12.3", 3, 1, x, y, w ,h);
		solver = new ZeroCrossingSolver(line1, line2);
		averager = solver;
		setFormat(3, 1);		
		solver.setTimeConstant(defaultStep);
	}
}
