/*
 * Checks that widget pages survive two ways of storing them. In one, settings and state are saved
 * to the default shared preferences and read by a fresh manager. In the other, a single page is
 * exported to a file and read back with readPagesFile. twoPages builds the fixture, and newManager
 * registers the same two default widgets in both the saving and the loading manager.
 */
package app.altair.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.altair.Settings2;
import app.field.ValueHolder;
import app.field.Widget;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	WidgetManager newManager() {
		WidgetManager m = new WidgetManager(new View(RuntimeEnvironment.getApplication()));
		m.onSizeChanged(1000, 1000, 0, 0);
		m.addDefaultWidget("param", "altitude", "altitude", "Altitude", "Alt", new ValueHolder(), "");
		m.addDefaultWidget("param", "time", "gps_time", "Time", "Time", new ValueHolder(), "");
		return m;
	}

	/**
	 * Leaves Second as the current page, with its time widget moved to (100, 200), title size 40,
	 * no border and a time_format setting.
	 */
	WidgetManager twoPages() {
		WidgetManager m = newManager();
		m.newPage("First");
		m.activateWidget("altitude");
		m.newPage("Second");
		m.activateWidget("gps_time");
		Widget time = WidgetManager.getSelected();
		time.moveTo(100, 200);
		time.setTitleSize(40);
		time.drawBorder = false;
		((WidgetSettings) time).setSetting("time_format", "HH:MI");
		return m;
	}

	@Test
	public void pagesSurviveSaveAndReloadOnTheSamePage() {
		WidgetManager m = twoPages();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		SharedPreferences.Editor e = prefs.edit();
		// Settings and state go through one editor and a single commit, so the reader below sees
		// both.
		m.saveSettings(new Settings2.PrefsWriter(e));
		m.saveState(e);
		e.commit();

		// A fresh manager with the same defaults but no pages is what readState fills.
		WidgetManager loaded = newManager();
		loaded.readState(new Settings2.PrefsReader(prefs));
		assertEquals(2, loaded.getPageCount());
		// Index 1 shows the reload returns to the page that was current when it was saved.
		assertEquals(1, loaded.getCurrentPageIndex());
		assertEquals("Second", loaded.getCurrentPage().getName());
		// widgets holds the current page's widgets, so index 0 is the moved time widget.
		Widget time = loaded.widgets.get(0);
		assertEquals(100, time.getLeftEdge(), 0.5);
		assertEquals("HH:MI", ((WidgetSettings) time).getSetting("time_format"));
	}

	@Test
	public void exportedPageImportsWithTheSameWidgets() throws Exception {
		WidgetManager m = twoPages();
		String path = new File(folder.getRoot(), "page.cfg").getPath();
		// Only the current page, Second, is written to the file.
		WidgetManager.exportToFile(m.getCurrentPage(), path);

		WidgetManager.Page[] pages = newManager().readPagesFile(path);
		assertEquals(1, pages.length);
		assertEquals("Second", pages[0].getName());
		Widget time = pages[0].getWidgets()[0];
		assertEquals("gps_time", time.parameterName);
		assertEquals(100, time.getLeftEdge(), 0.5);
		assertEquals(200, time.getTopEdge(), 0.5);
		// Title size 40 comes back as 40 px.
		assertEquals(40, time.getTitleSizePx(), 0.5);
		assertFalse(time.drawBorder);
		assertEquals("HH:MI", ((WidgetSettings) time).getSetting("time_format"));
	}
}
