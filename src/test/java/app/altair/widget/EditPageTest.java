/*
 * Checks WidgetManager's edit mode on a 1000 × 1000 view with one default altitude widget and one
 * page. Touches inside a selected widget move it, and a touch at its bottom-right corner resizes
 * it. The selection can also be sent back, brought to the front and deleted. Edit mode is static,
 * so tearDown switches it off again for other tests.
 */
package app.altair.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.field.ValueHolder;
import app.field.Widget;

@RunWith(RobolectricTestRunner.class)
public class EditPageTest {
	WidgetManager manager;

	@Before
	public void setUp() {
		manager = new WidgetManager(new View(RuntimeEnvironment.getApplication()));
		// The widget positions checked below are measured in this 1000 × 1000 area.
		manager.onSizeChanged(1000, 1000, 0, 0);
		manager.addDefaultWidget("param", "altitude", "altitude", "Altitude", "Alt", new ValueHolder(), "");
		manager.newPage("Page 1");
		WidgetManager.setEditMode(true);
	}

	@After
	public void tearDown() {
		WidgetManager.setEditMode(false);
	}

	void touch(int action, float x, float y) {
		manager.onTouch(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void dragMovesAndCornerResizes() {
		manager.activateWidget("altitude");
		Widget w = WidgetManager.getSelected();
		// A new widget starts at 200 × 100, centred in the view: left 400 and top 450, as the move
		// and resize below bear out.
		assertEquals(400, w.getLeftEdge(), 0.5);
		// Dragging from inside the widget by (100, 50) moves its edges to left 500 and top 500
		// without changing its size.
		touch(MotionEvent.ACTION_DOWN, 500, 500);
		touch(MotionEvent.ACTION_MOVE, 600, 550);
		touch(MotionEvent.ACTION_UP, 600, 550);
		assertEquals(500, w.getLeftEdge(), 0.5);
		assertEquals(500, w.getTopEdge(), 0.5);
		assertEquals(200, w.getPixelWidth(), 0.5);
		// (700, 600) is now the bottom-right corner (500 + 200, 500 + 100); dragging it by (100,
		// 100) gives 300 × 200 and keeps the left edge.
		touch(MotionEvent.ACTION_DOWN, 700, 600);
		touch(MotionEvent.ACTION_MOVE, 800, 700);
		touch(MotionEvent.ACTION_UP, 800, 700);
		assertEquals(500, w.getLeftEdge(), 0.5);
		assertEquals(300, w.getPixelWidth(), 0.5);
		assertEquals(200, w.getPixelHeight(), 0.5);
	}

	@Test
	public void deleteAndZOrder() {
		manager.activateWidget("altitude");
		Widget first = WidgetManager.getSelected();
		manager.activateWidget("altitude");
		Widget second = WidgetManager.getSelected();
		// Index 0 of widgets is the back of the order, so sending the second widget back moves it
		// to index 0.
		manager.sendSelectedBack();
		assertSame(second, manager.widgets.get(0));
		manager.select(second);
		// Bringing it to the front moves it to the last index, here 1.
		manager.bringSelectedFront();
		assertSame(second, manager.widgets.get(1));
		manager.select(first);
		// Deleting the first widget leaves only the second.
		manager.deleteSelected();
		assertEquals(1, manager.widgets.size());
		assertSame(second, manager.widgets.get(0));
	}
}
