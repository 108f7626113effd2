/*
 * Opens HTTP connections with timeouts and optional headers, checks a response's media type, and
 * streams a response body into a file. Callers open with openConnection, may check hasContentType,
 * then call saveToFile. saveToFile reports the size and each step of progress to a
 * ProgressListener, which can stop the transfer.
 */
package com.mivorio.dev137436.app253562;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads with HttpURLConnection.
 */
public class HttpClientHelper {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /** Returns true to abort the transfer. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Nothing is sent here; the request goes out on the first call that needs the response. A null
     * header argument leaves that header unset.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /** True when the response's Content-Type, without its parameters, is one of the types. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Drops parameters before the case-insensitive comparison: "Audio/MPEG; charset=x" becomes
        // "Audio/MPEG" and matches "audio/mpeg".
        contentType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(contentType))
                return true;
        }
        return false;
    }

    /**
     * Writes the response body to the file. A transfer that fails or is aborted by the listener
     * leaves no file behind.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        InputStream in = connection.getInputStream();
        // getContentLength gives -1 when the server sends no length, so the listener must accept
        // -1 as an unknown total.
        listener.setTotalBytes(connection.getContentLength());
        // The listener's buffer size must be above zero, or read returns 0 and the loop never
        // advances.
        byte[] buffer = new byte[listener.getBufferSize()];
        boolean complete = false;
        OutputStream out;
        // The finally below is not yet in force, so a file that cannot be created must disconnect
        // here.
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
        try {
            long progress = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                progress += count;
                // Returning leaves complete false, so the finally deletes the partly written file.
                if (listener.onProgress(progress))
                    return;
            }
            complete = true;
        } finally {
            out.close();
            connection.disconnect();
            if (!complete)
                file.delete();
        }
    }
}
