package jk.widget;

/**
 * Declares a clickable element with a settable click listener.
 */
public interface Button {
	
	interface OnClickListener
	{
		void onClick();
	}
	
	void onClick();
	void setOnClickListener(Button.OnClickListener listener);
	boolean isClickable();

}
