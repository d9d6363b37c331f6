/*
 * Settings screen for the app and for an AltAir vario reached over Bluetooth. It wires the
 * preferences loaded from the XML resource to handlers, sends text commands to the device, and
 * hands results (altitudes, page edits, export and import paths) back to the caller through the
 * activity result. A static DeviceDetector listens on BluetoothLink, splits incoming bytes into
 * lines, and extracts the device identity and a checksummed settings line. A static StatusHandler
 * polls the detector once a second, sending VERSION and then GET CFG until both answers arrive or
 * 30 s pass, and copies what it learns into the list summaries. A command sent from a list change
 * is followed by requestSettings, so those summaries change only when the device reports back.
 * Live group requests run as LiveTask background jobs behind a progress dialog, and key bindings,
 * airspaces and polar values are kept in shared preferences.
 */
package app.altair;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import app.bluetooth.DeviceListActivity;

import app.altair.widget.AltitudeWidget;
import app.altair.widget.ConvertibleWidget;
import app.altair.widget.SpeedWidget;
import app.altair.widget.VerticalSpeedWidget;
import app.utils.ChainedList;
import app.utils.DialogUtils;
import app.utils.Logger;
import app.utils.Strings;

import com.mburman.fileexplore.FileExplore;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the shared-preference listener so summaries follow stored values. Between onResume
 * and onPause it is also a BluetoothLink state listener, so link changes reach StatusHandler.
 */
public class AltAirSettings extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        BluetoothLink.VarioListener
{
	/**
	 * Default shared preferences, assigned in onCreate. Key bindings, airspaces, polar values and
	 * the maps directory are read and written here.
	 */
	SharedPreferences prefs				= null;
	/**
	 * Altitude values in base units and their sources, all returned by onBackPressed. A source
	 * stays null until an altitude dialog sets it to "value" or "gps", and choosing GPS leaves the
	 * number unchanged.
	 */
	double            userAltitude		= 0;
	String            userAltitudeSource= null;
	double            userAlt2			= 0;
	String            userAlt2Source	= null;

	// preference keys removed when debug is disabled
	String[] liveKeys = {"vario_debug", "vario_pitot_calibrate_data_trace", "vario_pitot_calibrate_data_format",
		"vario_set_sensitivity_00", "vario_sound_period", "live_groups"};

	/**
	 * Bound in onResume and cleared when the service disconnects. While it is null, a chosen
	 * device address is only stored, and switching Live reports an error.
	 */
	NavigationService navService = null;

	/**
	 * This activity itself, set in onCreate and used as the context for dialogs and toasts.
	 */
	Context context;

	/**
	 * Shared by all instances of the screen. onCreate installs a new one, so messages still queued
	 * on an older screen's handler fail its guard and are dropped.
	 */
	private static StatusHandler handler;

	/**
	 * Message codes: statusWhat (2) only refreshes the connection summary, and retryWhat (5) also
	 * restarts a stopped detector. Any other code, here always 0, is a poll tick.
	 */
	private static int statusWhat = 2;
	private static int retryWhat  = statusWhat + 3;

	/**
	 * Drives the detector poll loop on the main thread. Each tick reschedules itself one second
	 * later until the detector finishes, times out or is stopped.
	 */
	static class StatusHandler extends Handler
	{
		/**
		 * tick selects the spinner frame. settingsRequested lets settings read by the detector
		 * reach the summaries only once per request, until requestSettings clears it again.
		 */
		int     tick              = 0;
		boolean settingsRequested = false;

		final AltAirSettings owner;

		StatusHandler(AltAirSettings owner)
		{
			this.owner = owner;
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (handler != this)
				return; // left by a closed screen: only the open one restarts the detector
			if (msg.what == statusWhat)
			{
				owner.updateConnectionState();
				return;
			}

			// Sent by onStateChanged for link state 3; it restarts detection if detection was not
			// running.
			if (msg.what == retryWhat)
			{
				owner.updateConnectionState();
				if (detectorStopped)
					owner.startDetector();

				return;
			}

			// A tick that arrives after stopDetector does nothing and does not reschedule, which
			// ends the loop.
			if (detectorStopped)
				return;

			// Timeout is measured from startTime, which startDetector and requestSettings set to
			// now. With 30000 ms the loop gives up after about 30 one-second ticks.
			if (System.currentTimeMillis() - detector.startTime > detector.timeoutMillis)
			{
				Logger.logWithTag("device detector", "timeout");
				owner.stopDetector();
				return;
			}

			String deviceName     = detector.deviceName != null ? detector.deviceName : "undefined";
			String firmwareString = detector.firmwareVersion != null ? detector.firmwareVersion : "undefined";

			owner.updateStatus(deviceName, firmwareString, "");

			// Only one query goes out per tick: VERSION while neither name nor firmware is known,
			// then GET CFG until a settings line parses. An unanswered query is repeated every
			// second.
			if (!detector.hasIdentity())
				sendCommandAsync("get version", "VERSION\n");
			else if (!detector.hasSettings())
				sendCommandAsync("get config", "GET CFG\n");

			owner.updateConnectionState();

			// Device values are applied once per detection or settings request; later ticks keep
			// showing them.
			if (detector.hasSettings() && !settingsRequested)
			{
				owner.updateFromSettings(detector.settings);
				settingsRequested = true;
			}

			// Detection ends once the identity is known and either settings have arrived or
			// AltairDevice reports this device and firmware as unsupported, in which case settings
			// are not awaited. The identity is cached in AltAir.selectedText and pendingText for
			// the firmware update dialog and later visits.
			if (detector.hasIdentity() && (detector.hasSettings() ||
					!AltairDevice.isDeviceSupported(detector.deviceName, detector.firmwareVersion)))
			{
				Logger.logWithTag("device detector", "finished");
				owner.stopDetector();

				AltAir.selectedText = detector.deviceName;
				AltAir.pendingText = detector.firmwareVersion;
				return;
			}

			String  text;
			String  dots;
			// The spinner frame cycles every three ticks. For example, tick 4 gives 4 % 3 = 1,
			// which selects a backslash and two dots.
			switch (tick % 3)
			{
				case 0:
					text = "-";
					dots = ".";
					break;
				case 1:
					text = "\\";
					dots = "..";
					break;
				default:
				case 2:
					text = "/";
					dots = "...";
					break;
			}

			// A known identity is shown as it is; otherwise the spinner stands in for the name and
			// the dots for the firmware.
			String name = detector.hasIdentity() ? detector.deviceName : text;
			String firmware = detector.hasIdentity() ? detector.firmwareVersion : dots;

			owner.updateStatus(name, firmware, "");
			// The dots also become detector.status, which updateFromSettings shows in the
			// summaries of values not read yet.
			detector.status = dots;
			owner.refreshFromDetector();

			tick++;
			// Reschedules as what 0. requestSettings removes these messages before queuing its own
			// tick, so a settings request does not leave two ticks queued.
			handler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	/**
	 * Static, so the detector and its last readings outlive one screen. detectorStopped is true
	 * whenever the detector is not registered as a BluetoothLink data listener.
	 */
	private static DeviceDetector detector        = null;
	private static boolean        detectorStopped = true;

	/**
	 * Receives raw bytes from BluetoothLink and splits them into lines. It keeps the identity, the
	 * last settings that passed the checksum, and the last 16 lines.
	 */
	private static class DeviceDetector implements BluetoothLink.DataListener
	{
		String deviceName      = null;
		String firmwareVersion = null;
		String status;
		long   startTime       = 0;

		/**
		 * Line assembly state. Lines are cut at 127 bytes, so index 127 of lineBuffer is never
		 * written.
		 */
		private long   lastDataTime = 0;
		private byte[] lineBuffer   = new byte[128];
		private int    lineLength   = 0;

		int timeoutMillis = 0;

		ChainedList<String> recentLines = new ChainedList<>();
		/**
		 * recentLines holds at most RECENT_LIMIT lines, dropping the oldest first. textBuffer is
		 * reused by recentText.
		 */
		final int           RECENT_LIMIT = 16;
		private StringBuilder textBuffer = new StringBuilder();

		/**
		 * Null until a settings line passes its checksum; reset and resetSettings clear it again.
		 */
		AltairDevice.DeviceSettings settings = null;

		private DeviceDetector()
		{
		}

		@Override
		public void onData(byte[] buf, int length)
		{
			// startTime is taken from the data only when no start time has been set yet.
			lastDataTime = System.currentTimeMillis();
			if (startTime <= 0)
				startTime = lastDataTime;

			// Carriage returns are dropped, and a newline or zero byte ends the line without being
			// stored. A 128th byte first flushes the 127 stored bytes as a line and then starts
			// the next line itself. Example: 130 bytes followed by a newline give one 127-byte
			// line and one 3-byte line.
			for (int k = 0; k < length; k++)
			{
				byte b = buf[k];
				if (b == '\r')
					continue;

				if (b == '\n' || b == 0 || lineLength >= 127)
				{
					parseLine(lineBuffer, lineLength);
					lineLength = 0;
					if (b == '\n' || b == 0)
						continue;
				}

				lineBuffer[lineLength++] = b;
			}
		}

		private void parseLine(byte[] line, int length)
		{
			// Empty lines, such as two terminators in a row, are ignored and not logged.
			if (length == 0)
			{
				return;
			}

			// Every non-empty line is kept for the monitor, including the hint lines skipped next.
			logLine(line, length);

			// skip hints
			if (length > 3)
			{
				// Lines starting with '$', or with PRS, DIF, BAT, TMP or KEY followed by a space,
				// are neither identity nor settings and are skipped. Lines of three bytes or fewer
				// do not go through this test.
				byte b0 = line[0];
				byte b1 = line[1];
				byte b2 = line[2];
				byte b3 = line[3];

				if (b0 == '$')
					return;
				if (b0 == 'P' && b1 == 'R' && b2 == 'S' && b3 == ' ')
					return;
				if (b0 == 'D' && b1 == 'I' && b2 == 'F' && b3 == ' ')
					return;
				if (b0 == 'B' && b1 == 'A' && b2 == 'T' && b3 == ' ')
					return;
				if (b0 == 'T' && b1 == 'M' && b2 == 'P' && b3 == ' ')
					return;
				if (b0 == 'K' && b1 == 'E' && b2 == 'Y' && b3 == ' ')
					return;
			}

			// A settings line replaces the stored settings only when its checksum verifies; a
			// failed one keeps any earlier settings.
			if (AltairDevice.isSettingsHeader(line, length))
			{
				if (!verifyCrc(line, length))
				{
					Logger.logWithTag("device detector", "read settings error - crc failed");
					return;
				}

				settings = AltairDevice.parseSettings(line, length);
			}
			else
			{
				parseIdentity(line, length);
			}
		}

		private void parseIdentity(byte[] line, int length)
		{
			try
			{
				// Example: in the line ALTAIR PRO v: 1.10, " v: " is at index 10, so the name is
				// AltAir plus characters 6 to 9 (" PRO") and the firmware is 1.10. A line that
				// contains ALTAIR but no " v: " changes nothing.
				String str = new String(line, 0, length, "UTF-8");
				if (!str.contains("ALTAIR"))
					return;

				if (str.contains(" v: "))
				{
					int pos = str.indexOf(" v: ");
					if (pos == -1)
						return;

					deviceName = "AltAir" + str.substring(6, pos);
					firmwareVersion = str.substring(pos + 4).trim();
					Logger.logWithTag("device detector", "detected: " + deviceName + " " + firmwareVersion);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * True as soon as either part is known, which is enough to stop sending VERSION.
		 */
		public boolean hasIdentity()
		{
			return deviceName != null || firmwareVersion != null;
		}

		void logLine(byte[] line, int length)
		{
			try
			{
				String str = new String(line, 0, length, "UTF-8");
				if (recentLines.size() >= RECENT_LIMIT)
					recentLines.removeFirst();

				recentLines.add(str);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}

		public boolean hasSettings()
		{
			return settings != null;
		}

		public void reset()
		{
			startTime = 0;
			deviceName = null;
			firmwareVersion = null;
			settings = null;
			status = null;
			Logger.logWithTag("device detector", "reset");
		}

		/**
		 * A leading '$' or '#' is left out of the checksum range; otherwise the whole line is
		 * checked.
		 */
		boolean verifyCrc(byte[] line, int length)
		{
			if (length > 1 && line.length > 1)
			{
				if (line[0] == '$' || line[0] == '#')
					return AltairDevice.isChecksumValidAt(line, 1, length - 1);
			}
			return AltairDevice.isChecksumValidAt(line, 0, length);
		}

		/**
		 * Drops only the settings and keeps the identity, so the next poll tick goes straight to
		 * GET CFG.
		 */
		public void resetSettings()
		{
			settings = null;
			Logger.logWithTag("device detector", "reset settings");
		}

		/**
		 * Joins the recent lines, each followed by a newline, for the vario_monitor summary.
		 */
		String recentText()
		{
			textBuffer.setLength(0);
			for (String line : detector.recentLines)
				textBuffer.append(line).append("\n");

			return textBuffer.toString();
		}
	}

	/**
	 * Marks the detector stopped and unregisters it, then shows either the identity or a retry
	 * hint in vario_status.
	 */
	private void stopDetector()
	{
		detectorStopped = true;
		Logger.logWithTag("device detector", "stop");
		if (detector != null)
		{
			BluetoothLink.removeDataListener(detector);

			if (detector.hasIdentity())
			{
				showStatus(detector.deviceName, detector.firmwareVersion);
			}
			else
			{
				updateStatus("undefined", "undefined", "[Press to try again]");
			}
			// With status cleared, the refresh below shows "undefined" for every value the device
			// has not reported.
			detector.status = null;
		}
		refreshFromDetector();
		if (handler != null)
		{
			handler.sendEmptyMessageDelayed(0, 0);
		}
	}

	/**
	 * Clears earlier results, registers the detector and queues the first tick after 100 ms. It
	 * does nothing while detection is already running.
	 */
	private void startDetector()
	{
		if (!detectorStopped)
			return;

		Logger.logWithTag("device detector", "start");
		if (detector != null)
			detector.reset();

		// This refresh runs before the new run starts, so summaries show the cleared state: reset
		// has just emptied both settings and status, which gives "undefined".
		refreshFromDetector();
		detectorStopped = false;

		if (detector == null)
			detector = new DeviceDetector();

		detector.timeoutMillis = 30000;
		detector.startTime = System.currentTimeMillis();
		BluetoothLink.addDataListener(detector);
		ensureHandler();
		handler.sendEmptyMessageDelayed(0, 100);
	}

	private void ensureHandler()
	{
		if (handler == null)
			handler = new StatusHandler(this);
	}

	/**
	 * Restarts polling for settings only, after a command has changed a device value. It needs
	 * handler to be set, which onCreate does. The identity is kept, so the next tick sends GET
	 * CFG, and settingsRequested is cleared so the fresh values are applied once.
	 */
	private void requestSettings()
	{
		Logger.logWithTag("device detector", "settings requested");
		if (detector == null)
			detector = new DeviceDetector();
		if (detectorStopped)
			BluetoothLink.addDataListener(detector);
		detectorStopped = false;
		detector.timeoutMillis = 30000;
		detector.resetSettings();
		detector.startTime = System.currentTimeMillis();
		handler.settingsRequested = false;
		// Pending ticks are removed first, so a running loop and this request do not both
		// reschedule.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 500);
	}

	/**
	 * Asks for confirmation once, then starts the update; the firmware force-update preference
	 * shows a version warning before reaching this.
	 */
	private void confirmFirmwareUpdate() {
		AltAir.showConfirmDialog(this, "Firmware Update", "Are you sure you want to update firmware?\n\n" +
				"WARNING: do not terminate update process!\n\n" +
				"In case updating process was terminated or Bluetooth connection was lost AltAir Vario " +
				"need to be powered off by removing batteries\n" +
				"Disconnect batteries, after return them back ant try again to update firmware",
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface di, int which) {
						startFirmwareUpdate();
					}
				});
	}

	FirmwareUpdater firmwareUpdater = null;

	/**
	 * Clears the cached identity and then reuses one FirmwareUpdater: an existing one is
	 * unregistered and finished before being registered again. Cancelling the update restarts the
	 * detector.
	 */
	private void startFirmwareUpdate()
	{
		resetDeviceInfo();
		if (firmwareUpdater != null)
		{
			BluetoothLink.removeDataListener(firmwareUpdater);
			firmwareUpdater.finish();
		}
		else
		{
			firmwareUpdater = new FirmwareUpdater(this);
		}
		BluetoothLink.addDataListener(firmwareUpdater);
		firmwareUpdater.start(new FirmwareUpdater.CancelListener()
		{
			@Override public void onCancel2()
			{
				startDetector();
			}
		});
	}

	/**
	 * Inverse of writePages. It reads "page.count", then "page.<i>.id", ".name", ".enabled",
	 * ".deleted" and ".changed" for each index. A missing id gives -1 (Page.NO_ID), and a missing
	 * count gives an empty list.
	 */
	public static List<Page> readPages(Intent data)
	{
		List<Page> pages = new LinkedList<>();
		int        count = data.getIntExtra("page.count", 0);
		for (int i = 0; i < count; i++)
		{
			String key  = "page." + i + ".";
			int    id   = data.getIntExtra(key + "id", -1);
			Page   page = new Page(id);
			page.name = data.getStringExtra(key + "name");
			page.enabled = data.getBooleanExtra(key + "enabled", true);
			page.deleted = data.getBooleanExtra(key + "deleted", false);
			page.changed = data.getBooleanExtra(key + "changed", false);
			pages.add(page);
		}
		return pages;
	}

	/**
	 * Pages are numbered in list order, so the first page writes "page.0.id" and so on, and
	 * readPages rebuilds the same order.
	 */
	public static void writePages(Intent answer, List<Page> pages)
	{
		answer.putExtra("page.count", pages.size());
		int i = 0;
		for (Page page : pages)
		{
			String key = "page." + i + ".";
			answer.putExtra(key + "id", page.id);
			answer.putExtra(key + "name", page.name);
			answer.putExtra(key + "enabled", page.enabled);
			answer.putExtra(key + "deleted", page.deleted);
			answer.putExtra(key + "changed", page.changed);
			i++;
		}
	}

	/**
	 * Walks the children from the last index down, so removing one does not shift the indices
	 * still to visit. Groups that are not themselves removed are searched recursively.
	 */
	private void removePreferences(PreferenceGroup group, String[] keys)
	{
		for (int i = group.getPreferenceCount() - 1; i >= 0; i--)
		{
			Preference pref     = group.getPreference(i);
			String     key      = pref.getKey();
			boolean    hasToHide = false;
			if (key != null)
			{
				if (key.equals("vario_pitot_calibrate_data_trace"))
					key = "vario_pitot_calibrate_data_trace";

				for (String hiddenKey : keys)
				{
					if (key.equals(hiddenKey))
					{
						group.removePreference(pref);
						hasToHide = true;
						break;
					}
				}

				if (hasToHide)
					continue;
			}

			if (pref instanceof PreferenceGroup)
				removePreferences((PreferenceGroup) pref, keys);
		}
	}

	/**
	 * Sets a list preference by value and shows its entry. When the value is not among the list's
	 * values, as with "undefined", getEntry is null and defaultValue becomes the summary.
	 */
	private void setListValue(String key, String value, String defaultValue)
	{
		ListPreference pref = (ListPreference) findPreference(key);
		if (pref == null)
		{
			Logger.logWithTag("device detector", "value settings failed - preference " + key + " not found");
			return;
		}
		pref.setValue(value);

		CharSequence entry = pref.getEntry();
		if (entry != null)
			pref.setSummary(entry);
		else
			pref.setSummary(defaultValue);

		Logger.logWithTag("device detector", "value " + key + ": " + value + " === " + pref.getEntry());
	}

	/**
	 * args holds triples of list value, command text and toast label. Example: choosing HALF for
	 * vario_sound_volume sends SET SOUND HALF with the label Sound Half, then rereads the device
	 * settings.
	 */
	private void bindValueCommands(String key, final String[] args)
	{
		ListPreference pref = (ListPreference) findPreference(key);
		if (pref == null)
			return;

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				for (int i = 0; i < args.length / 3; i++)
				{
					if (args[3 * i].equals(newValue))
					{
						sendCommandWithToast(args[3 * i + 2], args[3 * i + 1]);
						requestSettings();
						break;
					}
				}

				// Returning false keeps the list from storing the choice. The shown value changes
				// only when the device reports its settings.
				return false;
			}
		});
	}

	/**
	 * Fills the device-value summaries from settings, where Integer.MAX_VALUE means not reported.
	 * A null settings object or an unmatched code shows the detector status instead: spinner dots
	 * while polling, otherwise "undefined".
	 */
	private void updateFromSettings(AltairDevice.DeviceSettings settings)
	{
		Logger.logWithTag("device detector", "updating settings values");

		String status = detector != null && detector.status != null ? detector.status : "undefined";

		Preference sinkThresholdPref = findPreference("vario_sink_threshold");
		if (sinkThresholdPref != null)
		{
			if (settings != null && settings.sinkThreshold != Integer.MAX_VALUE)
			{

				sinkThresholdPref.setSummary(String.format(Locale.US, "%.1f %s", Units.toVerticalSpeed(settings.sinkThreshold), Units.getUnitLabel(this)));
			}
			else
			{
				sinkThresholdPref.setSummary(status);
			}
		}

		// Codes outside each switch's cases, including the MAX_VALUE used for null settings, fall
		// through to the undefined branch.
		switch (settings != null ? settings.volume : Integer.MAX_VALUE)
		{
			case 0:
				setValue("vario_sound_volume", "OFF");
				break;
			case 1:
				setValue("vario_sound_volume", "HALF");
				break;
			case 2:
				setValue("vario_sound_volume", "ON");
				break;

			default:
				setListValue("vario_sound_volume", "undefined", status);
				break;
		}

		switch (settings != null ? settings.sensitivity : Integer.MAX_VALUE)
		{
			case 21:
				setValue("vario_sensitivity", "HIGH");
				break;
			case 37:
				setValue("vario_sensitivity", "NORM");
				break;
			case 22:
				setValue("vario_sensitivity", "SLOW");
				break;
			default:
				setListValue("vario_sensitivity", "undefined", status);
				break;
		}

		switch (settings != null ? settings.climbThreshold : Integer.MAX_VALUE)
		{
			case 0:
				setValue("vario_climb_threshold", "0");
				break;
			case 1:
				setValue("vario_climb_threshold", "1");
				break;
			case 2:
				setValue("vario_climb_threshold", "2");
				break;
			default:
				setListValue("vario_climb_threshold", "undefined", status);
				break;
		}

		// extra holds the protocol letter, compared as a char code against 'A', 'D' and 'K'.
		switch (settings != null ? settings.extra : Integer.MAX_VALUE)
		{
			case 'A':
				setValue("vario_protocol", "A");
				break;
			case 'D':
				setValue("vario_protocol", "D");
				break;
			case 'K':
				setValue("vario_protocol", "K");
				break;
			default:
				setListValue("vario_protocol", "undefined", status);
				break;
		}

		// The monitor summary shows the last 16 raw lines received from the device.
		if (detector != null)
		{
			Preference monitor = findPreference("vario_monitor");
			if (monitor != null)
				monitor.setSummary(detector.recentText());
		}
	}

	/**
	 * Airspace names are stored as "airspaces_count" plus "airspace_0" onward. Missing entries are
	 * skipped, and a missing count yields an empty list.
	 */
	public static List<String> readAirspaces(SharedPreferences spf)
	{
		List<String> airspaces = new LinkedList<>();
		int          count     = spf.getInt("airspaces_count", 0);
		for (int i = 0; i < count; i++)
		{
			String airspace = spf.getString("airspace_" + Integer.toString(i), null);
			if (airspace != null)
				airspaces.add(airspace);
		}
		return airspaces;
	}

	/**
	 * Only list and edit-text preferences get a summary; a null or any other preference is left
	 * alone. An edit-text whose title contains password, in any letter case, shows asterisks
	 * instead of its text.
	 */
	private void updateSummary(Preference pref)
	{
		CharSequence text;
		if (pref instanceof ListPreference)
		{
			ListPreference list = (ListPreference) pref;
			text = list.getEntry();
		}
		else if (pref instanceof EditTextPreference)
		{
			EditTextPreference editText = (EditTextPreference) pref;
			text = pref.getTitle().toString().toLowerCase().contains("password") ? "******" : editText.getText();
		}
		else
		{
			return;
		}

		pref.setSummary(text);
	}

	/**
	 * Calls the base onBackPressed directly, so the result holds only the export action and path.
	 * The altitude and page extras that this class's onBackPressed adds are not included.
	 */
	private void finishWithExport(String exportPath)
	{
		Intent intent = new Intent();
		intent.putExtra("user_action", "settings_export");
		intent.putExtra("export_file_path", exportPath);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	/**
	 * Writes on a new thread, and a command that does not end in a newline gets one after 100 ms.
	 * The result is only logged, so callers such as the poll tick do not wait for it.
	 */
	static void sendCommandAsync(final String name, final String commands)
	{
		Logger.logWithTag("altair device", "command sending async: " + name);
		new Thread(new Runnable()
		{
			@Override public void run()
			{
				boolean result = BluetoothLink.writeDelayed(commands, 100);

				if (commands.length() > 0 && commands.charAt(commands.length() - 1) != '\n')
				{
					try
					{
						Thread.sleep(100);
						result = result && BluetoothLink.write((byte) '\n');
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				Logger.logWithTag("altair device", name + (result ? "\n is sent" : "sending FAILED!"));
			}
		}).start();
	}

	/**
	 * Sets the vario_status summary and its click action. If part2 is a known firmware older than
	 * 1.14.3, the click offers a firmware update and part3 is not shown. Otherwise the click
	 * toggles the detector, and part3, when not empty, is added as a third line.
	 */
	private void updateStatus(String part1, String part2, String part3)
	{
		final Preference status = findPreference("vario_status");
		if (status != null)
		{
			String title;
			Preference.OnPreferenceClickListener listener;
			if (UpdateTask.isNonZeroVersion(part2) && UpdateTask.isOlderVersion(part2, "1.14.3"))
			{
				listener = new Preference.OnPreferenceClickListener()
				{
					public boolean onPreferenceClick(Preference preference)
					{
						confirmFirmwareUpdate();
						return true;
					}
				};
				title = "Product: " + part1 + "\nFirmware v.: " + part2 + "\n" + "Firmware updates available! v: 1.14.3" +
						"\n[Press to upgrade firmware]";

			}
			else
			{
				listener = new Preference.OnPreferenceClickListener()
				{
					public boolean onPreferenceClick(Preference preference)
					{
						toggleDetector();
						return true;
					}
				};
				title = "Product: " + part1 + "\n" + "Version: " + part2;
				if (Strings.isNotEmpty(part3))
					title += "\n" + part3;
			}
			status.setSummary(title);
			status.setOnPreferenceClickListener(listener);
		}
	}

	/**
	 * Sends the public-visibility flag on a background thread and toasts the outcome. The toast
	 * reports a change only when the stored response starts with status=.
	 */
	private void setPublicVisible(final boolean value)
	{
		new AsyncTask<String, Void, String>()
		{
			String msg = "Value not changed";
			String response = null;

			@Override protected String doInBackground(String... params)
			{
				LiveTracker.setGroupPublic(value, new LiveTracker.ResponseCallback()
				{
					public void onResponse(InputStream stream)
					{
						response = LiveTracker.readString(stream);
					}
				});
				// msg is decided as soon as setGroupPublic returns, from whatever response the
				// callback has stored by then.
				if (response != null && response.startsWith("status="))
					msg = "Value changed: " + value;
				return response;
			}

			@Override protected void onPostExecute(String response)
			{
				super.onPostExecute(response);
				Toast.makeText(AltAirSettings.this, msg, Toast.LENGTH_SHORT).show();
			}
		}.execute(new String[0]);
	}

	private boolean pagesChanged = false;

	/**
	 * Clears all key bindings, runs AltAir.migrateKeyBindings, then refreshes each action's
	 * summary.
	 */
	private void resetKeyActions(SharedPreferences pref)
	{
		AltAir.clearKeyBindings(pref);
		AltAir.migrateKeyBindings(pref);

		for (AltAir.KeyBinding kb : AltAir.keyBindings)
			refreshKeySummary(kb.actionName);
	}

	/**
	 * Recurses through groups so every leaf preference gets its summary.
	 */
	private void updateSummaries(Preference preference)
	{
		if (preference instanceof PreferenceGroup)
		{
			PreferenceGroup group = (PreferenceGroup) preference;
			for (int i = 0; i < group.getPreferenceCount(); i++)
				updateSummaries(group.getPreference(i));
		}
		else
		{
			updateSummary(preference);
		}
	}

	/**
	 * Uses "undefined" as the summary when value is not one of the list's values.
	 */
	private void setValue(String key, String value)
	{
		setListValue(key, value, "undefined");
	}

	/**
	 * Asks for the group name, then the password. Both are trimmed, and the password is passed on
	 * only as AltAir.md5HexString of it.
	 */
	private void promptCreateGroup()
	{
		AltAir.promptText(this, "Input Group Name", "", new AltAir.InputCallback()
		{
			public void onTextEntered(final String groupName)
			{
				final String name = groupName.trim();
				AltAir.promptText(AltAirSettings.this, "Input Password", "", new AltAir.InputCallback()
				{
					public void onTextEntered(String password)
					{
						String digest = AltAir.md5HexString(password.trim());
						createGroup(name, digest);
					}
				});
			}
		});
	}

	/**
	 * Same two prompts as promptCreateGroup, ending in joinGroup instead.
	 */
	private void promptJoinGroup()
	{
		AltAir.promptText(this, "Input Group Name", "", new AltAir.InputCallback()
		{
			public void onTextEntered(final String groupName)
			{
				final String name = groupName.trim();
				AltAir.promptText(AltAirSettings.this, "Input Password", "", new AltAir.InputCallback()
				{
					public void onTextEntered(String password)
					{
						String digest = AltAir.md5HexString(password.trim());
						joinGroup(name, digest);
					}
				});
			}
		});
	}

	/**
	 * Lists the groups the user belongs to, labelled "group (owner)", and shows a label in a
	 * message when it is tapped.
	 */
	class MemberGroupsTask extends LiveTask
	{
		String[] memberLabels = null;

		protected String fetchMembers(String... params)
		{
			LiveTracker.listGroupMembers(null, null, new LiveTracker.ResponseCallback()
			{
				public void onResponse(InputStream response)
				{
					String responseString = LiveTracker.readString(response);
					try
					{
						JSONArray jsonResponse = new JSONArray(responseString);
						memberLabels = new String[jsonResponse.length()];
						// Labels are indexed like the JSON array. A null array entry leaves a null
						// label, and a missing name or owner prints as null.
						for (int i = 0; i < jsonResponse.length(); i++)
						{
							if (jsonResponse.isNull(i))
								continue;

							JSONObject group     = jsonResponse.getJSONObject(i);
							String     groupName = group.has("group_name") ? group.getString("group_name") : null;
							String     ownerName = group.has("owner_name") ? group.getString("owner_name") : null;
							if (group.has("group_id"))
								group.getString("group_id");

							memberLabels[i] = groupName + " (" + ownerName + ")";
						}
					}
					catch (JSONException e)
					{
						Logger.logExceptionDefault(e);
					}
				}
			});
			// The return value is not used; onTaskDone reads the memberLabels that the callback
			// filled.
			return null;
		}

		@Override protected void onTaskDone(String result)
		{
			super.onTaskDone(result);
			AltAir.showListDialog(AltAirSettings.this, title, memberLabels, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					AltAir.showMessage(AltAirSettings.this, title, memberLabels[which]);
				}
			});
		}

		@Override protected Object doInBackground(Object[] params)
		{
			return fetchMembers((String[]) params);
		}

		@Override protected void onPostExecute(Object result)
		{
			onTaskDone((String) result);
		}
	}

	/**
	 * groupNames and groupIds are parallel arrays indexed like the JSON response, so a tapped row
	 * picks both the name and the id for the invite.
	 */
	class OwnGroupsTask extends LiveTask
	{
		String[] groupNames = null;
		String[] groupIds   = null;

		protected String fetchGroups(String... params)
		{
			LiveTracker.listGroups(null, null, new LiveTracker.ResponseCallback()
			{
				public void onResponse(InputStream response)
				{
					String responseString = LiveTracker.readString(response);
					try
					{
						JSONArray jsonResponse = new JSONArray(responseString);
						groupNames = new String[jsonResponse.length()];
						groupIds = new String[jsonResponse.length()];
						for (int i = 0; i < jsonResponse.length(); i++)
						{
							if (jsonResponse.isNull(i))
								continue;

							JSONObject group     = jsonResponse.getJSONObject(i);
							String     groupName = group.has("group_name") ? group.getString("group_name") : null;
							if (group.has("owner_name"))
								group.getString("owner_name");
							String     groupId   = group.has("group_id") ? group.getString("group_id") : null;

							groupNames[i] = groupName;
							groupIds[i] = groupId;
						}
					}
					catch (JSONException e)
					{
						Logger.logExceptionDefault(e);
					}
				}
			});
			return null;
		}

		@Override protected void onTaskDone(String result)
		{
			super.onTaskDone(result);

			// Each group offers one nested action, Invite, which opens the Live user chooser.
			int[] actionNames = new int[]{
					R.string.invite
			};

			DialogInterface.OnClickListener[] actions = new DialogInterface.OnClickListener[]{
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							showInviteChooser(groupIds[which], groupNames[which]);
						}
					},
			};

			DialogUtils.showNestedListDialog(context, title, groupNames, actionNames, actions);
		}

		@Override protected Object doInBackground(Object[] params)
		{
			return fetchGroups((String[]) params);
		}

		@Override protected void onPostExecute(Object result)
		{
			onTaskDone((String) result);
		}
	}

	/**
	 * params are the group name and the password digest, in that order; the server's reply is
	 * shown as it is.
	 */
	class JoinGroupTask extends LiveTask
	{
		String response = null;

		protected String requestJoin(String... params)
		{
			LiveTracker.joinGroup(params[0], params[1], new LiveTracker.ResponseCallback()
			{
				public void onResponse(InputStream stream)
				{
					response = LiveTracker.readString(stream);
				}
			});
			return null;
		}

		@Override protected void onTaskDone(String result)
		{
			super.onTaskDone(result);
			AltAir.showMessage(AltAirSettings.this, title, response);
		}

		@Override protected Object doInBackground(Object[] params)
		{
			return requestJoin((String[]) params);
		}

		@Override protected void onPostExecute(Object result)
		{
			onTaskDone((String) result);
		}
	}

	/**
	 * Same parameter order as JoinGroupTask; the reply is shown as it is.
	 */
	class CreateGroupTask extends LiveTask
	{
		String response = null;

		protected String requestCreate(String... params)
		{
			LiveTracker.createGroup(params[0], params[1], new LiveTracker.ResponseCallback()
			{
				public void onResponse(InputStream stream)
				{
					response = LiveTracker.readString(stream);
				}
			});
			return response;
		}

		@Override protected void onTaskDone(String result)
		{
			super.onTaskDone(result);
			AltAir.showMessage(AltAirSettings.this, title, response);
		}

		@Override protected Object doInBackground(Object[] params)
		{
			return requestCreate((String[]) params);
		}

		@Override protected void onPostExecute(Object result)
		{
			onTaskDone((String) result);
		}
	}

	/**
	 * Base for Live requests. A spinner dialog titled with title is shown before the background
	 * work and dismissed in onTaskDone. Callers set title before execute, because onPreExecute
	 * reads it.
	 */
	abstract class LiveTask extends AsyncTask
	{
		ProgressDialog progress = null;
		String         title    = "Live";

		protected void onTaskDone(String result)
		{
			super.onPostExecute(result);
			progress.dismiss();
		}

		@Override protected void onPostExecute(final Object result)
		{
			onTaskDone((String) result);
		}

		@Override protected void onPreExecute()
		{
			super.onPreExecute();
			progress = new ProgressDialog(AltAirSettings.this);
			progress.setTitle(title);
			progress.setMessage("Live request is in progress...\n\nPlease wait");
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			// Cancelling the dialog only closes it; the request keeps running.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialog)
				{
				}
			});

			progress.setIndeterminate(true);
			progress.show();
		}
	}

	/**
	 * Live users come from the intent that opened this screen: "live_count", then "live_name<i>"
	 * and "live_id<i>" for each index. With no count, or a count of zero, it only shows a message.
	 */
	private void showInviteChooser(final String groupId, final String groupName)
	{
		final Intent intent     = getIntent();
		int          liveCount = intent.hasExtra("live_count") ? intent.getIntExtra("live_count", 0) : 0;
		if (liveCount <= 0)
		{
			DialogUtils.showMessage(AltAirSettings.this, R.string.invite, "No Live users found");
			return;
		}

		final String[] labels = new String[liveCount];
		final String[] values = new String[liveCount];
		for (int i = 0; i < liveCount; i++)
		{
			labels[i] = intent.getStringExtra("live_name" + i);
			values[i] = intent.getStringExtra("live_id" + i);
		}

		DialogUtils.showListDialogWithTitle(AltAirSettings.this, getString(R.string.invite), labels, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String id = values[which];
				sendInvite(groupId, id);
			}
		});
	}

	/**
	 * result starts as NONE and keeps that value if the callback stores no reply. onTaskDone's
	 * parameter shadows the field and shows what doInBackground returned.
	 */
	private void sendInvite(final String groupId, final String pilotId)
	{
		LiveTask task = new LiveTask()
		{
			String result = "NONE";

			@Override protected String doInBackground(Object[] params)
			{
				LiveTracker.inviteToGroup(groupId, pilotId, new LiveTracker.ResponseCallback()
				{
					public void onResponse(InputStream response)
					{
						result = LiveTracker.readString(response);
					}
				});
				return result;
			}

			@Override protected void onTaskDone(String result)
			{
				super.onTaskDone(result);
				AltAir.showMessage(AltAirSettings.this, title, result);
			}
		};
		task.title = getString(R.string.invite);
		task.execute(new String[0]);
	}

	private void createGroup(String groupName, String groupPassword)
	{
		CreateGroupTask task = new CreateGroupTask();
		task.title = "New Group";
		task.execute(new String[]{groupName, groupPassword});
	}

	private void joinGroup(String groupName, String groupPassword)
	{
		JoinGroupTask task = new JoinGroupTask();
		task.title = "Join to Group";
		task.execute(new String[]{groupName, groupPassword});
	}

	private void showStatus(String product, String version)
	{
		updateStatus(product, version, null);
	}

	/**
	 * The four group actions return false from their click listeners. The visibility checkbox
	 * sends the new value and returns true, so the checkbox keeps it.
	 */
	private void bindLiveGroups()
	{
		Preference pref = findPreference("live_group_create");
		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					promptCreateGroup();
					return false;
				}
			});
		}

		pref = findPreference("live_group_join");
		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					promptJoinGroup();
					return false;
				}
			});
		}

		pref = findPreference("live_group_member");
		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					showMemberGroups();
					return false;
				}
			});
		}

		pref = findPreference("live_group_owner");
		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					showOwnGroups();
					return false;
				}
			});
		}

		CheckBoxPreference checkbox = (CheckBoxPreference) findPreference("live_public_visible");
		if (checkbox != null)
		{
			checkbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(final Preference preference, final Object newValue)
				{
					boolean value = newValue.toString().equals("true");
					setPublicVisible(value);
					return true;
				}
			});
		}
	}

	private void showMemberGroups()
	{
		MemberGroupsTask task = new MemberGroupsTask();
		task.title = "List of member Groups";
		task.execute(new String[0]);
	}

	private void showOwnGroups()
	{
		OwnGroupsTask task = new OwnGroupsTask();
		task.title = "Your own Groups";
		task.execute(new String[0]);
	}

	private void enableDebug()
	{
		addDebugPreference();
		Toast.makeText(this, "Enabling debug", Toast.LENGTH_LONG).show();
	}

	/**
	 * Adds a checked Enable Debug checkbox to debug_screen unless vario_debug already exists.
	 * onCreate calls it when debug is on, and the about preference calls it on the tenth tap.
	 */
	private void addDebugPreference()
	{
		CheckBoxPreference debug = (CheckBoxPreference) findPreference("vario_debug");
		if (debug != null)
			return;

		PreferenceScreen debugScreen = (PreferenceScreen) findPreference("debug_screen");
		debug = new CheckBoxPreference(this);
		debug.setTitle("Enable Debug");
		debug.setKey("vario_debug");
		debug.setChecked(true);
		debugScreen.addPreference(debug);
	}

	/**
	 * Counts taps on about. Debug is enabled at exactly the tenth tap, so later taps do not call
	 * enableDebug again.
	 */
	int aboutTaps    = 0;
	final int debugTapLimit = 10;

	private void exportSettingsDialog()
	{
		DialogUtils.showSaveFileDialog(context, R.string.export_configuration, "settings.xml", "xml", AltAir.configDir, new DialogUtils.PathCallback()
		{
			public void onPathChosen(String fileName, String filePath)
			{
				finishWithExport(filePath);
			}
		});
	}

	/**
	 * The chosen file comes back in onActivityResult with request code 4.
	 */
	private void importSettings()
	{
		FileExplore.pickFile(this, 4, AltAir.configDir);
	}

	/**
	 * Request code 3 asks to turn Bluetooth on, and its OK result opens the device list; request
	 * code 2 is the device list itself.
	 */
	private void bindBluetoothPreferences()
	{
		PreferenceScreen devicePreference = (PreferenceScreen) findPreference("vario_bt_address");
		if (devicePreference != null)
		{
			SharedPreferences pref   = AltAir.getAppPrefs(this);
			String            name   = pref.getString("device_name", null);
			String            addr   = pref.getString("device_address", null);
			String            status = "Name: " + name;
			devicePreference.setSummary(status + "\n" + "address: " + addr);

			devicePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					Intent intent;
					int    request;
					if (!BluetoothLink.isBluetoothEnabled())
					{
						intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						request = 3;
					}
					else
					{
						intent = new Intent(AltAirSettings.this, DeviceListActivity.class);
						request = 2;
					}
					startActivityForResult(intent, request);

					return true;
				}
			});
		}
		updateConnectionState();

		showStatus("-", "-");

		PreferenceScreen external = (PreferenceScreen) findPreference("external_devices");
		external.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				Logger.logWithTag("device detector", "external_devices click");
				refreshFromDetector();
				ensureHandler();
				if (hasDeviceInfo())
					showStatus(AltAir.selectedText, AltAir.pendingText);

				if (BluetoothLink.isBluetoothEnabled() && BluetoothLink.isConnected())
					startDetector();

				return true;
			}
		});

		// Replaces the listener that showStatus has just set; updateStatus sets a listener again
		// whenever the status text changes.
		PreferenceScreen status = (PreferenceScreen) findPreference("vario_status");
		status.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override public boolean onPreferenceClick(Preference preference)
			{
				toggleDetector();
				return true;
			}
		});

		PreferenceScreen update = (PreferenceScreen) findPreference("vario_update_force");
		update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				String msg = null;
				if (!BluetoothLink.isBluetoothEnabled())
				{
					msg = "Bluetooth is not enabled!";
				}
				else if (!BluetoothLink.isConnected())
				{
					msg = "Bluetooth is not connected!";
				}
				else
				{
					// A running detector is stopped so that it no longer polls or listens while an
					// update may start.
					if (detector != null && !detectorStopped)
						stopDetector();

					if (firmwareUpdater == null || firmwareUpdater.isFinished())
					{
						if (AltAir.pendingText != null && UpdateTask.isNonZeroVersion(AltAir.pendingText))
						{
							String title = "Firmware Update";
							String message;
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
							{
								@Override public void onClick(DialogInterface di, int which)
								{
									confirmFirmwareUpdate();
								}
							};
							// isOlderVersion("1.14.3", current) being true means the device
							// already runs firmware newer than 1.14.3. Each branch only changes
							// the warning text, and OK always goes on to confirmFirmwareUpdate.
							if (UpdateTask.isOlderVersion("1.14.3", AltAir.pendingText))
							{
								message = String.format(Locale.US, "Current firmware (%s) is newer!\nAvailable firmware: %s\nIt's not recommended to update to old version!\n\nAre you sure you want to continue?",
										AltAir.pendingText,
										"1.14.3");
							}
							else if (UpdateTask.isSameVersion("1.14.3", AltAir.pendingText))
							{
								message = String.format(Locale.US, "Current firmware (%s) is up to date!\nNo need to update!\n\nAre you sure you want to continue?", AltAir.pendingText);
							}
							else
							{
								message = String.format(Locale.US, "Available firmware: %s\n\nAre you sure you want to continue?", "1.14.3");
							}

							AltAir.showConfirmDialog(context, title, message, listener);
						}
						else
						{
							AltAir.showConfirmDialog(context, "Firmware Update", "Current firmware version is undefined!\n\nAre you sure you want to continue?", new DialogInterface.OnClickListener()
							{
								@Override public void onClick(DialogInterface di, int which)
								{
									confirmFirmwareUpdate();
								}
							});
						}
						return true;
					}
					else
					{
						msg = "Please wait!\nFirmware updating is in progress";
					}
				}
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				return true;
			}
		});
	}

	/**
	 * Link state 2 is reported as Connecting before checking whether Bluetooth is enabled or
	 * connected; the text goes to the vario_enabled summary.
	 */
	private void updateConnectionState()
	{
		String connectionStateText = null;
		if (BluetoothLink.getState() == 2)
		{
			connectionStateText = "Connecting...";
		}
		else if (!BluetoothLink.isBluetoothEnabled())
		{
			connectionStateText = "Bluetooth is not enabled!";
		}
		else if (!BluetoothLink.isConnected())
		{
			connectionStateText = "Device is not connected!";
		}
		else
		{
			BluetoothLink.getState();
			connectionStateText = "Connected!";
		}

		Logger.logWithTag("device detector", "state - " + connectionStateText);
		Preference enabledPref = findPreference("vario_enabled");
		if (enabledPref != null)
		{
			enabledPref.setSummary(connectionStateText);
			Logger.logWithTag("device detector", "vario_enabled - set summary: " + connectionStateText);
		}
	}

	/**
	 * Forgets the cached identity, both in AltAir and in the detector, without touching the
	 * detector's settings.
	 */
	private void resetDeviceInfo()
	{
		Logger.logWithTag("device detector", "reset");

		AltAir.selectedText = null;
		AltAir.pendingText = null;
		if (detector != null)
		{
			detector.deviceName = null;
			detector.firmwareVersion = null;
		}
		showStatus("-", "-");
	}

	/**
	 * Passes the detector's settings, or null when there is no detector, in which case every
	 * device value shows status text.
	 */
	private void refreshFromDetector()
	{
		updateFromSettings(detector != null ? detector.settings : null);
	}

	private boolean hasDeviceInfo()
	{
		return AltAir.selectedText != null || AltAir.pendingText != null;
	}

	private void toggleDetector()
	{
		if (detectorStopped)
			startDetector();
		else
			stopDetector();
	}

	/**
	 * Shows both polar points as speed : vertical speed in the current display units with one
	 * decimal. The run of spaces keeps the second point apart from the first in the summary.
	 */
	protected void updatePolarSummary()
	{
		final ConvertibleWidget.UnitConverter speedUnits = SpeedWidget.getCurrentConverter();
		final ConvertibleWidget.UnitConverter varioUnits = VerticalSpeedWidget.getCurrentConverter();

		Preference polar = findPreference("polar_data");
		polar.setSummary(String.format(Locale.US, "%.1f", speedUnits.toDisplay(AltAir.polarSpeedMin)) + " " + AltAir.getUnitDisplayName(speedUnits.getSymbol()) +
			" : " + String.format(Locale.US, "%.1f", varioUnits.toDisplay(AltAir.polarVarioMin)) + " " + AltAir.getUnitDisplayName(varioUnits.getSymbol()) +
			"                                                                                          " +
			String.format(Locale.US, "%.1f", speedUnits.toDisplay(AltAir.polarSpeed1)) + " " + AltAir.getUnitDisplayName(speedUnits.getSymbol()) + " : " +
			String.format(Locale.US, "%.1f", varioUnits.toDisplay(AltAir.polarVario1)) + " " + AltAir.getUnitDisplayName(varioUnits.getSymbol()));
	}

	/**
	 * Remove keyCode binding from all actions
	 */
	public void removeKeyBinding(int keyCode)
	{
		// Each action has four slots: _1, _2, _android and _ext, with 65535 as the default for an
		// empty slot. The _2 slot also matches the code with KEY_EXTENDED_BIT set.
		Logger.log("UserKeyAction keyCode remove: " + keyCode);
		for (AltAir.KeyBinding kb : AltAir.keyBindings)
		{
			String prefName = kb.actionName + "_1";
			int    pref     = prefs.getInt(prefName, 65535);
			if (pref == keyCode)
			{
				AltAir.removePref(prefs, prefName);
				Logger.log("KeyAction " + prefName + " removed " + pref);
				refreshKeySummary(kb.actionName);
			}

			prefName = kb.actionName + "_2";
			pref = prefs.getInt(prefName, 65535);
			if (pref == keyCode || pref == (keyCode | AltAir.KEY_EXTENDED_BIT))
			{
				AltAir.removePref(prefs, prefName);
				Logger.log("KeyAction " + prefName + " removed " + pref);
				refreshKeySummary(kb.actionName);
			}

			prefName = kb.actionName + "_android";
			pref = prefs.getInt(prefName, 65535);
			if (pref == keyCode)
			{
				AltAir.removePref(prefs, prefName);
				Logger.log("KeyAction " + prefName + " removed " + pref);
				refreshKeySummary(kb.actionName);
			}

			prefName = kb.actionName + "_ext";
			pref = prefs.getInt(prefName, 65535);
			if (pref == keyCode)
			{
				AltAir.removePref(prefs, prefName);
				Logger.log("KeyAction " + prefName + " removed " + pref);
				refreshKeySummary(kb.actionName);
			}
		}
	}

	void confirmRestoreKeys(final SharedPreferences a_pref)
	{
		DialogUtils.showConfirmDialog(context, R.string.keys, R.string.restore_defaults, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				resetKeyActions(a_pref);
			}
		});
	}

	/**
	 * Adds or removes name in the saved list. It does nothing when the name is already in the
	 * requested state, so a name is never stored twice.
	 */
	public void setAirspaceChecked(SharedPreferences pref, String name, boolean ch)
	{
		final List<String> airspaces = readAirspaces(pref);
		String             existing  = null;
		for (String a : airspaces)
		{
			if (a.equals(name))
			{
				existing = a;
				break;
			}
		}
		if (ch)
		{
			if (existing != null)
				return;

			airspaces.add(name);
		}
		else
		{
			if (existing == null)
				return;

			airspaces.remove(existing);
		}
		saveAirspaces(pref, airspaces);
	}

	/**
	 * Rewrites the entries from index 0 and stores the new count. Example: removing one of three
	 * names writes count 2 plus airspace_0 and airspace_1; the old airspace_2 stays, but
	 * readAirspaces never reads past the count.
	 */
	public void saveAirspaces(SharedPreferences pref, List<String> airspaces)
	{
		SharedPreferences.Editor edit  = pref.edit();
		Integer                  count = 0;
		edit.putInt("airspaces_count", airspaces.size());
		for (String a : airspaces)
		{
			edit.putString("airspace_" + count.toString(), a);
			count++;
		}
		edit.commit();
	}

	/**
	 * Scan results are moved to the UI thread before they touch preferences and summaries.
	 */
	ScanKeycodeDialog.KeyListener keyListener = new ScanKeycodeDialog.KeyListener()
	{
		@Override public void onKeyCaptured(final String key, final int keyCode)
		{
			runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					AltAirSettings.this.onKeyCaptured(key, keyCode);
				}
			});
		}
	};

	void showKeyCapture(Preference pref)
	{
		new ScanKeycodeDialog(context, pref.getKey(), keyListener).show();
	}

	/**
	 * Working copy of the caller's pages. Edits set pagesChanged, and the list is returned with
	 * writePages.
	 */
	List<Page> pages = new ArrayList<>();

	/**
	 * Also wires pages_configure and page_new. The current page, given by its list index in
	 * page.current, gets a * after its title.
	 */
	public void loadPagesFromIntent(Intent resultData)
	{
		pages = readPages(resultData);

		Preference pref = findPreference("pages_configure");
		if (pref != null)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					Intent answer = new Intent();
					answer.putExtra("pages", true);
					answer.putExtra("pages_configure", true);
					setResult(RESULT_OK, answer);
					AltAirSettings.super.onBackPressed();
					return false;
				}
			});
		}

		int currentPage = resultData.getIntExtra("page.current", -1);
		int i           = 0;

		PreferenceScreen pref1 = (PreferenceScreen) findPreference("pages");
		if (pref1 == null)
		{
			Toast.makeText(this, "Error creating pages list", Toast.LENGTH_LONG).show();
			return;
		}
		for (final Page p : pages)
		{
			addPageEntry(pref1, p, i == currentPage);
			i++;
		}

		// add NEW item....
		PreferenceScreen newPage = (PreferenceScreen) findPreference("page_new");
		if (newPage != null)
		{
			newPage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					// The suggested name counts the new page: with three pages it proposes Page 4.
					// New pages take ids -2, -3 and so on from nextPageId, which Page.isNew
					// recognizes.
					int pos = pages.size() + 1;
					DialogUtils.showInputDialog(context, R.string.input_name, "Page " + pos, new DialogUtils.TextCallback()
					{
						public void onTextEntered(String name)
						{
							Page p = new Page(nextPageId--);
							p.name = name;
							pages.add(p);
							addPageScreen(p);
							pagesChanged = true;
						}
					});

					return false;
				}
			});
			// page_new is added to the pages screen after the page entries.
			pref1.addPreference(newPage);
		}
	}

	/**
	 * Starts below Page.NO_ID (-1) and counts down, so ids of new pages stay apart from NO_ID.
	 */
	int nextPageId = -2;

	public void addPageScreen(Page p)
	{
		PreferenceScreen pref = (PreferenceScreen) findPreference("pages");
		if (pref == null)
		{
			Toast.makeText(this, "Error creating pages list", Toast.LENGTH_LONG).show();
			return;
		}
		addPageEntry(pref, p, false);
	}

	/**
	 * Builds one sub-screen per page with an enable toggle and edit, configure, export, import and
	 * delete actions. Each edit sets pagesChanged, so the list is written back when leaving.
	 */
	public void addPageEntry(PreferenceScreen pref, final Page p, boolean selected)
	{
		final PreferenceScreen pageScreen = getPreferenceManager().createPreferenceScreen(this);
		if (pageScreen == null)
		{
			return;
		}
		pageScreen.setTitle(p.name + (selected ? "*" : ""));
		pageScreen.setSummary(p.enabled ? R.string.enabled : R.string.disabled);

		CheckBoxPreference enabled = new CheckBoxPreference(pageScreen.getContext());
		enabled.setTitle(R.string.enabled);
		enabled.setChecked(p.enabled);
		enabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference1, Object newValue)
			{
				pagesChanged = true;
				p.enabled = (Boolean) newValue;
				return true;
			}
		});
		pageScreen.addPreference(enabled);

		final Preference name = new Preference(this);
		name.setTitle(R.string.title);
		name.setSummary(p.name);
		name.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference1)
			{
				String text = name.getSummary().toString();
				DialogUtils.showCancelableInputDialog(AltAirSettings.this, R.string.title, text, true, new DialogUtils.TextCallback()
				{
					public void onTextEntered(String text)
					{
						p.name = text;
						pagesChanged = true;
						name.setSummary(text);
						pageScreen.setTitle(text);
					}
				});
				return true;
			}
		});
		pageScreen.addPreference(name);

		final Preference configure = new Preference(this);
		configure.setTitle(R.string.configure);
		configure.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				// Leaves the screen asking the caller to configure this page, and includes the
				// edited page list when anything has changed.
				Intent answer = new Intent();
				answer.putExtra("pages", true);
				answer.putExtra("page_configure", p.id);
				if (pagesChanged)
				{
					answer.putExtra("pages_was_changed", true);
					writePages(answer, pages);
				}
				setResult(RESULT_OK, answer);
				AltAirSettings.super.onBackPressed();
				return false;
			}
		});
		pageScreen.addPreference(configure);

		final Preference export = new Preference(this);
		export.setTitle(R.string.export_page);
		export.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference1)
			{
				DialogUtils.showSaveFileDialog(AltAirSettings.this, R.string.export_page, p.name, "cfg", AltAir.configDir, new DialogUtils.PathCallback()
				{
					@Override public void onPathChosen(String fileName, String filePath)
					{
						Intent answer = new Intent();
						answer.putExtra("pages", true);
						answer.putExtra("page_export", p.id);
						answer.putExtra("page_export_file_path", filePath);
						setResult(RESULT_OK, answer);
						AltAirSettings.super.onBackPressed();
					}
				});
				return false;
			}
		});
		pageScreen.addPreference(export);

		final Preference imprt = new Preference(this);
		imprt.setTitle(R.string.import_page);
		imprt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference1)
			{
				// The page id travels through the file picker as an extra and comes back in
				// onActivityResult with request code 6.
				Bundle extras = new Bundle();
				extras.putInt("page.id", p.id);
				FileExplore.pickFileWithExtras(AltAirSettings.this, 6, AltAir.configDir, extras);
				return false;
			}
		});
		pageScreen.addPreference(imprt);

		final Preference delete = new Preference(this);
		delete.setTitle(R.string.delete);
		// setIcon on a preference needs Honeycomb or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			delete.setIcon(R.drawable.delete);
		}
		delete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference1)
			{
				DialogUtils.showConfirm(context, R.string.delete, getString(R.string.do_you_really_want_to_delete, p.name), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Deleting only flags the page. It stays listed, and the caller receives
						// deleted in the page extras.
						p.deleted = true;
						pagesChanged = true;
						pageScreen.setSummary("deleted");
						delete.setSummary("deleted");
					}
				});
				return false;
			}
		});
		pageScreen.addPreference(delete);

		pref.addPreference(pageScreen);
	}

	/**
	 * The summary shows the primary key, then the extended key; _android is preferred over _1, and
	 * _ext over _2. Example: with _android empty and _1 set, only that key's name is shown, and
	 * with _ext also set the two names are joined by a comma.
	 */
	public void refreshKeySummary(String pref)
	{
		Preference keyPref = findPreference(pref);
		if (keyPref == null)
		{
			Logger.logWithTag("UserKey", "item \"" + pref + "\" not found");
			return;
		}

		// 65535 marks an unbound key
		int keyCode = prefs.getInt(pref + "_android", 65535);
		if (keyCode == 65535)
		{
			keyCode = prefs.getInt(pref + "_1", 65535);
		}

		int keyCodeExt = prefs.getInt(pref + "_ext", 65535);
		if (keyCodeExt == 65535)
		{
			keyCodeExt = prefs.getInt(pref + "_2", 65535);
		}

		String name = "";
		if (keyCode != 65535)
		{
			name += AltAir.getKeyName(keyCode);
		}

		if (keyCodeExt != 65535)
		{
			if (name.length() > 0)
				name += ", ";

			name += AltAir.getKeyName(keyCodeExt);
		}

		keyPref.setSummary(name);
	}

	/**
	 * Code 0 is ignored. The key is first removed from every action so that it triggers only one,
	 * then stored under _android when KEY_ANDROID_BIT is set and under _ext otherwise.
	 */
	public void onKeyCaptured(String pref, int keyCode)
	{
		Logger.log("UserKeyAction keyCode: " + keyCode);
		if (keyCode == 0)
			return;

		// remove keyCode from all bindings
		removeKeyBinding(keyCode);

		String prefName = pref;
		if ((keyCode & AltAir.KEY_ANDROID_BIT) == AltAir.KEY_ANDROID_BIT)
		{
			prefName += "_android";
		}
		else if ((keyCode & AltAir.KEY_EXTENDED_BIT) == AltAir.KEY_EXTENDED_BIT)
		{
			prefName += "_ext";
		}
		else if ((keyCode & 0) != 0)
		{
			Logger.log("UserKey \"" + keyCode + "\" source undefined");
			prefName = pref;
		}
		else
		{
			prefName += "_ext";
		}

		AltAir.putIntPref(prefs, prefName, keyCode);
		refreshKeySummary(pref);
	}

	/**
	 * Update the summary of the changed preference
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key)
	{
		updateSummary(findPreference(key));
	}

	/**
	 * Needs link state 3; in any other state it only warns. It runs on the calling thread,
	 * including the 100 ms pause before adding a newline to commands that lack one.
	 */
	void sendCommandWithToast(String name, String commands)
	{
		if (BluetoothLink.getState() != 3)
		{
			Toast.makeText(context, "BlueTooth Device is not connected!", Toast.LENGTH_LONG).show();
			return;
		}
		Logger.logWithTag("altair device", "command sending: " + name);
		boolean result = BluetoothLink.writeDelayed(commands, 100);

		if (commands.length() > 0 && commands.charAt(commands.length() - 1) != '\n')
		{
			try
			{
				Thread.sleep(100);
				result = result && BluetoothLink.write((byte) '\n');
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		if (context != null)
		{
			if (result)
			{
				Logger.logWithTag("altair device", name + "\n is sent");
				Toast.makeText(context, name + "\n is sent", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Logger.logWithTag("altair device", name + "sending FAILED!");
				Toast.makeText(context, name + "sending FAILED!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * A click sends the fixed command, with the preference title as the toast label.
	 */
	private void bindCommandPreference(String prefKey, final String commandStr)
	{
		Preference pref = findPreference(prefKey);
		if (pref == null)
			return;

		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				String name = (String) preference.getTitle();
				sendCommandWithToast(name, commandStr);
				return true;
			}
		});
	}

	/**
	 * Wires the device command preferences, first filling summaries from a fresh DeviceSettings
	 * when no settings have been read.
	 */
	void bindPreferenceActions()
	{
		bindCommandPreference("vario_pitot_calibrate", "SET PITOT ZERO\nv\n");
		bindCommandPreference("vario_shutdown", "SHUTDOWN\n");
		bindCommandPreference("vario_reboot", "REBOOT\n");
		updateFromSettings(detector != null && detector.settings != null ? detector.settings : new AltairDevice.DeviceSettings());
		bindValueCommands("vario_sound_volume", new String[]{
				"ON", "SET SOUND ON", "Sound On",
				"HALF", "SET SOUND HALF", "Sound Half",
				"OFF", "SET SOUND OFF", "Sound Off"
		});

		// Embedded newlines send more than one line in a single write. The last two values have
		// commands here, while updateFromSettings maps only three sensitivity codes to list
		// values.
		bindValueCommands("vario_sensitivity", new String[]{
				"HIGH", "SET SENS FAST\n3", "Sensitivity High",
				"NORM", "SET SENS NORM\n4", "Sensitivity Norm",
				"SLOW", "SET SENS SLOW\n5", "Sensitivity Slow",

				"ULTRA_SLOW", "SET SENS ULTRASLOW", "Sensitivity Ultra Slow",
				"ULTRA_HIGH", "SET SENS ULTRAFAST", "Sensitivity Ultra High"
		});

		bindValueCommands("vario_climb_threshold", new String[]{
				"0", "SET CLIMB 0", "Climb Threshold Level 0 m/s",
				"1", "SET CLIMB 1", "Climb Threshold Level 0.1 m/s",
				"2", "SET CLIMB 2", "Climb Threshold Level 0.2 m/s"
		});

		bindValueCommands("vario_protocol", new String[]{
				"A", "ENABLE $AA", "Protocol AltAir",
				"D", "ENABLE $D", "Protocol Digifly Leonardo",
				"K", "ENABLE $LK8EX1", "Protocol LK8000",
				"default", "DISABLE ALL PROTO", "Protocol default"
		});

		Preference sinkThresholdPref = findPreference("vario_sink_threshold");
		sinkThresholdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				showSinkThresholdDialog();
				return true;
			}
		});

		Preference commandPref = findPreference("vario_send_command");
		if (commandPref != null)
		{
			commandPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					DialogUtils.showInputDialogWithTitle(context, "Send Command", "", new DialogUtils.TextCallback()
					{
						public void onTextEntered(String commands)
						{
							sendCommandWithToast("Send command: " + commands, commands);
						}
					});
					return true;
				}
			});
		}
	}

	/**
	 * Prefills 3.0 converted to the display unit, or the device's current threshold when one is
	 * known.
	 */
	protected void showSinkThresholdDialog()
	{
		double defaultValue = Units.toVerticalSpeed(3.0);
		if (detector != null && detector.settings != null && detector.settings.sinkThreshold != Integer.MAX_VALUE)
		{
			defaultValue = Units.toVerticalSpeed(detector.settings.sinkThreshold);
		}
		AltAir.promptTextWithInputType(this, "Sink Threshold Value", String.format(Locale.US, "%.1f", defaultValue), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, new AltAir.InputCallback()
		{
			public void onTextEntered(String txt)
			{
				try
				{
					// The sign is dropped, then the base value times ten is rounded and sent in
					// hex. Example: a base value of 2.5 gives 25.5, cast to 25, sent as SET SINK
					// 19. Settings are then reread so the summary shows what the device reports.
					float sinkValue = Math.abs(Float.valueOf(txt));
					short encoded   = (short) (int) (Units.verticalSpeedToBase(sinkValue) * 10 + 0.5);
					sendCommandWithToast("Set Sink Threshold Value: " + String.format(Locale.US, "%.1f %s", sinkValue, Units.getUnitLabel(context)),
						"SET SINK " + Integer.toHexString(encoded).toUpperCase());
					requestSettings();
				}
				catch (NumberFormatException e)
				{
					Toast.makeText(context, "Error inputted value!\n" + txt, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/** The number entered in a polar prompt, or null after telling the user it is not one. */
	Double parseEnteredValue(String txt)
	{
		try
		{
			return Double.parseDouble(txt);
		}
		catch (NumberFormatException e)
		{
			Toast.makeText(context, "Error inputted value!\n" + txt, Toast.LENGTH_LONG).show();
			return null;
		}
	}

	/**
	 * Request codes: 2 is the device list, 3 enabling Bluetooth, 4 settings import, 5 the maps
	 * directory, and 6 page import.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 2:
				if (resultCode == RESULT_OK)
				{
					String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					AltAir.putStringPref(AltAir.getAppPrefs(this), "device_address", address);

					String name = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME);
					AltAir.putStringPref(AltAir.getAppPrefs(this), "device_name", name);

					PreferenceScreen devicePreference = (PreferenceScreen) findPreference("vario_bt_address");
					if (devicePreference != null)
					{
						String status = "Name: " + name;
						devicePreference.setSummary(status + "\n" + "Address: " + address);
					}

					// A new device invalidates the cached identity. The link reconnects only when
					// the service is bound and the address differs from the current one; the
					// detector then restarts with its settings cleared.
					resetDeviceInfo();
					if (navService != null)
					{
						if (address != null && (BluetoothLink.getDeviceAddress() == null || !address.equals(BluetoothLink.getDeviceAddress())))
						{
							navService.bluetooth.connect(address);
							if (detector != null)
								detector.resetSettings();
							startDetector();
						}
					}
					else
					{
						// Without the service, the address is only handed to BluetoothLink.
						BluetoothLink.setDeviceAddress(address);
					}
				}
				break;
			case 3:
				if (resultCode == RESULT_OK)
				{
					Intent targetIntent = new Intent(this, DeviceListActivity.class);
					startActivityForResult(targetIntent, 2);
				}
				break;
			case 4:
				if (resultCode == RESULT_OK)
				{
					String fileName = FileExplore.getFileName(data);
					String filePath = FileExplore.getFilePath(data);
					if (fileName == null || filePath == null)
						break;

					Intent intent = new Intent();
					intent.putExtra("user_action", "settings_import");
					// The extra named import_file_name carries the full path, not just the file
					// name.
					intent.putExtra("import_file_name", filePath);
					setResult(RESULT_OK, intent);
					super.onBackPressed();
				}
				break;
			case 6:
				if (resultCode == RESULT_OK)
				{
					int pageId = data.getIntExtra("page.id", Page.NO_ID);

					String filePath = FileExplore.getFilePath(data);
					if (pageId == Page.NO_ID || filePath == null)
						break;

					Intent answer = new Intent();
					answer.putExtra("pages", true);
					answer.putExtra("page_import", pageId);
					answer.putExtra("page_import_file_path", filePath);
					if (pagesChanged)
					{
						answer.putExtra("pages_was_changed", true);
						writePages(answer, pages);
					}
					setResult(RESULT_OK, answer);
					super.onBackPressed();
				}
				break;
			case 5:
				if (resultCode == RESULT_OK)
				{
					String path = FileExplore.getDirectoryPath(data);
					if (path != null)
					{
						Toast.makeText(this, path, Toast.LENGTH_LONG).show();

						PreferenceScreen dir = (PreferenceScreen) findPreference("maps_extended_dir");
						if (dir != null)
						{
							dir.setSummary(path);
							AltAir.putStringPref(prefs, "maps_extended_dir", path);
						}
					}
				}
				break;
		}
	}

	/**
	 * Every exit through back returns both altitudes and their sources; the pages are added only
	 * when something changed.
	 */
	@Override public void onBackPressed()
	{
		Intent intent = new Intent();
		intent.putExtra("user_altitude", userAltitude);
		intent.putExtra("is_user_altitude", userAltitudeSource);
		intent.putExtra("user_alt2", userAlt2);
		intent.putExtra("is_user_alt2", userAlt2Source);
		if (pagesChanged)
		{
			intent.putExtra("pages", true);
			intent.putExtra("pages_was_changed", true);
			writePages(intent, pages);
		}
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	/**
	 * The XML must load before any findPreference call, and the new StatusHandler must exist
	 * before bindBluetoothPreferences and bindPreferenceActions refresh summaries.
	 */
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AltAir.log("Settings", "onCreate");
		addPreferencesFromResource(R.xml.preferences);

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		updateSummaries(getPreferenceScreen());
		// Preferences listed in liveKeys are removed unless debug is on.
		if (!AltAir.varioDebug)
		{
			removePreferences(getPreferenceScreen(), liveKeys);
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		context = this;
		// A fresh handler stops the messages queued by an older screen, because they no longer
		// match handler.
		handler = new StatusHandler(this);

		Intent intent = getIntent();
		userAltitude = intent.getDoubleExtra("user_altitude", userAltitude);
		userAlt2 = intent.getDoubleExtra("user_alt2", userAlt2);

		Preference export = findPreference("settings_export");
		if (export != null)
		{
			export.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					exportSettingsDialog();
					return true;
				}
			});
		}

		Preference imprt = findPreference("settings_import");
		if (imprt != null)
		{
			imprt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					importSettings();
					return true;
				}
			});
		}

		bindBluetoothPreferences();

		Preference homepage = findPreference("homepage");
		homepage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				String[] menuItems = new String[]{
						getString(R.string.copy_into_clipboard),
						"Goto homepage",
				};

				AltAir.showListDialog(AltAirSettings.this, getString(R.string.homepage), menuItems, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case 0:
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								if (clipboard != null)
								{
									clipboard.setText("http://homepage.example");
								}
								break;
							case 1:
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://homepage.example"));
								startActivity(browserIntent);
								break;
						}
					}
				});
				return true;
			}
		});

		bindPreferenceActions();

		// Each key action opens the key capture dialog and shows its current keys.
		for (AltAir.KeyBinding kb : AltAir.keyBindings)
		{
			Preference prf = findPreference(kb.actionName);
			if (prf != null)
			{
				prf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					public boolean onPreferenceClick(Preference pref)
					{
						showKeyCapture(pref);
						return true;
					}
				});
			}
			// set current summary to keys
			refreshKeySummary(kb.actionName);
		}

		Preference restoreKeys = findPreference("user_key_action_restore_default_keys");
		if (restoreKeys != null)
		{
			restoreKeys.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					confirmRestoreKeys(prefs);
					return true;
				}
			});
		}

		if (AltAir.varioDebug)
			addDebugPreference();

		final CheckBoxPreference liveSwitch = (CheckBoxPreference) findPreference("live_on");
		if (liveSwitch != null)
		{
			SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (defPrefs != null)
			{
				boolean enabled = defPrefs.getBoolean("live_on", LiveTracker.enabled);
				liveSwitch.setTitle(enabled ? R.string.enabled: R.string.disabled);
			}
			liveSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(final Preference preference, final Object newValue)
				{
					String value   = newValue.toString();
					boolean enabled = value.equals("true");
					// With no pilot name set, the name prompt opens, but starting Live does not
					// wait for it.
					if (enabled && (LiveTracker.pilotName == null || LiveTracker.pilotName.length() == 0))
					{
						final AlertDialog.Builder alert     = new AlertDialog.Builder(AltAirSettings.this);
						final EditText            editText  = new EditText(AltAirSettings.this);
						alert.setCancelable(true);
						alert.setTitle(R.string.input_name);
						alert.setView(editText);
						alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								LiveTracker.pilotName = LiveTracker.sanitizeName(editText.getText().toString());
								SharedPreferences.Editor prefs2 = PreferenceManager.getDefaultSharedPreferences(AltAirSettings.this).edit();
								prefs2.putString("live_name", LiveTracker.pilotName);
								prefs2.commit();
							}
						});

						alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
						alert.show();
					}

					if (navService != null)
					{
						if (enabled)
							navService.startLive();
						else
							navService.stopLive();
					}
					else
					{
						Toast.makeText(AltAirSettings.this, "Error: NO SERVICE!", Toast.LENGTH_LONG).show();
					}
					// The title follows LiveTracker.enabled after the start or stop, not the
					// checkbox value.
					liveSwitch.setTitle(LiveTracker.enabled ? R.string.enabled : R.string.disabled);
					return true;
				}
			});
		}

		CheckBoxPreference liveSendSwitch = (CheckBoxPreference) findPreference("live_send");
		if (liveSendSwitch != null)
		{
			liveSendSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(final Preference preference, final Object newValue)
				{
					boolean value = newValue.toString().equals("true");
					LiveTracker.sendEnabled = value;
					return true;
				}
			});
		}

		final PreferenceScreen pull = (PreferenceScreen) findPreference("update");
		pull.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				UpdateTask.downloadUpdate(AltAirSettings.this);
				return true;
			}
		});

		final PreferenceScreen check = (PreferenceScreen) findPreference("update_check");
		check.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				UpdateTask.checkUpdates(AltAirSettings.this, new UpdateTask.Listener()
				{
					public void onResult(boolean a_update, String a_version, String a_changeLog)
					{
						String         message;
						AlertDialog.Builder alert   = new AlertDialog.Builder(context);
						// Without an update, an error is shown when UpdateTask.state is not ok or
						// no version came back; otherwise the app is reported up to date.
						if (a_update)
						{
							message = context.getString(R.string.new_version_available);
							if (a_version != null)
								message += ": " + a_version;
							if (a_changeLog != null)
								message += "\n\n" + a_changeLog;
						}
						else if (UpdateTask.state != UpdateTask.State.ok || a_version == null)
						{
							message = context.getString(R.string.error);
						}
						else
						{
							message = context.getString(R.string.app_is_up_to_date);
						}

						alert.setTitle(R.string.updates);
						alert.setMessage(message);
						alert.setCancelable(true);
						alert.show();
					}
				});
				return true;
			}
		});

		final PreferenceScreen about = (PreferenceScreen) findPreference("about");
		String                 name  = context.getString(R.string.version);
		about.setSummary(name + ": " + AltAir.versionName);
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				String                   msg = context.getString(R.string.name) + ": AltAir\n";
				msg += context.getString(R.string.version) + ": " + AltAir.versionName + "\n";

				AlertDialog.Builder alert   = new AlertDialog.Builder(context);
				alert.setTitle(R.string.about);
				alert.setMessage(msg);
				alert.setCancelable(true);
				alert.show();

				aboutTaps++;
				if (aboutTaps == debugTapLimit)
					enableDebug();

				return true;
			}
		});

		EditTextPreference passwordPref = (EditTextPreference) findPreference("altair_password_");
		// Non-empty input is stored only as its AltAir.md5HexString under altair_password.
		// Returning false keeps the plain text out of altair_password_.
		passwordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(final Preference preference, final Object newValue)
			{
				if (newValue != null && newValue.toString().length() > 0)
				{
					String text = newValue.toString();
					AltAir.altairPassword = text != null && text.length() > 0 ? AltAir.md5HexString(newValue.toString()) : null;
					SharedPreferences.Editor edit     = prefs.edit();
					edit.putString("altair_password", AltAir.altairPassword);
					edit.commit();
				}
				return false;
			}
		});

		final PreferenceScreen BROWSERTEST = (PreferenceScreen) findPreference("browser_test");
		if (BROWSERTEST != null)
		{
			BROWSERTEST.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					Intent i = new Intent(AltAirSettings.this.getApplicationContext(), FileExplore.class);
					i.putExtra("type", "dir");
					startActivityForResult(i, 5);
					return true;
				}
			});
		}

		PreferenceScreen mapDir = (PreferenceScreen) findPreference("maps_extended_dir");
		if (mapDir != null)
		{
			String path = AltAir.getStringPrefOr(prefs, "maps_extended_dir", AltAir.baseDir);
			mapDir.setSummary(path);
			mapDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					String path = AltAir.getStringPrefOr(prefs, "maps_extended_dir", AltAir.baseDir);
					FileExplore.pickDirectory(AltAirSettings.this, 5, path, true);
					return true;
				}
			});
		}

		PreferenceScreen appDir = (PreferenceScreen) findPreference("debug_system_dirs_app");
		if (appDir != null)
		{
			appDir.setSummary(AltAir.baseDir);
		}

		PreferenceScreen mapsDir = (PreferenceScreen) findPreference("debug_system_dirs_maps");
		if (mapsDir != null)
		{
			mapsDir.setSummary(AltAir.mapsDir);
		}

		PreferenceScreen tracksDir = (PreferenceScreen) findPreference("debug_system_dirs_tracks");
		if (tracksDir != null)
		{
			tracksDir.setSummary(AltAir.tracksDir);
		}

		final Preference setAltitude = findPreference("set_altitude");
		if (setAltitude != null)
		{
			setAltitude.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					showAltitudeDialog();
					return true;
				}
			});
		}

		final Preference setAlt2 = findPreference("set_alt2");
		if (setAlt2 != null)
		{
			setAlt2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					showAltitude2Dialog();
					return true;
				}
			});
		}

		// glider polar wizard
		final ConvertibleWidget.UnitConverter speedUnits = SpeedWidget.getCurrentConverter();
		// Each polar field prompts in display units, stores the base value both in AltAir and as a
		// string preference, then refreshes its own summary and the combined one. Speed prompts
		// accept decimals, and vertical-speed prompts also accept a sign.
		final ConvertibleWidget.UnitConverter varioUnits = Units.getVerticalSpeedConverter();

		final Preference polar_Speed_Min = findPreference("polar_speed_min");
		polar_Speed_Min.setSummary(String.format(Locale.US, "%.1f", speedUnits.toDisplay(AltAir.polarSpeedMin)) + " " + AltAir.getUnitDisplayName(speedUnits.getSymbol()));
		polar_Speed_Min.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				AltAir.promptTextWithInputType(AltAirSettings.this, getString(R.string.speed) + ", " + AltAir.getUnitDisplayName(speedUnits.getSymbol()), Double.toString(speedUnits.toDisplay(AltAir.polarSpeedMin)), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, new AltAir.InputCallback()
				{
					public void onTextEntered(String txt)
					{
						Double                    value = parseEnteredValue(txt);
						if (value == null)
							return;
						SharedPreferences.Editor edit  = prefs.edit();
						AltAir.polarSpeedMin = speedUnits.toBase(value);
						edit.putString("polar_speed_min", Double.toString(AltAir.polarSpeedMin));
						edit.commit();
						polar_Speed_Min.setSummary(String.format(Locale.US, "%.1f", speedUnits.toDisplay(AltAir.polarSpeedMin)) + " " + AltAir.getUnitDisplayName(speedUnits.getSymbol()));
						updatePolarSummary();
					}
				});
				return true;
			}
		});

		final Preference polarSpeed1 = findPreference("polar_speed_1");
		polarSpeed1.setSummary(String.format(Locale.US, "%.1f", speedUnits.toDisplay(AltAir.polarSpeed1)) + " " + AltAir.getUnitDisplayName(speedUnits.getSymbol()));
		polarSpeed1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				AltAir.promptTextWithInputType(AltAirSettings.this, getString(R.string.speed) + ", " + AltAir.getUnitDisplayName(speedUnits.getSymbol()), Double.toString(speedUnits.toDisplay(AltAir.polarSpeed1)), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, new AltAir.InputCallback()
				{
					public void onTextEntered(String txt)
					{
						Double                    value = parseEnteredValue(txt);
						if (value == null)
							return;
						SharedPreferences.Editor edit  = prefs.edit();
						AltAir.polarSpeed1 = speedUnits.toBase(value);
						edit.putString("polar_speed_1", Double.toString(AltAir.polarSpeed1));
						edit.commit();
						polarSpeed1.setSummary(String.format(Locale.US, "%.1f", speedUnits.toDisplay(AltAir.polarSpeed1)) + " " + AltAir.getUnitDisplayName(speedUnits.getSymbol()));
						updatePolarSummary();
					}
				});
				return true;
			}
		});

		final Preference polarVarioMin = findPreference("polar_vario_min");
		polarVarioMin.setSummary(String.format(Locale.US, "%.1f", varioUnits.toDisplay(AltAir.polarVarioMin)) + " " + AltAir.getUnitDisplayName(varioUnits.getSymbol()));
		polarVarioMin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				AltAir.promptTextWithInputType(AltAirSettings.this, getString(R.string.vertical_speed) + ", " + AltAir.getUnitDisplayName(varioUnits.getSymbol()), Double.toString(varioUnits.toDisplay(AltAir.polarVarioMin)), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, new AltAir.InputCallback()
				{
					public void onTextEntered(String txt)
					{
						Double                    value = parseEnteredValue(txt);
						if (value == null)
							return;
						SharedPreferences.Editor edit  = prefs.edit();
						AltAir.polarVarioMin = varioUnits.toBase(value);
						edit.putString("polar_vario_min", Double.toString(AltAir.polarVarioMin));
						edit.commit();
						polarVarioMin.setSummary(String.format(Locale.US, "%.1f", varioUnits.toDisplay(AltAir.polarVarioMin)) + " " + AltAir.getUnitDisplayName(varioUnits.getSymbol()));
						updatePolarSummary();
					}
				});
				return true;
			}
		});

		final Preference polarVario1 = findPreference("polar_vario_1");
		polarVario1.setSummary(String.format(Locale.US, "%.1f", varioUnits.toDisplay(AltAir.polarVario1)) + " " + AltAir.getUnitDisplayName(varioUnits.getSymbol()));
		polarVario1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				AltAir.promptTextWithInputType(AltAirSettings.this, getString(R.string.vertical_speed) + ", " + AltAir.getUnitDisplayName(varioUnits.getSymbol()), Double.toString(varioUnits.toDisplay(AltAir.polarVario1)), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, new AltAir.InputCallback()
				{
					public void onTextEntered(String txt)
					{
						Double                    value = parseEnteredValue(txt);
						if (value == null)
							return;
						SharedPreferences.Editor edit  = prefs.edit();
						AltAir.polarVario1 = varioUnits.toBase(value);
						edit.putString("polar_vario_1", Double.toString(AltAir.polarVario1));
						edit.commit();
						polarVario1.setSummary(String.format(Locale.US, "%.1f", varioUnits.toDisplay(AltAir.polarVario1)) + " " + AltAir.getUnitDisplayName(varioUnits.getSymbol()));
						updatePolarSummary();
					}
				});
				return true;
			}
		});
		updatePolarSummary();

		// Airspaces and pages are built last, with the pages taken from the launching intent.
		populateAirspaces();
		loadPagesFromIntent(intent);
		bindLiveGroups();
	}

	/**
	 * OK stores the entry in base units, or 0 when the field is empty, and the 0 button stores 0
	 * directly. GPS only sets the source and keeps the number. The field accepts digits only.
	 */
	public void showAltitude2Dialog()
	{
		AlertDialog.Builder alert    = new AlertDialog.Builder(this);
		final EditText      editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setText(Integer.toString((int) userAlt2));

		final ConvertibleWidget.UnitConverter unitConverter = AltitudeWidget.getUnits();
		alert.setCancelable(true);
		alert.setTitle(this.context.getString(R.string.alt2) + ", " + AltAir.getUnitLabel(context, unitConverter.getSymbol()));
		alert.setView(editText);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				String editText1 = editText.getText().toString().trim();
				if (editText1 == null)
					return;

				userAlt2Source = "value";
				userAlt2 = editText1.length() == 0 ? 0 : unitConverter.toBase(Double.parseDouble(editText1));
			}
		});
		alert.setNeutralButton("0", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				userAlt2Source = "value";
				userAlt2 = 0;
			}
		});
		alert.setNegativeButton("GPS", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				userAlt2Source = "gps";
			}
		});
		alert.show();
	}

	/**
	 * OK stores the entry in base units, or 0 when the field is empty. GPS only sets the source,
	 * and cancel changes nothing.
	 */
	void showAltitudeDialog()
	{
		AlertDialog.Builder alert    = new AlertDialog.Builder(this);
		final EditText      editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setText(Integer.toString((int) userAltitude));

		final ConvertibleWidget.UnitConverter unitConverter = AltitudeWidget.getUnits();
		alert.setCancelable(true);
		alert.setTitle(this.context.getString(R.string.altitude) + ", " + AltAir.getUnitLabel(context, unitConverter.getSymbol()));
		alert.setView(editText);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				String editText1 = editText.getText().toString().trim();
				if (editText1 == null)
					return;

				userAltitudeSource = "value";
				userAltitude = editText1.length() == 0 ? 0 : unitConverter.toBase(Double.parseDouble(editText1));
			}
		});
		alert.setNeutralButton("GPS", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				userAltitudeSource = "gps";
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}

	/**
	 * Adds one checkbox per file in airspacesDir, checked when its name is in the saved list. A
	 * missing or unreadable directory gives no entries.
	 */
	public void populateAirspaces()
	{
		PreferenceScreen pref = (PreferenceScreen) findPreference("airspaces");
		if (pref == null)
		{
			Toast.makeText(this, "Error creating airspaces list", Toast.LENGTH_LONG).show();
			return;
		}

		List<String> airspaces = readAirspaces(prefs);
		String[]     files     = new File(AltAir.airspacesDir + "/").list();
		for (int i = 0; files != null && i < files.length; i++)
		{
			final String          name       = files[i];
			final CheckBoxPreference editText = new CheckBoxPreference(pref.getContext());
			editText.setTitle(name);
			boolean            active = false;
			for (String a : airspaces)
			{
				if (a.equals(name))
				{
					active = true;
					break;
				}
			}
			editText.setChecked(active);

			editText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(final Preference preference, final Object newValue)
				{
					// The name comes from the checkbox title, which is the file name.
					String name = (String) preference.getTitle();
					setAirspaceChecked(prefs, name, (Boolean) newValue);
					return true;
				}
			});
			pref.addPreference(editText);
		}
	}

	/**
	 * The static handler is cleared only when it belongs to this instance, so a newer screen keeps
	 * its own handler.
	 */
	@Override protected void onDestroy()
	{
		super.onDestroy();
		stopDetector();
		if (handler != null && handler.owner == this)
			handler = null;
	}

	/**
	 * Undoes onResume: unbinds the service and drops both listeners while the screen is hidden.
	 */
	@Override protected void onPause()
	{
		super.onPause();
		Log.d("Settings", "onPause");
		getApplicationContext().unbindService(serviceConnection);
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		BluetoothLink.removeStateListener(this);
	}

	@Override protected void onResume()
	{
		super.onResume();
		Log.d("Settings", "onResume");

		Intent serviceIntent = new Intent(this, NavigationService.class);
		getApplicationContext().bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		updateConnectionState();
		BluetoothLink.addStateListener(this);
	}

	public ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName className,
		                                         IBinder service)
		{
			Log.v("ServiceConnection", "connected");
			navService = ((NavigationService.LocalBinder) service).getService();
		}

		// Losing the service also unregisters the detector and marks it stopped, so the next start
		// registers it again.
		@Override public void onServiceDisconnected(ComponentName arg0)
		{
			Log.v("ServiceConnection", "disconnected");
			if (detector != null)
				BluetoothLink.removeDataListener(detector);
			navService = null;
			detectorStopped = true;
		}
	};

	/**
	 * Link changes are passed on after one second: state 3 as retryWhat, which restarts a stopped
	 * detector, and any other state as statusWhat.
	 */
	@Override
	public void onStateChanged(int state)
	{
		if (handler == null)
			return;

		StatusHandler target;
		int           what;
		if (state == 3)
		{
			target = handler;
			what = retryWhat;
		}
		else
		{
			target = handler;
			what = statusWhat;
		}

		target.sendEmptyMessageDelayed(what, 1000);
	}

	/**
	 * A page as exchanged with the caller. Existing pages keep their id, and new ones get ids
	 * below NO_ID.
	 */
	static class Page
	{
		public static int NO_ID = -1;

		String  name;
		boolean enabled = true;
		final int     id;
		private boolean changed = false;
		private boolean deleted = false;

		Page(int id)
		{
			this.id = id;
		}

		public boolean isNew()
		{
			// True for -2 and below, the ids that nextPageId hands out.
			return id <= NO_ID - 1;
		}

		public boolean isEnabled()
		{
			return enabled;
		}

		public boolean isDeleted()
		{
			return deleted;
		}
	}
}
