/*
 * Fetches a SHOUTcast stream's status page in the background and hands the parsed result or an
 * error code to a listener. doInBackground records the stream address and a failure code, and
 * onPostExecute passes them to the Listener. A non-2xx reply or any I/O failure gives -3. A page
 * that ShoutcastInfo.parse cannot read gives -1.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the SHOUTcast status page (7.html) of a live stream. */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Listener {
        void onResult(ShoutcastInfo info);

        /** code -1: the page is not in 7.html form; -3: the request failed. */
        void onError(String url, int code);
    }

    private final Listener listener;
    private String streamUrl;
    private int errorCode;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // With no argument the address is null, so new URL throws MalformedURLException and the
        // error code becomes -3.
        streamUrl = urls.length > 0 ? urls[0] : null;
        try {
            URL stream = new URL(streamUrl);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Integer division keeps only the status class, so 200 through 299 all pass.
                if (connection.getResponseCode() / 100 != 2) {
                    errorCode = -3;
                    return null;
                }
                ShoutcastInfo info = ShoutcastInfo.parse(Playlist.readText(connection.getInputStream()));
                if (info == null) {
                    errorCode = -1;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(streamUrl, errorCode);
        }
        listener.onResult(info);
    }
}
