/*
 * Copies an HTTP(S) response body to disk after checking the status and the content type. It
 * reports progress to the callback in chunk-sized steps, and the callback can cancel. The data
 * goes to a ".part" file that becomes the target only when the download completes without
 * cancelling. The callback is given the total first, then asked for its chunk size, then called
 * with progress.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a file over HTTP(S) into a local file, reporting its progress. */
public final class Downloader {

    public interface ProgressCallback {
        int getChunkSize();

        /** Returns true when the download is to stop. */
        boolean onProgress(long bytesDownloaded);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Writes the body to toFile + ".part" and renames it to toFile when complete. Returns null,
     * with no file left, when the callback cancels.
     */
    public static File download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback cb) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        File partFile = new File(toFile.getPath() + ".part");
        try {
            int code = connection.getResponseCode();
            // Any non-2xx code, such as 404 (404 / 100 = 4), throws an IOException carrying the
            // code, the message and the uri.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ";" are dropped and case is folded, so "Text/HTML;
                // charset=UTF-8" is looked up as "text/html".
                String mime = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mime)) {
                    throw new IOException("Unacceptable content type " + mime + ": " + fromUri);
                }
            }
            // getContentLength gives -1 when the length is unknown, so the callback can receive
            // -1.
            cb.setTotalBytes(connection.getContentLength());
            int chunkSize = cb.getChunkSize();
            File dir = toFile.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            long total = 0;
            long sinceReport = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    sinceReport += n;
                    // With full 8192-byte reads and a chunk size of 100000, the first report comes
                    // after 13 reads at 106496 bytes, and the counter then restarts. A chunk size
                    // of 0 or less reports after every read.
                    if (sinceReport >= chunkSize) {
                        sinceReport = 0;
                        cancelled = cb.onProgress(total);
                    }
                }
            }
            // A final report covers the bytes after the last report, and an empty body gets a
            // single report of 0, so the callback sees the final count unless it has already
            // cancelled.
            if (!cancelled && (sinceReport > 0 || total == 0)) {
                cancelled = cb.onProgress(total);
            }
            if (cancelled) {
                partFile.delete();
                return null;
            }
            // Parsed as (target exists and its delete fails) or rename fails. The old target is
            // removed first because renameTo may not replace it, and either failure throws, so the
            // catch removes the part file.
            if (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile)) {
                throw new IOException("Cannot write " + toFile);
            }
            return toFile;
        } catch (IOException e) {
            // Every IOException, including those from the status and type checks, removes the part
            // file before it is rethrown; the finally block always disconnects.
            partFile.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
