/*
 * Robolectric tests of download-mode playback on the Podcast38402 episode screen. They cover
 * downloading an episode into the AudioCacheService cache, playing the cached file, deleting it,
 * keeping and clearing the played position, reloading the cache map on a new host, and cancelling
 * or failing a download against the stub server. setUp makes DOWNLOAD the default play mode, so
 * the first press of play downloads rather than streams. The helpers open an episode from the list
 * and pick long-press menu entries by their text.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.widget.ProgressBar;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Cache lookups are keyed by the full URL of the first stub episode.
     */
    private static final String EPISODE_1 = "http://localhost:8765/media/episode1.mp3";
    @Rule
    public final AppHost.Server server = new AppHost.Server();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // commit writes the preference synchronously, so it is in place before any screen starts.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
    }


    /**
     * Builds the list screen, then opens the episode at the given row through
     * PodcastTest.openEpisode.
     */
    private Podcast38402_Episode episode(int position) {
        Podcast38402 list = Robolectric.buildActivity(Podcast38402.class).setup().get();
        host.settle();
        return PodcastTest.openEpisode(host, list, position).get();
    }

    private static String status(Activity episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /** Long-presses the play buttons and chooses an entry of their context menu. */
    private void chooseFromButtonsMenu(Activity episode, int entry) {
        episode.findViewById(R.id.buttons).performLongClick();
        // Assumes the most recent dialog is the AlertDialog holding the menu entries.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their displayed text, so a renamed string resource still
            // matches.
            if (episode.getString(entry).equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + episode.getString(entry));
    }

    @Test
    public void playDownloadsFirstThenPlaysTheFileAndDeleteRemovesIt() throws Exception {
        Podcast38402_Episode episode = episode(0);
        AudioCacheService cache = host.instance(AudioCacheService.class);
        // what the screen shows when a progress report arrives (its own receiver runs first)
        List<String> shown = new ArrayList<>();
        // Progress broadcasts use this action and carry CATEGORY_DEFAULT, so the filter lists
        // both.
        IntentFilter progress = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(episode).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ProgressBar bar = episode.findViewById(R.id.download_progress);
                shown.add(status(episode) + " / " + bar.getProgress() + " of " + bar.getMax());
            }
        }, progress);
        episode.findViewById(R.id.play).performClick();
        // The download runs off the main thread, so the test waits for the cache entry before
        // settling.
        host.await(() -> cache.isCached(EPISODE_1));
        host.settle();
        // The expected size is read from the stub file on disk.
        long size = new File("stubs/media/episode1.mp3").length();
        // Exactly one progress report is expected, with done equal to total and the bar at
        // scaleBytes(size) of scaleBytes(size); a 300,000-byte file gives 292 of 292.
        assertEquals(Arrays.asList(episode.getString(R.string.downloading_x_of_y_bytesize,
                Formatter.formatShortFileSize(episode, size), Formatter.formatShortFileSize(episode, size))
                + " / " + TimeFormat.scaleBytes(size) + " of " + TimeFormat.scaleBytes(size)), shown);
        File file = new File(cache.getFilePath(EPISODE_1));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/episode1.mp3")), Files.readAllBytes(file.toPath()));
        assertTrue(file.getPath().startsWith(cache.getCachePath()));
        assertEquals(episode.getString(R.string.status_downloaded), status(episode));

        // The second press finds the episode cached and plays the file.
        episode.findViewById(R.id.play).performClick();
        host.settle();
        AudioService player = host.instance(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertTrue(player.isPlayingCachedFile());
        // Playback is stopped by sending the service its own stop action directly.
        player.onStartCommand(new android.content.Intent(player.getStopAction()), 0, 0);
        host.settle();

        chooseFromButtonsMenu(episode, R.string.audio_context_menu_delete);
        // Waits until the file is gone and the deletion toast has been shown.
        host.await(() -> !file.exists() && episode.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(episode.getString(R.string.status_deleted), status(episode));
        assertFalse(cache.isCached(EPISODE_1));
    }

    @Test
    public void thePlayedPositionIsKeptAndRewindClearsIt() {
        // This test switches to STREAM, so play streams the URL instead of downloading it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()).commit();
        Podcast38402 list = Robolectric.buildActivity(Podcast38402.class).setup().get();
        host.settle();
        Podcast38402_Episode episode = PodcastTest.openEpisode(host, list, 0).get();
        AudioCacheService cache = host.instance(AudioCacheService.class);
        AudioService player = host.instance(AudioService.class);
        episode.findViewById(R.id.play).performClick();
        host.settle();
        // Advances the fake clock by 1.2 s so that the saved position is at least 1000 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1200));
        episode.findViewById(R.id.pause).performClick();
        host.settle();
        // Pausing stores the position in the cache under the episode URL.
        int kept = cache.getProgress(EPISODE_1);
        assertTrue("position kept: " + kept, kept >= 1000);

        player.onStartCommand(new Intent(player.getStopAction()), 0, 0);
        host.settle();
        Podcast38402_Episode again = PodcastTest.openEpisode(host, list, 0).get();
        // The reopened screen's seek bar starts at the stored position.
        assertEquals(kept, ((android.widget.SeekBar) again.findViewById(R.id.seekbar)).getProgress());
        again.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(player.getPosition() >= kept);

        // A RoboMenuItem with the rewind id stands in for a tap on the menu entry.
        again.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.rewind));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Rewind resets the stored position to 0 and moves the player back.
        assertEquals(0, cache.getProgress(EPISODE_1));
        assertTrue(player.getPosition() < kept);
    }

    @Test
    public void theCacheIsLoadedAgainAtTheNextStart() {
        Podcast38402_Episode episode = episode(0);
        AudioCacheService cache = host.instance(AudioCacheService.class);
        episode.findViewById(R.id.play).performClick();
        host.await(() -> cache.isCached(EPISODE_1));
        host.settle();
        // Downloading writes the cache map to audio_cache.dat under the files folder.
        assertTrue(new File(episode.getFilesDir(), "audio_cache.dat").exists());

        // the cache service ends and saves its map; then a new process starts with nothing in memory
        cache.onDestroy();
        // The stopped service is taken out of host.running.
        host.running.remove(AudioCacheService.class);
        host.settle();
        // A fresh AppHost holds no service instances, so the reloaded service knows the episode
        // only from audio_cache.dat.
        host = new AppHost();
        Podcast38402_Episode again = episode(0);
        AudioCacheService reloaded = host.instance(AudioCacheService.class);
        host.await(() -> reloaded.isCached(EPISODE_1));
        assertTrue(new File(reloaded.getFilePath(EPISODE_1)).exists());
    }

    @Test
    public void cancelStopsASlowDownloadAndAFailedOneShowsTheError() {
        // Row 2 is the episode served from the slow path, so the download is still running when
        // cancel is chosen.
        Podcast38402_Episode episode = episode(2);
        AudioCacheService cache = host.instance(AudioCacheService.class);
        String slow = "http://localhost:8765/slow/episode2.mp3";
        episode.findViewById(R.id.play).performClick();
        // Cancel is chosen only once the download is under way.
        host.await(() -> cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);
        chooseFromButtonsMenu(episode, R.string.audio_context_menu_cancel_download);
        host.await(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED);
        host.settle();
        String path = cache.getFilePath(slow);
        assertFalse(new File(path).exists());
        // Cancelling leaves neither the finished file nor its ".part" file.
        assertFalse(new File(path + ".part").exists());
        assertEquals(episode.getString(R.string.status_cancelled), status(episode));

        // With the server gone, the next download ends in ERROR and its toast contains "refused".
        server.stop();
        episode.findViewById(R.id.play).performClick();
        host.await(() -> cache.getStatus(slow) == CacheItem.CacheState.ERROR);
        host.settle();
        assertEquals(episode.getString(R.string.status_error), status(episode));
        // The toast text doubles as the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
    }
}
