/*
 * Holds a number and a text. Numeric changes go to registered listeners, and text changes go to
 * attached Variables.
 */
package jk.widget;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Value {
	public interface NewValueListener {
		void newValue(double value);
		void reset();
	}
	
	double value = 0;
	boolean valueInitialized = false;
	
	public Value() {}
	
	public Value(double value) 
	{ 
		this.value = value;
		valueInitialized = true;
	}
	
	public double getValue() { return value; }
	
	List<NewValueListener> newValueListeners = new LinkedList<NewValueListener>();
	
    public void addNewValueListener(NewValueListener newValueListener) {

        synchronized ( newValueListeners )
        {
        	// Removing first keeps a single registration per listener and moves it to the end of
        	// the notification order.
        	newValueListeners.remove(newValueListener);
            newValueListeners.add(newValueListener);
        }
        // Only the value constructor sets valueInitialized, so only then does a new listener
        // receive the current value at once.
        if (valueInitialized)
        	newValueListener.newValue(value);
    }
	public void remNewValueListener(NewValueListener newValueListener) {

        synchronized ( newValueListeners )
        {
    		newValueListeners.remove(newValueListener);
        }

	}

	/**
	 * Listeners are called on a copy taken under the lock, so a callback can add or remove
	 * listeners.
	 */
	private List<NewValueListener> snapshotListeners() {
		synchronized ( newValueListeners )
		{
			return new ArrayList<NewValueListener>(newValueListeners);
		}
	}

	public void set_listener(Variable widgetValue) {
		variables.add(widgetValue);		
	}
	public void reset() { 
		
		value = 0;		
		for (NewValueListener newValueListener : snapshotListeners())
			newValueListener.reset();
	}
	public void set_new_value(double value)
	{
		this.value = value;
		for (NewValueListener newValueListener : snapshotListeners())
			newValueListener.newValue(getValue());
	}	
	
	public void set_new_value(String value)
	{
		text_value = value;
		for (Variable widget_value : variables)
			widget_value.set_new_value(value);		
	}	
	String text_value;
	private List<Variable> variables = new ArrayList<>(); 
	
}
