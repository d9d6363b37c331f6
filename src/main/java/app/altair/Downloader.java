package app.altair;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import app.utils.Logger;

/**
 * Synchronous HTTP GET on the calling thread (the one caller, TileLayer, passes no postData). The
 * callback gets the response body on HTTP 200 and null on any failure.
 */
public class Downloader {
    public interface StreamCallback {
        void onStream(InputStream stream);
    }

    public static void download(String url, String postData, StreamCallback callback, Map<String, String> headers) {
        InputStream stream = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", "AltAir " + AltAir.versionName);
            if (headers != null)
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                stream = connection.getInputStream();
        } catch (IOException e) {
            Logger.logWithTag("download", url + ": " + e);
        }
        callback.onStream(stream);
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
            // the body was already handed on
        }
    }
}
