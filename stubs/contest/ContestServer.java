package contest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the flight contest server (an outside service): an HTTP server on 127.0.0.1.
 * POST /upload takes the form app.contest.XContestUploader sends (login, password, filename,
 * tracklog = the IGC text, flight[...] fields), checks the login against {@link #accounts}, reads
 * the take-off from the IGC's B records (the fix before the first leg faster than 4 m/s) and
 * resolves the take-off site by flight[takeoff] or flight[takeoff_name]. When it cannot, it answers
 * {"ok":false,"message":..,"fields":{"flight[takeoff]":{"type":"options",..}}} with its sites, the
 * nearest to the take-off first and selected; else it keeps the flight and answers
 * {"ok":true,"id":..,"url":..}. GET /flights/{id} answers the kept flight as JSON.
 */
public class ContestServer {
	static final Pattern B = Pattern.compile("B(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d{5})([NS])(\\d{3})(\\d{5})([EW])");
	static final Pattern DATE = Pattern.compile("HFDTE(?:DATE:)?(\\d\\d)(\\d\\d)(\\d\\d)");
	public final HttpServer server;
	/** login → password */
	public final Map<String, String> accounts = new ConcurrentHashMap<>();
	/** take-off site name → {lat, lon} in degrees */
	public final Map<String, double[]> sites = new ConcurrentHashMap<>();
	/** the kept flights; id n is at n - 1 */
	public final List<JSONObject> flights = new CopyOnWriteArrayList<>();

	public ContestServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/upload", exchange -> {
			try {
				Map<String, String> form = new HashMap<>();
				for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					int i = pair.indexOf('=');
					if (i > 0)
						form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
				upload(exchange, form);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
		server.createContext("/flights/", exchange -> {
			String id = exchange.getRequestURI().getPath().substring("/flights/".length());
			int n = id.matches("\\d+") ? Integer.parseInt(id) : 0;
			answer(exchange, n > 0 && n <= flights.size() ? 200 : 404, n > 0 && n <= flights.size() ? flights.get(n - 1) : new JSONObject());
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void upload(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
		String login = form.get("login");
		if (login == null || !form.getOrDefault("password", "").equals(accounts.get(login))) {
			answer(exchange, 401, new JSONObject().put("ok", false).put("message", "Wrong login or password"));
			return;
		}
		List<double[]> fixes = new ArrayList<>(); // seconds of the day, lat, lon
		Matcher m;
		for (String line : form.getOrDefault("tracklog", "").split("\r?\n"))
			if ((m = B.matcher(line)).lookingAt())
				fixes.add(new double[] {Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3)),
						(Integer.parseInt(m.group(4)) + Integer.parseInt(m.group(5)) / 60000.0) * (m.group(6).equals("S") ? -1 : 1),
						(Integer.parseInt(m.group(7)) + Integer.parseInt(m.group(8)) / 60000.0) * (m.group(9).equals("W") ? -1 : 1)});
		if (fixes.isEmpty()) {
			answer(exchange, 200, new JSONObject().put("ok", false).put("message", "No fixes in the tracklog"));
			return;
		}
		int t = 0;
		while (t + 1 < fixes.size() && metres(fixes.get(t), fixes.get(t + 1)) <= 4 * (fixes.get(t + 1)[0] - fixes.get(t)[0]))
			t++;
		double[] takeoff = fixes.get(t == fixes.size() - 1 ? 0 : t);
		String site = sites.containsKey(form.getOrDefault("flight[takeoff]", "")) ? form.get("flight[takeoff]") : null;
		for (String name : sites.keySet())
			if (site == null && name.equalsIgnoreCase(form.getOrDefault("flight[takeoff_name]", "").trim()))
				site = name;
		if (site == null) {
			List<String> names = new ArrayList<>(sites.keySet());
			names.sort((a, b) -> Double.compare(metres(takeoff, sites.get(a)), metres(takeoff, sites.get(b))));
			JSONArray options = new JSONArray();
			for (String name : names)
				options.put(new JSONObject().put("value", name).put("selected", options.length() == 0)
						.put("text", String.format("%s (%.1f km)", name, metres(takeoff, sites.get(name)) / 1000)));
			JSONObject field = new JSONObject().put("type", "options").put("name", "flight[takeoff]").put("label", "Take-off").put("options", options);
			answer(exchange, 200, new JSONObject().put("ok", false).put("message", "Unknown take-off: " + form.get("flight[takeoff_name]"))
					.put("fields", new JSONObject().put("flight[takeoff]", field)));
			return;
		}
		m = DATE.matcher(form.get("tracklog"));
		int s = (int) takeoff[0];
		JSONObject flight = new JSONObject().put("pilot", login)
				.put("file", form.get("filename")).put("takeoff", site).put("lat", takeoff[1]).put("lon", takeoff[2])
				.put("date", m.find() ? "20" + m.group(3) + "-" + m.group(2) + "-" + m.group(1) : "")
				.put("takeoff_time", String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
		for (String name : new String[] {"fai_class", "glider_name", "comment", "is_active"})
			flight.put(name, form.get("flight[" + name + "]"));
		synchronized (flights) {
			flight.put("id", String.valueOf(flights.size() + 1)).put("url", url() + "/flights/" + (flights.size() + 1));
			flights.add(flight);
		}
		answer(exchange, 200, new JSONObject().put("ok", true).put("id", flight.get("id")).put("url", flight.get("url")));
	}

	/** Distance in metres between two {.., lat, lon} ends (degrees), on a flat patch of a sphere. */
	static double metres(double[] a, double[] b) {
		double dLat = Math.toRadians(b[b.length - 2] - a[a.length - 2]);
		double dLon = Math.toRadians(b[b.length - 1] - a[a.length - 1]) * Math.cos(Math.toRadians(a[a.length - 2]));
		return 6371000 * Math.hypot(dLat, dLon);
	}

	static void answer(HttpExchange exchange, int code, JSONObject json) throws IOException {
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream o = exchange.getResponseBody()) {
			o.write(body);
		}
	}
}
