/*
 * Holds a playlist: its tracks, current position, play order and repeat and shuffle settings. next
 * and previous step through `order`, not `items`, so shuffling only changes the order list.
 * PlaylistBuilder makes playlists from resource arrays and RSS feeds, blocking on the network.
 * PlaylistLoader saves and restores them as JSON in private app files. Both nested classes keep a
 * volatile state that another thread can set to cancel work in progress.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of {@link AudioItem}s with a current index, a play order (natural or
 * shuffled) and the repeat mode. The item list and the order are guarded by this object's lock,
 * since a manager's worker thread may read a list while the main thread changes it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /**
     * AUTOMATIC means a track ended by itself, and only then does ONE_TRACK keep the current item
     * in next.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * isSamePlaylist compares by this id, and build and readPlaylist derive `tag` from it.
     */
    public String id;
    public String folder;
    /**
     * The part of the id before its first '/', or the whole id when it has none. It is empty when
     * the id is null.
     */
    public String tag = "";
    public String activityClassName;
    public String title;
    public String author;
    public String link;
    public String description;
    public String artwork;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * The adapter shows this state's name on the current row whenever it is not Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * `order` holds exactly one entry per item, so add appends to both lists together.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** order.get(k) is the item index played k-th. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current item. The value is stored without a range check, so getItem and
     * getCurrentItem return null for it.
     */
    private int currentIndex = -1;

    public synchronized int size() {
        return items.size();
    }

    public synchronized AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public synchronized boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return i == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Returns the first index whose item reports isSameItem for the argument, or -1.
     */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null uri never matches, because the loop condition stops at once, so the result is -1.
     */
    public synchronized int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /** Moves to the item before the current one in play order; wraps only with ALL_TRACKS. */
    public synchronized void previous() {
        if (items.isEmpty()) {
            return;
        }
        // k is the current item's position in play order, or -1 when the current index is not in
        // it.
        int k = order.indexOf(currentIndex);
        if (k > 0) {
            currentIndex = order.get(k - 1);
        } else if (k < 0) {
            // No current item yet, so start from the first item in play order.
            currentIndex = order.get(0);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // At the first position with ALL_TRACKS, wrap to the last. With other modes the index
            // stays where it is.
            currentIndex = order.get(order.size() - 1);
        }
    }

    /**
     * Moves to the next item in play order. At the end it wraps with ALL_TRACKS and otherwise
     * stays; ONE_TRACK keeps the current item when the track ended by itself.
     */
    public synchronized void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // Repeating one track only holds on automatic advance. A user's skip still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // With order [2,0,1] and current 0, k is 1 and next selects 1. From 1, k is 2, the last
        // position, which wraps to 2 only with ALL_TRACKS.
        int k = order.indexOf(currentIndex);
        if (k < 0) {
            // When no valid current item is in the order, start at the head of play order.
            currentIndex = order.get(0);
        } else if (k < order.size() - 1) {
            currentIndex = order.get(k + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        }
    }

    /** Makes a new play order: random in SHUFFLE mode, natural otherwise. */
    public synchronized void shuffle() {
        // Rebuilds the order from scratch, so it must be called again after the mode changes.
        // build and readPlaylist only fill the natural order through add.
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Only the order is permuted. Item indexes and currentIndex stay unchanged, so the
            // current track remains current.
            Collections.shuffle(order);
        }
    }

    public boolean hasSameOrder(Playlist o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Holds both locks so neither list can change while items and order are compared.
        synchronized (this) {
            synchronized (o) {
                return items.equals(o.items) && order.equals(o.order);
            }
        }
    }

    public boolean isSamePlaylist(Playlist o) {
        // Identity, or equal non-null ids. Two playlists with null ids are the same only if they
        // are one object.
        return o != null && (o == this || (id != null && id.equals(o.id)));
    }

    public boolean isSameAs(Object o) {
        return this == o;
    }

    static void checkConsistency() {
    }

    /** True when a row of the arrays is a feed ("podcast") with a non-empty address. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Rows pair by index, and extra entries in the longer array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isFeed(types[i]) && files[i] != null && !files[i].trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFeed(String token) {
        // Matches the type token without regard to case or surrounding spaces, using a fixed
        // locale so case folding does not vary with the device language.
        return token != null && "podcast".equals(token.trim().toLowerCase(Locale.US));
    }

    synchronized void add(AudioItem item) {
        items.add(item);
        // order.size() is the new item's index, because order has one entry per existing item.
        order.add(order.size());
    }

    /** Builds a playlist from the resource arrays or, for a feed row, from the feed. */
    public static class PlaylistBuilder {
        private enum BuildState { WAITING, RUNNING, CANCELLED }

        public String key;
        public String title;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author;
        public String link;
        public String description;
        public String artwork;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that cancel called on another thread is seen by the loops in addTracks and
         * readFeed.
         */
        private volatile BuildState buildState = BuildState.WAITING;
        /**
         * Once any feed fails, build returns null, even if other rows succeeded.
         */
        private boolean feedFailed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The files array sets the row count. Missing entries in the shorter arrays become
            // null through at.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], AudioItem.Type.fromToken(at(types, i), files[i]), at(titles, i), at(descriptions, i)));
            }
            return this;
        }

        /** Expands the feed rows over the network (blocking) and adds the other rows unchanged. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the start leaves the builder unchanged.
            if (buildState == BuildState.CANCELLED) {
                return this;
            }
            buildState = BuildState.RUNNING;
            // Cancellation is checked before every row, and readFeed also checks it between parse
            // events.
            for (int i = 0; i < files.length && buildState != BuildState.CANCELLED; i++) {
                if (isFeed(at(types, i))) {
                    if (files[i] == null || files[i].trim().isEmpty()) {
                        continue;
                    }
                    // The first feed row provides the title and description only when none was
                    // set. Values from the feed itself fill whatever is still null.
                    if (title == null) {
                        title = at(titles, i);
                    }
                    if (description == null) {
                        description = at(descriptions, i);
                    }
                    // A failing feed is logged and flagged rather than thrown, so the remaining
                    // rows are still processed.
                    try {
                        readFeed(files[i].trim());
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        feedFailed = true;
                    }
                } else {
                    tracks.add(new AudioItem(files[i], AudioItem.Type.fromToken(at(types, i), files[i]), at(titles, i), at(descriptions, i)));
                }
            }
            // Returns to WAITING after a normal run. A cancel during the run stays CANCELLED.
            if (buildState == BuildState.RUNNING) {
                buildState = BuildState.WAITING;
            }
            return this;
        }

        /**
         * Downloads the feed, then parses it as RSS, adding one track per item element. It makes a
         * blocking network call, so Android does not allow it on the main thread.
         */
        private void readFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String body;
            try {
                // A non-2xx status is raised as IOException, which addTracks turns into
                // feedFailed.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                // The whole body is read before disconnecting, and parsing then runs from memory.
                body = readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed tags keep their full names, which is why they are
            // matched as "itunes:image" and "itunes:author".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(body));
            String channelTitle = null;
            AudioItem item = null;
            String enclosure = null;
            String itemLink = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // A cancel stops parsing, but items already added to tracks stay.
                if (buildState == BuildState.CANCELLED) {
                    return;
                }
                // Only tag events have a name. Text and other events give null, which matches none
                // of the checks below.
                String name = event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG ? parser.getName() : null;
                if (event == XmlPullParser.START_TAG) {
                    // Starts a new item. Enclosure and link are reset so an item never takes these
                    // from the previous one.
                    if ("item".equals(name)) {
                        item = new AudioItem();
                        // Uses the channel title read so far, which is null if the channel's title
                        // comes after its first item.
                        item.album = channelTitle;
                        enclosure = null;
                        itemLink = null;
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("itunes:image".equals(name)) {
                        // Takes only channel-level artwork, and the first one seen.
                        if (item == null && artwork == null) {
                            artwork = parser.getAttributeValue(null, "href");
                        }
                    } else if ("enclosure".equals(name)) {
                        if (item != null) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (item != null) {
                        readItemField(parser, name, item);
                        // readItemField stores a link in uri, so it is moved aside here. The uri
                        // is decided at the item's end.
                        if ("link".equals(name)) {
                            itemLink = item.uri;
                            item.uri = null;
                        }
                    } else if ("title".equals(name) && !inImage) {
                        channelTitle = parser.nextText();
                        if (title == null) {
                            title = channelTitle;
                        }
                    } else if ("url".equals(name) && inImage) {
                        String url = parser.nextText();
                        if (artwork == null) {
                            artwork = url;
                        }
                    } else if (("itunes:author".equals(name) || "managingEditor".equals(name)) && author == null) {
                        author = parser.nextText();
                    } else if ("link".equals(name) && !inImage && link == null) {
                        link = parser.nextText();
                    } else if ("description".equals(name) && !inImage && description == null) {
                        description = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("image".equals(name)) {
                        inImage = false;
                    } else if ("item".equals(name) && item != null) {
                        // An enclosure makes the item a REMOTE track at that url. Without one, the
                        // item's page link is used as an EMBEDDED track, and may be null.
                        if (enclosure != null && !enclosure.isEmpty()) {
                            item.uri = enclosure;
                            item.type = AudioItem.Type.REMOTE;
                        } else {
                            item.uri = itemLink;
                            item.type = AudioItem.Type.EMBEDDED;
                        }
                        tracks.add(item);
                        item = null;
                    }
                }
            }
        }

        /**
         * nextText reads the element's text and moves the parser to its end tag. The main loop
         * therefore never sees these end tags.
         */
        private static void readItemField(XmlPullParser parser, String name, AudioItem item) throws IOException, XmlPullParserException {
            switch (name) {
                case "title":
                    item.title = parser.nextText();
                    break;
                case "description":
                    item.description = parser.nextText();
                    break;
                case "itunes:summary":
                    String summary = parser.nextText();
                    // The summary is only a fallback. A later <description> still replaces it, but
                    // the summary does not override an earlier non-empty description.
                    if (item.description == null || item.description.isEmpty()) {
                        item.description = summary;
                    }
                    break;
                case "pubDate":
                    item.date = parser.nextText();
                    break;
                case "itunes:duration":
                    item.duration = parseDuration(parser.nextText());
                    break;
                case "itunes:author":
                    item.artist = parser.nextText();
                    break;
                case "link":
                    item.uri = parser.nextText();
                    break;
                default:
                    break;
            }
        }

        /** "h:mm:ss", "m:ss" or "s" in seconds; 0 when it cannot be read. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the total so far by 60. "1:02:03" gives (1*60+2)*60+3 =
                // 3723 and "2:05" gives 125. An empty or non-numeric part, including empty text,
                // gives 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        public Playlist build() {
            // A failed feed makes the whole build fail, and the caller gets null.
            if (feedFailed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.folder = key;
            // For example, key "podcasts/show" gives tag "podcasts".
            playlist.tag = key == null ? "" : (key.indexOf('/') >= 0 ? key.substring(0, key.indexOf('/')) : key);
            playlist.activityClassName = activityClassName;
            playlist.title = title;
            playlist.author = author;
            playlist.link = link;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Tracks go in through add, so the play order is natural even when shuffleMode is
            // SHUFFLE, until shuffle is called.
            for (AudioItem track : tracks) {
                playlist.add(track);
            }
            return playlist;
        }

        public boolean isWaiting() {
            return buildState == BuildState.WAITING;
        }

        public boolean isRunning() {
            return buildState == BuildState.RUNNING;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }

        public void cancel() {
            buildState = BuildState.CANCELLED;
        }

        private static String at(String[] values, int i) {
            // Returns null for a missing array or an index past its end.
            return values != null && i < values.length ? values[i] : null;
        }
    }

    /** Reads a playlist from, or writes it to, a JSON file in the app's private files. */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a state of CANCELLED set on another thread is seen between the steps of
         * open, readPlaylist and save.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * The first step of a load: reads and parses the file and keeps the JSON for readPlaylist.
         * A file without a numeric "timestamp" fails.
         */
        public void open(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            String text;
            // A missing file throws from openFileInput, leaving the state at LOADING.
            try (FileInputStream in = context.openFileInput(fileName)) {
                text = readText(in);
            }
            // A cancel during the read returns without parsing, and json stays null.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("bad playlist file", e);
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            // open must have succeeded first. Otherwise there is nothing to read.
            if (json == null) {
                throw new IOException("no playlist was opened");
            }
            try {
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                // The tag is rebuilt from the id in the same way build does.
                p.tag = p.id == null ? "" : (p.id.indexOf('/') >= 0 ? p.id.substring(0, p.id.indexOf('/')) : p.id);
                p.activityClassName = json.optString("activityClassName", null);
                p.author = json.optString("author", null);
                p.link = json.optString("link", null);
                p.description = json.optString("description", null);
                p.artwork = json.optString("artwork", null);
                // valueOf throws IllegalArgumentException for an unknown name. The catch below
                // turns that into IOException with state FAILED.
                p.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // A cancel between items returns null, and the state stays CANCELLED.
                    if (state == LoaderState.CANCELLED) {
                        return null;
                    }
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = o.optString("uri", null);
                    item.type = AudioItem.Type.valueOf(o.optString("type", AudioItem.Type.REMOTE.name()));
                    item.title = o.optString("title", null);
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.date = o.optString("date", null);
                    item.description = o.optString("description", null);
                    item.duration = o.optInt("duration", 0);
                    p.add(item);
                }
                // Restored as saved, without checking it against the item count.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                state = LoaderState.DONE;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("bad playlist file", e);
            }
        }

        /**
         * Writes every field that readPlaylist reads. It needs the constructor that takes a
         * playlist.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONObject o = new JSONObject();
                // The save time is written here and read back by open as `timestamp`.
                o.put("timestamp", System.currentTimeMillis());
                // org.json's put removes the key for a null value, so null fields are left out and
                // come back as null through optString.
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("activityClassName", playlist.activityClassName);
                o.put("author", playlist.author);
                o.put("link", playlist.link);
                o.put("description", playlist.description);
                o.put("artwork", playlist.artwork);
                o.put("expandMode", playlist.expandMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    JSONObject j = new JSONObject();
                    j.put("uri", item.uri);
                    j.put("type", item.type.name());
                    j.put("title", item.title);
                    j.put("artist", item.artist);
                    j.put("album", item.album);
                    j.put("year", item.year);
                    j.put("date", item.date);
                    j.put("description", item.description);
                    j.put("duration", item.duration);
                    array.put(j);
                }
                o.put("items", array);
                // Cancelling after the JSON is built skips the write and leaves any earlier file
                // as it was.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // MODE_PRIVATE replaces the whole file with the new JSON.
                try (OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    out.write(o.toString());
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("cannot write the playlist", e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }

    /**
     * Reads the stream to its end and decodes the bytes as UTF-8. Closing the stream is left to
     * the caller.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
