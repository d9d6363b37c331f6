package device;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Bluetooth pressure sensor device (a device is not rebuilt). Every half second it
 * sends, from a simple profile (an altitude that changes by the climb rate, turned into ISA pressure,
 * plus airspeed, temperature, battery, humidity, roll and pitch), a sentence with checksum of its
 * protocol ("$AA", "$LK8EX1" or "$D"; without one, the "PRS" and "TMP" lines) and the "BAT", "ROL"
 * and "PIT" lines (none while silent). It answers "VERSION" with an identity line and "GET CFG" with
 * a settings line from its configuration, which the "SET" and protocol commands change. The host
 * wires the two streams to a Bluetooth socket.
 */
public class SensorDevice implements Runnable {
	static final List<String> SOUND = Arrays.asList("OFF", "HALF", "ON"),
			SENSITIVITY = Arrays.asList("FAST", "NORM", "SLOW", "ULTRAFAST", "ULTRASLOW");
	static final int[] SENSITIVITY_CODES = {0x15, 0x25, 0x16, 0x14, 0x17};
	public volatile double altitude, climb, airspeed = 0, temperature = 20, battery = 4.1, humidity = 0.45, roll = 0, pitch = 0;
	public volatile boolean running = true, silent;
	/** The configuration: sound 0-2, sensitivity code, climb threshold 0-2, sink threshold in 0.1 m/s, protocol letter. */
	public volatile int volume = 2, sensitivity = 0x25, climbThreshold = 2, sinkThreshold = 20, protocol = 'A';
	final OutputStream out;
	final InputStream commands;
	final StringBuilder command = new StringBuilder();

	public SensorDevice(OutputStream out, InputStream commands, double altitude, double climb) {
		this.out = out;
		this.commands = commands;
		this.altitude = altitude;
		this.climb = climb;
	}

	public void start() {
		Thread t = new Thread(this, "sensor device");
		t.setDaemon(true);
		t.start();
	}

	/** ISA pressure in Pa at the given altitude, the inverse of the program's pressureToAltitude. */
	public static double pressureAt(double altitude) {
		return 101326 * Math.pow(1 - altitude / 44330.77, 1 / 0.1902632);
	}

	public void run() {
		try {
			for (int i = 0; running; i++) {
				while (commands.available() > 0)
					answer((char) commands.read());
				long p = Math.round(pressureAt(altitude));
				if (!silent) {
					if (protocol == 'A')
						send(String.format(Locale.US, "$AA,%d,%d,%d,%.1f,%.2f,,%d", p, Math.round(climb * 10),
								Math.round(airspeed * 3.6), temperature, battery, Math.round(humidity * 100)));
					else if (protocol == 'K')
						send(String.format(Locale.US, "$LK8EX1,%d,%d,%d,%.1f,%.2f", p, Math.round(altitude),
								Math.round(climb * 100), temperature, battery));
					else if (protocol == 'D')
						send(String.format(Locale.US, "$D,%d,%d,0,%d,%.1f", Math.round(climb * 10), p,
								Math.round(airspeed * 3.6), temperature));
					else {
						line(hex("PRS", p));
						line(hex("TMP", Math.round(temperature * 16)));
					}
					line(hex("BAT", Math.round(battery * 1000)));
					line(hex("ROL", Math.round(roll)));
					line(hex("PIT", Math.round(pitch)));
				}
				Thread.sleep(500);
				altitude += climb / 2;
			}
			out.close(); // stopped: the link reads the end of the stream at once
		} catch (Exception e) {
			running = false;
		}
	}

	/** Sends a key press of the device's key with this code. */
	public void key(int code) throws Exception {
		line(hex("KEY", code));
	}

	static String hex(String label, long value) {
		return String.format(Locale.US, "%s %s%X", label, value < 0 ? "-" : "", Math.abs(value));
	}

	void answer(char c) throws Exception {
		if (c != '\n') {
			command.append(c);
			return;
		}
		String cmd = command.toString().trim(), value = cmd.substring(cmd.lastIndexOf(' ') + 1);
		command.setLength(0);
		try {
			if (cmd.equals("VERSION"))
				line("ALTAIR Vario v: 1.14");
			else if (cmd.equals("GET CFG"))
				send(String.format(Locale.US, "#AA,10,0,0,0,0,%X,%X,%X,0,0,0,%X,0,0,0,0,0,%X,0", volume, climbThreshold,
						sinkThreshold, sensitivity, protocol));
			else if (cmd.startsWith("SET SOUND ") && SOUND.contains(value))
				volume = SOUND.indexOf(value);
			else if (cmd.startsWith("SET SENS ") && SENSITIVITY.contains(value))
				sensitivity = SENSITIVITY_CODES[SENSITIVITY.indexOf(value)];
			else if (cmd.startsWith("SET CLIMB "))
				climbThreshold = Integer.parseInt(value);
			else if (cmd.startsWith("SET SINK "))
				sinkThreshold = Integer.parseInt(value, 16);
			else if (cmd.startsWith("ENABLE $"))
				protocol = value.startsWith("$LK8") ? 'K' : value.charAt(1);
			else if (cmd.equals("DISABLE ALL PROTO"))
				protocol = 0;
		} catch (RuntimeException e) {
			// a malformed command is ignored
		}
	}

	/** Writes the sentence with "*" and the XOR of its bytes after the first. */
	void send(String sentence) throws Exception {
		int sum = 0;
		for (int i = 1; i < sentence.length(); i++)
			sum ^= sentence.charAt(i);
		line(String.format(Locale.US, "%s*%02X", sentence, sum));
	}

	/** One line at a time, from the device's thread or a key press. */
	synchronized void line(String text) throws Exception {
		out.write((text + "\r\n").getBytes());
		out.flush();
	}
}
