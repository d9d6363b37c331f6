/*
 * Shows a text value held in a LabelHolder: either a fixed string set through setValue, or text
 * that a ValueHolder pushes to the holder registered as its text listener.
 */
package app.field;

public class ValueField extends Widget {

  LabelHolder content = new LabelHolder();

	public ValueField(String name, String value, float left, float top, float w, float h) {
		super(name, left, top, w, h);
		this.setValue(value);
    this.title = null;
	}

	public ValueField(String name, String title, ValueHolder value) {
		super(name, title, value);
    value.addTextListener(content);
	}
	
	public ValueField(String name, String title, ValueHolder vh, float left, float top, float w, float h) {
		super(name, left, top, w, h);
    vh.addTextListener(content);
		this.title = title;
	}

  @Override
  protected void notifyListener() {
  }

	/**
	 * Lays the widget out again at its rendered size so the new text is measured.
	 */
	public void setValue(String value) {
    content.label = value;
		this.layoutContent(this.getRenderedWidth(), this.getRenderedHeight());
	}

	@Override
	public String getDynamicText() {
    return content.getLabel();
	}

}
