package device;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Stand-in for the Bluetooth pressure sensor device (a device is not rebuilt). Every half second it
 * sends a sentence with checksum, "$AA" and "$LK8EX1" in turn, from a simple profile: an altitude
 * that changes by the climb rate, turned into ISA pressure, plus fixed airspeed, temperature,
 * battery and humidity (none while silent). It answers "VERSION" with an identity line and "GET CFG" with a settings
 * line. The host wires the two streams to a Bluetooth socket.
 */
public class SensorDevice implements Runnable {
	public volatile double altitude, climb, airspeed = 0, temperature = 20, battery = 4.1, humidity = 0.45;
	public volatile boolean running = true, silent;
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
				if (!silent)
					send(i % 2 == 0
							? String.format(Locale.US, "$AA,%d,%d,%d,%.1f,%.2f,,%d", p, Math.round(climb * 10),
									Math.round(airspeed * 3.6), temperature, battery, Math.round(humidity * 100))
							: String.format(Locale.US, "$LK8EX1,%d,%d,%d,%.1f,%.2f", p, Math.round(altitude),
									Math.round(climb * 100), temperature, battery));
				Thread.sleep(500);
				altitude += climb / 2;
			}
			out.close(); // stopped: the link reads the end of the stream at once
		} catch (Exception e) {
			running = false;
		}
	}

	void answer(char c) throws Exception {
		if (c != '\n') {
			command.append(c);
			return;
		}
		String cmd = command.toString().trim();
		command.setLength(0);
		if (cmd.equals("VERSION"))
			out.write("ALTAIR Vario v: 1.14\r\n".getBytes());
		else if (cmd.equals("GET CFG"))
			send("#AA,10,0,0,0,0,5,2,-14,0,0,0,5,0,0,0,0,0,0,0");
	}

	/** Writes the sentence with "*" and the XOR of its bytes after the first. */
	void send(String sentence) throws Exception {
		int sum = 0;
		for (int i = 1; i < sentence.length(); i++)
			sum ^= sentence.charAt(i);
		out.write(String.format(Locale.US, "%s*%02X\r\n", sentence, sum).getBytes());
		out.flush();
	}
}
