/*
 * Lets the user pick one widget from lists grouped by category and returns its code to the caller
 * as the activity result. Widgets come from two sources: the static widgets list filled through
 * addWidget, and descriptors packed into the launching intent by writeWidget under indexed keys
 * with a running count. onCreate builds one adapter per group and binds it to a list view.
 * reloadWidgets then sorts every descriptor into a group by its key. Tapping a row returns that
 * widget's label under "code" and finishes.
 */
package app.altair;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.altair.widget.Descriptor;
import app.utils.Strings;

public class WidgetsActivity extends AltAirActivityBase implements AdapterView.OnItemClickListener {
	/**
	 * Static, so it outlives activity instances; addWidget appends without checking for
	 * duplicates, and each new WidgetManager clears it before its widgets are added again.
	 */
	public static List<Descriptor> widgets = new ArrayList<Descriptor>();
	WidgetListAdapter otherAdapter;
	WidgetListAdapter navigationAdapter;
	WidgetListAdapter flightAdapter;
	WidgetListAdapter mapAdapter;
	WidgetListAdapter parameterAdapter;
	WidgetListAdapter spareAdapter;
	WidgetListAdapter debugAdapter;

	/**
	 * Caches the two text views of one row and is stored as that row view's tag.
	 */
	static private class ViewHolder {
		TextView titleView;
		TextView descriptionView;
	}

	/**
	 * Resolves the display text once. The title is w.unit, unless that is empty and w.type names a
	 * resource above zero, in which case the resource string is used; the description is chosen
	 * the same way from w.text and w.sigfigs.
	 */
	class WidgetItem {
		WidgetItem(Descriptor w, Context context) {
			widget = w;
			title = Strings.isEmpty(w.unit) && w.type > 0 ? context.getString(w.type) : w.unit;
			description = Strings.isEmpty(w.text) && w.sigfigs > 0 ? context.getString(w.sigfigs) : w.text;
		}
		public final Descriptor widget;
		public String title;
		public String description;
	}

	/**
	 * Reads entry number index as written by writeWidget, for example group0 and code0 for index
	 * 0. Absent resource ids default to -1, which WidgetItem's "> 0" tests treat as no resource.
	 */
	public static Descriptor readWidget(Intent intent, int index) {
		String group = intent.getStringExtra("group" + index);
		String title = intent.getStringExtra("title" + index);
		String code = intent.getStringExtra("code" + index);
		String description = intent.getStringExtra("desc" + index);
		int titleNumber = intent.getIntExtra("title_id" + index, -1);
		int descriptionNumber = intent.getIntExtra("desc_id" + index, -1);
		return new Descriptor(group, code, title, titleNumber, description, descriptionNumber);
	}

	/**
	 * Writes at the position held in "count" and then raises it, so successive calls on a fresh
	 * intent write index 0, 1 and 2 and leave count at 3. The fields map key to group, label to
	 * code, unit to title, type to title_id, text to desc and sigfigs to desc_id.
	 */
	public static void writeWidget(Intent intent, Descriptor w) {
		int wIndex = intent.getIntExtra("count", 0);
		intent.putExtra("group" + wIndex, w.key);
		intent.putExtra("code" + wIndex, w.label);
		intent.putExtra("title" + wIndex, w.unit);
		intent.putExtra("title_id" + wIndex, w.type);
		intent.putExtra("desc" + wIndex, w.text);
		intent.putExtra("desc_id" + wIndex, w.sigfigs);
		intent.putExtra("count", wIndex + 1);
	}

	public static void addWidget(String group, String title, String code, String description) {
		Descriptor w = new Descriptor(group, title, code, description);
		widgets.add(w);
	}

	/**
	 * Adapters are cleared first so repeated calls do not double the rows. Static widgets are
	 * added before intent widgets, and each keeps its order within its group; if widgets is null,
	 * the intent widgets are skipped too.
	 */
	void reloadWidgets() {
		otherAdapter.clear();
		navigationAdapter.clear();
		flightAdapter.clear();
		mapAdapter.clear();
		parameterAdapter.clear();
		spareAdapter.clear();
		debugAdapter.clear();
		if (widgets == null) return;
		for (Descriptor w : widgets) addWidgetToGroup(w);
		Intent intent = getIntent();
		int wCount = intent.getIntExtra("count", 0);
		for (int i = 0; i < wCount; i++) addWidgetToGroup(readWidget(intent, i));
	}

	/**
	 * Null or unknown keys land in the other group. Debug widgets are dropped unless
	 * AltAir.varioDebug is set.
	 */
	void addWidgetToGroup(Descriptor w) {
		WidgetItem item = new WidgetItem(w, this.getApplicationContext());
		WidgetListAdapter adapter = null;
		if (w.key != null) {
			if (w.key.equals("navigation")) {
				adapter = navigationAdapter;
			}
			else if (w.key.equals("flight")) {
				adapter = flightAdapter;
			}
			else if (w.key.equals("map")) {
				adapter = mapAdapter;
			}
			else if (w.key.equals("param")) {
				adapter = parameterAdapter;
			}
			else if (w.key.equals("debug")) {
				if (!AltAir.varioDebug) return;
				adapter = debugAdapter;
			}
			else {
				adapter = otherAdapter;
			}
		}
		else {
			adapter = otherAdapter;
		}
		adapter.add(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widgets_activity);
		// Each group repeats the same steps: a backing list, an adapter, then the list view from
		// the layout bound to it.
		ArrayList<WidgetItem> otherWidgets = new ArrayList<WidgetItem>();
		otherAdapter = new WidgetListAdapter(this, otherWidgets);
		NoScrollListView otherListView = ((NoScrollListView)findViewById(R.id.other_list));
		otherListView.setAdapter(otherAdapter);
		ArrayList<WidgetItem> navigationWidgets = new ArrayList<WidgetItem>();
		navigationAdapter = new WidgetListAdapter(this, navigationWidgets);
		NoScrollListView navigationListView = ((NoScrollListView)findViewById(R.id.navigation_list));
		navigationListView.setAdapter(navigationAdapter);
		ArrayList<WidgetItem> flightWidgets = new ArrayList<WidgetItem>();
		flightAdapter = new WidgetListAdapter(this, flightWidgets);
		NoScrollListView flightListView = ((NoScrollListView)findViewById(R.id.flight_list));
		flightListView.setAdapter(flightAdapter);
		ArrayList<WidgetItem> mapWidgets = new ArrayList<WidgetItem>();
		mapAdapter = new WidgetListAdapter(this, mapWidgets);
		NoScrollListView mapListView = ((NoScrollListView)findViewById(R.id.map_list));
		mapListView.setAdapter(mapAdapter);
		ArrayList<WidgetItem> parameterWidgets = new ArrayList<WidgetItem>();
		parameterAdapter = new WidgetListAdapter(this, parameterWidgets);
		NoScrollListView parameterListView = ((NoScrollListView)findViewById(R.id.parameter_list));
		parameterListView.setAdapter(parameterAdapter);
		// the spare group has an adapter but no list view
		ArrayList<WidgetItem> spareWidgets = new ArrayList<WidgetItem>();
		spareAdapter = new WidgetListAdapter(this, spareWidgets);
		ArrayList<WidgetItem> debugWidgets = new ArrayList<WidgetItem>();
		debugAdapter = new WidgetListAdapter(this, debugWidgets);
		NoScrollListView debugListView = ((NoScrollListView)findViewById(R.id.debug_list));
		debugListView.setAdapter(debugAdapter);
		// INVISIBLE keeps the debug list's space in the layout, unlike GONE; in this mode
		// addWidgetToGroup adds no debug widgets, so the list stays empty.
		if (!AltAir.varioDebug) {
			findViewById(R.id.debug_list_title).setVisibility(View.INVISIBLE);
			debugListView.setVisibility(View.INVISIBLE);
		}
		// Must run after every adapter field is set, because addWidgetToGroup adds items into
		// them.
		reloadWidgets();
		otherListView.setOnItemClickListener(this);
		navigationListView.setOnItemClickListener(this);
		flightListView.setOnItemClickListener(this);
		mapListView.setOnItemClickListener(this);
		parameterListView.setOnItemClickListener(this);
		debugListView.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// parent is one of the six lists bound in onCreate, so the row holds a WidgetItem; only
		// its label goes back, as "code".
		ListView listView = (ListView)parent;
		WidgetItem item = (WidgetItem)listView.getItemAtPosition(position);
		Intent data = new Intent();
		data.putExtra("code", item.widget.label);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every group uses the widget_list_item layout, and each row's name and description views are
	 * filled from one WidgetItem.
	 */
	class WidgetListAdapter extends ArrayAdapter<WidgetItem> {
		WidgetListAdapter(Context context, ArrayList<WidgetItem> widgets) {
			super(context, R.layout.widget_list_item, widgets);
		}

		/**
		 * Recycled rows reuse the ViewHolder from their tag, so findViewById runs only when a row
		 * is first inflated; a null item shows "unknown" in both fields.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WidgetItem item = getItem(position);
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.widget_list_item, parent, false);
				viewHolder.titleView = (TextView)convertView.findViewById(R.id.name);
				viewHolder.descriptionView = (TextView)convertView.findViewById(R.id.description);
				convertView.setTag(viewHolder);
			}
			else viewHolder = (ViewHolder)convertView.getTag();
			viewHolder.titleView.setText(item != null ? item.title : "unknown");
			viewHolder.descriptionView.setText(item != null ? item.description : "unknown");
			return convertView;
		}
	}
}
