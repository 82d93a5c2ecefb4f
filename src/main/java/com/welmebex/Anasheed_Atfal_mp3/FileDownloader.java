/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 * onHandleIntent reads the request extras, downloadFile fetches the file through Downloader under
 * a Wi-Fi lock, and a ProgressListener relays byte counts. Cancel requests are handled in
 * onStartCommand on the main thread and never queued; they are checked against the running
 * request's fromUri and timestamp and raise the flags that the worker and listener read. Every
 * broadcast copies the request's extras so receivers can match it.
 */
package com.welmebex.Anasheed_Atfal_mp3;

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

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate, which runs before any intent arrives; every broadcast goes through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Shared between the worker thread, which sets them per request, and the main thread, which
     * reads or raises them when a cancel arrives.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download so a cancel can reach the transfer in progress.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Downloads file from the specified Uri.
     */
    private File downloadFile(final String fromUri, final String toPath, final
    String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean
                                      overwrite, final Intent baseIntent) {
        // Returns the target file on success or when an existing file is kept, and null on missing
        // arguments or an IOException; a directory target with no guessable name throws instead.
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URI alone, since no content
        // disposition or MIME type is passed.
        if (toFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                toFile = new File(toFile, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        // With overwrite false and the file already present, nothing is fetched and no DOWNLOADING
        // is sent; the existing file is returned and reported as DOWNLOADED.
        if (overwrite || !toFile.exists()) {
            final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager
                    .WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (final UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                final String toPathAbsolute = toFile.getAbsolutePath();
                final Intent intent = new Intent();
                intent.setAction("com.welmebex.Anasheed_Atfal_mp3.FileDownloader"
                        + ".broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (baseIntent != null) {
                    intent.putExtras(baseIntent.getExtras());
                }
                intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TO_PATH",
                        toPathAbsolute);
                broadcastManager.sendBroadcast(intent);
                // The listener gets its own copy of the request intent so PROGRESS broadcasts
                // carry the same extras.
                progressListener = new ProgressListener(fromUri, new Intent(baseIntent));
                Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;
            } catch (final IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), baseIntent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        } else {
            return toFile;
        }
        return null;
    }

    private void broadcastCancelled(final String fromUri, final Intent baseIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final
    Intent baseIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a download still running on the worker stop as the service is destroyed.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Recorded before the download so a cancel arriving in onStartCommand can be compared with
        // this request; a missing timestamp reads as 0.
        fromUri = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TIMESTAMP", 0);
        // A cancel of an earlier download in the queue does not carry over to this one.
        cancelled = false;
        final String toPath = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra
                ("com.welmebex.Anasheed_Atfal_mp3.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra
                ("com.welmebex.Anasheed_Atfal_mp3.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra
                ("com.welmebex.Anasheed_Atfal_mp3.extra.OVERWRITE", true);

        // Reported with the request's extras; fromUri may itself be null here.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancel wins even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result at this point means an IOException already sent ERROR, so nothing more is
        // broadcast.
        if (downloadedFile != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction("com.welmebex.Anasheed_Atfal_mp3.FileDownloader"
                    + ".broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TO_PATH", downloadedFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TIMESTAMP", 0);
                // A timestamp of 0 on either side matches anything; otherwise the cancel must not
                // be older than the running request, e.g. running 1000 with cancel 900 is ignored,
                // while cancel 1000 or 1200 matches.
                final boolean timestampMatches = timestamp == 0 || this.timestamp == 0 || !(timestamp < this.timestamp);
                // A cancel without a URI stops whatever is running; an empty URI stops nothing;
                // otherwise the URI must equal the running one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatches)) {
                    // The running download stops at its next progress callback, and the worker
                    // then reports CANCELLED.
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                }
                // A cancel is consumed here and never queued as work.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Relays byte counts as PROGRESS broadcasts and hands the cancel flag back on each callback.
     */
    final class ProgressListener implements Downloader.ProgressCallback {
        /**
         * Raised from the main thread by onStartCommand or onDestroy.
         */
        boolean cancelled;
        private String fromUri;
        private Intent intent;
        /**
         * Stays 0 until setTotalBytes is called, which leaves getChunkSize at its floor.
         */
        private long totalBytes;

        ProgressListener(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, never below 2097152 bytes: a total of 100,000,000 gives
            // 5,000,000, while 10,000,000 gives 500,000 and so 2,097,152.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(final long bytesDownloaded) {
            // Once cancelled, no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.welmebex.Anasheed_Atfal_mp3.FileDownloader"
                        + ".broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PROGRESS_BYTES", bytesDownloaded);
                broadcast.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            // The flag is returned so the download loop can stop.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            // Feeds getChunkSize and the TOTAL_BYTES extra of later PROGRESS broadcasts.
            this.totalBytes = totalBytes;
        }


    }
}
