package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the flights logbook's cloud server, whose host cannot be had: a small HTTP
 * server on 127.0.0.1 with one account (login and the MD5 of its password, as the app sends it)
 * answering the five endpoints CloudSync calls. It keeps the rows and tracks it is sent, per table
 * by uid with dt_mod and dt_del, and the second it stored each change; cloud_check answers the rows
 * changed since the given second, cloud_track_get the stored track. A wrong login gets HTTP 403.
 */
public class CloudServer {
	/** Tables in the order their rows are answered, referenced rows first. */
	static final String[] TABLES = {"vendor", "glider_type", "glider", "start", "event", "start_mode", "flight_mode", "task_type", "flight", "track"};
	public final HttpServer server;
	final String login, passwordMd5;
	final Map<String, Map<String, Row>> tables = new HashMap<>();

	/** A stored row: the JSON object it was sent as, and the second its last change was stored. */
	static class Row {
		JSONObject fields;
		long dtMod, dtDel, stored;
	}

	public CloudServer(int port, String login, String passwordMd5) throws IOException {
		this.login = login;
		this.passwordMd5 = passwordMd5;
		for (String t : TABLES)
			tables.put(t, new LinkedHashMap<>());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath(), body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try {
				answer(exchange, path.substring(path.lastIndexOf('/') + 1), body);
			} catch (JSONException e) {
				send(exchange, 400, "<altair><response><error type=\"request\">" + e.getMessage() + "</error></response></altair>");
			}
		});
		server.start();
	}

	/** The value for CloudSync.CLOUD_URL. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/cloud";
	}

	public void stop() {
		server.stop(0);
	}

	void answer(HttpExchange exchange, String endpoint, String body) throws IOException, JSONException {
		boolean json = body.trim().startsWith("{");
		JSONObject request = json ? new JSONObject(body) : form(body);
		if (!login.equals(request.optString("login")) || !passwordMd5.equals(request.optString("pswd"))) {
			send(exchange, 403, "<altair><response><result>error</result><error type=\"login\">wrong login or password</error></response></altair>");
			return;
		}
		long now = System.currentTimeMillis() / 1000;
		StringBuilder xml = new StringBuilder("<altair><response>");
		if (endpoint.equals("cloud_update.php")) {
			JSONObject t = request.getJSONObject("tables");
			for (Iterator<String> names = t.keys(); names.hasNext();) {
				String table = names.next();
				JSONArray rows = t.optJSONArray(table);
				for (int i = 0; rows != null && i < rows.length(); i++)
					store(table, rows.getJSONObject(i), now);
			}
		} else if (endpoint.equals("cloud_track_upload.php")) {
			store("track", request, now);
		} else if (endpoint.equals("cloud_check.php")) {
			long since = request.optLong("dt_cloud_last_sync");
			xml = new StringBuilder("<altair cloud_dt_sync=\"" + now + "\">");
			for (String table : TABLES) {
				xml.append('<').append(table).append("s>");
				for (Row r : tables.get(table).values())
					if (r.stored >= since)
						appendRow(xml, table, r);
				xml.append("</").append(table).append("s>");
			}
			send(exchange, 200, xml.append("</altair>").toString());
			return;
		} else if (endpoint.equals("cloud_track_get.php")) {
			Row r = tables.get("track").get(request.optString("rowid"));
			if (r == null || r.dtDel != 0) {
				xml.append("<error type=\"track\">no track ").append(request.optString("rowid")).append("</error>");
			} else {
				xml.append("<track file_size=\"").append(r.fields.optString("file_size")).append("\" md5=\"").append(r.fields.optString("md5"))
						.append("\" packed_size=\"").append(r.fields.optString("packed_size")).append("\">").append(r.fields.isNull("track") ? "" : r.fields.getString("track")).append("</track>");
			}
		} else if (!endpoint.equals("check_conn.php")) {
			send(exchange, 404, "<altair><response><error type=\"request\">unknown</error></response></altair>");
			return;
		}
		send(exchange, 200, xml.append("<result>ok</result></response></altair>").toString());
	}

	/**
	 * Keeps a row unless the stored one is as new or was deleted later; a deletion entry (it has
	 * dt_del) removes a stored row older than it, and the tracks of a removed flight.
	 */
	void store(String table, JSONObject o, long now) throws JSONException {
		Map<String, Row> rows = tables.get(table);
		String uid = o.getString("rowid");
		Row r = rows.get(uid);
		long dtMod = o.getLong("dt_mod"), dtDel = o.isNull("dt_del") ? 0 : o.optLong("dt_del");
		if (dtDel != 0) {
			if (r != null && r.dtDel == 0 && dtDel > r.dtMod) {
				r.dtDel = dtDel;
				r.stored = now;
				if (table.equals("flight"))
					for (Row t : tables.get("track").values())
						if (uid.equals(t.fields.optString("flight_id")) && t.dtDel == 0)
							store("track", new JSONObject().put("rowid", t.fields.getString("rowid")).put("dt_mod", dtDel).put("dt_del", dtDel), now);
			}
		} else if (r == null || (dtMod > r.dtMod && dtMod > r.dtDel)) {
			if (r == null)
				rows.put(uid, r = new Row());
			r.fields = o;
			r.dtMod = dtMod;
			r.dtDel = 0;
			r.stored = now;
		}
	}

	/**
	 * A row as CloudSync reads it: rowid, dt_mod, dt_del, then the columns as sent, a foreign key
	 * x_id (sent as the uid) as x_rowid, task_distance as route_distance, alt_* rounded to integers,
	 * fai_class as a plain number.
	 */
	static void appendRow(StringBuilder xml, String table, Row r) throws JSONException, IOException {
		xml.append('<').append(table).append(" rowid=\"").append(r.fields.getString("rowid")).append("\" dt_mod=\"").append(r.dtMod).append("\" dt_del=\"").append(r.dtDel).append('"');
		for (Iterator<String> keys = r.fields.keys(); r.dtDel == 0 && keys.hasNext();) {
			String key = keys.next();
			Object value = r.fields.get(key);
			if (value == JSONObject.NULL || key.matches("id|rowid|uid|dt_mod|dt_del|login|pswd|track"))
				continue;
			if (key.endsWith("_id") && value instanceof String)
				key = key.substring(0, key.length() - 3) + "_rowid";
			else if (key.equals("task_distance"))
				key = "route_distance";
			else if (key.startsWith("alt_"))
				value = Math.round(Double.parseDouble(value.toString()));
			else if (key.equals("fai_class")) // a number here, sent as the text of a varchar column
				value = new String(new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value.toString()))).readAllBytes(), StandardCharsets.UTF_8);
			xml.append(' ').append(key).append("=\"").append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
		}
		xml.append("/>");
	}

	/** A form body as CloudSync writes it: name=value pairs joined by &, not URL-encoded. */
	static JSONObject form(String body) throws JSONException {
		JSONObject o = new JSONObject();
		for (String pair : body.split("&"))
			if (pair.indexOf('=') > 0)
				o.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		return o;
	}

	static void send(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		exchange.close();
	}
}
