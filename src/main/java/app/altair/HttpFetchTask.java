/*
 * Downloads one URL on an AsyncTask background thread with the Apache HttpClient and hands the
 * page text plus a FetchStatus to a ResultListener on the UI thread. doInBackground passes the
 * first execute argument to fetch, which records the outcome in the shared status field;
 * onPostExecute forwards the returned page to deliver, which reads that field. Set the listener
 * before the task finishes, since deliver checks it only then.
 */
package app.altair;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class HttpFetchTask extends AsyncTask {
    ResultListener listener = null;
    /**
     * Written by fetch on the worker thread and read by deliver afterwards; ok means no exception
     * was caught, not that a page came back.
     */
    FetchStatus status;

    interface ResultListener {
        public void onResult(String result, FetchStatus status);
    }

    enum FetchStatus {
        ok,
        error,
        unknown_host
    }

    protected String fetch(String... params) {
        status = FetchStatus.ok;
        HttpClient httpclient = new DefaultHttpClient();
        String returnedPage = null;
        // Execute the request
        HttpResponse response;
        try {
            Log.d("live:response", "started");
            HttpGet hg = new HttpGet(params[0]);
            String agent = "AltAir " + AltAir.versionName;
            String loc = System.getProperty("http.agent");
            if (loc != null) {
                agent += " - " + loc;
            }
            hg.setHeader("User-Agent", agent);
            response = httpclient.execute(hg);
            // Examine the response status
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                response.getEntity().writeTo(ostream);
                returnedPage = ostream.toString();
                ostream.close();
            } else {
                // Close the connection.
                response.getEntity().getContent().close();
                Log.d("live:response", "bad_satus");
            }
            Log.d("live:response", "finished");
        } catch (ClientProtocolException e) {
            status = FetchStatus.error;
            e.printStackTrace();
        } catch (UnknownHostException e) {
            status = FetchStatus.unknown_host;
            Log.w("live", "host: " + params[0] + " not found");
        } catch (IOException e) {
            status = FetchStatus.error;
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, releasing the connections of the client built for
            // this call.
            httpclient.getConnectionManager().shutdown();
        }

        return returnedPage;
    }

    /**
     * Hands status and page to the listener on the UI thread.
     */
    protected void deliver(String retVal) {
        super.onPostExecute(retVal);
        if (listener != null) {
            listener.onResult(retVal, status);
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] arg0) {
        return fetch((String) arg0[0]);
    }
    @Override
    protected void onPostExecute(Object retVal) {
        deliver((String) retVal);
    }

}
