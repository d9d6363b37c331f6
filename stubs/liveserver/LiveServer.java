/*
 * Sessions and groups stay in the two concurrent maps until the server stops, since nothing
 * removes them; new session and group ids are one more than the map's size at creation, and handle
 * picks the handler by the path's ending, answering 404 with no body for any other path and 500
 * when a handler throws.
 */
package liveserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the live tracking server: an HTTP server on 127.0.0.1 answering POSTs under /live/.
 * session.php registers a session; live2.php takes zlib-deflated JSON points, keeps them and answers
 * deflated XML with the latest point of every other pilot the session may see (public ones and
 * those sharing a group); route.php stores a session's route; group.php creates, joins, lists and
 * invites to groups and sets public visibility.
 */
public class LiveServer {
	public static class Session {
		public String id, name, color, color2, type, route;
		public boolean visible = true;
		public JSONObject last;
		public final List<JSONObject> points = new CopyOnWriteArrayList<>();
	}

	public static class Group {
		public String id, name, pswd, owner;
		public final Set<String> members = ConcurrentHashMap.newKeySet();
	}

	public final HttpServer server;
	public final Map<String, Session> sessions = new ConcurrentHashMap<>();
	public final Map<String, Group> groups = new ConcurrentHashMap<>();

	public LiveServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/live/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/";
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = new HashMap<>();
			String query = ex.getRequestURI().getRawQuery();
			for (String kv : query == null ? new String[0] : query.split("&")) {
				int i = kv.indexOf('=');
				q.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			String out;
			if (path.endsWith("/session.php"))
				out = session(q);
			else if (path.endsWith("/live2.php"))
				out = live(q, new JSONObject(inflate(body)));
			else if (path.endsWith("/route.php"))
				out = route(q, body);
			else if (path.endsWith("/group.php"))
				out = group(q);
			else
				out = null;
			byte[] bytes = out == null ? null : out.getBytes(StandardCharsets.UTF_8);
			if (bytes != null && path.endsWith("/live2.php"))
				bytes = deflate(bytes);
			ex.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
			if (bytes != null)
				ex.getResponseBody().write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	synchronized String session(Map<String, String> q) {
		Session s = new Session();
		s.id = Integer.toString(sessions.size() + 1);
		s.name = q.get("name");
		s.color = q.get("color");
		s.color2 = q.get("color2");
		s.type = q.get("type");
		sessions.put(s.id, s);
		return "<altair><response sid=\"" + s.id + "\"/><result>ok</result></altair>";
	}

	/** Keeps the new points; lives@time is the newest point kept, so the client drops what it sent. */
	String live(Map<String, String> q, JSONObject in) throws Exception {
		Session s = sessions.get(in.optString("sid"));
		if (s == null)
			return "<lives/>";
		if (q.get("name") != null)
			s.name = q.get("name");
		JSONArray points = in.optJSONArray("points");
		for (int i = 0; points != null && i < points.length(); i++) {
			JSONObject p = points.getJSONObject(i);
			if (s.last == null || p.getLong("time") > s.last.getLong("time")) {
				p.put("var", in.opt("var")).put("spd", in.opt("spd")).put("dir", in.opt("dir"));
				s.points.add(p);
				s.last = p;
			}
		}
		StringBuilder b = new StringBuilder("<lives time=\"" + (s.last == null ? 0 : s.last.getLong("time")) + "\">");
		for (Session o : sessions.values())
			if (o != s && o.last != null && (o.visible || shareGroup(s, o))) {
				JSONObject p = o.last;
				b.append("<live name=\"").append(o.name.replace("&", "&amp;")).append("\" id=\"").append(o.id)
						.append("\" time=\"").append(p.getLong("time")).append("\" lat=\"").append(p.get("lat"))
						.append("\" lon=\"").append(p.get("lon")).append("\" alt=\"").append(p.get("alt"))
						.append("\" var=\"").append(p.get("var")).append("\" spd=\"").append(p.get("spd"))
						.append("\" dir=\"").append(p.get("dir")).append("\"");
				if (o.color != null)
					b.append(" color=\"").append(o.color.substring(1)).append("\"");
				if (o.color2 != null) // #AARRGGBB in, RRGGBBAA out
					b.append(" color2=\"").append(o.color2.substring(3)).append(o.color2, 1, 3).append("\"");
				if (o.type != null)
					b.append(" type=\"").append(o.type).append("\"");
				b.append("/>");
			}
		return b.append("</lives>").toString();
	}

	boolean shareGroup(Session a, Session b) {
		for (Group g : groups.values())
			if (g.members.contains(a.id) && g.members.contains(b.id))
				return true;
		return false;
	}

	String route(Map<String, String> q, byte[] body) throws IOException {
		Session s = sessions.get(q.get("sid"));
		if (s == null)
			return "error: no session";
		s.route = inflate(body);
		return "ok";
	}

	synchronized String group(Map<String, String> q) throws Exception {
		Session s = sessions.get(q.get("sid"));
		if (s == null)
			return "error: no session";
		String action = q.get("action");
		Group g = null;
		for (Group x : groups.values())
			if (x.name.equals(q.get("name")) || x.id.equals(q.get("group")))
				g = x;
		if ("public".equals(action)) {
			s.visible = "y".equals(q.get("value"));
			return "status=" + q.get("value");
		} else if ("create".equals(action)) {
			if (g != null)
				return "error: group " + g.name + " exists";
			g = new Group();
			g.id = Integer.toString(groups.size() + 1);
			g.name = q.get("name");
			g.pswd = q.get("pswd");
			g.owner = s.id;
			g.members.add(s.id);
			groups.put(g.id, g);
			return "group " + g.name + " created";
		} else if ("join".equals(action)) {
			if (g == null || !g.pswd.equals(q.get("pswd")))
				return "error: wrong group name or password";
			g.members.add(s.id);
			return "joined group " + g.name;
		} else if ("member".equals(action) || "groups".equals(action)) {
			JSONArray a = new JSONArray();
			for (Group x : groups.values())
				if ("member".equals(action) ? x.members.contains(s.id) : x.owner.equals(s.id))
					a.put(new JSONObject().put("group_id", x.id).put("group_name", x.name)
							.put("owner_name", sessions.get(x.owner).name));
			return a.toString();
		} else if (q.containsKey("invite")) {
			if (g == null || !g.owner.equals(s.id) || !sessions.containsKey(q.get("invite")))
				return "error: invite failed";
			g.members.add(q.get("invite"));
			return "invited to group " + g.name;
		}
		return "error: unknown action";
	}

	static String inflate(byte[] data) throws IOException {
		return new String(new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes(), StandardCharsets.UTF_8);
	}

	static byte[] deflate(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(out)) {
			d.write(data);
		}
		return out.toByteArray();
	}
}
