/*
 * Checks the rules that the screens and services rest on: Playlist navigation under each repeat
 * and shuffle mode, item lookup and identity, type detection, saving and loading a playlist file,
 * the feed duration and date parsers, TimeFormat, ShoutcastInfo and AudioCacheMap eviction.
 * Playlists are built in code by the list helper, so each expected index can be traced by hand.
 * Robolectric is used for the application Context that saving, loading and NetworkState need.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the screens and services rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The same names fill three of addTracks' four arrays, so track i's uri is "i.mp3"
     * (indexOfUri("1.mp3") gives 1 below). An empty type with a bare file name makes each track an
     * ASSET.
     */
    private static Playlist list(int size, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Test/playlist_9", "Test");
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = i + ".mp3";
            types[i] = "";
        }
        builder.repeatMode = repeat;
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = list(3, Playlist.RepeatMode.OFF);
        // With no current track, next picks index 0.
        off.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("nothing current: the first", 0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // Under OFF, an automatic advance from the last index (2) stays at 2 and previous from 0
        // stays at 0. ALL_TRACKS wraps instead: 2 to 0, and back from 0 to 2.
        off.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals("the end stays without repeat", 2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist all = list(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        all.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        Playlist one = list(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK keeps index 1 when the track ends on its own, but a MANUAL next still moves on
        // to 2.
        one.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals("a track that ends repeats", 1, one.getCurrentIndex());
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("next still moves on", 2, one.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndSequentialRestoresTheOrder() {
        Playlist playlist = list(20, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() is called after setting the mode and builds the order that next follows.
        // Twenty nexts over twenty tracks with no repeats, checked through the seen array, mean
        // every track came up exactly once.
        playlist.shuffle();
        boolean[] seen = new boolean[20];
        Integer[] order = new Integer[20];
        for (int k = 0; k < 20; k++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            order[k] = playlist.getCurrentIndex();
            assertFalse("visited twice: " + order[k], seen[order[k]]);
            seen[order[k]] = true;
        }
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Calling shuffle() again under SEQUENTIAL restores file order, so next from index 4 gives
        // 5.
        playlist.shuffle();
        playlist.setCurrentIndex(4);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void itemsAndIdentity() {
        Playlist playlist = list(2, Playlist.RepeatMode.OFF);
        // Indexes outside 0..size-1 give null instead of throwing.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(2));
        assertEquals("Test/playlist_9", playlist.folder);
        assertEquals("Test", playlist.tag);
        // Two lists with the same folder and tag count as the same playlist even though one has
        // two tracks and the other one; null is never the same.
        assertTrue(playlist.isSamePlaylist(list(1, Playlist.RepeatMode.OFF)));
        assertFalse(playlist.isSamePlaylist(null));
        assertEquals(1, playlist.indexOfUri("1.mp3"));
        // An empty item is not the same item as another empty item.
        assertFalse(AudioItem.empty().isSameItem(AudioItem.empty()));
        // A blank or empty token leaves the type to the uri: an http(s) address gives REMOTE and
        // an absolute path gives LOCAL. The token "Stream" gives STREAM, and a null token with a
        // bare name gives ASSET.
        assertEquals(AudioItem.Type.REMOTE, AudioItem.Type.fromToken("", "https://x/a.mp3"));
        assertEquals(AudioItem.Type.LOCAL, AudioItem.Type.fromToken(" ", "/sdcard/a.mp3"));
        assertEquals(AudioItem.Type.STREAM, AudioItem.Type.fromToken("Stream", "http://x/live"));
        assertEquals(AudioItem.Type.ASSET, AudioItem.Type.fromToken(null, "a.mp3"));
    }

    @Test
    public void playlistFileRoundTripAndErrors() throws Exception {
        Playlist playlist = list(2, Playlist.RepeatMode.ALL_TRACKS);
        // A duration is set on one item to show that per-item values survive the save and load.
        playlist.getItem(1).duration = 95;
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "t.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(RuntimeEnvironment.getApplication(), "t.json");
        // The loader's timestamp must fall within the last minute, the time of the save just made.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        Playlist read = loader.readPlaylist(RuntimeEnvironment.getApplication());
        assertEquals(playlist.id, read.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(95, read.getItem(1).duration);
        assertEquals(AudioItem.Type.ASSET, read.getItem(1).type);

        try {
            new Playlist.PlaylistLoader().open(RuntimeEnvironment.getApplication(), "missing.json");
            throw new AssertionError("a missing file is reported");
        } catch (FileNotFoundException expected) {
            // the manager turns this into NOT_FOUND
        }
    }

    @Test
    public void feedDurationsDatesTimesAndStreamStatus() {
        // Colon-separated parts count as hours, minutes and seconds from the right: 1:02:03 is
        // 3600+120+3 = 3723 and 1:35 is 60+35 = 95. A bare number is seconds, and text that
        // doesn't parse gives 0.
        assertEquals(3723, Playlist.PlaylistBuilder.parseDuration("1:02:03"));
        assertEquals(95, Playlist.PlaylistBuilder.parseDuration("1:35"));
        assertEquals(42, Playlist.PlaylistBuilder.parseDuration("42"));
        assertEquals(0, Playlist.PlaylistBuilder.parseDuration("soon"));

        // Fields are read in UTC, so the +0000 offset gives hour 8 whatever the machine's zone.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTime(DateParser.parse("Mon, 07 Dec 2026 08:00:00 +0000"));
        assertEquals(Arrays.asList(2026, Calendar.DECEMBER, 7, 8), Arrays.asList(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY)));
        // A GMT zone name and a date without a time also parse; free text and null give null
        // instead of throwing.
        assertTrue(DateParser.parse("Mon, 07 Dec 2026 08:00:00 GMT") != null);
        assertTrue(DateParser.parse("2026-12-07") != null);
        assertNull(DateParser.parse("next week"));
        assertNull(DateParser.parse(null));

        // Input is in milliseconds. Negatives give 0:00, 65000 is 1:05, and hours appear only from
        // one hour up: 3601000 is 1:00:01.
        assertEquals("0:00", TimeFormat.format(-5));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("1:00:01", TimeFormat.format(3601000));

        // The body holds comma-separated fields. Field 0 is current listeners (3), field 4 unique
        // listeners (2), field 5 bitrate (128), and everything from field 6 on is the title, so a
        // comma inside it is kept. A page without that list gives null.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,12,100,2,128,Song, with comma</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with comma", info.getSongTitle());
        assertNull(ShoutcastInfo.parse("<html>Not found</html>"));
    }

    @Test
    public void cacheMapEvictsTheOldestAndKeepsAbsolutePaths() throws Exception {
        NetworkState.init(RuntimeEnvironment.getApplication());
        java.util.List<String> deleted = new java.util.ArrayList<>();
        // Capacity 2; the listener records each evicted key with the flag it receives, so the
        // eviction order can be asserted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + ":" + ok));
        java.io.File file = new java.io.File(map.generatePath("http://x/a.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath("http://x/a.mp3", file.getPath());
        map.setCached("http://x/a.mp3", true);
        assertTrue(map.isCached("http://x/a.mp3"));
        // An absolute path passed to getFilePath comes back unchanged, and an unknown uri gives an
        // empty string.
        assertEquals(file.getPath(), map.getFilePath(file.getPath()));
        assertEquals("", map.getFilePath("http://x/none.mp3"));
        // Both uris end in a.mp3, yet generatePath must not return the name of the file that
        // already exists.
        assertFalse("a file that exists is not handed out again", file.getPath().equals(map.generatePath("http://y/a.mp3")));
        map.setStatus("http://x/b.mp3", CacheItem.CacheState.QUEUED);
        // Two new entries make three in a map of capacity 2, so the least recently used one,
        // a.mp3, is evicted. The listener gets true, and its file is deleted.
        map.setStatus("http://x/c.mp3", CacheItem.CacheState.QUEUED);
        assertEquals("the least recently used entry goes, with its file", Arrays.asList("http://x/a.mp3:true"), deleted);
        assertFalse(file.exists());
        assertFalse(map.hasEntry("http://x/a.mp3"));
    }
}
