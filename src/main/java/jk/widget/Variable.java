package jk.widget;

/**
 * Holds the last text pushed to it; null until set.
 */
public class Variable {
	
	String text = null;
	
	public String getString()	{	return text;	}
	
	public void set_new_value(String value)
	{
		this.text = value;
	}	

}
