/*
 * Shows the glide ratio over ground, -speed / vario, where both inputs are averaged. The
 * constructor passes no value to the base class and installs a FilteredValueLDGround as the value,
 * which subscribes its two inner filters to the source speed and vario.
 */
package vario.widget;

import jk.widget.FilteredValue;
import jk.widget.Value;
import jk.widget.WidgetNumber;

public class WidgetLDGround extends WidgetNumber {
    public WidgetLDGround(String parameter_name, String caption, Value speed, Value vario, float x, float y, float w, float h) {
        super(parameter_name, caption, null, "12.3", 2, 1, x, y, w, h);

        // Both the base value field and ld_value point to the same object, so base class code and
        // getValue read the same ratio.
        value = ld_value = new FilteredValueLDGround(speed, vario);
        setDigits(2, 1);

        // время усреднения
        ld_value.setT(avg_time_default);
    }
    public static double avg_time_default = 15;

    public FilteredValue getFilteredValue() {
        return ld_value;
    }

    /**
     * The ratio is recomputed from the filtered inputs on each call.
     */
    public double getValue() { return ld_value.getValue(); }

    final FilteredValueLDGround ld_value;

    public class FilteredValueLDGround extends FilteredValue {
        FilteredValueLDGround(Value speed, Value vario) {
            // The inner filters receive every new source value, and the ratio is derived only when
            // it is read.
            speed.addNewValueListener(this.speed);
            vario.addNewValueListener(this.vario);
        }

        public void setT(double T) { // переопределил, задаю время и на производных статистиках
            super.setT(T);

            speed.setT(T);
            vario.setT(T);
        }

        public double getValue() {
            double speed = this.speed.getValue();
            double vario = this.vario.getValue();
            // For example, speed 10 and vario -2 give 5, so sinking gives a positive ratio. A
            // vario of exactly 0 gives 0 and avoids division by zero.
            value = (vario != 0)? -speed / vario: 0;

            return value;
        }

        double value = 0;
        final FilteredValue speed = new FilteredValue();
        final FilteredValue vario = new FilteredValue();
    }
}
