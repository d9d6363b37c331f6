/*
 * Manages widgets laid out on one host View and grouped into named screens. Widgets are built from
 * parameter templates registered through RegisterParameter, with an optional listener as a
 * fallback source. The class draws the current screen and, in customize mode, lets touch gestures
 * select, move, resize and pinch-scale the selected widget. Layouts are saved to SharedPreferences
 * under keys such as "widget.<screen>.<index>.*", and to or from XML files through DOM writing and
 * pull-parsing. Once setCurrentScreen has run, `widgets` is the same list object as the current
 * screen's list. The selected widget and the customize flag are static, so every instance shares
 * them. Templates must be registered before LoadSettings or LoadConfig, because both build widgets
 * by looking templates up.
 */
package vario.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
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

import jk.altair.R;
import jk.widget.Value;
import jk.widget.Widget;
import jk.widget.WidgetNumber;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import vario.Vario;
import vario.WidgetsActivity;

/**
 * Besides the screens and templates, this class keeps per-gesture touch state in fields, so touch
 * handling relies on events arriving in order (down, moves, up) for one gesture at a time.
 */
public class WidgetView {
	/**
	 * Used to reach the Context and to request redraws; invalidate() does nothing while it is
	 * null.
	 */
	public View parent_view = null;
	public final Context context; 
	
	/**
	 * Optional callbacks; each stays null until its setter is called, and every call site checks
	 * for null first.
	 */
	OnLongPressListener onLongPressListener = null; 
	OnParameterRequestedListener onParameterRequestedListener = null;
	

	public void setOnLongPressListener(OnLongPressListener onLongPressListener) {
		this.onLongPressListener = onLongPressListener;
	}

	/**
	 * parent_view must not be null here, because the Context is taken from it right away.
	 */
	public WidgetView(View parent_view) {

		this.parent_view = parent_view;
		context = parent_view.getContext();
	}

	public void invalidate() {
		if (parent_view != null)
			parent_view.invalidate();
	}
	
	public interface OnLongPressListener {
		void onLongPress();
	}	
	
	/**
	 * Rebinds `widgets` to the screen's own list, so later adds, deletes and moves change that
	 * screen directly. The screen must not be null. The listener is told whether any widget on the
	 * screen uses the "compass" parameter, and it hears false as well as true, so it can switch
	 * the compass off when the user leaves such a screen. The listener's boolean result is
	 * ignored.
	 */
	void setCurrentScreen(Screen screen) {
		current_screen = screen;
		widgets = current_screen.widgets;
		
		boolean compass = false;
		
		if (onParameterRequestedListener != null) {
			for (Widget widget:widgets) {
				if (widget.parameter_name.equals("compass")) {
					compass = true;
				}
			}
		
			onParameterRequestedListener.onParameterRequested("compass", compass);
		}
	}
	
	public interface OnParameterRequestedListener {
		boolean onParameterRequested(String parameter_name, boolean enabled);
	}
	
	public void setOnParameterRequestedListener(OnParameterRequestedListener onParameterRequestedListener) {
		this.onParameterRequestedListener = onParameterRequestedListener;
	}
	
	public static Widget getCustomizedWidget() {
		return customizedWidget;
	}
	
	static void setCustomizedWidget(Widget customizedWidget) {
		WidgetView.customizedWidget = customizedWidget;
	}
	
	public static boolean isCustomizedWidgetSelected() {
		return customizedWidget != null;
	}
	
	public static boolean isCustomizing() {
		return Widget.is_customizing;
	}

	public static void setCustomize(boolean customize) { 
		Widget.is_customizing = customize;
	}
	
	/**
	 * Reports a change when either the view-level flag is set or any widget in the current list
	 * reports its own change; widgets on other screens are not checked.
	 */
	public boolean isCustomizeWasChanged() {
		if (customize_was_changed) {
			return true;
		}
		
		for (Widget widget:widgets) {
			if (widget.isCustomizeWasChanged()) {
				return true;
			}
		}
		
		return false;
	}
	
	public void setCustomized() {
		customize_was_changed = true;
	}
	
	/**
	 * Clears the view flag and the flags of the widgets in the current list only.
	 */
	public void setCustomizeUnChanged() {
		customize_was_changed = false;
		
		for (Widget widget:widgets) {
			widget.setCustomizeWasChanged(false);
		}
	}
	
	public void setGetWidgetListener(GetWidgetListener getWidgetListener) {
		this.getWidgetListener = getWidgetListener;
	}	
	
	/**
	 * Fallback used by getWidget when no template builds a widget, and an extra source of entries
	 * in the add-widget dialog.
	 */
	GetWidgetListener getWidgetListener = null;
	
	public interface GetWidgetListener {
		Widget getWidget(String widget_code);
		int getWidgetCount();
		String getWidgetCode(int n);
		String getWidgetName(int n);
		String getWidgetDesc(int n);
	}	

	/**
	 * Milliseconds a finger must stay down before the customize touch handler fires onLongPress;
	 * compared against System.currentTimeMillis differences.
	 */
	static final long long_press_time = 2000; 
	
	/**
	 * Last size passed to onSizeChanged; zero until then. It is used to clamp drags and to scale
	 * the move threshold.
	 */
	int screen_width = 0; 
	int screen_height = 0;
	
	/**
	 * Name of the layout, written by SaveConfig and LoadConfig(String, String), and stored with
	 * the preferences.
	 */
	public String config_name = null;  
	
	public List<Screen> screens = new ArrayList<Screen>();
	/**
	 * Starts as a placeholder screen that is not in `screens`; it is replaced by the first
	 * setCurrentScreen call.
	 */
	Screen current_screen = new Screen();
	public List<Widget> widgets = new ArrayList<Widget>();  	
	boolean customize_was_changed = false;

	/**
	 * Registry of widget templates. Lookups are linear and ignore case, so with duplicate codes
	 * the first registered entry wins.
	 */
	List<parameter_tpl> parameter_tpl_list = new ArrayList<WidgetView.parameter_tpl>(); 
	
	/**
	 * Full form. It stores a template with an explicit fraction digit count and also registers the
	 * code, name and description with WidgetsActivity for its own listing.
	 */
	public void RegisterParameter(String group, String type, String widget_code, 
			String name, String caption, Value value, String sample, 
			int digits, int fraction_max_digets, String desc) {
		parameter_tpl parameter_tpl = new parameter_tpl();
		parameter_tpl.widget_code = widget_code;
		parameter_tpl.widget_name = name;
		parameter_tpl.caption = caption;
		parameter_tpl.sample = sample; 
		parameter_tpl.value = value;
		parameter_tpl.digits = digits;
		parameter_tpl.type = type;
		parameter_tpl.fraction_max_digets = fraction_max_digets;
		parameter_tpl_list.add(parameter_tpl);
		
		WidgetsActivity.registerWidget(group, widget_code, name, desc);
	}
	
	/**
	 * Same as the form above except that fraction_max_digets stays at its -1 default, which makes
	 * getWidget pick the WidgetNumber constructor without a fraction argument.
	 */
	public void RegisterParameter(String group, String type, String widget_code, 
			String name, String caption, Value value, String sample, 
			int digits, String desc) {
		parameter_tpl parameter_tpl = new parameter_tpl();
		parameter_tpl.widget_code = widget_code;
		parameter_tpl.widget_name = name;
		parameter_tpl.caption = caption;
		parameter_tpl.sample = sample; 
		parameter_tpl.value = value;
		parameter_tpl.digits = digits;
		parameter_tpl.type = type;
		
		parameter_tpl_list.add(parameter_tpl);
		

		WidgetsActivity.registerWidget(group, widget_code, name, desc);
	}
	
	/**
	 * Resource-id form. The name and caption are resolved through context.getText and then cast to
	 * String before delegating.
	 */
	public void RegisterParameter(String group, String type, String widget_code,
		int name_id, int caption_id, Value value, String sample, int digits, int fraction_max_digets, String desc) {
		RegisterParameter(group, type,
			widget_code, 
			(String) context.getText(name_id),
			(String) context.getText(caption_id),
			value, 
			sample,
			digits,
			fraction_max_digets,
			desc);
	}
	
	public void RegisterParameter(String group, String type, String widget_code,
			int name_id, int caption_id, Value value, String sample, int digits, String desc) {
			String name = (String) context.getText(name_id);
			String caption = (String) context.getText(caption_id);
			RegisterParameter(group, type, widget_code, name, caption, value, sample, digits, desc);
	}	
	
	/**
	 * No sample is given, so RegisterParameterByType chooses a sample and digit counts from the
	 * type.
	 */
	public void RegisterParameter(String group, String type, String widget_code,
			int name_id, int caption_id, Value value, String desc) {
			String name = (String) context.getText(name_id);
			String caption = (String) context.getText(caption_id);
			RegisterParameterByType(group, type, widget_code, name, caption, value, desc);
	}	
	
	/**
	 * The digit count defaults to 0 when only a sample is given.
	 */
	public void RegisterParameter(String group, String type, String widget_code,
			int name_id, int caption_id, Value value, String sample, String desc) {
			String name = (String) context.getText(name_id);
			String caption = (String) context.getText(caption_id);
			RegisterParameter(group, type, widget_code, name, caption, value, sample, 0, desc);
	}
	
	public void RegisterParameter(String group, String type, String widget_code,
			String name, String caption, Value value, String desc) {
			RegisterParameterByType(group, type, widget_code, name, caption, value, desc);
	}
	
	/**
	 * Maps a type to a display sample and digit counts. For example, "speed" gives sample "12.3"
	 * with digits 2 and fraction 1, while "distance" gives "1.23" with digits 3 and fraction left
	 * at -1. Any other type gets a null sample and 0 digits.
	 */
	public void RegisterParameterByType(String group, String type, String widget_code,
			String name, String caption,	Value value, String desc) {
		if (type.equals("time"))
				RegisterParameter(group, type, widget_code, name, caption, value, "01:23:45", 0, desc);
		else if (type.equals("speed"))
				RegisterParameter(group, type, widget_code, name, caption, value, "12.3", 2, 1, desc);
		else if (type.equals("altitude"))
				RegisterParameter(group, type, widget_code, name, caption, value, "1234", 0, desc);		
		else if (type.equals("distance"))
				RegisterParameter(group, type, widget_code, name, caption, value, "1.23", 3, desc);		
		else if (type.equals("gps_speed"))
				RegisterParameter(group, type, widget_code, name, caption, value, "12.3", 2, 1, desc);		
		else 
				RegisterParameter(group, type, widget_code, name, caption, value, null, 0, desc);
	}
	
	/**
	 * Case-insensitive lookup using Locale.US, so letters such as "I" lowercase the same way
	 * whatever the device locale is. Returns null when no code matches.
	 */
	parameter_tpl getTpl(String widget_code){
		String code_original = widget_code.toLowerCase(Locale.US);

		for(parameter_tpl p:parameter_tpl_list){
			if (p.widget_code.toLowerCase(Locale.US).equals(code_original))
				return p;
		}

		return null;
	}
	
	public void addWidget(Widget widget) {
		widgets.add(widget);
	}	
	
	/**
	 * Builds a fresh widget for a code. The template's type string selects the widget class, and
	 * every constructor gets the same layout numbers 40, 45, 20, 10. A "button" type, an unknown
	 * type or a missing template leaves the widget null, and the listener is then asked instead.
	 * The result may still be null, and callers skip it in that case.
	 */
	Widget getWidget(String widget_code) {
		parameter_tpl tpl = null;

		// The lowercased code is what gets passed to widget constructors and to the listener, so
		// built widgets carry lowercase codes.
		widget_code = widget_code.toLowerCase(Locale.US);

		for (parameter_tpl p:parameter_tpl_list){
			if (p.widget_code.toLowerCase(Locale.US).equals(widget_code)) {
				tpl = p;
				break;
			}
		}
		
		Widget widget = null;
		
		if (tpl != null) {
			// A fraction_max_digets below zero (the -1 default) means none was registered, so the
			// constructor without the fraction argument is used.
			if (tpl.type.equals("widget"))
				if (tpl.fraction_max_digets < 0)
					widget = new WidgetNumber(widget_code, tpl.caption , tpl.value, tpl.sample, tpl.digits, 40, 45, 20, 10);
				else
					widget = new WidgetNumber(widget_code, tpl.caption , tpl.value, tpl.sample, tpl.digits, tpl.fraction_max_digets, 40, 45, 20, 10);
			else if (tpl.type.equals("button"))
				widget = null;
			else if (tpl.type.equals("time"))
				widget = new WidgetTime(widget_code, tpl.caption, tpl.value, 
					TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000.0, 40, 45, 20, 10);
			else if (tpl.type.equals("duration"))
				widget = new WidgetDuration(widget_code, tpl.caption, tpl.value, tpl.sample, 40, 45, 20, 10);
			else if (tpl.type.equals("coordinate"))
				widget = new WidgetCoordinate(widget_code, tpl.caption, tpl.value, 40, 45, 20, 10);
			else if (tpl.type.equals("speed"))
				widget = new WidgetSpeed(widget_code, tpl.caption, tpl.value, tpl.sample, tpl.digits, 40, 45, 20, 10); 
			else if (tpl.type.equals("vspeed"))
				widget = new WidgetVerticalSpeed(widget_code, tpl.caption, tpl.value, tpl.sample, tpl.digits, 40, 45, 20, 10); 
			else if (tpl.type.equals("altitude"))
				widget = new WidgetAltitude(widget_code, tpl.caption, tpl.value, tpl.sample, 40, 45, 20, 10);
			else if (tpl.type.equals("distance"))
				widget = new WidgetDistance(widget_code, tpl.caption, tpl.value, tpl.sample, 40, 45, 20, 10);
			else if (tpl.type.equals("temperature"))
				widget = new WidgetTemperature(widget_code, tpl.caption, tpl.value, tpl.sample, 40, 45, 20, 10);
			else if (tpl.type.equals("gps_speed"))
				widget = new WGPSSpeed(widget_code, tpl.caption, (ValueGPS) tpl.value, tpl.sample, tpl.digits, 40, 45, 20, 10);
			else if (tpl.type.equals("angle"))
				widget = new WidgetAngle(widget_code, tpl.caption, tpl.value, tpl.sample, tpl.digits, 40, 45, 20, 10);
			else if (tpl.type.equals("pressure"))
				widget = new WidgetPressure(widget_code, tpl.caption, tpl.value, tpl.sample, 40, 45, 20, 10);
		}

		// Reached for "button" templates as well as unmatched codes, so a listener can supply
		// those widgets.
		if (widget == null && getWidgetListener != null) {
			widget = getWidgetListener.getWidget(widget_code);
		}

		return widget;
	}
	
	public void RestoreSettings(SharedPreferences settings) {
		LoadSettings(settings);
	}
	
	/**
	 * Rebuilds every screen from preferences. It runs a one-time cleanup of per-widget colour
	 * keys, then loads the global style defaults, then loads each screen's widgets in saved order.
	 * When no screen count was ever saved, it loads the bundled default layout instead.
	 */
	public void LoadSettings(SharedPreferences settings) {
		screens.clear();
        
		// The global "widget.text_color" key acts as a marker; when it is missing, the cleanup
		// below runs and the marker is then written so the cleanup happens only once.
		if (!settings.contains("widget.text_color")) {
			SharedPreferences.Editor editor = settings.edit();
			
			int prev_screen_count = settings.getInt("widget.screen_count", 0);
			
			for (int screen_n = 0; screen_n < prev_screen_count; screen_n++) {
				String screen_name = "widget." + Integer.toString(screen_n);
				int prev_count = settings.getInt(screen_name + ".count", 0);
				for (int i = 0; i < prev_count; i++) {
					String widget_name = screen_name + "." + Integer.toString(i);
					
					int text_color = settings.getInt(widget_name + ".text_color", Widget.default_text_color);
					int text_border_color = settings.getInt(widget_name + ".text_border_color", Widget.default_text_border_color);
					int title_color = settings.getInt(widget_name + ".title_color", Widget.default_title_color);
					int border_color = settings.getInt(widget_name + ".border_color", Widget.default_border_color);
					int bg_color = settings.getInt(widget_name + ".bg_color", Widget.default_bg_color);
					
					// A stored per-widget colour equal to 0 or to the current default is removed,
					// so the widget falls back to the default later. The contains check avoids
					// queuing removals for keys that were never stored.
					if ((text_color == 0 || text_color == Widget.default_text_color) && settings.contains(widget_name + ".text_color"))
						editor.remove(widget_name + ".text_color");
					
					if ((text_border_color == 0 || text_border_color == Widget.default_text_border_color) && settings.contains(widget_name + ".text_border_color"))
						editor.remove(widget_name + ".text_border_color");
					
					if ((title_color == 0 || title_color == Widget.default_title_color) && settings.contains(widget_name + ".title_color"))
						editor.remove(widget_name + ".title_color");
					
					if ((border_color == 0 || border_color == Widget.default_border_color) && settings.contains(widget_name + ".border_color"))
						editor.remove(widget_name + ".border_color");
					
					if ((bg_color == 0 || bg_color == Widget.default_bg_color) && settings.contains(widget_name + ".bg_color"))
						editor.remove(widget_name + ".bg_color");
				}
				
			}
			
			editor.putInt("widget.text_color", Widget.default_text_color);
			editor.commit();
		}
			
		Widget.default_text_color  = settings.getInt("widget.text_color", Widget.default_text_color);
		Widget.default_text_border_color = settings.getInt("widget.text_border_color", Widget.default_text_border_color);
		Widget.default_title_color  = settings.getInt("widget.title_color", Widget.default_title_color);
		Widget.default_border_color  = settings.getInt("widget.border_color", Widget.default_border_color);
		Widget.default_bg_color  = settings.getInt("widget.bg_color", Widget.default_bg_color);
		// The text size is read from "widget.title_size", the key SaveCustomizeSettings writes. A
		// negative stored value is clamped to 0.
		Widget.default_text_size = settings.getFloat("widget.title_size", 0);
		
		if (Widget.default_text_size < 0)
			Widget.default_text_size = 0;
		// A title colour of 0 would be fully transparent, so it is replaced with black.
		if (Widget.default_title_color == 0)
			Widget.default_title_color = Color.BLACK;
		
		// A value of -1 means no layout was ever saved, which sends control to the bundled default
		// config.
		int screen_count = settings.getInt("widget.screen_count", -1);
		
		if (screen_count < 0) {
			LoadSettingsFirstStartDefault(settings);
		} else {
			int current_screen = settings.getInt("widget.current_screen", -1);
	
			config_name = settings.getString("widget.config_name", null);
	
			for (int screen_n = 0; screen_n < screen_count; screen_n++) {
				Screen screen = new Screen();
				screens.add(screen);
				String screen_name = "widget." + Integer.toString(screen_n);
				// A missing name falls back to a 1-based label, for example "Screen 1" for index
				// 0.
				screen.name = settings.getString(screen_name + ".name", 
						"Screen " + Integer.toString(screen_n + 1));
				int count = settings.getInt(screen_name + ".count", 0);
				for (int i = 0; i < count; i++) {
					String widget_name = screen_name + "." + Integer.toString(i);
					// Codes that no template or listener can build are dropped, so the remaining
					// widgets on that screen keep their relative order but get new indexes on the
					// next save.
					String parameter_name = settings.getString(widget_name + ".parameter_name", "none");
						
					// Older saved codes are renamed to the current codes before lookup.
					if (parameter_name.equals("dist2cylider"))
						parameter_name = "dist2cylinder";
		
					if (parameter_name.equals("flight_time_sec"))
						parameter_name = "flight_time";
		
					Widget widget = getWidget(parameter_name);
		
					if (widget != null) {
						widget.LoadSettings(settings, widget_name);
						screen.widgets.add(widget);
					}
				}
				
				// Loading is not a user edit, so the change flags are reset after the widgets are
				// snapped into place.
				stickWidgets(screen.widgets);
				customize_was_changed = false;
				for (Widget w:screen.widgets) {
					w.setCustomizeWasChanged(false);
				}
				// Screen 0 is always made current first and is replaced only when a later index
				// matches the stored one. For example, with 3 screens and a stored index of 2,
				// screen 0 and then screen 2 become current. With a stored index of -1 or 7,
				// screen 0 stays current.
				if (current_screen == screen_n || screen_n == 0)
					setCurrentScreen(screen);
			}
			
			invalidate();
		}
	}
	
	/**
	 * Stores only the index of the current screen, found by reference in list order. It writes
	 * nothing when the current screen is not in `screens`.
	 */
	public void SaveSettings(SharedPreferences.Editor editor) { 
		int screen_n = 0;
		for (Screen screen:screens){
			if (current_screen == screen) {
				editor.putInt("widget.current_screen", screen_n);
			}
			screen_n++;
		}
	}
	
	 
	/**
	 * Writes the full layout: the global style defaults, the screen count, and then for each
	 * screen its name, widget count and each widget's own settings. For example, the fourth widget
	 * of the second screen saves under the prefix "widget.1.3".
	 */
	public void SaveCustomizeSettings(SharedPreferences.Editor editor) {
		editor.putInt("widget.text_color", Widget.default_text_color );
		editor.putInt("widget.text_border_color", Widget.default_text_border_color);
		editor.putInt("widget.border_color", Widget.default_border_color);
		editor.putInt("widget.title_color", Widget.default_title_color);
		editor.putInt("widget.bg_color", Widget.default_bg_color);
		editor.putFloat("widget.title_size", Widget.default_text_size);
		
		editor.putInt("widget.screen_count", screens.size());
		Integer screen_n = 0;
		for (Screen screen:screens){
			List<Widget> widgets = screen.widgets;
			if (widgets != null) {
				if (current_screen == screen) {
					editor.putInt("widget.current_screen", screen_n);
				}
				
				String screen_name = "widget." + Integer.toString(screen_n);
				editor.putString("widget.config_name", config_name);
				editor.putInt(screen_name + ".count", widgets.size());
				editor.putString(screen_name + ".name", 
						screen.name != null ? screen.name : "Screen " + Integer.toString(screen_n + 1));
				
				Integer widget_n = 0;
				for(Widget w:widgets){
					String widget_name = screen_name + "." + widget_n.toString();
					Widget widget = (Widget) w;
					widget.SaveSettings(editor, widget_name);
					widget_n++;
				}
				// Only the current `widgets` list and the view flag are cleared here, so widgets
				// of other screens keep their change flags.
				setCustomizeUnChanged();
				screen_n++;
			}
		}
	}

	
	/**
	 * Resets to a single screen and points `widgets` at it before LoadConfig, so the raw
	 * resource's widgets land in that screen. If reading fails with an IOException, the screen is
	 * left empty and only a log entry records the failure.
	 */
	public void LoadSettingsFirstStartDefault(SharedPreferences settings)
	{
		screens.clear();
		
		Screen screen = new Screen();
		screen.name = "Screen 1";
		widgets = screen.widgets;
        
		screens.add(screen);
		
		try{
			InputStream in_s = context.getResources().openRawResource(R.raw.flight);
            
			LoadConfig(in_s);
            
			in_s.close();
		}
		catch(IOException e){
			Log.e("jk.altair", "error loading default config");
			e.printStackTrace();
		}
        
		setCurrentScreen(screen);
		stickWidgets(widgets);
	}
                

	/**
	 * Shows a list dialog with one entry per screen (the current one prefixed with "*") followed
	 * by three actions. For example, with 2 screens the items are [s0, s1, name, create, delete],
	 * and the action indexes are 2, 3 and 4. Everything the dialog does happens in its click
	 * callback.
	 */
	public void OnWidgetScreen(Context context)
	{
		// setup the alert builder
		
		final String[] items = new String[screens.size() + 3];

		int n = 0;
		
		for (Screen screen:screens) {
			items[n] = screen.name;
			if (current_screen == screen)
				items[n] = "*" + screen.name;
			
			n++;
		}
		
		final int idx_change_name = items.length - 3;
		final int idx_create_new = items.length - 2;
		final int idx_delete = items.length - 1;
		
		items[idx_change_name] = (String) context.getText(R.string.name);
		items[idx_create_new] = (String) context.getText(R.string.create_new);
		items[idx_delete] = (String) context.getText(R.string.delete);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.screens);
        builder.setItems(items, new DialogInterface.OnClickListener() {
        	
        	public void onClick(DialogInterface dialog, int item) {
        		// Any index before the three action entries selects the screen at that position
        		// and clears the widget selection.
        		if (item < items.length - 3) {
	        		setCurrentScreen(screens.get(item));
	        		customize_setCurrent(null);
	        		invalidate();
        		} else if (item == idx_change_name) { 
	        		AlertDialog.Builder alert = new AlertDialog.Builder(context);
	        		final EditText input = new EditText(context);
	        		
	        		input.setText(current_screen.name);
	        		alert.setTitle(R.string.input_name);
	        		alert.setView(input);
	        		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        		    public void onClick(DialogInterface dialog, int whichButton) {
	        		    	String screen_name = input.getText().toString().trim(); 
	        		    	
	        		    	// The name is trimmed, and an empty result leaves the screen name
	        		    	// unchanged.
	        		    	if (screen_name != null && screen_name.length() > 0) {
	        		        	current_screen.name = screen_name;
	        		        	setCustomized();
	        		        	invalidate();
	        		    	}
	        		    }
	        		});

	        		final AlertDialog alert_dialog = alert.create();
	        	    alert_dialog.setCancelable(true);
	        		alert_dialog.show();
        		} else if (item == idx_create_new) { 
	        		// A new screen is named from the count plus one, for example "Screen 3" when
	        		// two screens exist. It is made current before being appended, so the compass
	        		// check runs over its empty list.
	        		Screen screen = new Screen();
	        		screen.name = "Screen " + Integer.toString(screens.size() + 1);

	        		setCurrentScreen(screen);
	        		screens.add(screen);
	        		customize_setCurrent(null);
	        		setCustomized();
	        		invalidate();
        		} else if (item == idx_delete) { 
        			// The deletion moves to the next screen first and removes the old one only
        			// when the current screen really changed. With a single screen, screenSetNext
        			// wraps back to that same screen, so nothing is removed.
        			Screen current = current_screen;
        			screenSetNext();
        			if (current_screen != current)
        				screens.remove(current);
        			
	        		setCustomized();
	        		customize_setCurrent(null);
	        		invalidate();
        		}
        	}
        });

        final AlertDialog alert = builder.create();
	    alert.setCancelable(true);
		alert.show();
	}

	/**
	 * Moves to the screen after the current one, wrapping to the first. If the current screen is
	 * the last one or is not in the list, the first screen is chosen. For example, with [A, B, C],
	 * B goes to C and C goes to A.
	 */
	public void screenSetNext(){
		Screen screen_next = null;				
		Screen screen_first = null;				

		for(Screen s:screens){
			if (screen_first == null)
				screen_first = s;
			
			if (screen_next != null) {
				screen_next = s;
				setCurrentScreen(screen_next);
				resizeWidgets();
				return;
			}
			
			if (current_screen == s) {
				screen_next = s;
			}
		}
		
		setCurrentScreen(screen_first);
		resizeWidgets();
	}

	/**
	 * Moves to the screen before the current one. When the current screen is first, prev is still
	 * null at the match, so the loop goes on and prev ends as the last screen, giving a wrap. For
	 * example, with [A, B, C], A goes to C.
	 */
	public void screenSetPrev(){
		Screen cur = null;				
		Screen prev = null;
		
		for(Screen s:screens){
			if (current_screen == s) {
				cur = s;
				if (prev != null && prev != cur) {
					setCurrentScreen(prev);
					resizeWidgets();
					return;
				}
			}

			prev = s;				
		}

		setCurrentScreen(prev);
		resizeWidgets();
	}

	/**
	 * Copies the selected widget's style into preferences under unprefixed keys, for a settings
	 * screen to show. The title size is stored as a string and read back through
	 * Vario.getPreference. It does nothing when no widget is selected.
	 */
	public static void preferencesSet(SharedPreferences preferences) {
		Widget widget;
		if (customizedWidget != null) {
			widget = customizedWidget;
			if (widget != null) { 
				SharedPreferences.Editor editor = preferences.edit();

				editor.putInt("text_color", widget.getTextColor());
				editor.putInt("text_border_color", widget.getTextBorderColor());
				editor.putInt("bg_color", widget.getBGColor());
				editor.putInt("border_color", widget.getBorderColor());
				editor.putInt("title_color", widget.getTitleColor());
				editor.putString("title_size", Float.toString(widget.getTextSize()));
				editor.putBoolean("draw_title", widget.draw_title);
				editor.putBoolean("draw_border", widget.draw_border);
				editor.commit();
			}
		}
	}

	/**
	 * Same keys as preferencesSet, but filled from the global defaults; the draw_title and
	 * draw_border keys are not written here.
	 */
	public static void preferencesDefaultSet(SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();

		editor.putInt("text_color", Widget.default_text_color);
		editor.putInt("text_border_color", Widget.default_text_border_color);
		editor.putInt("bg_color", Widget.default_bg_color);
		editor.putInt("border_color", Widget.default_border_color);
		editor.putInt("title_color", Widget.default_title_color);
		editor.putString("title_size", Float.toString(Widget.default_text_size));
		editor.commit();
	}
	
	/**
	 * Only the selected widget is reset; its layout is then recomputed so size-dependent drawing
	 * matches the restored values.
	 */
	public void restoreWidgetDefaultSettings() {
		if (customizedWidget != null) {
			Widget w;
			w = customizedWidget;
			w.restoreDefaults();
			resizeWidgets();
		}
	}
	
	/**
	 * Reads back the keys written by preferencesSet and applies each one to the selected widget. A
	 * widget is flagged as changed only when a value really differs, so opening and closing the
	 * settings without edits leaves the layout unsaved. Missing keys fall back to the defaults,
	 * true for the draw flags and 0 for the title size.
	 */
	public void applySettings(SharedPreferences preferences) {
		Widget w;
		if (customizedWidget != null) {
			w = customizedWidget;

			int text_color = preferences.getInt("text_color", Widget.default_text_color);
			if (w.getTextColor() != text_color) {
				w.setTextColor(text_color);
				w.setCustomizeWasChanged();
			}
				
			int text_border_color = preferences.getInt("text_border_color", Widget.default_text_border_color);
			if (w.getTextBorderColor() != text_border_color) {
				w.setTextBorderColor(text_border_color);
				w.setCustomizeWasChanged();
			}
				
			int bg_color = preferences.getInt("bg_color", Widget.default_bg_color);
			if (w.getBGColor() != bg_color) {
				w.setBGColor(bg_color);
				w.setCustomizeWasChanged();
			}
				
			int border_color = preferences.getInt("border_color", Widget.default_border_color);
			if (w.getBorderColor() != border_color) {
				w.setBorderColor(border_color);
				w.setCustomizeWasChanged();
			}
			
			int title_color = preferences.getInt("title_color", Widget.default_title_color);
			if (w.getTitleColor() != title_color) {
				w.setTitleColor(title_color);
				w.setCustomizeWasChanged();
			}
			
			boolean draw_title = preferences.getBoolean("draw_title", true);
			if (w.draw_title != draw_title) {
				w.setCustomizeWasChanged();
				w.draw_title = draw_title;
			}
			
			boolean draw_border = preferences.getBoolean("draw_border", true);
			if (w.draw_border != draw_border) {
				w.setCustomizeWasChanged();
				w.draw_border = draw_border;
			}
				
			float title_size = Vario.getPreference(preferences, "title_size", 0.0f);
			if (w.text_size != title_size) {
				w.text_size = title_size;
				w.setCustomizeWasChanged();
			}
				
			resizeWidgets();
			invalidate();
		}
	}
	
	/**
	 * The same comparison as applySettings, but applied to the static defaults shared by every
	 * widget. Any difference sets the view-level changed flag, and all current widgets are then
	 * resized.
	 */
	public void applyDefaultSettings(SharedPreferences preferences) {
		int text_color = preferences.getInt("text_color", Widget.default_text_color);
		if (Widget.default_text_color != text_color) {
			Widget.default_text_color = text_color;
			setCustomized();
		}
			
		int text_border_color = preferences.getInt("text_border_color", Widget.default_text_border_color);
		if (Widget.default_text_border_color  != text_border_color) {
			Widget.default_text_border_color = text_border_color;
			setCustomized();
		}
			
		int bg_color = preferences.getInt("bg_color", Widget.default_bg_color);
		if (Widget.default_bg_color != bg_color) {
			Widget.default_bg_color = bg_color;
			setCustomized();
		}
			
		int border_color = preferences.getInt("border_color", Widget.default_border_color);
		if (Widget.default_border_color != border_color) {
			Widget.default_border_color = border_color;
			setCustomized();
		}
		
		int title_color = preferences.getInt("title_color", Widget.default_title_color);
		if (Widget.default_title_color != title_color) {
			Widget.default_title_color = title_color;
			setCustomized();
		}
			
		float title_size = Vario.getPreference(preferences, "title_size", Widget.default_text_size);
		if (Widget.default_text_size != title_size) {
			Widget.default_text_size = title_size;	
			setCustomized();
		}
			
		resizeWidgets();
		invalidate();
	}

	/**
	 * Widget selected in customize mode. Because the field is static, the selection is shared by
	 * every WidgetView.
	 */
	public static Widget customizedWidget = null;
	
	
	
	/**
	 * Builds the widget, appends it to the current screen, snaps it and makes it the selected
	 * widget. A null code or a code that cannot be built changes nothing.
	 */
	public void addWidget(String widget_code){
		if (widget_code == null)
			return;

		Widget widget = getWidget(widget_code);
		if (widget != null) {
			customize_was_changed = true;
			widgets.add(widget);
			widget.stick();
			customize_setCurrent(widget);
			invalidate();
		}
	}

	
	/**
	 * Lists every addable widget, but only in customize mode. The temporary arrays are sized for
	 * all templates plus the listener's entries, and "lsnr" templates are left out, so the used
	 * part is then copied into exact-size arrays. For example, 10 templates with 2 of type "lsnr"
	 * plus 3 listener entries give 13 slots, of which 11 are used. Non-null descriptions are shown
	 * on a second line under each name.
	 */
	public void OnAddWidget() {
		if (!isCustomizing())
			return;

		// setup the alert builder
		
		int widget_count = parameter_tpl_list.size() + (getWidgetListener == null ? 0 : getWidgetListener.getWidgetCount()); 
			
		String[] widget_codes_tmp = new String[widget_count];
		String[] widget_names_tmp = new String[widget_count];
		String[] widget_descs_tmp = new String[widget_count];
		
		int n = 0;
		
		for(parameter_tpl p:parameter_tpl_list){
			if (!p.type.equals("lsnr")) {
				widget_codes_tmp[n] = p.widget_code;
				widget_names_tmp[n] = p.widget_name;
				widget_descs_tmp[n] = p.widget_desc;
				n++;
			}
		}

		if (getWidgetListener != null)
			for(int i = 0; i < getWidgetListener.getWidgetCount(); i++) {
				widget_codes_tmp[n] = getWidgetListener.getWidgetCode(i);
				widget_names_tmp[n] = getWidgetListener.getWidgetName(i);
				widget_descs_tmp[n] = getWidgetListener.getWidgetDesc(i);
				n++;
			}
		
		int real_count = n; 
		
		final String[] widget_codes = new String[real_count];
		final String[] widget_names = new String[real_count];
		
		for (int i = 0; i < real_count; i++) {
			widget_codes[i] = widget_codes_tmp[i];
			widget_names[i] = widget_names_tmp[i];
			if (widget_descs_tmp[i] != null)
				widget_names[i] += "\n" + widget_descs_tmp[i];
		}
		
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Make your selection");
        builder.setItems(widget_names, new DialogInterface.OnClickListener() {
        	
        	public void onClick(DialogInterface dialog, int item) {
        		String widget_code = widget_codes[item];
        		addWidget(widget_code);
        	}
        	
        });

        AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.show();
	}

	/**
	 * Removes the selected widget from the current screen only, in customize mode only, and clears
	 * the selection.
	 */
	public void OnDeleteWidget() {
		if (isCustomizing()) {
			if (customizedWidget != null) {
				widgets.remove(customizedWidget);
				customize_was_changed = true;
				customizedWidget = null;
				invalidate();
			}
		}
	}
	
	/**
	 * Leaves customize mode and clears the selection, including the selected widget's own
	 * customize flag.
	 */
	public void onBackPressed() {
		if (isCustomizing() || customizedWidget != null) {
	    	setCustomize(false);
	    	
	    	if (customizedWidget != null) {
	    		customizedWidget.setCustomize(false);
	    		customizedWidget = null;
	    	}
		}
	}
	
	/**
	 * Each widget recomputes its size before it is snapped to the grid.
	 */
	public void resizeWidgets() {
        for (Widget w:widgets) {
			w.onSize();
			w.stick();
        }
		
	}
	
	/**
	 * Works on the list that is passed in, which LoadSettings uses for screens that are not
	 * current.
	 */
	public void stickWidgets(List<Widget> widgets) {
        for (Widget w:widgets) {
			w.stick();
        }
		
	}

	/**
	 * Publishes the view size to the static Widget fields and derives the customize border stroke
	 * width (shorter side / 128) and the corner handle size (shorter side / 12). For example,
	 * 1080×1920 gives a stroke of 8.4375 and a corner size of 90.
	 */
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		screen_width = w;
		screen_height = h;
		
		Widget.screen_width = screen_width;
		Widget.screen_height = screen_height;
		Widget.customize_border_stroke_width = Math.min(w, h) / 128.0f; 
		
		stickWidgets(widgets);
		Widget.customize_corner_size = Math.min(screen_width, screen_height) / 12.0f;
	}



	/**
	 * When customize mode is off, the selected widget's own customize flag is cleared while the
	 * static reference is kept, so turning the mode back on still finds that widget.
	 */
	public void Draw(Canvas canvas) {
		
		if (isCustomizing() == false && customizedWidget != null) {
			customizedWidget.setCustomize(false);
		}
		
		
		if (isCustomizing()) {
			//the selected widget should be drawn last, if no widget is selected -- it does not matter
			Widget.drawCustomizeCell(canvas);
		}
		
		for(Widget w:widgets) {
			if (!isCustomizing() || w != customizedWidget)
				w.draw(canvas);
		}

		if (isCustomizing() && customizedWidget != null) {
			customizedWidget.draw(canvas);
		}
	}
	
	/**
	 * Returns the first widget in list order whose area contains the point, or null.
	 */
	Widget getWidget(float x, float y) {
		for(Widget w:widgets) {
			if (w.isIn(x, y))
				return w;
		}
		
		return null;
	}
	
	/**
	 * Among the widgets under the point, a widget lying inside the current best match replaces it,
	 * so a small widget on top of a large one wins. Otherwise, the one whose centre is closest to
	 * the point wins. For example, centres 30 and 10 px away give the 10 px one, unless the first
	 * already contains the second.
	 */
	Widget getWidgetNearest(float x, float y) {
		Widget result = null; 
		float d_center = 0;
		
		for(Widget w:widgets) {
			if (w.isIn(x, y)) {
				if (result == null) {
					result = w;
					d_center = (float)Math.sqrt(
						(w.getXCenter() - x) * (w.getXCenter() - x) + 
						(w.getYCenter() - y) * (w.getYCenter() - y));
				}
				else {
					float d = (float)Math.sqrt(
						(w.getXCenter() - x) * (w.getXCenter() - x) + 
						(w.getYCenter() - y) * (w.getYCenter() - y));

					if (result.isIn(w)) {
						result = w;
						d_center = d;
					}
					else if (d < d_center) {
						d_center = d;
						result = w;
					}
				}
			}
		}
		
		return result;
	}
	
	int getWidgetCount(float x, float y) {
		int count = 0;

		for(Widget w:widgets) {
			if (w.isIn(x, y))
				count++;
		}
		
		return count;
	}
	
	/**
	 * Repeated taps on the same spot cycle through overlapping widgets. If the tap hits the
	 * selected widget, the next widget after it in list order that also contains the point is
	 * returned, wrapping to the first such widget. For example, with A, B and C stacked and B
	 * selected, a tap returns C; with C selected, it returns A. A tap outside the selected widget
	 * uses getWidgetNearest.
	 */
	Widget getNextCustomizeWidget(float x, float y) {
		if (customizedWidget != null && customizedWidget.isIn(x, y)) {
			Widget first_finded_widget = null;
			boolean cur_was_finded = false;
			
			for(Widget w:widgets) {
				if (w.isIn(x, y)) {
					if (first_finded_widget == null)
						first_finded_widget = w;
					
					if (cur_was_finded) {
						return w;
					} else if (customizedWidget == w) {
						cur_was_finded = true;
					}					
				}
			}
			
			return first_finded_widget;
		}
		else {
			Widget w = getWidgetNearest(x, y);
			return w;
		}
	}
	
	/**
	 * The old selection's customize flag is cleared before the new one is set, so at most one
	 * widget shows as selected. Passing the widget that is already selected does nothing.
	 */
	void customize_setCurrent(Widget widget) {
		if (customizedWidget != widget) {
			if (customizedWidget != null) {
				customizedWidget.setCustomize(false);
			}
			customizedWidget = widget;
			if (customizedWidget != null) {
				customizedWidget.setCustomize(true);
			}
			invalidate();
		}
	}
	
	/**
	 * Outside customize mode, a down event targets the last visible, clickable widget in list
	 * order under the finger, because the loop does not stop at the first match. Returning false
	 * on down when nothing is clickable lets the caller decline the gesture. On up, the click
	 * fires only if the finger is still inside the target.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (isCustomizing()) {
			return onTouchEventCustomize(event);
		}
		else {
			float x = event.getX();
			float y = event.getY();
			
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touch_down_x = x;
					touch_down_y = y;
					
					targetWidget = null;
					boolean is_click = false;
					for (Widget widget:widgets) {
						if (widget.isVisible() && widget.isIn(x, y)) {
							if (widget.isClickable()) {
								targetWidget = widget;
								is_click = true;
							}
						}
					}
					
					if (!is_click)
						return false;
				break;
				
				case MotionEvent.ACTION_UP:
					if (targetWidget != null) {
						if (targetWidget.isIn(x, y))
							targetWidget.onClick();
	
						targetWidget = null;
						return true;
					}
					return false;
				
				
				case MotionEvent.ACTION_MOVE:
					if (targetWidget != null)
						return true;
					else
						return false;

				default:
					return false;
			}
			
			return true;
		}
	}
	
	/**
	 * The four corners of a widget (left-top, left-bottom, right-top, right-bottom) that can be
	 * dragged to resize it.
	 */
	enum CORNER {
		LT,
		LB,
		RT,
		RB
	}
	
	/**
	 * Set once the finger has travelled past the move threshold; until then a gesture can still
	 * end as a tap or a long press.
	 */
	boolean is_moving = false;
	
	/**
	 * Start positions of the first and second pointers, used as the drag start and as the base
	 * spans for the pinch scale.
	 */
	float p0_start_x = 0;
	float p0_start_y = 0;
	float p1_start_y = 0;
	float p1_start_x = 0;
	
	/**
	 * Offset from the finger to the anchor of the selected widget (its top-left corner, or the
	 * grabbed corner), kept so the widget does not jump under the finger.
	 */
	float dy = 0;
	float dx = 0;
	
	float touch_down_x = 0;
	float touch_down_y = 0;
	/**
	 * A value of 0 means the long press for this gesture has already fired, which stops it from
	 * firing again on a later move or on up.
	 */
	long touch_down_time = 0;
	
	boolean pitch_zoom = false; 
	
	/**
	 * Size of the selected widget when the second finger went down; the pinch scales from these
	 * values.
	 */
	float start_width = 0;
	float start_height = 0;
	float start_left = 0;
	float start_top = 0;
	
	Widget targetWidget = null;
	CORNER targetCorner = null;
	
	boolean customized_widget_was_selected = false; 
	boolean customized_widget_touched = false;
	
	boolean isInCorner(Widget w, float x, float y) {
		return getCorner(w, x, y) != null;
	}

	/**
	 * Each hit zone reaches customize_corner_size outside the widget's edge and dx_in or dy_in
	 * inside it, and the inner depth is capped at a quarter of the width or height. For example,
	 * with a corner size of 90, a width of 200 and left at 100, dx_in is 50 and x must lie in [10,
	 * 150]. Zones are tested in the order LT, RT, RB, LB, so on small widgets where zones overlap,
	 * the earlier corner wins.
	 */
	CORNER getCorner(Widget w, float x, float y) {
		float dx_in = Widget.customize_corner_size;
		float dy_in = Widget.customize_corner_size;
		
		if (Widget.customize_corner_size > w.Width() / 4.0f)
			dx_in = w.Width() / 4.0f;
		
		if (Widget.customize_corner_size > w.Height() / 4.0f)
			dy_in = w.Height() / 4.0f;
	
		float left = w.getX(); 
		float top = w.getY(); 
		float width = w.Width(); 
		float height = w.Height(); 
		float right = left + width; 
		float bottom = top + height;
	
		if (left - Widget.customize_corner_size <= x && x <= left + dx_in &&
				top - Widget.customize_corner_size <= y && y <= top + dy_in)
			return CORNER.LT;
		else if (right - dx_in <= x && x <= right + Widget.customize_corner_size &&
				top - Widget.customize_corner_size <= y && y <= top + dy_in)
			return CORNER.RT;
		else if (right - dx_in <= x && x <= right + Widget.customize_corner_size &&
				bottom - dy_in <= y && y <= bottom + Widget.customize_corner_size)
			return CORNER.RB;
		else if (left - Widget.customize_corner_size <= x && x <= left + dx_in &&
				bottom - dy_in <= y && y <= bottom + Widget.customize_corner_size)
			return CORNER.LB;
		
		return null;
	}
	
	/**
	 * Gesture handling in customize mode. Down records the time, the grabbed corner and the anchor
	 * offset. Move either fires a long press while the finger stays in place, resizes by pinch,
	 * drags a corner, or drags the whole widget. Up selects the next widget only if the gesture
	 * neither moved nor long-pressed. Every event is consumed.
	 */
	public boolean onTouchEventCustomize(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_down_time = System.currentTimeMillis();
			is_moving = false;
			customized_widget_was_selected = false;
			customized_widget_touched = false;
			targetWidget = getWidgetNearest(x, y);
			if (customizedWidget != null)
				targetCorner = getCorner(customizedWidget, x, y);
			
			if (customizedWidget != null) {
		        customized_widget_touched = false;
		        
				if (customizedWidget != null) {
			        customized_widget_touched = customizedWidget.isIn(x, y);
					p0_start_x = x;
					p0_start_y = y;
					// By default the anchor is the widget's top-left corner, which body drags use;
					// a grabbed corner replaces it below.
					dx = x - customizedWidget.getX();
					dy = y - customizedWidget.getY();
					
					if (targetCorner == CORNER.LT) {
						dx = x - customizedWidget.getX();
						dy = y - customizedWidget.getY();
					} 
					else if (targetCorner == CORNER.RT) {
						// For right-side corners the anchor is the right edge, so setRight(x - dx)
						// keeps the grab offset. For example, with the right edge at 300 and a
						// touch at 305, dx is 5, and a finger at 355 puts the edge at 350.
						dx = x - (customizedWidget.getX() + customizedWidget.Width());
						dy = y -  customizedWidget.getY();
					}
					else if (targetCorner == CORNER.RB) {
						dx = x - (customizedWidget.getX() + customizedWidget.Width());
						dy = y - (customizedWidget.getY() + customizedWidget.Height());
					}
					else if (targetCorner == CORNER.LB) {
						dx = x - customizedWidget.getX();
						dy = y - (customizedWidget.getY() + customizedWidget.Height());
					}
					
					invalidate();
				}
			}
			
			break;
		case MotionEvent.ACTION_UP:
			Log.d("touch", "time: " + System.currentTimeMillis());
			Log.d("touch", "down time: " + touch_down_time);
			
			Log.d("touch", "up " + (System.currentTimeMillis() - touch_down_time));
			
			
			// A gesture that moved is a drag, so it neither selects a widget nor counts as a long
			// press.
			if (is_moving) {
				Log.d("moving", "was_moved");
				is_moving = false;
			}
			else if (customizedWidget != null && touch_down_time > 0 && System.currentTimeMillis() - touch_down_time >= long_press_time) {
				
				Log.d("long_press", "pressed");
				
				if (onLongPressListener != null) {
					onLongPressListener.onLongPress();
				}
                // Resetting the down time stops a second long press from firing during this
                // gesture.
                touch_down_time = 0;
			}
			else {
				// customized_widget_was_selected is reset to false on every down, and this handler
				// never sets it, so a plain tap reaches the selection step.
				if (!customized_widget_was_selected) {
					Widget widget = getNextCustomizeWidget(x, y);
					
					if (widget != null) {
						customize_setCurrent(widget);
			        	invalidate();
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (customizedWidget == null)
				break;

			if (!is_moving) {
				// The long press can fire here, while the finger is still down, as long as it has
				// not yet moved past the threshold.
				if (customizedWidget != null && touch_down_time > 0 && System.currentTimeMillis() - touch_down_time >= long_press_time) {
					Log.d("long_press", "pressed");
                	
                	if (onLongPressListener != null) {
						onLongPressListener.onLongPress();
					}
                	
                    touch_down_time = 0;
                    break;
                }
				
				// The move threshold is the larger of one grid cell and the shorter side / 128.
				// For example, on a 1080×1920 view the second term is 8.4375 px.
				float is_moving_size = Math.max(Widget.cell_size_x, Math.min(screen_width, screen_height) / 128.0f);
				
				if (Math.abs(x - p0_start_x) >= is_moving_size || Math.abs(y - p0_start_y) >= is_moving_size) {
					is_moving = true;
				}
			}
			
			// The new size is the start size times the ratio of the current finger span to the
			// start span, per axis. For example, a start span of 200 that grows to 300 gives 1.5
			// times the width. An axis whose start span was under 100 px is left alone, which
			// avoids huge ratios from tiny spans.
			if (pitch_zoom) {
				float dx_start = Math.abs(p1_start_x - p0_start_x);
				float dy_start = Math.abs(p1_start_y - p0_start_y);

				// Reading pointer index 1 requires a second finger, which pitch_zoom being true
				// implies.
				float dx_cur = Math.abs(event.getX(1) - event.getX(0));
				float dy_cur = Math.abs(event.getY(1) - event.getY(0));

				if (!(dx_start < 100)) {
					customizedWidget.setWidth((int)Math.round(start_width * ((dx_cur) / (dx_start))));
					customizedWidget.setCustomizeWasChanged(true);
				}
				
				if (!(dy_start < 100)) {
					customizedWidget.setHeight((int)Math.round(start_height * (dy_cur / dy_start)));
					customizedWidget.setCustomizeWasChanged(true);
				}
			}
			else if (customizedWidget != null && is_moving) {
				// A corner drag moves only the two edges that meet at that corner, so the opposite
				// corner stays fixed.
				if (targetCorner != null) {
					switch (targetCorner) {
					case LT:
						customizedWidget.setLeft(x - dx);
						customizedWidget.setTop(y - dy);
						break;
					case RT:
						customizedWidget.setRight(x - dx);
						customizedWidget.setTop(y - dy);
						break;
					case LB:
						customizedWidget.setLeft(x - dx);
						customizedWidget.setBottom(y - dy);
						break;
					case RB:
						customizedWidget.setRight(x - dx);
						customizedWidget.setBottom(y - dy);
						break;
					}
				}
				else if (customized_widget_touched) {
					float new_x = x - dx;
					float new_y = y - dy;

					// For example, with a width of 200 and a screen width of 1080, new_x is capped
					// at 880.
					if (customizedWidget.Width() + new_x > screen_width)
						new_x = screen_width - customizedWidget.Width(); 
					
					if (customizedWidget.Height() + new_y > screen_height)
						new_y = screen_height - customizedWidget.Height(); 
					
					customizedWidget.setPos(new_x, new_y);
				}
		        
				customizedWidget.setCustomizeWasChanged(true);
			}
			
			invalidate();
			break;
			
		case 261: //261 - second pointer down
			
			// Records the start positions of both pointers and the current size; these form the
			// base of the pinch ratios above.
			if (customizedWidget != null) {
				p0_start_x = event.getX(0);
				p0_start_y = event.getY(0);
				p1_start_x = event.getX(1);
				p1_start_y = event.getY(1);
				start_width = customizedWidget.Width();
				start_height = customizedWidget.Height();
			}
			pitch_zoom = true;
			break;

			
		case 262: //262 - second pointer up
			// After the second finger lifts, the remaining finger's position becomes the new
			// reference point.
			touch_down_x = event.getX(0);
			touch_down_y = event.getY(0);
			pitch_zoom = false;
			break;
			
		// Performs the same pinch setup as the case above, for this action code.
		case 5:
			if (customizedWidget != null) {
				p0_start_x = event.getX(0);
				p0_start_y = event.getY(0);
				p1_start_x = event.getX(1);
				p1_start_y = event.getY(1);
				start_width = customizedWidget.Width();
				start_height = customizedWidget.Height();
			}
			pitch_zoom = true;
			break; 

			
		// Like the second-pointer-up case, but it records the coordinates of pointer index 1.
		case 6:
			touch_down_x = event.getX(1);
			touch_down_y = event.getY(1);
			pitch_zoom = false;
			break;
		default:
			break;
		}
		
		return true;
	}

	/**
	 * Writes only the current screen's widgets to an indented XML file whose root is "widgets",
	 * carrying the config name and a count. If the file stream cannot be opened, a StreamResult on
	 * the File itself is passed to the transformer instead. The stream is closed in finally.
	 * Parser and transformer errors are printed rather than thrown, so callers cannot tell whether
	 * the save failed.
	 */
	public void SaveConfig(String config_name, String file_name) {
		this.config_name = config_name;
		
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();  
			Document document = documentBuilder.newDocument();
	
			// root element
			Element widgetsElement = document.createElement("widgets");
			widgetsElement.setAttribute("name", config_name);
			document.appendChild(widgetsElement);
			
			SaveSettings(document, widgetsElement);
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        
	        File file = new File(file_name);
	        DOMSource source = new DOMSource(document); 
	        StreamResult result;
	        OutputStream fileOutputStream = null;
	        try {
	        	fileOutputStream = new FileOutputStream(file);
	        	result = new StreamResult(fileOutputStream);
	        } catch (FileNotFoundException e) {
	        	result = new StreamResult(file);
	        	e.printStackTrace();
	        }
	        try {
	        	transformer.transform(source, result);
	        } finally {
	        	if (fileOutputStream != null) {
	        		try {
	        			fileOutputStream.close();
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        		}
	        	}
	        }
	
	        System.out.println("Configuration \"" + file_name + "\" saved!");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} 	
	}

	/**
	 * Each widget writes its own attributes into a new "widget" element, which is appended in list
	 * order.
	 */
	public void SaveSettings(Document document, Element widgetsElement) { 
		widgetsElement.setAttribute("count", Integer.valueOf(widgets.size()).toString());
		
		for(Widget w:widgets){
			Widget widget = (Widget) w;
			
			Element widgetElement = document.createElement("widget");
			widget.SaveSettings(document, widgetElement);
			widgetsElement.appendChild(widgetElement);
		}
	}	
	

	/**
	 * Closes the stream whether or not parsing succeeds. It returns false on malformed XML and
	 * lets I/O errors propagate to the caller.
	 */
	public boolean LoadConfig(InputStream in) throws IOException {
		try {
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				LoadConfig(parser);
			} catch (XmlPullParserException e) {
				return false;
			}
		} finally {
			in.close();
		}
		
		return true;
	}

	public boolean LoadConfigFromString(String config) throws IOException {
		// The bytes use the platform default charset, and passing a null encoding lets the parser
		// detect it.
		InputStream in = new ByteArrayInputStream( config.getBytes() );
		
		try {
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				LoadConfig(parser);
			} catch (XmlPullParserException e) {
				return false;
			}
		} finally {
			in.close();
		}
		
		return true;
	}
	
	
	public boolean LoadConfig(String config_name, String file_name) throws IOException {
		this.config_name = config_name;
		
		// A missing file throws FileNotFoundException before the try block, so the stream is
		// closed only once it has been opened.
		FileInputStream in = new FileInputStream(file_name);
		
		try {
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				LoadConfig(parser);
			} catch (XmlPullParserException e) {
				return false;
			}
		} finally {
			in.close();
		}
		
		return true;
	}

	/**
	 * Requires the first tag to be "widgets" and throws XmlPullParserException otherwise. It then
	 * replaces the current screen's widgets with the root's children. Each child is consumed
	 * through its end tag by LoadWidget or skip, so the next END_TAG seen is the root's own, which
	 * ends the loop. Text between elements is skipped. The layout is then marked changed so that
	 * it gets saved, and the selection is cleared because the old widgets are gone.
	 */
	public boolean LoadConfig(XmlPullParser parser) throws IOException, XmlPullParserException {
		
		parser.nextTag();
		
		parser.require(XmlPullParser.START_TAG, "", "widgets");

		widgets.clear();
		
		while (true) {
			int r = parser.next();
			
			if (r == XmlPullParser.END_TAG)
				break;
			
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			if (parser.getName().equals("widget")) {
				LoadWidget(parser);
			} else {
				skip(parser);
			}
		}

		stickWidgets(widgets);

		setCustomizedWidget(null);

		setCustomized();
		
		invalidate();
		
		return true; 
	}
	
	
	/**
	 * The widget's index in the list, for example "0" for the first one, becomes its settings
	 * name. The code comes from "parameter_name", falling back to "name". An element without a
	 * code, or one whose code cannot be built, is skipped and returns false.
	 */
	private boolean LoadWidget(XmlPullParser parser) throws XmlPullParserException, IOException {
		
		Integer count = widgets.size();
		String widget_name = count.toString();
		
		String parameter_name = parser.getAttributeValue(null, "parameter_name");
		
		if (parameter_name == null)
			parameter_name = parser.getAttributeValue(null, "name");
		
		if (parameter_name == null) {
			skip(parser);
			return false;
		}
		
		Widget widget = getWidget(parameter_name);
		
		if (widget == null) {
			skip(parser);
			return false;
		}
		
		widget.LoadSettings(parser, widget_name);
		
		widgets.add(widget);

		// skip throws unless the parser is on a start tag, so widget.LoadSettings must leave the
		// parser there; skip then consumes through the matching end tag.
		skip(parser);
		return true;        
	}

    /**
     * Consumes the current element and everything nested inside it by counting depth. For example,
     * with <a><b/></a> the depth goes 1, 2 at <b>, 1 at </b>, and 0 at </a>.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException { 
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
     }
    	
    /**
     * One registered widget template. A fraction_max_digets of -1 marks that no fraction digit
     * count was given.
     */
    class parameter_tpl {
    	public String widget_code;
    	public String widget_name;
    	public String widget_desc;
    	public String caption;
    	public String sample;
    	public Value value;
    	public String type;
    	public int digits = 0;
    	public int fraction_max_digets = -1;
    }
    
    /**
     * A named screen that owns its widget list. `widgets` points at that list while the screen is
     * current.
     */
    class Screen {
    	String name = "Screen";
    	List<Widget> widgets = new ArrayList<Widget>(); 
    }
    
}
