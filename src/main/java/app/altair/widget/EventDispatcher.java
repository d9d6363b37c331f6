/*
 * Forwards each named value to the registered listeners in insertion order, skipping null entries;
 * removeListener drops only the first equal entry.
 */
package app.altair.widget;

import app.altair.ValueListener;
import java.util.LinkedList;
import java.util.List;

public class EventDispatcher {

	private List<ValueListener> listeners = new LinkedList<ValueListener>();

	public void notifyListeners(String name, double value) {
		for (ValueListener listener : listeners) {
			if (listener != null) {
				listener.onValue(name, value);
			}
		}
	}

	public void addListener(ValueListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ValueListener listener) {
		listeners.remove(listener);

	}
}
