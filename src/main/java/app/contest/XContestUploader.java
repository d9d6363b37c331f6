/*
 * Sends a tracklog with its flight form to the contest server as a URL-encoded POST and reads the
 * JSON answer. On acceptance it stores the flight id and URL and reports success with the URL.
 * When the server rejects the upload and names fields, the fixer gets those fields with their
 * descriptors and its corrected values are merged into the form before posting again. The loop
 * repeats until the server accepts, no fields are named, no fixer is set or the fixer returns
 * null. The listener gets exactly one result per upload call.
 */
package app.contest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import app.utils.StreamUtils;

/**
 * Posts a tracklog with the flight form to the contest server. The server answers JSON:
 * {"ok":true,"id":..,"url":..} or {"ok":false,"message":..,"fields":{name: field descriptor}}.
 */
public class XContestUploader {
	public static String UPLOAD_URL = "https://contest-host.example/upload";

	public interface UploadListener { void onResult(boolean success, String message); }
	public interface FieldErrorFixer { Map<String, String> correct(Map<String, String> fields); }

	/**
	 * Insertion order is kept, so fields are posted in the order they were first put; corrections
	 * from the fixer overwrite same-named entries in place.
	 */
	private final Map<String, String> form = new LinkedHashMap<String, String>();
	private String username, password, fileName, tracklog, flightUrl, flightId;
	private UploadListener listener;
	private FieldErrorFixer fixer;

	public void putFormField(String name, String value) { form.put(name, value); }
	public void removeFormField(String name) { form.remove(name); }
	public void setUsername(String username) { this.username = username; }
	public void setPassword(String password) { this.password = password; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public void setTracklog(String tracklog) { this.tracklog = tracklog; }
	public void setListener(UploadListener listener) { this.listener = listener; }
	public void setFixer(FieldErrorFixer fixer) { this.fixer = fixer; }
	public String getFlightUrl() { return flightUrl; }
	public String getFlightId() { return flightId; }

	/** Blocking; the result goes to the listener. Fields the server asks for go to the fixer first. */
	public void upload() {
		try {
			while (true) {
				// A non-JSON body makes the JSONObject constructor throw, which ends up in the
				// failure branch below with the exception text.
				JSONObject r = new JSONObject(post());
				if (r.optBoolean("ok")) {
					flightId = r.optString("id", null);
					flightUrl = r.optString("url", null);
					listener.onResult(true, flightUrl);
					return;
				}
				JSONObject fields = r.optJSONObject("fields");
				Map<String, String> asked = new LinkedHashMap<String, String>();
				// Without a "fields" object the iterator is null and the loop is skipped. Each
				// descriptor is passed as its toString, so nested objects reach the fixer as JSON
				// text.
				for (Iterator<String> i = fields == null ? null : fields.keys(); i != null && i.hasNext(); ) {
					String name = i.next();
					asked.put(name, fields.get(name).toString());
				}
				// Failure is reported when nothing was asked, no fixer is set or the fixer
				// declines with null; the message is the server's, or empty if it sent none.
				Map<String, String> fixed = asked.isEmpty() || fixer == null ? null : fixer.correct(asked);
				if (fixed == null) {
					listener.onResult(false, r.optString("message", ""));
					return;
				}
				form.putAll(fixed);
			}
		} catch (Exception e) {
			listener.onResult(false, e.toString());
		}
	}

	private String post() throws IOException {
		StringBuilder body = new StringBuilder();
		// The form is copied so the credentials and file fields are not stored in it. Being put
		// after the form fields, they replace any form field of the same name.
		Map<String, String> all = new LinkedHashMap<String, String>(form);
		all.put("login", username);
		all.put("password", password);
		all.put("filename", fileName);
		all.put("tracklog", tracklog);
		for (Map.Entry<String, String> e : all.entrySet()) {
			if (body.length() > 0) body.append('&');
			// Null values, such as an unset password, are sent as empty strings.
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = c.getOutputStream();
		os.write(body.toString().getBytes("UTF-8"));
		os.close();
		// Responses of 400 and above are read from the error stream, so the server's JSON error
		// body is still parsed.
		InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return StreamUtils.readString(is);
	}
}
