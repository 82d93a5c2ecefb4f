/*
 * Exercises the podcast list Podcast38402, the episode screen and PodcastPreferences against a
 * feed served by the AppHost.Server rule, whose episode titles and descriptions come from
 * StubServer.EPISODES. Robolectric records started activities instead of launching them, so
 * openEpisode clicks a row, takes the recorded Intent and builds the episode screen from it.
 * openEpisode and EPISODE_TITLES are package-visible for reuse. Row reading and context-menu
 * choices go through AudioListTest.rows and TrackInfoTest.chooseFromRowMenu, so a change to those
 * helpers affects these tests too.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * The uri the service must report as current after episode row 0 is streamed, whether from the
     * episode screen or the row menu.
     */
    private static final String EPISODE_1 = "http://localhost:8765/media/episode1.mp3";
    /**
     * The first three feed entries in order; list assertions compare all rows to this, so the feed
     * is expected to hold exactly three episodes, as "1 of 3" also shows.
     */
    static final java.util.List<String> EPISODE_TITLES = Arrays.asList(StubServer.EPISODES[0][0], StubServer.EPISODES[1][0], StubServer.EPISODES[2][0]);
    @Rule
    public final AppHost.Server server = new AppHost.Server();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }


    /**
     * setup() runs create, start and resume; settle then lets the feed load finish before any
     * caller reads rows.
     */
    private ActivityController<Podcast38402> startList() {
        ActivityController<Podcast38402> list = Robolectric.buildActivity(Podcast38402.class).setup();
        host.settle();
        return list;
    }

    static ActivityController<Podcast38402_Episode> openEpisode(AppHost host, Podcast38402 list, int position) {
        RecyclerView rows = list.findViewById(R.id.recycler);
        rows.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // getNextStartedActivity consumes the Intent that the row click recorded; a second call
        // would not return it again.
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<Podcast38402_Episode> episode = Robolectric.buildActivity(Podcast38402_Episode.class, intent).setup();
        host.settle();
        return episode;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void feedListIsSavedAndLoadedAgainAndRefreshFailsWithoutTheServer() {
        ActivityController<Podcast38402> first = startList();
        assertEquals(EPISODE_TITLES, AudioListTest.rows(first.get()));
        // The feed list is saved to this file. The second start runs with the server stopped, so
        // its rows can only come from the file.
        assertTrue(new File(first.get().getFilesDir(), "Podcast38402_playlist.json").exists());
        first.pause().stop().destroy();
        host.settle();

        server.stop();
        ActivityController<Podcast38402> second = startList();
        assertEquals(EPISODE_TITLES, AudioListTest.rows(second.get()));
        Toolbar toolbar = second.get().findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // onOptionsItemSelected returns true when the screen handled the refresh item.
        assertTrue(second.get().onOptionsItemSelected(refresh));
        host.settle();
        // The failed refresh is recorded as ERROR_EXPANDING while the rows loaded from the file
        // stay as they were.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast38402_PlaylistManager.readStatus(second.get()));
        assertEquals(EPISODE_TITLES, AudioListTest.rows(second.get()));
    }

    @Test
    public void episodeScreenShowsAndStreamsTheTappedEpisode() {
        Podcast38402 list = startList().get();
        ActivityController<Podcast38402_Episode> controller = openEpisode(host, list, 0);
        Podcast38402_Episode episode = controller.get();
        assertEquals(StubServer.EPISODES[0][0], text(episode, R.id.title_text));
        // The track text is the one-based position over the total: row 0 of three episodes shows
        // "1 of 3".
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals(StubServer.EPISODES[0][1], text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        host.settle();
        AudioService service = host.instance(AudioService.class);
        assertEquals(2, service.getPlayerType());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(EPISODE_1, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());

        episode.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        Intent next = new Intent(list, Podcast38402_Episode.class).putExtra("TRACK_INDEX", 1);
        // newIntent delivers TRACK_INDEX 1 to the existing episode screen, so the same activity
        // object must redraw for the second episode.
        controller.newIntent(next);
        host.settle();
        assertEquals(StubServer.EPISODES[1][0], text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void listMenusControlPlayback() {
        Podcast38402 list = startList().get();
        AudioService service = host.instance(AudioService.class);
        String title = StubServer.EPISODES[0][0];
        TrackInfoTest.chooseFromRowMenu(list, host, title, list.getString(R.string.audio_context_menu_stream));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.getPlayerType());
        assertEquals(EPISODE_1, service.getCurrentItem().uri);
        // Lets 700 ms of playback pass so the paused position is above zero; otherwise the rewind
        // to 0 below would prove nothing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        TrackInfoTest.chooseFromRowMenu(list, host, title, list.getString(R.string.audio_context_menu_pause));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(service.getPosition() > 0);
        TrackInfoTest.chooseFromRowMenu(list, host, title, list.getString(R.string.audio_context_menu_rewind));
        // The rewind's effect is read only after the main looper has run whatever the menu choice
        // posted.
        ShadowLooper.idleMainLooper();
        assertEquals(0, service.getPosition());
        TrackInfoTest.chooseFromRowMenu(list, host, title, list.getString(R.string.audio_context_menu_stop));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        Toolbar toolbar = list.findViewById(R.id.toolbar);
        assertTrue(list.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.preferences)));
        // The preferences toolbar item starts PodcastPreferences; only the recorded Intent's
        // target class is checked.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playModePreferenceIsReadBack() {
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        host.settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // The key must match the one getPlayMode reads, since the test changes the value through
        // this preference and reads it back through getPlayMode.
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored, the summary shows the Stream entry and getPlayMode returns STREAM.
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(preferences));
        // Changing the value must update both the summary text and what getPlayMode returns.
        mode.setValue("DOWNLOAD");
        host.settle();
        assertEquals("Download first", mode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(preferences));
        // The home item must finish the preferences screen.
        preferences.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(preferences.isFinishing());
    }
}
