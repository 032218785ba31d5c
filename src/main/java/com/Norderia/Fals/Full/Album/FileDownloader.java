/*
 * Downloads one file per queued request on the service's worker thread and reports each stage as a
 * local broadcast. onHandleIntent reads the request extras, and downloadFile resolves the target
 * file, holds a Wi-Fi lock and hands the transfer to FileFetcher with a ProgressReporter that
 * broadcasts progress and carries the cancel flag. Cancel intents are matched in onStartCommand on
 * the main thread against the URI and timestamp of the running request, which is why that shared
 * state is volatile. Each broadcast copies the request extras so receivers can tell which request
 * it belongs to.
 */
package com.Norderia.Fals.Full.Album;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file download and
 * broadcasting of progress status.
 */
public class FileDownloader extends IntentService {

    /**
     * URI and timestamp of the request being handled; the worker thread writes them and
     * onStartCommand reads them to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Set in onCreate, and every broadcast helper depends on it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a cancel or by onDestroy, and checked by the worker after the
     * fetch returns.
     */
    private volatile boolean cancelRequested;
    /**
     * Listener of the current transfer, null until the first download starts; its cancelled flag
     * is how a cancel reaches a fetch in progress.
     */
    volatile ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags cancellation at both levels, so a fetch still running on the worker stops
        // broadcasting progress and the request ends as cancelled.
        cancelRequested = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // Ignores a cancel request that is older than the running download.
                boolean cancelTimestampOk = intentTimestamp == 0
                        || timestamp == 0
                        || intentTimestamp >= timestamp;

                // A null URI cancels whatever is running; otherwise the URI must be non-empty,
                // equal the running one and pass the timestamp check. Example: if the running
                // request is stamped 200, a cancel stamped 150 is ignored, one stamped 200 or
                // later cancels, and 0 on either side passes.
                if (fromUri == null
                        || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancelTimestampOk)) {

                    cancelRequested = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // Reports the running URI, not the one in the cancel, so receivers see which
                    // download stopped.
                    broadcastCancelled(this.fromUri, intent);

                    // Stopping the service leads to onDestroy, which sets the same cancel flags
                    // again.
                    stopSelf();
                }
            }
        }
        // Cancel intents are passed on as well, so they are also queued for onHandleIntent, which
        // ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand and only pass through the queue
        // here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields before the fetch so that a cancel arriving meanwhile can be matched
        // against this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes
                = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is downloaded again unless the request
        // says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath,
                acceptHeader, unacceptableMimeTypes, overwrite,
                intent);
        // Checked after the fetch returns, so a cancelled transfer yields a cancelled broadcast
        // rather than a downloaded one, even when a file was returned.
        if (cancelRequested) {
            broadcastCancelled(
                    fromUri,
                    intent);
            return;
        }

        // A null file means the fetch failed with an IOException and an error was already
        // broadcast.
        if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(
            String fromUri, String toPath,
            String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite,
            Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // A directory target gets a file name guessed from the URI; a null guess throws an
        // IllegalArgumentException that propagates out of onHandleIntent.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // With overwrite off, an existing file is returned untouched, so no downloading or
        // progress broadcasts are sent, only the final downloaded one.
        if (!overwrite && file.exists()) {
            return file;
        }

        // The Wi-Fi lock keeps the connection up during the transfer. Because it is not reference
        // counted, a single release frees it. A failing acquire is only logged, and the finally
        // block releases the lock on every exit.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Tell the world we're doing this!
            String path = file.getAbsolutePath();
            broadcastDownloading(fromUri, path, sourceIntent);

            // Initiate the file download.
            progressListener = new ProgressReporter(fromUri, new Intent(sourceIntent));
            FileFetcher.fetch(fromUri, file, acceptHeader,
                    unacceptableMimeTypes, progressListener);
            return file;

        } catch (IOException e) {
            e.printStackTrace();
            // The exception message becomes the error text, and returning null tells
            // onHandleIntent not to announce a download.
            broadcastError(fromUri, e.getMessage(), sourceIntent);

        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first and the URI and path are put after them, so these values
        // replace any request extras with the same keys.
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // A cancel-all intent may carry no extras at all.
            broadcast.putExtras(sourceIntent);
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String error, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // Copies the request's extras so the error can be tied to it; the URI and message are
            // then written over them.
            broadcast.putExtras(sourceIntent);
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Bridges FileFetcher callbacks to progress broadcasts for one download and passes the cancel
     * flag back to the fetcher.
     */
    private final class ProgressReporter implements FileFetcher.TransferListener {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size but at least 2 MiB. A 100,000,000-byte file gives
            // 5,000,000 bytes, a 10,000,000-byte file gives 2,097,152, and a total of 0 before
            // setTotalBytes also gives 2,097,152.
            return Math.max((int) (this.totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress is broadcast only while not cancelled, and every call returns the cancel
            // flag to the fetcher.
            if (!cancelled) {
                FileDownloader
                        .this
                        .broadcastProgress(
                                this.fromUri,
                                progressBytes,
                                this.totalBytes,
                                this.sourceIntent);
            }
            return cancelled;
        }
    }

    /**
     * These are the broadcast actions receivers listen for, except ACTION_CANCEL, which is an
     * incoming request action handled in onStartCommand.
     */
    public static final String ACTION_DOWNLOADING =
            "com.Norderia.Fals.Full.Album.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS =
            "com.Norderia.Fals.Full.Album.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED =
            "com.Norderia.Fals.Full.Album.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCEL =
            "com.Norderia.Fals.Full.Album.FileDownloader.action.CANCEL";
    private static final String ACTION_CANCELLED =
            "com.Norderia.Fals.Full.Album.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR =
            "com.Norderia.Fals.Full.Album.FileDownloader.broadcast.ERROR";

    // Parameters for download requests
    private static final String EXTRA_FROM_URI =
            "com.Norderia.Fals.Full.Album.extra.FROM_URI";
    private static final String EXTRA_TO_PATH =
            "com.Norderia.Fals.Full.Album.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE =
            "com.Norderia.Fals.Full.Album.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.Norderia.Fals.Full.Album.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.Norderia.Fals.Full.Album.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP =
            "com.Norderia.Fals.Full.Album.extra.TIMESTAMP";

    // Parameters for Broadcasts
    public static final String EXTRA_PROGRESS_BYTES =
            "com.Norderia.Fals.Full.Album.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.Norderia.Fals.Full.Album.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.Norderia.Fals.Full.Album.extra.ERROR_MESSAGE";
}
