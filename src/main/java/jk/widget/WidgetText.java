/*
 * Displays text held in its own Variable. That Variable either keeps fixed text or, when the
 * widget is built from a Value, receives that Value's text updates.
 */
package jk.widget;

public class WidgetText extends Widget {
	Variable value = new Variable();

	public WidgetText(String widget_text,
			float xx, float yy, float width, float height) 
	{
		super("text", xx, yy, width, height);
		this.value.text = widget_text;
		title = null;
	}
	public WidgetText(String parameterName, String widget_text,
                      float xx, float yy, float width, float height) 
	{
		super(parameterName, xx, yy, width, height);
		// Goes through setText, so unlike the first constructor, onSize also runs.
		setText(widget_text);
		title = null;
	}
	public WidgetText(String parameterName, String title, Value value,
			float xx, float yy, float width, float height) 
	{
		super(parameterName, xx, yy, width, height);
		// The parameter value shadows the field here; the widget's own Variable is registered with
		// the given Value.
		value.set_listener(this.value);
		this.title = title;
	}
	public WidgetText(String parameterName, Value value,
			float xx, float yy, float width, float height) 
	{
		super(parameterName, xx, yy, width, height);
		value.set_listener(this.value);
		title = null;
	}
	

	@Override
	public String getText() 
	{
		return value.getString();
	}
	
	public void setText(String text)
	{
		this.value.text = text;
		onSize(getWidth(), getHeight());
	}

	@Override
	protected void invalidate() {
		
	}

}
