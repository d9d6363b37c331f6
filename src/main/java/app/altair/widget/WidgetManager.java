/*
 * Keeps a list of pages of on-screen widgets and draws the current page's widgets. It turns touch
 * events into selecting, moving and resizing widgets in edit mode, and into widget callbacks
 * otherwise. Widget kinds are registered first as WidgetEntry records through the addWidget
 * overloads; createWidget later builds widgets from those records when pages are read from a
 * Settings2 Reader or an XML pull parser. The field widgets points at the current page's own list,
 * so edits made through it change that page. Selection is a static field shared by all instances,
 * and a dirty flag plus per-widget dirty flags tell callers whether a save is needed.
 */
package app.altair.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import app.altair.AltAir;
import app.altair.R;
import app.altair.WidgetsActivity;

import app.altair.Settings2.PrefsReader;
import app.altair.Settings2.Reader;
import app.altair.Settings2.Writer;
import app.altair.Settings2.XmlWriter;

import app.field.NumberField;
import app.field.Timed;
import app.field.ValueField;
import app.field.ValueHolder;
import app.field.Widget;

import app.utils.DialogUtils;
import app.utils.Logger;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static altair.xml.XmlParserUtils.advanceToStartTag;
import static altair.xml.XmlParserUtils.seekStartTag;
import static altair.xml.XmlParserUtils.skipSubtree;

public class WidgetManager {
	public final static String NAMESPACE = null;
	/**
	 * Lower bound in milliseconds for the long-press delay; the posted delay is the larger of this
	 * and the system long-press timeout.
	 */
	public final long longPressDelay = 1200;
	public final Context context;
	public View view;
	/**
	 * View size in pixels, set by onSizeChanged and zero until then; the move and resize clamps
	 * use it as the view bounds.
	 */
	int width = 0;
	int height = 0;
	public List<WidgetFactory> widgetFactories = new LinkedList<>();
	PressListener touchListener;
	ValueListener compassListener;
	/**
	 * Registered widget kinds, searched in order by createWidget and findEntry; the first matching
	 * parameter wins.
	 */
	List<WidgetEntry> widgetEntries = new ArrayList<>();
	/**
	 * Set by structural edits, page reads and style loads; hasChanges also checks per-widget
	 * flags.
	 */
	private boolean dirty = false;
	private List<Page> pages = new ArrayList<>();
	private Page currentPage = new Page();
	/**
	 * After setCurrentPage this is the same list object as currentPage.widgets, not a copy.
	 */
	public List<Widget> widgets = new ArrayList<>();
	/**
	 * Static, so one selection is shared by every WidgetManager and survives page switches until
	 * something resets it.
	 */
	private static Widget selected;
	private Toast toast = null;

	private boolean moved = false;
	private float downX = 0;
	private float downY = 0;
	private float downY2 = 0;
	private float downX2 = 0;
	private float offsetY = 0;
	private float offsetX = 0;

	private float lastX = 0;
	private float lastY = 0;

	private boolean multiTouch = false;
	private PointF startOffset = new PointF();
	private float startWidth = 0;
	private float startHeight = 0;

	private boolean longPressPending = false;
	private final Handler handler = new Handler();
	/**
	 * Fires after the long-press delay at the last recorded touch point, unless an up, an extra
	 * finger or a detected move removes it first.
	 */
	private Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			WidgetManager.this.onPress(lastX, lastY);
		}
	};

	public WidgetManager(View view) {
		this.view = view;
		this.context = view.getContext();
		// Empties WidgetsActivity's static widget list when a manager is created.
		WidgetsActivity.widgets.clear();
	}

	/**
	 * Touch state shared between down, move and up: the widget under the finger, the grabbed
	 * corner of the selected widget, whether some handler consumed the touch, and whether the down
	 * landed inside the selected widget.
	 */
	private Widget touched = null;
	private Corner handle = null;
	private boolean touchConsumed = false;
	private boolean insideTouched = false;

	// Returns the resize corner of the widget under the point, or null.
	private Corner cornerAt(Widget w, float x, float y) {
		float cornerLength = Widget.cornerLength;
		// Each hit zone reaches cornerLength outside the edge but at most a quarter of the
		// widget's size inside it, so small widgets keep a draggable middle; with cornerLength 30
		// and width 80, maxW is 20.
		float maxW = cornerLength > w.getPixelWidth() / 4 ? w.getPixelWidth() / 4 : cornerLength;
		float maxH = cornerLength > w.getPixelHeight() / 4 ? w.getPixelHeight() / 4 : cornerLength;

		float xA = w.getLeftEdge();
		float yA = w.getTopEdge();
		float xB = xA + w.getPixelWidth();
		float yB = yA + w.getPixelHeight();

		// Corners are tested in the order LT, RT, RB, LB, so when zones overlap on a tiny widget
		// the earlier one wins.
		if (xA - cornerLength <= x && x <= xA + maxW && yA - cornerLength <= y && y <= yA + maxH)
			return Corner.LT;

		if (xB - maxW <= x && x <= xB + cornerLength && yA - cornerLength <= y && y <= yA + maxH)
			return Corner.RT;

		if (xB - maxW <= x && x <= xB + cornerLength && yB - maxH <= y && y <= yB + cornerLength)
			return Corner.RB;

		if (xA - cornerLength <= x && x <= xA + maxW && yB - maxH <= y && y <= yB + cornerLength)
			return Corner.LB;

		return null;
	}

	/**
	 * Among the widgets containing the point, keeps the one whose centre is nearest. A later
	 * widget lying inside the current pick replaces it regardless of distance. Example: A contains
	 * the point at centre distance 50, then B at 30, so B is returned. With no widget under the
	 * point the result is null.
	 */
	private Widget widgetAt(float x, float y) {
		Widget w = null;
		float d = 0;

		for (Widget it : widgets)
			if (it.containsPoint(x, y))

				if (w == null) {
					w = it;
					d = (float) Math.sqrt(((it.getCenterX() - x)
							* (it.getCenterX() - x) + (it.getCenterY() - y)
							* (it.getCenterY() - y)));

				} else {
					float bd = (float) Math.sqrt(((it.getCenterX() - x)
							* (it.getCenterX() - x) + (it.getCenterY() - y)
							* (it.getCenterY() - y)));

					if (w.containsWidget(it) || bd < d) {
						w = it;
						d = bd;
					}
				}

		return w;
	}

	/**
	 * Asks for a file name in AltAir.configDir, offering the page name and the cfg extension, then
	 * writes the page to the chosen path.
	 */
	public static void exportPage(final Context ctx, final Page page) {
		DialogUtils.showSaveFileDialog(ctx, R.string.export_page, page.getName(), "cfg",
				AltAir.configDir, new DialogUtils.PathCallback() {
					@Override
					public void onPathChosen(String fileName, String path) {
						exportPage(ctx, page, path);
					}
				});
	}

	/** Writes the page to the path, and tells the user when that fails. */
	public static void exportPage(Context ctx, Page page, String path) {
		// Any exception from building or writing the XML is caught here, logged and shown as a
		// long toast with its message; nothing reaches the caller.
		try {
			exportToFile(page, path);
		} catch (Exception e) {
			String text = String.format(Locale.US, "Export page %s: failed", page.getName());
			Logger.log(text);
			Logger.logExceptionDefault(e);
			Toast.makeText(ctx, String.format(Locale.US,
					"Export page %s: failed\n%s", page.getName(), e.getMessage()),
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Copies the selected widget's style into preferences under the keys applyPreferences reads
	 * back; the title size is stored as a string. Does nothing without a selection.
	 */
	public static void saveSelectedStyle(SharedPreferences settings) {
		if (selected == null)
			return;

		Widget prototype = selected;
		SharedPreferences.Editor e = settings.edit();
		e.putInt("text_color", prototype.getTextColor());
		e.putInt("text_border_color", prototype.getTextBorderColor());
		e.putInt("bg_color", prototype.getBackgroundColor());
		e.putInt("border_color", prototype.getBorderColor());
		e.putInt("title_color", prototype.getTitleColor());
		e.putString("title_size", Float.toString(prototype.getTitleSizePx()));
		e.putBoolean("draw_title", prototype.drawCaption);
		e.putBoolean("draw_border", prototype.drawBorder);
		e.commit();

	}

	/**
	 * Only snaps each widget to the grid; refreshAllWidgets also refreshes layout.
	 */
	private void refreshAll(List<Widget> w) {
		for (Widget it : w) {
			it.snapToGrid();
		}
	}

	/**
	 * The count is written first and the items go under indices 0 to n-1, matching readWidgets,
	 * which counts "widget" items instead when count is 0.
	 */
	public static void writeWidgets(Writer w, List<Widget> items) {
		w.putInt("count", items.size());
		int i = 0;
		for (Widget a : items) {
			w.enterItem("widget", i++);
			a.saveSettings(w);
			w.leave();
		}
	}

	/**
	 * Writes the page settings, then the widgets under a "widgets" child. The defaultWidget
	 * section appears only when the page has one, and readPageEntry reads it back only into a page
	 * that already has a default widget.
	 */
	public static void writePage(Writer w, Page a) {
		w.putString("name", a.name);
		w.putString("preferred_map", a.preferredMap);
		w.putBoolean("map_enabled", a.mapEnabled);
		w.putIntWithDefault("color", a.color, 0);
		w.putBoolean("enabled", a.enabled);
		w.enter("widgets");
		writeWidgets(w, a.widgets);
		w.leave();

		if (a.defaultWidget != null) {
			w.enter("defaultWidget");
			a.defaultWidget.saveSettings(w);
			w.leave();
		}
	}

	/**
	 * Builds an XML document nested altair/vario/pages/page, the nesting readPages expects, and
	 * writes it indented to path.
	 */
	public static void exportToFile(Page page, String path)
			throws ParserConfigurationException, TransformerException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		// root elements
		Document doc = docBuilder.newDocument();

		XmlWriter x = new XmlWriter(doc);
		// Each enter opens a nested element that stays open, so writePage's output lands inside
		// the page element.
		x.enter("altair");
		x.enter("vario");
		x.putString("name", "AltAir");
		x.putString("version", AltAir.versionName);
		x.enter("pages");
		x.enter("page");

		writePage(x, page);

		// write the content into xml file
		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StreamResult result;

		File outputFile = new File(path);
		DOMSource source = new DOMSource(doc);
		FileOutputStream fos = null;
		// When the file cannot be opened as a stream, the transformer is given the File itself to
		// write to.
		try {
			fos = new FileOutputStream(outputFile);

			result = new StreamResult(fos);
		} catch (FileNotFoundException e) {
			result = new StreamResult(outputFile);
			e.printStackTrace();
		}

		try {
			transformer.transform(source, result);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("Configuration \"" + path + "\" saved!");
	}

	/**
	 * Colors equal to 0 count as unset and are replaced by the matching default_ color, so
	 * textColor 0 stores default_.textColor. The two booleans and the title size are stored as
	 * they are.
	 */
	public static void saveStyle(Widget style, SharedPreferences settings,
			Widget default_) {
		SharedPreferences.Editor e = settings.edit();
		e.putInt("text_color",
				style.textColor == 0 ? default_.textColor : style.textColor);
		e.putInt(
				"text_border_color",
				style.textBorderColor == 0 ? default_.textBorderColor
						: style.textBorderColor);
		e.putInt("bg_color",
				style.backgroundColor == 0 ? default_.backgroundColor
						: style.backgroundColor);
		e.putInt("border_color",
				style.borderColor == 0 ? default_.borderColor
						: style.borderColor);
		e.putInt("title_color", style.titleColor == 0 ? default_.titleColor
				: style.titleColor);
		e.putBoolean("draw_title", style.drawCaption);
		e.putBoolean("draw_border", style.drawBorder);
		e.putString("title_size", Float.toString(style.getTitleSizePx()));
		e.commit();
	}

	/**
	 * Edit mode is the static Widget.showCorners flag, so it applies to all managers and widgets
	 * at once.
	 */
	public static void setEditMode(boolean editMode) {
		Widget.showCorners = editMode;
	}

	// When the point hits the selected widget, picks the next widget under the point after it.
	private Widget selectedOrWidgetAt(float x, float y) {
		// Repeated taps on one spot cycle through overlapping widgets in list order. With A, B and
		// C all under the point and B selected, C is returned. With C selected, the loop ends and
		// the first hit, A, is returned.
		if (selected != null && selected.containsPoint(x, y)) {
			Widget w = null;
			boolean next = false;

			for (Widget it : widgets)
				if (it.containsPoint(x, y)) {
					if (w == null)
						w = it;

					if (next)
						return it;

					if (selected == it)
						next = true;
				}

			return w;
		} else
			return widgetAt(x, y);
	}

	/**
	 * Stores Widget.defaults and the default text size, not any one widget's style.
	 */
	public static void saveDefaultStyle(SharedPreferences settings) {
		SharedPreferences.Editor e = settings.edit();
		e.putInt("text_color", Widget.defaults.textColor);
		e.putInt("text_border_color", Widget.defaults.textBorderColor);
		e.putInt("bg_color", Widget.defaults.backgroundColor);
		e.putInt("border_color", Widget.defaults.borderColor);
		e.putInt("title_color", Widget.defaults.titleColor);
		e.putBoolean("draw_title", Widget.defaults.drawCaption);
		e.putBoolean("draw_border", Widget.defaults.drawBorder);
		e.putString("title_size", Float.toString(Widget.defaultTextSize));
		e.commit();
	}

	/**
	 * Same fields as writePage, without the widgets or defaultWidget sections.
	 */
	public static void writePageSettings(Writer w, Page a) {
		w.putString("name", a.name);
		w.putString("preferred_map", a.preferredMap);
		w.putBoolean("map_enabled", a.mapEnabled);
		w.putIntWithDefault("color", a.color, 0);
		w.putBoolean("enabled", a.enabled);
	}

	private static void setSelected(Widget selected) {
		WidgetManager.selected = selected;
	}

	/**
	 * In edit mode a still tap selects, a drag moves or resizes the selected widget, two fingers
	 * scale and move it, and holding still triggers onPress. Every branch returns true, so the
	 * view keeps receiving the gesture.
	 */
	private boolean onEditTouch(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			Log.d("widget touch", "ACTION_DOWN");
			lastX = x;
			lastY = y;
			longPressPending = false;
			// The delay is at least longPressDelay; with a system timeout of 500 ms it is 1200 ms.
			handler.postDelayed(longPressRunnable,
					Math.max(ViewConfiguration.getLongPressTimeout(), longPressDelay));
			Log.d("widget touch", "LONGRPESS ACTIVATED");
			moved = false;
			touchConsumed = false;
			insideTouched = false;

			touched = widgetAt(x, y);

			// Only the selected widget's corners act as handles; the corner is found here so a
			// later drag from it resizes rather than moves.
			if (selected != null)
				handle = cornerAt(selected, x, y);

			if (selected == null)
				return true;

			insideTouched = false;

			if (selected != null)
				insideTouched = selected.containsPoint(x, y);

			if (selected == null)
				return true;

			downX = x;
			downY = y;

			// The default offset is measured from the top-left, so a dragged widget keeps the
			// point where it was grabbed under the finger.
			offsetX = x - selected.getLeftEdge();
			offsetY = y - selected.getTopEdge();

			if (handle == Corner.LT) {
				offsetX = x - selected.getLeftEdge();
				offsetY = y - selected.getTopEdge();
			} else if (handle == Corner.RT) {
				offsetX = x - (selected.getLeftEdge() + selected.getPixelWidth());
				offsetY = y - selected.getTopEdge();
			} else if (handle == Corner.RB) {
				offsetX = x - (selected.getLeftEdge() + selected.getPixelWidth());
				offsetY = y - (selected.getTopEdge() + selected.getPixelHeight());
			} else if (handle == Corner.LB) {
				offsetX = x - selected.getLeftEdge();
				offsetY = y - (selected.getTopEdge() + selected.getPixelHeight());
			}

			invalidateView();
			return true;

		case MotionEvent.ACTION_UP:
			Log.d("widget touch", "ACTION_UP");
			longPressPending = false;
			handler.removeCallbacks(longPressRunnable);
			Log.d("widget touch", "LONGRPESS DEACTIVATED");

			// A drag ends without changing the selection; only a still tap reaches the selection
			// below.
			if (moved) {
				Log.d("moving", "was_moved");
				moved = false;
				return true;
			}

			if (!touchConsumed) {
				// Uses selectedOrWidgetAt so that tapping the selected widget again moves the
				// selection to the next overlapping widget.
				Widget w = selectedOrWidgetAt(x, y);

				if (w != null) {
					select(w);
					invalidateView();
				}
			}

			return true;

		case MotionEvent.ACTION_POINTER_1_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:

			handler.removeCallbacks(longPressRunnable);

			// In these legacy action codes, getAction() >> 8 is the pointer index, so
			// ACTION_POINTER_2_DOWN logs as pointer 2.
			Log.d("widget touch", "ACTION_POINTER_" + ((event.getAction() >> 8) + 1) + "_DOWN");

			if (selected != null) {
				// Records both finger positions and the widget's starting size and top-left; later
				// moves scale from these start values, not from the previous move.
				downX = event.getX(0);
				downY = event.getY(0);

				downX2 = event.getX(1);
				downY2 = event.getY(1);

				startWidth = selected.getPixelWidth();
				startHeight = selected.getPixelHeight();
				startOffset.set(selected.getLeftEdge(), selected.getTopEdge());
				multiTouch = true;
			} else
				multiTouch = true;

			return true;

		case MotionEvent.ACTION_POINTER_1_UP:
			handler.removeCallbacks(longPressRunnable);

			Log.d("widget touch", "ACTION_POINTER_1_UP");

			// When the first finger lifts, the remaining finger is index 1 in this event, so its
			// position becomes the new long-press point.
			lastX = event.getX(1);
			lastY = event.getY(1);

			multiTouch = false;
			return true;

		case MotionEvent.ACTION_POINTER_2_UP:
			handler.removeCallbacks(longPressRunnable);

			Log.d("widget touch", "ACTION_POINTER_" + ((event.getAction() >> 8) + 1) + "_UP");

			// When the second finger lifts, the first finger at index 0 remains and becomes the
			// long-press point.
			lastX = event.getX(0);
			lastY = event.getY(0);

			multiTouch = false;
			return true;

		case MotionEvent.ACTION_MOVE:

			if (selected == null)
				return true;

			if (!moved) {
				Log.d("widget touch", "move " + Math.max(x - downX, y - downY));
				// The threshold is the smaller of the grid step and 1/192 of the view's short
				// side; on 1080 by 1920 with gridX 10 it is 1080/192 = 5.625 px, checked on either
				// axis.
				float d = Math.min(Widget.gridX, Math.min(width, height)/192.f);

				if (Math.abs(x - downX) >= d || Math.abs(y - downY) >= d) {
					moved = true;
					Log.d("widget touch", "move detected " + Math.max(x - downX, y - downY) + " / " + d);
				}
			}

			Log.d("widget touch", "ACTION_MOVE");

			// Once a move is detected the long press is cancelled; moved stays true until the next
			// down, so the cancel repeats on each move.
			if (moved) {
				longPressPending = false;
				handler.removeCallbacks(longPressRunnable);
				Log.d("widget touch", "LONGPRESS REMOVED");
			}

			// Width grows by how much the horizontal finger gap grew, and height by the vertical
			// gap, each clamped to 0 through the view size. Example: start width 200, start gap
			// 100 and a gap now of 160 give 260.
			if (multiTouch) {
				float partD1 = Math.abs(downX2 - downX);
				float partD2 = Math.abs(downY2 - downY);

				float pD1 = 0;
				float pD2 = 0;

				// With a single pointer, pD1 and pD2 stay 0, so the size shrinks by the starting
				// gap.
				if (event.getPointerCount() > 1)
					pD1 = Math.abs(event.getX(1) - event.getX(0));


				if (event.getPointerCount() > 1)
					pD2 = Math.abs(event.getY(1) - event.getY(0));

				float newWidth = startWidth + pD1 - partD1;
				float newHeight = startHeight + pD2 - partD2;

				if (newWidth < 0)
					newWidth = 0;

				if (newWidth > width)
					newWidth = width;

				if (newHeight < 0)
					newHeight = 0;

				if (newHeight > height)
					newHeight = height;

				selected.setWidth(newWidth);
				selected.setHeight(newHeight);
				selected.setDirty(true);

				// The widget follows the fingers' midpoint: its starting top-left shifts by how
				// far the midpoint moved, and is pulled back if the right or bottom edge would
				// pass the view.
				float downMidX = (downX2 + downX) / 2;
				float downMidY = (downY2 + downY) / 2;

				float mX = event.getPointerCount() > 1 ? (event
						.getX(1) + event.getX(0)) / 2
						: event.getX(0);
				float mY = event.getPointerCount() > 1 ? (event
						.getY(1) + event.getY(0)) / 2 : event.getY(0);

				float nX = mX - downMidX + startOffset.x;
				float nY = mY - downMidY + startOffset.y;

				if (selected.getPixelWidth() + nX > width)
					nX = width - selected.getPixelWidth();

				if (selected.getPixelHeight() + nY > height)
					nY = height - selected.getPixelHeight();

				selected.moveTo(nX, nY);

				invalidateView();
				return true;
			}

			if (selected != null) {

				if (moved) {
					// A grabbed corner resizes the two edges that meet there; with no handle the
					// widget moves only if the drag began inside it.
					if (handle != null)
						switch (handle) {
						case LT:
							selected.resizeFromLeft(x - offsetX);
							selected.resizeFromTop(y - offsetY);
							break;

						case RT:
							selected.resizeFromRight(x - offsetX);
							selected.resizeFromTop(y - offsetY);
							break;

						case LB:
							selected.resizeFromLeft(x - offsetX);
							selected.resizeFromBottom(y - offsetY);
							break;

						case RB:
							selected.resizeFromRight(x - offsetX);
							selected.resizeFromBottom(y - offsetY);
							break;
						}


					else if (insideTouched) {
						// Keeps the grab offset and pulls the widget back when its right or bottom
						// edge would leave the view.
						float nX = x - offsetX;
						float nY = y - offsetY;
						if (selected.getPixelWidth() + nX > width)
							nX = width - selected.getPixelWidth();

						if (selected.getPixelHeight() + nY > height)
							nY = height - selected.getPixelHeight();

						selected.moveTo(nX, nY);
					}

					// The widget is marked dirty on any move past the threshold, even when neither
					// a handle nor an inside touch applied.
					selected.setDirty(true);
				}
			}

			invalidateView();



			return true;

		default:
			return true;
		}
	}

	/**
	 * Repoints widgets at the page's own list. When a compass listener is set, it is told whether
	 * any widget on the new page has parameterName "compass".
	 */
	private void setCurrentPage(Page current) {

		currentPage = current;
		widgets = current.widgets;


		if(compassListener != null) {
			boolean hasCompass = false;

			for (Widget w : widgets)
				if (w.parameterName.equals("compass"))
					hasCompass = true;

			compassListener.onValueChanged("compass", hasCompass);
		}
	}

	/**
	 * Runs from the long-press runnable at the last touch point. It keeps the selection when that
	 * widget contains the point, else selects the widget there, which may be null. Without a press
	 * listener it returns true, and the runnable ignores the result.
	 */
	private boolean onPress(float x, float y) {
		longPressPending = true;

		if (selected == null || !selected.containsPoint(x, y))
			select(widgetAt(x, y));

		return touchListener != null ? touchListener.onPress(x, y) : true;
	}

	private Widget readWidget(Reader r) {
		// The name comes from the first key present among parameter_name, parameter and name; with
		// none, or a name createWidget cannot build, null is returned and no settings are loaded.
		String name = r.getString("parameter_name", null);
		if (name == null)
			name = r.getString("parameter", null);
		if (name == null)
			name = r.getString("name", null);

		if (name == null)
			return null;

		Widget w = createWidget(name);
		if (w == null) {
			return null;
		}

		w.loadSettings(r);
		return w;
	}

	private Widget readWidget(final XmlPullParser xpp) throws IOException, XmlPullParserException {
		// Looks up the same three attributes in the same order as the Reader version.
		String widgetName = xpp.getAttributeValue(NAMESPACE, "parameter_name");

		if (widgetName == null)
			widgetName = xpp.getAttributeValue(NAMESPACE, "parameter");

		if (widgetName == null)
			widgetName = xpp.getAttributeValue(NAMESPACE, "name");

		// Every return path calls skipSubtree, including the one after loadFromXml, so the element
		// is handled the same way whether or not a widget was made.
		if (widgetName == null) {
			skipSubtree(xpp);
			return null;
		}

		Widget w = createWidget(widgetName);

		if (w == null) {
			skipSubtree(xpp);
			return null;
		}

		w.loadFromXml(xpp);
		skipSubtree(xpp);

		return w;
	}

	public static Widget getSelected() {
		return selected;
	}

	/**
	 * Counts this manager's pages, so with 2 pages an unnamed page becomes "Page 3"; the name is
	 * not checked against existing pages.
	 */
	private String nextPageName() {
		return "Page " + (pages.size() + 1);
	}

	/**
	 * Works on the current page's widgets only, refreshing layout and then snapping each one.
	 */
	private void refreshAllWidgets() {

		for (Widget w : widgets) {
			w.refreshLayout();
			w.snapToGrid();
		}
	}

	public static boolean hasSelected() {
		return selected != null;
	}

	/**
	 * Exact, case-sensitive match on name; the first match wins, and null is returned if none
	 * matches.
	 */
	public Page findPage(String name) {
		for (Page p : pages)
			if (p.name.equals(name))
				return p;

		return null;
	}

	/**
	 * Registers a widget kind with precision left at -1 and lists it in WidgetsActivity under the
	 * group; the entry is returned so callers can set fields such as customText.
	 */
	public WidgetEntry addWidget(String groupId, String type, String parameter,
			String name, String label, ValueHolder value, String sample,
			int dashCount, String hint) {
		WidgetEntry e = new WidgetEntry();

		e.parameter = parameter;
		e.name = name;
		e.hint = hint;
		e.label = label;
		e.sample = sample;
		e.value = value;
		e.dashCount = dashCount;
		e.type = type;

		widgetEntries.add(e);
		WidgetsActivity.addWidget(groupId, parameter, name, hint);
		return e;
	}

	public void invalidateView() {
		if (view != null)
			view.invalidate();
	}

	/**
	 * An index out of range is only logged, and the current page stays as it was.
	 */
	public void selectPage(int number) {
		if (number >= 0 && number < pages.size())
			setCurrentPage(pages.get(number));
		else
			AltAir.log("page", "selected page index doesn't exists: " + number + "; page count: " + pages.size());
	}

	public static boolean isEditMode() {
		return Widget.showCorners;
	}

	public static void enableEditMode() {
		setEditMode(true);
	}

	/**
	 * The scale values are set before refreshAll, so snapping uses the new size; cornerLength is
	 * set afterwards. On 1080 by 1920 the stroke width is 8.4375 and cornerLength is 90.
	 */
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;

		Widget.scaleWidth = width;
		Widget.scaleHeight = height;
		Widget.cornerStrokeWidth = Math.min(w, h)/128.f;

		refreshAll(widgets);

		Widget.cornerLength = Math.min(width, height)/12.f;
	}

	/**
	 * Saves only the current page's index, plus its preferred map and map flag keyed by that
	 * index; current index 2 writes widget.2.preferred_map. Other pages write nothing.
	 */
	public void saveState(SharedPreferences.Editor e) {
		int i = 0;
		for (Page p : pages) {
			if (this.currentPage == p) {
				e.putInt("widget.current_screen", i);
				e.putString("widget." + i + ".preferred_map", currentPage.getPreferredMap());
				e.putBoolean("widget." + i + ".map_enabled", currentPage.isMapEnabled());
			}

			++i;
		}

	}

	/**
	 * In edit mode the selected widget is skipped in the loop and drawn last, so it sits above
	 * overlapping widgets; outside edit mode its highlight is cleared on each draw.
	 */
	public void draw(Canvas canvas) {
		if (!isEditMode() && selected != null)
			selected.setHighlighted(false);

		if (isEditMode())
			Widget.drawGrid(canvas);

		for (Widget w : widgets) {
			if (isEditMode() && w == selected)
				continue;

			w.draw(canvas);
		}

		if (isEditMode() && selected != null)
			selected.draw(canvas);
	}

	/**
	 * The resource-ID overloads resolve their strings through context.getText and forward to the
	 * String versions.
	 */
	public void addWidget(String group, String parameter, int nameId,
			int hintId) {
		addWidget(group, "custom", parameter,
				(String) context.getText(nameId), null, null, null, 0,
				(String) context.getText(hintId));
	}

	public void addWidget(String group, String parameter, int nameId,
			String hint) {
		addWidget(group, "custom", parameter,
				(String) context.getText(nameId), null, null, null, 0, hint);
	}

	/**
	 * Both seven-argument forms go through addDefaultWidget, whose parameters are shifted: type
	 * arrives as its id, parameter as name, name as label and label as desc. addDefaultWidget
	 * passes them back in the same order, so each value lands in the matching entry field.
	 */
	public void addWidget(String group, String type, String parameter,
			int nameId, int labelId, ValueHolder value, String hint) {
		addDefaultWidget(group, type, parameter,
				(String) context.getText(nameId),
				(String) context.getText(labelId), value, hint);
	}

	public void addWidget(String group, String type, String parameter,
			int nameId, int labelId, ValueHolder value, String sample,
			int dashCount, int precision, String hint) {
		addWidget(group, type, parameter,
				(String) context.getText(nameId),
				(String) context.getText(labelId), value, sample, dashCount,
				precision, hint);

	}

	public void addWidget(String group, String type, String parameter,
			int nameId, int labelId, ValueHolder value, String sample,
			int dashCount, String hintf) {
		addWidget(group, type, parameter,
				(String) context.getText(nameId),
				(String) context.getText(labelId), value, sample, dashCount,
				hintf);

	}

	public void addWidget(String group, String type, String parameter,
			int nameId, int labelId, ValueHolder value, String sample,
			String hintf) {
		addWidget(group, type, parameter,
				(String) context.getText(nameId),
				(String) context.getText(labelId), value, sample, 0, hintf);

	}

	public void addWidget(String group, String parameter, String name,
			String hint) {
		addWidget(group, "custom", parameter, name, null, null, null, 0, hint);
	}

	public void addWidget(String group, String type, String parameter,
			String name, String label, ValueHolder value, String hint) {
		addDefaultWidget(group, type, parameter, name, label, value, hint);
	}

	/**
	 * Same as the nine-argument String form, but it also sets precision and returns nothing.
	 */
	public void addWidget(String groupId, String type, String parameter,
			String name, String label, ValueHolder value, String sample,
			int dashCount, int precision, String hint) {
		WidgetEntry e = new WidgetEntry();
		e.parameter = parameter;
		e.name = name;
		e.hint = hint;
		e.label = label;
		e.sample = sample;
		e.value = value;
		e.dashCount = dashCount;
		e.type = type;
		e.precision = precision;

		widgetEntries.add(e);

		WidgetsActivity.addWidget(groupId, parameter, name, hint);
	}

	/**
	 * title_size_pc is the default text size as a fraction of the view height, 40 / 1920 ≈ 0.0208,
	 * or 0 before the view has a height. The dirty flags are cleared after writing.
	 */
	public void saveSettings(Writer w) {
		w.putInt("text_color", Widget.defaults.textColor);
		w.putInt("text_border_color", Widget.defaults.textBorderColor);
		w.putInt("border_color", Widget.defaults.borderColor);
		w.putInt("title_color", Widget.defaults.titleColor);
		w.putInt("bg_color", Widget.defaults.backgroundColor);
		w.putFloat("title_size", Widget.defaultTextSize);
		w.putFloatWithDefault("title_size_pc",
				Widget.scaleHeight <= 0 ? 0
						: Widget.defaultTextSize / Widget.scaleHeight,
				0.f);
		w.enter("pages");
		writePages(w);
		w.leave();

		clearDirty();
	}

	/**
	 * Pages are cleared and read, then the defaults are loaded if none were read, a current page
	 * is ensured, and the saved index is applied. An index out of range leaves the page chosen
	 * before it. widget.current_screen is read at the reader's own level, outside pages.
	 */
	public void readState(Reader r) {
		pages.clear();
		currentPage = null;
		selected = null;

		r.enter("pages");
		readPagesFrom(r);
		r.leave();

		if (getPageCount() <= 0)
			loadDefaultPages();

		if (getCurrentPage() == null)
			selectNextPage();
		selectPage(r.getInt("widget.current_screen", 0));
	}

	public void setPressListener(PressListener touchListener) {
		this.touchListener = touchListener;
	}

	public void setCompassListener(ValueListener looksForCompassListener) {
		this.compassListener = looksForCompassListener;
	}

	public void selectPage(Page p) {
		if (pages.contains(p))
			setCurrentPage(p);
	}

	public void addWidgetFactory(WidgetFactory factory) {
		this.widgetFactories.add(factory);
	}

	/**
	 * Selecting the same widget again does nothing, so the toast is not repeated. Otherwise the
	 * highlight moves, any showing toast is replaced by one with the new widget's title, and the
	 * view redraws; null deselects.
	 */
	public void select(Widget w) {
		if(selected == w)
			return;

		if (selected != null)
			selected.setHighlighted(false);

		selected = w;

		if (selected != null)
			selected.setHighlighted(true);

		if(toast != null)
			toast.cancel();

		if (selected != null) {
			toast = Toast.makeText(context, selected.getTitle(),
					Toast.LENGTH_LONG);
			toast.show();
		}
		else
			toast = null;

		invalidateView();
	}

	/**
	 * Each color is read under prefix plus key, defaulting to the current value, and the manager
	 * is marked dirty only for colors that differ.
	 */
	public void loadStyle(Widget style, SharedPreferences settings, String prefix) {
		int color = settings.getInt(prefix + "text_color", style.textColor);
		if(style.textColor != color) {
			style.textColor = color;
			markDirty();
		}

		color = settings.getInt(prefix + "text_border_color", style.textBorderColor);
		if(style.textBorderColor != color) {
			style.textBorderColor = color;
			markDirty();
		}

		color = settings.getInt(prefix + "bg_color", style.backgroundColor);
		if(style.backgroundColor != color) {
			style.backgroundColor = color;
			markDirty();
		}

		color = settings.getInt(prefix + "border_color", style.borderColor);
		if(style.borderColor != color) {
			style.borderColor = color;
			markDirty();
		}

		color = settings.getInt(prefix + "title_color", style.titleColor);
		if(style.titleColor != color) {
			style.titleColor = color;
			markDirty();
		}
	}

	/**
	 * Outside edit mode a down is claimed only when a visible widget with a callback contains the
	 * point; the last such widget in list order wins. Its callback fires on up only if the finger
	 * is still inside it. Unclaimed events return false so the view can handle them.
	 */
	public boolean onTouch(MotionEvent event) {
		if (isEditMode())
			return onEditTouch(event);
		else {
			final float x = event.getX();
			final float y = event.getY();

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.d("widget touch", "ACTION_DOWN*");
					lastX = x;
					lastY = y;
					touched = null;

					boolean consumed = false;

					for (Widget it : widgets)
						if (it.isVisible() && it.containsPoint(x, y) && it.hasCallback()) {
							touched = it;
							consumed = true;
						}


					if (consumed)
						return true;
					else break;

				case MotionEvent.ACTION_UP:
					Log.d("widget touch", "ACTION_UP*");
					handler.removeCallbacks(longPressRunnable);

					if (touched != null) {
						if (touched.containsPoint(x, y)) {
							touched.fireCallback();
						}

						touched = null;
						return true;
					}

					break;

				case MotionEvent.ACTION_MOVE:

					if (touched != null)
						return true;
					else break;
			}
		}


		return false;
	}

	/**
	 * Returns false only on a parse error; a document that readRoot rejects still gives true. The
	 * stream is closed in either case.
	 */
	public boolean readXml (InputStream is) throws IOException {
		try {
			XmlPullParser xpp = android.util.Xml.newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xpp.setInput(is, null);
			readRoot(xpp);
		} catch (XmlPullParserException e) {
			is.close();

			return false;
		} finally {
			is.close();
		}

		return true;
	}

	/**
	 * Looks only at the stored count, without the item-counting fallback that readPagesFrom uses.
	 */
	public boolean hasPages(Reader r) {
		r.enter("pages");
		int pageCount = r.getInt("count", 0);
		r.leave();

		return pageCount > 0;
	}

	/**
	 * Clears the target list first and drops widgets that fail to build; afterwards the selection
	 * is cleared and the manager is marked dirty. Always returns true.
	 */
	public boolean readWidgets (Reader r, List<Widget> l) {
		l.clear();
		int i = 0;
		int widgetCount = r.getInt("count", 0);

		if (widgetCount == 0)
			widgetCount = r.getCount("widget");

		while (i < widgetCount) {
			r.enterItem("widget", i++);
			Widget w = readWidget(r);
			if (w != null)
				l.add(w);
			r.leave();
		}

		refreshAll(l);
		setSelected(null);
		markDirty();
		invalidateView();
		return true;
	}

	public boolean readPage(Reader r, Page p) {
		String page_name = r.getString("name", null);
		if (page_name == null) {
			page_name = nextPageName();
		}

		// Here enabled comes from "active"; readPageEntry later overwrites it from "enabled".
		p.enabled = r.getBoolean("active", true);
		p.name = page_name;

		r.enter("widgets");
		boolean ret = readWidgets(r, p.widgets);
		r.leave();
		return ret;
	}

	/**
	 * The loop stops at the first END_TAG it meets at this level, which relies on readWidget and
	 * skipSubtree consuming each child element; children other than widget are skipped.
	 */
	public boolean readWidgets (XmlPullParser xpp, List<Widget> l) throws IOException, XmlPullParserException {

		int event;
		xpp.require(XmlPullParser.START_TAG, "", "widgets");
		l.clear();

		while ((event = xpp.next()) != XmlPullParser.END_TAG) {
			if (event != XmlPullParser.START_TAG)
				continue;

			if (xpp.getName().equals("widget")) {
				Widget w = readWidget(xpp);
				if (w != null)
					l.add(w);
			} else
				skipSubtree(xpp);
		}

		refreshAll(l);
		setSelected(null);
		markDirty();
		invalidateView();
		return true;
	}

	public boolean readPage(XmlPullParser xpp, Page p)
			throws IOException, XmlPullParserException {
		xpp.require(XmlPullParser.START_TAG, "", "page");

		int event;

		// Without a name attribute the page gets the next number from this manager's page count.
		String page_name = xpp.getAttributeValue(NAMESPACE, "name");

		if (page_name == null) {
			page_name = nextPageName();
		}

		p.name = page_name;

		boolean res = true;

		while ((event = xpp.next()) != XmlPullParser.END_TAG) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}

			if (xpp.getName().equals("widgets")) {
				res = readWidgets(xpp, p.widgets);

			} else {
				skipSubtree(xpp);
			}
		}

		return res;
	}

	/**
	 * Reads a whole export file into new Page objects without adding them to this manager. It
	 * returns null unless the root is altair, followed by vario and pages start tags as found by
	 * seekStartTag. Unnamed pages are all numbered from this manager's page count, so they can
	 * share a name.
	 */
	public Page[] readPages(XmlPullParser xpp) throws IOException, XmlPullParserException {
		if (!advanceToStartTag(xpp))
			return null;

		if (xpp.getName().equals("altair")) {
			if (!seekStartTag(xpp, "vario"))
				return null;
		} else
			return null;

		if (!seekStartTag(xpp, "pages"))
			return null;

		List<Page> l = new LinkedList<Page>();
		int event;

		while ((event = xpp.next()) != XmlPullParser.END_TAG) {
			if (event != XmlPullParser.START_TAG)
				continue;

			if (xpp.getName().equals("page")) {
				Page p = new Page();
				if (readPage(xpp, p))
					l.add(p); // else failed
			} else
				skipSubtree(xpp);
		}

		return l.toArray(new Page[0]);
	}

	public int getPageCount() {
		return pages.size();
	}

	public String getPageName(int pagei) {
		Page p = getPage(pagei);
		return (p == null || p.name == null) ? null : p.name;
	}

	/**
	 * Case-insensitive match on parameter; createWidget instead lowercases both sides with
	 * Locale.US.
	 */
	public WidgetEntry findEntry(String typeId) {
		for (WidgetEntry e : widgetEntries)
			if (e.parameter.equalsIgnoreCase(typeId))
				return e;

		return null;
	}

	/**
	 * Types not listed below get a null sample and zero dashes.
	 */
	public void addDefaultWidget(String groupId, String id, String name, String label, String desc, ValueHolder value, String hint) {
		String field = null;
		int dashCount = 0;

		// Each type is registered with its own sample text. speed and gps_speed
		// are also registered with precision 1.
		if (id.equals("time")) {
			field = "01:23:45";
		} else if (id.equals("speed")) {
			field = "12.3";
			dashCount = 2;
			addWidget(groupId, id, name, label, desc, value, field, dashCount, 1, hint);
			return;
		} else if (id.equals("altitude")) {
			field = "1234";
		} else if (id.equals("distance")) {
			field = "1.23";
			dashCount = 3;
		} else if (id.equals("gps_speed")) {
			field = "12.3";
			dashCount = 2;
			addWidget(groupId, id, name, label, desc, value, field, dashCount, 1, hint);
			return;
		}

		addWidget(groupId, id, name, label, desc, value, field, dashCount, hint);
	}

	/**
	 * Writes every page in full, widgets included; writePageList writes only the page settings.
	 */
	public void writePages(Writer w) {
		w.putInt("count", pages.size());
		int i = 0;

		for (Page a : pages) {
			w.enterItem("page", i);
			writePage(w, a);
			w.leave();
			i++;
		}
	}

	/**
	 * When count is missing or zero, the page items are counted instead; each entry is merged by
	 * name through readPageEntry.
	 */
	public void readPagesFrom(Reader r) {
		int i = 0;
		int pageCount = r.getInt("count", 0);

		if (pageCount == 0)
			pageCount = r.getCount("page");

		while (i < pageCount) {
			r.enterItem("page", i++);
			readPageEntry(r);
			r.leave();
		}
	}

	/**
	 * When the page is current, the next page becomes current first, and the page is removed only
	 * if it is no longer current; a lone page stays current and is kept.
	 */
	public void removePage(Page page) {
		if (page == null)
			return;

		if (page == currentPage)
			selectNextPage();

		if (currentPage != page)
			pages.remove(page);

		markDirty();
		select(null);
		invalidateView();
	}

	/**
	 * Accepts only an altair root with a pages start tag found by seekStartTag, without the vario
	 * level that readPages expects; the pages read here are merged into this manager.
	 */
	public boolean readRoot(XmlPullParser xpp)
			throws IOException, XmlPullParserException {
		if (!advanceToStartTag(xpp))
			return false;

		if (xpp.getName().equals("altair")) {
			if (!seekStartTag(xpp, "pages"))
				return false;
		} else {
			return false;
		}

		return readPageList(xpp);
	}

	/**
	 * A null current page falls back to index 0; with no pages it stays null.
	 */
	public Page getCurrentPage() {
		if (currentPage == null)
			selectPage(0);

		return currentPage;
	}

	public Page getPage(int pagei) {
		return (pagei >= 0 && pagei < pages.size()) ? pages.get(pagei) : null;
	}

	/**
	 * The name is lowercased and two aliases are mapped first, so "TIME" becomes "gps_time". The
	 * first entry whose lowercased parameter matches chooses the widget class by its type. Unknown
	 * types, and names with no entry, are offered to the widget factories in order.
	 */
	Widget createWidget(String name) {
		name = name.toLowerCase(Locale.US);

		if (name.equals("flight_time_sec"))
			name = "flight_time";

		if (name.equals("time"))
			name = "gps_time";

		Widget w = null;

		WidgetEntry e = null;

		for (WidgetEntry it : widgetEntries) {
			if (it.parameter.toLowerCase(Locale.US).equals(name)) {
				e = it;
				break;
			}
		}

		// A precision below 0 means none was set, so the constructor without precision is used.
		if (e != null)
			if (e.type.equals("widget"))
				if (e.precision < 0)
					w = new NumberField(name, e.label, e.value, e.sample, e.dashCount, 40.f, 45.f, 20.f, 10.f);
				else
					w = new NumberField(name, e.label, e.value, e.sample, e.dashCount, e.precision,
							40.f, 45.f, 20.f, 10.f);
			else if (e.type.equals("time"))
				w = new TimeWidget(name, e.label, e.value, TimeZone.getDefault().getOffset(
																System.currentTimeMillis()) / 1000.0,
						40.f, 45.f, 20.f, 10.f);
			else if(e.type.equals("duration"))
				w = new TimeWidget2(name, e.label, e.value, e.sample, 40.f, 45.f, 20.f, 10.f);
			else if(e.type.equals("latitude") || e.type.equals("coordinate_lat") || e.type.equals("coordinate"))
				w = new FormattedValueWidget(name, e.label, e.value, true,
						40.f, 45.f, 20.f, 10.f);
			else if (e.type.equals("longitude") || e.type.equals("coordinate_lon"))
				w = new FormattedValueWidget(name, e.label, e.value, false,
						40.f, 45.f, 20.f, 10.f);
			else if (e.type.equals("speed"))
				w = new SpeedWidget(name, e.label, e.value, e.sample, e.dashCount,
						40.f, 45.f, 20.f, 10.f);
			else if (e.type.equals("vspeed"))
				w = new VerticalSpeedWidget(name, e.label, e.value, e.sample, e.dashCount,
						40.f, 45.f, 20.f, 10.f);
			else if (e.type.equals("altitude"))
				w = new AltitudeWidget(name, e.label, e.value, e.sample,
						40.f, 45.f, 20.f, 10.f);
			else if (e.type.equals("distance"))
				w = new DistanceWidget(name, e.label, e.value, e.sample,
						40.f, 45.f, 20.f, 10.f);
			else if (e.type.equals("temperature"))
				w = new TemperatureWidget(name, e.label, e.value, e.sample,
						40.f, 45.f, 20.f, 10.f);
			else if (e.type.equals("gps_speed")) {
				w = new VerticalSpeedWidget2(name, e.label, (Channel) e.value, e.sample, e.dashCount,
						40.f, 45.f, 20.f, 10.f);
			} else if (e.type.equals("angle")) {
				w = new AngleWidget(name, e.label, e.value, e.sample, e.dashCount,
						40.f, 45.f, 20.f, 10.f);
			} else if (e.type.equals("pressure")) {
				w = new PressureWidget(name, e.label, e.value, e.sample,
						40.f, 45.f, 20.f, 10.f);
			} else if (e.type.equals("text")) {
				w = new ValueField(name, e.label, e.value, 40.f, 45.f, 20.f, 10.f);
			} else if (e.type.equals("humidity")) {
				w = new HumidityUnitsWidget(name, e.label, e.value, e.sample, 40.f, 45.f, 20.f, 10.f);
			} else {
				for (WidgetFactory s : widgetFactories)
					if ((w = s.findWidget(name)) != null) {
						break;
					}
			}

		// A custom text is applied only when the entry's customText was changed from its initial
		// marker value.
		if (w instanceof NumberField && !e.customText.equals("<<<!!!NO_DATA_VALUE_UNDEFINED!!!>>"))
			((NumberField) w).setCustomText(e.customText);

		// This also runs when no entry matched, and again after a factory search for an unknown
		// type has already failed.
		if (w == null)
			for (WidgetFactory s : widgetFactories)
				if ((w = s.findWidget(name)) != null)
					break;

		// Failure is reported by a short toast and a log line, and the caller gets null.
		if (w == null) {
			Toast.makeText(context, "Creating widget: " + name + " FAILED!", Toast.LENGTH_SHORT).show();
			Logger.log("Creating widget: " + name + " FAILED!");
		}

		return w;
	}

	/**
	 * Each stored value falls back to Widget.defaults, and only values that differ are set and
	 * mark the selected widget dirty.
	 */
	public void applyPreferences(SharedPreferences settings) {
		if (selected == null)
			return;

		Widget prototype = selected;

		int newColor = settings.getInt("text_color", Widget.defaults.textColor);
		if(prototype.getTextColor() != newColor) {
			prototype.setTextColor(newColor);
			prototype.markDirty();
		}

		int oldColor = settings.getInt("text_border_color", Widget.defaults.textBorderColor);
		if(prototype.getTextBorderColor() != oldColor) {
			prototype.setTextBorderColor(oldColor);
			prototype.markDirty();
		}

		oldColor = settings.getInt("bg_color", Widget.defaults.backgroundColor);
		if(prototype.getBackgroundColor() != oldColor) {
			prototype.setBackgroundColor
					(oldColor);
			prototype.markDirty();
		}


		oldColor = settings.getInt("border_color", Widget.defaults.borderColor);
		if(prototype.getBorderColor() != oldColor) {
			prototype.setBorderColor(oldColor);
			prototype.markDirty();
		}

		oldColor = settings.getInt("title_color", Widget.defaults.titleColor);
		if(prototype.getTitleColor() != oldColor) {
			prototype.setTitleColor(oldColor);
			prototype.markDirty();
		}

		boolean draw = settings.getBoolean("draw_title", true);
		if(prototype.drawCaption != draw) {
			prototype.markDirty();
			prototype.drawCaption = draw;
		}

		draw = settings.getBoolean("draw_border", true);
		if(prototype.drawBorder != draw) {
			prototype.markDirty();
			prototype.drawBorder = draw;
		}

		// A missing title_size reads as 0 and is applied if the widget's size differs.
		float oldSize = AltAir.getPrefFloatCompat(settings, "title_size", 0.f);

		if (prototype.getTitleSizePx() != oldSize) {
			prototype.setTitleSize(oldSize);
			prototype.markDirty();
		}

		refreshAllWidgets();
		invalidateView();
	}

	/**
	 * Writes names, map, color and enabled flags for each page, without widgets.
	 */
	public void writePageList(Writer x) {
		x.putInt("count", pages.size());
		int i = 0;

		for (Page a : pages) {
			x.enterItem("page", i);
			writePageSettings(x, a);
			x.leave();
			i++;
		}
	}

	/**
	 * Entries without a name are ignored. A name matching an existing page is read into that page,
	 * replacing its widgets and settings. Otherwise a new page is added when readPage succeeds,
	 * which on this Reader path it always does.
	 */
	public void readPageEntry(Reader r) {
		String page_name = r.getString("name", null);
		if (page_name == null)
			return;

		Page p = findPage(page_name);

		boolean found = true;

		if (p == null) {
			p = new Page();
			found = false;
		}

		boolean ret = readPage(r, p);

		if (!found && ret) {
			pages.add(p);
		}

		// These settings are read after readPage, so enabled from this key overrides the value
		// from "active".
		p.preferredMap = r.getString("preferred_map", null);
		p.mapEnabled = r.getBoolean("map_enabled", p.mapEnabled);
		p.color = r.getInt("color", 0);
		p.enabled = r.getBoolean("enabled", true);

		// Only a page that already has a default widget gets one loaded; a newly created page has
		// none.
		if (p.defaultWidget != null) {
			r.enter("defaultWidget");
			p.defaultWidget.loadSettings(r);
			r.leave();
		}
	}

	/**
	 * Pages are matched by their name attribute, and a missing name matches no page, so a new one
	 * is made. After the loop only the current page's widgets are snapped to the grid.
	 */
	public boolean readPageList(XmlPullParser xpp) throws IOException, XmlPullParserException {
		xpp.require(XmlPullParser.START_TAG, "", "pages");

		int event;
		boolean res;

		while ((event = xpp.next()) != XmlPullParser.END_TAG) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}

			if (xpp.getName().equals("page")) {
				String pageid = xpp.getAttributeValue(NAMESPACE, "name");

				Page t = findPage(pageid);
				boolean found = true;

				if (t == null) {
					t = new Page();
					found = false;
				}

				res = readPage(xpp, t);

				if (!found && res) {
					pages.add(t);
				}
			} else {
				skipSubtree(xpp);
			}
		}

		refreshAll(widgets);
		setSelected(null);
		markDirty();
		invalidateView();

		return true;
	}

	/**
	 * Gives -1 for no pages. A null current page is replaced by the first page and 0 is returned;
	 * a current page not in the list gives -1 from indexOf.
	 */
	public int getCurrentPageIndex() {
		if (pages.isEmpty())
			return -1;

		if (currentPage == null) {
			selectPage(0);
			return 0;
		}

		return pages.indexOf(currentPage);
	}

	/**
	 * The new page becomes current at once and is appended last; its name is not checked for
	 * duplicates.
	 */
	public Page newPage(String name) {
		Page page = new Page();
		page.name = name;

		setCurrentPage(page);
		pages.add(page);
		select(null);
		markDirty();
		invalidateView();
		return page;
	}

	/**
	 * Updates the shared Widget.defaults and the default text size from preferences, marking dirty
	 * only on change, then refreshes the current page's widgets.
	 */
	public void applyDefaultPreferences(SharedPreferences settings) {
		int oldColor = settings.getInt("text_color", Widget.defaults.textColor);
		if(Widget.defaults.textColor != oldColor) {
			Widget.defaults.textColor = oldColor;
			markDirty();
		}

		oldColor = settings.getInt("text_border_color", Widget.defaults.textBorderColor);
		if(Widget.defaults.textBorderColor != oldColor) {
			Widget.defaults.textBorderColor = oldColor;
			markDirty();
		}

		oldColor = settings.getInt("bg_color", Widget.defaults.backgroundColor);
		if(Widget.defaults.backgroundColor != oldColor) {
			Widget.defaults.backgroundColor = oldColor;
			markDirty();
		}


		oldColor = settings.getInt("border_color", Widget.defaults.borderColor);
		if(Widget.defaults.borderColor != oldColor) {
			Widget.defaults.borderColor = oldColor;
			markDirty();
		}

		oldColor = settings.getInt("title_color", Widget.defaults.titleColor);
		if(Widget.defaults.titleColor != oldColor) {
			Widget.defaults.titleColor = oldColor;
			markDirty();
		}

		float oldSize = AltAir.getPrefFloatCompat(settings, "title_size", Widget.defaultTextSize);
		if(Widget.defaultTextSize != oldSize) {
			Widget.defaultTextSize = oldSize;
			markDirty();
		}


		refreshAllWidgets();
		invalidateView();
	}

	/**
	 * Does nothing unless the current page has a default widget; its style keys are read without a
	 * prefix.
	 */
	public void applyCurrentPreferences(SharedPreferences settings) {
		Page p = getCurrentPage();

		if (p == null)
			return;

		if (p.defaultWidget == null)
			return;

		loadStyle(p.defaultWidget, settings, "");

		refreshAllWidgets();
		invalidateView();
	}

	/**
	 * The new widget is appended, so it draws on top of the others; it is then snapped, selected
	 * and the manager marked dirty.
	 */
	public void activateWidget(String parameter) {
		if (parameter == null)
			return;

		Widget w = createWidget(parameter);
		if (w == null)
			return;
		else {
			dirty = true;
			widgets.add(w);
			w.snapToGrid();
			select(w);
			invalidateView();
		}
	}

	public Page[] readPagesFile(String path)
			throws IOException, XmlPullParserException {
		// The stream is closed even when parsing throws; a file with the wrong structure gives
		// null.
		InputStream is = new FileInputStream(path);
		try {
			XmlPullParser xpp = android.util.Xml.newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xpp.setInput(is, null);
			return readPages(xpp);
		} finally {
			is.close();
		}
	}

	/**
	 * Besides the manager flag, only widgets on the current page are checked.
	 */
	public boolean hasChanges() {
		if (dirty)
			return true;

		for (Widget w : widgets)
			if (w.isDirty())
				return true;

		return false;
	}

	public void markDirty() {
		dirty = true;
	}


	/**
	 * Clears the flags of the current page's widgets only.
	 */
	public void clearDirty() {
		dirty = false;

		for (Widget w : widgets)
			w.setDirty(false);
	}

	/**
	 * Loads the default layout from the raw flight resource. If it yields no pages, a single empty
	 * "Page 1" is made and widgets points at it, though currentPage is left as it was. Every
	 * page's preferred map is then set to "OpenStreetMap".
	 */
	public void loadDefaultPages() {
		pages.clear();

		try {
			InputStream is = context.getResources().openRawResource(R.raw.flight);
			readXml(is);
			is.close();
		} catch (IOException ex) {
			Log.e("jk.altair", "error loading default config");
			ex.printStackTrace();
		}

		if (pages.size() == 0) {
			Page p = new Page();
			p.name = "Page 1";
			widgets = p.widgets;
			pages.add(p);
		}

		for (Page we : pages)
			we.setPreferredMap("OpenStreetMap");

		refreshAll(widgets);
	}

	// Selects the page after the current one, wrapping around to the first.
	public void selectNextPage() {
		Page first = null;
		Page markForNextFound = null;
		Iterator<Page> i = pages.iterator();

		// Trace with pages A, B, C: with A current, A is marked and B is chosen; with C current
		// the loop reaches the end and wraps to A. A current page not in the list also ends at the
		// first page.
		while (true) {
			if (!i.hasNext()) {
				setCurrentPage(first);
				break;
			}

			Page p = i.next();

			if(first == null)
				first = p;

			if(markForNextFound != null)
			{
				setCurrentPage(p);
				break;
			}

			if(currentPage == p)
				markForNextFound = p;
		}

		refreshAllWidgets();
	}

	// Selects the page before the current one, wrapping around to the last.
	public void selectPreviousPage() {
		Page o = null;
		Iterator<Page> i = pages.iterator();

		// Trace with pages A, B, C: with B current, A is chosen. With A current there is no
		// previous page, so the loop runs to the end and picks the last page, C. A current page
		// that is not found also gives the last page.
		while (true) {
			Page previous = o;

			if (!i.hasNext()) {
				setCurrentPage(o);
				break;
			}

			o = i.next();

			if (currentPage == o && previous != null && previous != o) {
				setCurrentPage(previous);
				break;
			}
		}

		refreshAllWidgets();
	}

	public void resetSelected() {
		if (selected == null)
			return;

		// Resets the selected widget, then refreshes and snaps every widget on the current page.
		selected.reset();

		refreshAllWidgets();
	}

	/**
	 * Only in edit mode: removes the widget from the current page and clears the selection
	 * directly, without calling select, so no toast is shown.
	 */
	public void deleteSelected() {
		if(!isEditMode())
			return;
		if(selected == null)
			return;

		widgets.remove(selected);
		dirty = true;
		selected = null;
		invalidateView();
	}

	/**
	 * List order is draw order, so moving the widget to the end brings it to the front; the
	 * selection is cleared afterwards.
	 */
	public void bringSelectedFront() {
		if(!isEditMode())
			return;
		if(selected != null) {
			widgets.remove(selected);
			widgets.add(selected);
			dirty = true;
			selected.setHighlighted(false);
			selected = null;
			invalidateView();
		}
	}

	public void sendSelectedBack() {
		if(!isEditMode())
			return;
		if(selected != null) {
			// Moving the widget to index 0 draws it first, behind all the others.
			widgets.remove(selected);
			widgets.add(0, selected);
			dirty = true;
			selected.setHighlighted(false);
			selected = null;
			invalidateView();
		}
	}

	/**
	 * Leaves edit mode as well as clearing the selection; it does nothing only when already out of
	 * edit mode with nothing selected.
	 */
	public void deselectAll() {

		if(!isEditMode() && selected == null)
			return;

		setEditMode(false);

		if (selected != null) {
			selected.setHighlighted(false);
			selected = null;
		}
	}

	/**
	 * A page owns its widget list directly, and WidgetManager.widgets is the same list while the
	 * page is current.
	 */
	public static class Page {
		public boolean enabled = true;
		public int color = 0;
		String name = "Page";
		List<Widget> widgets = new ArrayList<Widget>();
		String preferredMap = null;

		boolean mapEnabled = true;

		public Widget defaultWidget = null;

		public Page() { }

		public void setPreferredMap(String preferredMap) {
			this.preferredMap = preferredMap;
		}

		public void setMapEnabled(boolean mapEnabled) {
			this.mapEnabled = mapEnabled;
		}

		/**
		 * Replaces the contents in place, keeping the same list object so WidgetManager.widgets
		 * still sees them; also drops the default widget.
		 */
		public void setWidgets(Widget[] wi) {
			widgets.clear();
			defaultWidget = null;
			widgets.addAll(Arrays.asList(wi));
		}

		public boolean isMapEnabled() {
			return this.mapEnabled;
		}

		public String getPreferredMap() {
			return this.preferredMap;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		/**
		 * Returns an array copy, so changes to the array do not reach the page.
		 */
		public Widget[] getWidgets() {
			return widgets.toArray(new Widget[] {});
		}

		public boolean isEnabled() {
			return enabled;
		}
	}

	/**
	 * Resize corners: left-top, left-bottom, right-top, right-bottom.
	 */
	private enum Corner {
		LT, LB, RT, RB
	};

	/**
	 * One registered widget kind; precision -1 means none, and customText keeps its initial marker
	 * until a caller sets a text.
	 */
	public class WidgetEntry {
		public String parameter, name, hint, label, sample, type;
		public ValueHolder value;
		public int dashCount = 0;
		public int precision = -1;

		public String customText = "<<<!!!NO_DATA_VALUE_UNDEFINED!!!>>";
		public Timed.Tick tick = null;
	}

	/**
	 * Called from onPress after a long press in edit mode; its result becomes onPress's return
	 * value.
	 */
	public interface PressListener {
		public boolean onPress(float x, float y);
	};

	/**
	 * Cancels any pending long press from outside the touch handler.
	 */
	public void cancelLongPress() {
		longPressPending = false;
		handler.removeCallbacks(longPressRunnable);
	}

	/**
	 * Called by setCurrentPage with "compass" and whether the new page shows a compass widget.
	 */
	public interface ValueListener {
		public boolean onValueChanged(String name, boolean value);
	}




}
