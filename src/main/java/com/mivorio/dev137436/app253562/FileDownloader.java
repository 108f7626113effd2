/*
 * Downloads a URL to a local file on the IntentService worker thread and reports each stage
 * through LocalBroadcastManager broadcasts that carry the caller's extras plus the source URI.
 * onHandleIntent reads the request extras and calls downloadFile, then broadcasts DOWNLOADED or
 * CANCELLED. downloadFile holds a Wi-Fi lock, broadcasts DOWNLOADING, and hands a ProgressReporter
 * to HttpClientHelper so that progress goes out as PROGRESS broadcasts. A CANCEL action is matched
 * in onStartCommand on the main thread against the URI and timestamp of the running download, so
 * the cancel state is shared through volatile fields and the reporter's flag. onCreate must set
 * broadcastManager before any broadcast is sent.
 */
package com.mivorio.dev137436.app253562;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    LocalBroadcastManager broadcastManager;
    ProgressReporter progressReporter;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread by
     * onHandleIntent; fromUri and timestamp flow the other way, describing the running download
     * for cancel matching.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Turns HttpClientHelper callbacks into PROGRESS broadcasts; its own cancelled flag is set
     * together with the service flag, and onProgress hands it back to the helper.
     */
    private final class ProgressReporter implements HttpClientHelper.ProgressListener {

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        boolean cancelled;
        private String fromUri;
        private Intent originalIntent;

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        private long totalBytes;

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size with 2097152 as the floor: a total of 104857600 gives
            // 5242880, while a total of 10485760 gives 524288, so 2097152 is used. Before
            // setTotalBytes runs, totalBytes is 0 and the floor applies.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcast is sent, and the true return value
            // tells the caller about the cancel.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }

    }
    /**
     * Returns the target file, or null when an argument is null or an IOException occurs; an
     * existing file is returned untouched when overwrite is false.
     */
    private File downloadFile(String fromUri, String toPath,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent originalIntent) {

        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);

        // A directory target gets a file name that URLUtil guesses from the URL; a null guess
        // throws IllegalArgumentException, which the IOException handler below does not catch.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // Keeping an existing file skips the transfer and the DOWNLOADING broadcast, so the caller
        // then sees only DOWNLOADED from onHandleIntent.
        if (!overwrite && file.exists())
            return file;

        // The Wi-Fi lock keeps the radio awake during the transfer and is released in the finally
        // block on every exit path.
        WifiManager.WifiLock lock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {

            if (lock != null) {

                // With reference counting turned off, the single release in finally frees the lock
                // completely.
                lock.setReferenceCounted(false);

                try {

                    lock.acquire();

                }
                catch (UnsupportedOperationException e) {

                    // A failed acquire is only logged, and the download goes on without the lock.
                    e.printStackTrace();

                }

            }
            
            String toLocalPath = file.getAbsolutePath();

            broadcastDownloading(fromUri, toLocalPath, originalIntent);

            // The reporter gets its own copy of the request intent and is kept in a field so that
            // onStartCommand and onDestroy can set its cancelled flag while the transfer runs.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            ProgressReporter listener = progressReporter;

            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            HttpURLConnection connection = HttpClientHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);

            if (connection != null) {

                // A response whose content type is in the rejected list is disconnected and turned
                // into a FileNotFoundException, which the IOException handler reports as an ERROR
                // broadcast.
                if (unacceptableMimeTypes != null && HttpClientHelper.hasContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                // Streams the response body into the file on this worker thread, sending the total
                // size and progress to the listener.
                HttpClientHelper.saveToFile(connection, file, listener);

            }

            return file;

        } catch (IOException e) {
            // Network and file failures end here: the message goes out as an ERROR broadcast, and
            // the null result keeps onHandleIntent from sending DOWNLOADED.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // isHeld guards the release because acquire may have failed above.
            if (lock != null && lock.isHeld())
                lock.release();
        }

    }

    private void broadcastDownloading(String fromUri,
                                      String toLocalPath,
                                      Intent originalIntent) {

        Intent intent = new Intent();

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.mivorio.dev137436.app253562.FileDownloader.broadcast.DOWNLOADING");

        if (originalIntent != null) {

            intent.putExtras(originalIntent.getExtras());

        }

        intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app253562.extra.TO_PATH", toLocalPath);

        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastProgress(String fromUri,
                                      long progressBytes,
                                      long totalBytes,
                                      Intent originalIntent) {

        Intent intent = new Intent();

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.mivorio.dev137436.app253562.FileDownloader.broadcast.PROGRESS");

        if (originalIntent != null) {

            intent.putExtras(originalIntent.getExtras());

        }

        intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app253562.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev137436.app253562.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {

        Intent intent = new Intent();

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.mivorio.dev137436.app253562.FileDownloader.broadcast.CANCELLED");

        if (originalIntent != null && originalIntent.getExtras() != null) {

            intent.putExtras(originalIntent.getExtras());

        }

        intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastError(String fromUri,
                                String message,
                                Intent originalIntent) {

        Intent intent = new Intent();

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.mivorio.dev137436.app253562.FileDownloader.broadcast.ERROR");

        if (originalIntent != null) {

            intent.putExtras(originalIntent.getExtras());

        }

        intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE", message);

        broadcastManager.sendBroadcast(intent);

    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // Destroying the service marks the current download as cancelled, so the worker broadcasts
        // CANCELLED instead of DOWNLOADED once downloadFile returns.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // CANCEL was handled in onStartCommand; its queued copy is no download request.
        if ("com.mivorio.dev137436.app253562.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        // Stored in fields so that a CANCEL arriving on the main thread can be matched against
        // this request; a missing timestamp reads as 0, which turns off the timestamp check.
        fromUri = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev137436.app253562.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app253562.extra.UNACCEPTABLE_MIME_TYPES");
        // When OVERWRITE is missing it defaults to true, so any existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app253562.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {

            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;

        }

        // Runs synchronously; IntentService handles queued intents one at a time, so the fields
        // set above describe this call until the next intent is handled.
        File downloaded = downloadFile(fromUri, toPath,
                acceptHeader, unacceptableMimeTypes, overwrite,
                intent);

        // Checked after the transfer returns, so a cancel during the download takes precedence
        // over a non-null result.
        if (cancelled) {

            broadcastCancelled(fromUri, intent);
            return;

        }

        if (downloaded != null) {

            String downloadedPath = downloaded.getAbsolutePath();

            Intent localIntent = new Intent();

            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.setAction("com.mivorio.dev137436.app253562.FileDownloader.broadcast.DOWNLOADED");

            if (intent != null) {

                localIntent.putExtras(intent.getExtras());

            }

            localIntent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", fromUri);
            localIntent.putExtra("com.mivorio.dev137436.app253562.extra.TO_PATH", downloadedPath);

            broadcastManager.sendBroadcast(localIntent);

        }

    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
     * download is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            if (action != null && action.equals("com.mivorio.dev137436.app253562.FileDownloader.action.CANCEL")) {

                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev137436.app253562.extra.TIMESTAMP", 0);
                boolean match = true;

                // The timestamps are compared only when both are non-zero: a CANCEL stamped 100
                // against a download stamped 200 is older than that download and is ignored, while
                // a stamp of 200 or later matches.
                if (timestamp != 0 && this.timestamp != 0) {

                    if (timestamp < this.timestamp) {

                        match = false;

                    }

                }

                // A CANCEL without FROM_URI cancels whatever is running, an empty FROM_URI cancels
                // nothing, and otherwise the URI must equal the current one and the timestamp must
                // match.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && match)) {

                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;

                    broadcastCancelled(this.fromUri, intent);

                    stopSelf();

                }

            }

        }

        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent; that is why onHandleIntent returns early on CANCEL.
        return super.onStartCommand(intent, flags, startId);

    }

}
