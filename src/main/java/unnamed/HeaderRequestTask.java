/*
 * post and deliver are package-level helpers shared with ProfileUpdateTask. post does the blocking
 * HTTP work on the background thread, and deliver turns the body-or-error result into exactly one
 * listener call. A failure is signalled by a null body, with the exception text saved in error for
 * onPostExecute to pass on.
 */
package unnamed;

import android.os.AsyncTask;

import org.apache.http.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs to the URL with each Header as a request header and hands the answer's body to the
 * listener on the main thread: onSuccess for a 2xx answer, onFailure when the request fails.
 */
public class HeaderRequestTask extends AsyncTask<Header[], Void, String> {
    private final String url;
    private ResponseListener responseListener;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask orders these two steps, so
     * the main thread sees the written value.
     */
    private String error;

    public HeaderRequestTask(String url) {
        this.url = url;
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    @Override
    protected String doInBackground(Header[]... headers) {
        try {
            // Only the first Header[] argument given to execute is used.
            return post(url, headers[0], null);
        } catch (IOException e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String body) {
        deliver(responseListener, body, error);
    }

    /**
     * With a null listener the result is discarded.
     */
    static void deliver(ResponseListener listener, String body, String error) {
        if (listener == null) {
            return;
        }
        // An empty "" body still counts as success; only null means failure.
        if (body != null) {
            listener.onSuccess(body);
        } else {
            listener.onFailure(error);
        }
    }

    static String post(String url, Header[] headers, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting and reading each get 30 seconds before an IOException.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            for (Header header : headers) {
                conn.setRequestProperty(header.getName(), header.getValue());
            }
            // The body stream is opened and closed even without a body, so the POST is sent with
            // an empty body.
            OutputStream out = conn.getOutputStream();
            if (body != null) {
                out.write(body);
            }
            out.close();
            int status = conn.getResponseCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and is accepted, while 301
            // gives 3 and 500 gives 5, and both throw.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, and the > 0 test also stops the loop on that
            // value.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return answer.toString("UTF-8");
        } finally {
            // The finally block releases the connection on success and on every exception.
            conn.disconnect();
        }
    }
}
