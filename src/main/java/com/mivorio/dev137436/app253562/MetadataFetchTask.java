/*
 * Fetches, on a background thread, the status page at /7.html on the given stream URL's server and
 * parses it with ShoutcastInfo.parse. Either the parsed info or an integer error code is delivered
 * to the Callback on the main thread. doInBackground returns Object so one result carries both
 * cases, and onPostExecute tells them apart by type.
 */
package com.mivorio.dev137436.app253562;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page (/7.html on the stream's server) and reports it as a
 * ShoutcastInfo, or an error code: -1 the page is not a status line, -2 I/O failure, -3 HTTP error.
 */
public class MetadataFetchTask extends MetadataTask<String> {

    public interface Callback {
        void onLoaded(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final Callback callback;
    /**
     * Set in doInBackground so onError can report which stream failed.
     */
    private String url;

    public MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            try {
                // getResponseCode sends the request; any status but 200, such as 404, gives -3.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return -3;
                }
                ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream()));
                // A null parse result means the body was not a status line.
                return info != null ? info : (Object) (-1);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also catches malformed URLs, since MalformedURLException is an IOException.
            return -2;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            callback.onLoaded((ShoutcastInfo) result);
        } else {
            callback.onError(url, (Integer) result);
        }
    }

    /**
     * Reads the whole body and decodes it as UTF-8; the caller's finally disconnects.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
