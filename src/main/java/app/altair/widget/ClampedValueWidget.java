/*
 * Caps the averaged value of a number field. Averages above MAX_VALUE, and any negative average,
 * are both reported as MAX_VALUE.
 */
package app.altair.widget;

import app.field.NumberField;
import app.field.ValueHolder;

public class ClampedValueWidget extends NumberField {

    public static double MAX_VALUE = 9999.0;

    public ClampedValueWidget(String name, String title, ValueHolder value) {
        super(name, title, value, "12.3", 3, 1);
    }

    public double getAverageValue() {
        double value = averager.getValue();

        if (value > MAX_VALUE) {
            return MAX_VALUE;
        }
        // A negative average such as -3 also yields 9999, not 0.
        if (value < 0) {
            return MAX_VALUE;
        }
        return value;
    }
}
