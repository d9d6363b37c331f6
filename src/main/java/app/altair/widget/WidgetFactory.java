/*
 * Looks up a Widget by name and returns an array of Descriptor entries.
 */
package app.altair.widget;

import app.field.Widget;

public interface WidgetFactory {
	public Widget findWidget(String name);

	public Descriptor[] getWidgetInfo();
}
