/*
 * Stores one number and pushes each change to value listeners, such as SmoothedValue, and text
 * changes to LabelHolder listeners. A NaN value marks the number as missing. Listeners added after
 * the first setValue immediately receive the current value.
 */
package app.field;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ValueHolder {

    public interface ValueListener {
        public void onValueChanged(double newValue);
        public void onReset();
    }

    private double value = 0;
    private boolean hasBeenSet = false;

    List<ValueListener> listeners = new CopyOnWriteArrayList<>();
    private List<LabelHolder> textListeners = new ArrayList<>();

    public static boolean isNaN(double v) {
        return Double.isNaN(v);
    }

    public void notifyText(String text) {
        for (LabelHolder listener: textListeners) {
            listener.setLabel(text);
        }
    }

    /**
     * Removing before adding keeps each listener registered once and moves it to the end of the
     * notification order.
     */
    public void addListener(ValueListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            listeners.add(listener);
        }
        if (hasBeenSet) {
            listener.onValueChanged(value);
        }
    }
    public void addTextListener(LabelHolder listener) {
        textListeners.remove(listener);
        textListeners.add(listener);
    }

    public void setValue(double value) {
        this.value = value;
        hasBeenSet = true;

        for (ValueListener listener: listeners) {
            listener.onValueChanged(getValue());
        }
    }

    public double getValue() {
        return value;
    }

    public boolean isMissing() {
        return isNaN(value);
    }

    public boolean isPresent() {
        return !isNaN(value);
    }

    /**
     * The value becomes 0 without calling onValueChanged. hasBeenSet stays true, so later
     * listeners are still replayed the value.
     */
    public void reset() {
        value = 0;
        for (ValueListener listener : listeners) {
            listener.onReset();
        }
    }

    /**
     * Listeners receive NaN, which SmoothedValue.addSample treats as a full clear. The empty
     * string also blanks every label listener.
     */
    public void clearValue() {
        setValue(Double.NaN);
        notifyText("");
    }
}
