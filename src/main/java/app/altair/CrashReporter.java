/*
 * Serves as an uncaught-exception handler that records a crash and then hands it to the handler
 * that was the default when this one was built. The stack trace is rendered to text once, saved to
 * a timestamped file in the directory and posted to the URL, and only then passed on. Saving is
 * skipped when the directory is null, and uploading is skipped when the URL is null.
 */
package app.altair;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String directory;
    private String url;

    public CrashReporter(String directory, String url) {
        this.directory = directory;
        this.url = url;
        // Captured at construction: whatever handler is the default at that moment receives each
        // crash afterwards.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    private void saveToFile(String trace, String filename) {
        BufferedWriter f = null;
        try {
            // Creates the directory when it is missing; the file starts with a version line,
            // followed by the trace.
            new File(directory).mkdirs();
            f = new BufferedWriter(new FileWriter(directory + "/" + filename));
            f.write("AltAir " + AltAir.versionName);
            f.write("\n");
            f.write(trace);
            f.flush();
            f.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (f != null) {
                try {
                    // The close in finally also covers a failure in write(); closing again after a
                    // successful close has no effect.
                    f.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a blocking form-encoded POST with the fields filename and stacktrace. Any exception is
     * only printed.
     */
    private void upload(String trace, String filename) {
        DefaultHttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("filename", filename));
        nvps.add(new BasicNameValuePair("stacktrace", trace));

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            httpclient.execute(httppost);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void uncaughtException(Thread t, Throwable e) {
        final StringWriter result = new StringWriter();

        // A local-time stamp to the second, so two crashes in the same second write to the same
        // file name.
        final String filename = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(new Date()) + ".stacktrace";
        final PrintWriter printWriter = new PrintWriter(result);

        e.printStackTrace(printWriter);
        String trace = result.toString();
        printWriter.close();

        if (directory != null)
            saveToFile(trace, filename);

        if (url != null)
            upload(trace, filename);

        // Called last, so saving and uploading finish before the previous handler runs, which on
        // Android normally ends the process.
        if (defaultHandler != null)
            defaultHandler.uncaughtException(t, e);
    }


}
