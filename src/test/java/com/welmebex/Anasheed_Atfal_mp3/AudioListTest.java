/*
 * Robolectric tests of the track-list screens. They cover fixed asset lists, the Audio573473
 * screen that expands its list from the stub server and saves it as JSON, the scroll position
 * across recreation, a refresh that outlives its screen, and a damaged saved list. Each test gets
 * a fresh AppHost and the server rule; tests that stop the server cover the offline paths. rows
 * reads titles from the PlaylistAdapter, so assertions compare list contents rather than views.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioListTest {
    /**
     * Tests call server.stop() on this rule to make the feed unreachable.
     */
    @Rule
    public final AppHost.Server server = new AppHost.Server();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }


    /**
     * Returns an empty list while no adapter is set.
     */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        host.settle();
        return controller;
    }

    @Test
    public void eachAudioScreenShowsItsTracksInOrder() {
        // The two arrays are parallel: screens[i] must show the titles of arrays[i], so adding a
        // screen means adding to both.
        Class<?>[] screens = {Audio573465.class, Audio573467.class, Audio573472.class};
        int[] arrays = {R.array.Audio573465_track_titles, R.array.Audio573467_track_titles, R.array.Audio573472_track_titles};
        for (int i = 0; i < screens.length; i++) {
            // The cast is needed because the array holds Class<?>.
            @SuppressWarnings("unchecked")
            Activity activity = start((Class<Activity>) screens[i]).get();
            assertEquals(java.util.Arrays.asList(activity.getResources().getStringArray(arrays[i])), rows(activity));
        }
    }

    @Test
    public void feedScreenExpandsSavesLoadsAndRefreshes() {
        ActivityController<Audio573473> first = start(Audio573473.class);
        List<String> expanded = rows(first.get());
        // Six rows in this order: the two asset tracks, the three stub episodes, then "Live
        // Radio".
        assertEquals(java.util.Arrays.asList("Salam", "Shukran", StubServer.EPISODES[0][0], StubServer.EPISODES[1][0], StubServer.EPISODES[2][0], "Live Radio"), expanded);
        assertTrue(new File(first.get().getFilesDir(), "Audio573473_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio573473_PlaylistManager.readStatus(first.get()));
        // The first instance is destroyed before the second starts, so the second can only get its
        // rows from the saved file.
        first.pause().stop().destroy();
        host.settle();

        server.stop();
        ActivityController<Audio573473> second = start(Audio573473.class);
        assertEquals(expanded, rows(second.get())); // from the file: the server is gone

        // refresh with the server gone: the spinner shows, the expansion fails, the list stays
        Toolbar toolbar = second.get().findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        assertTrue(second.get().onOptionsItemSelected(refresh));
        // A non-null action view is the spinner shown while the refresh runs; after the failure it
        // is cleared.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.settle();
        // The failed expansion sets ERROR_EXPANDING but leaves the list as it was.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio573473_PlaylistManager.readStatus(second.get()));
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(expanded, rows(second.get()));
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void listKeepsItsScrollPosition() {
        ActivityController<Audio573465> first = start(Audio573465.class);
        // Row 2, the third row, is placed at the top with no offset.
        RecyclerView list = first.get().findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(2, 0);
        host.settle();
        first.pause().stop().destroy();
        RecyclerView again = start(Audio573465.class).get().findViewById(R.id.recycler);
        // The new instance shows the same row 2 as its first fully visible row.
        assertEquals(2, ((LinearLayoutManager) again.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void missingFeedLeavesTheListEmpty() {
        server.stop();
        Audio573473 activity = start(Audio573473.class).get();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio573473_PlaylistManager.readStatus(activity));
        // A failed expansion with nothing saved writes no file and shows no rows.
        assertFalse(new File(activity.getFilesDir(), "Audio573473_playlist.json").exists());
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void aRefreshEndingAfterTheScreenClosedReachesThePlayer() throws Exception {
        // a list saved before the feed had episodes
        Playlist older = new Playlist.PlaylistBuilder("Audio573473/playlist_3", "Kids Podcast").addTracks(new String[] {"01.mp3", "02.mp3"},
                new String[] {"Salam", "Shukran"}, new String[2], new String[] {"asset", "asset"}).build();
        // The list is saved before the screen starts, so the screen loads these two tracks instead
        // of expanding the feed.
        new Playlist.PlaylistLoader(older).save(host.app, "Audio573473_playlist.json");
        ActivityController<Audio573473> screen = start(Audio573473.class);
        assertEquals(java.util.Arrays.asList("Salam", "Shukran"), rows(screen.get()));
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Clicking row 1 plays "Shukran", the item the service still holds as current at the end.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        Toolbar toolbar = screen.get().findViewById(R.id.toolbar);
        // The refresh starts, and the screen is destroyed before it can finish.
        screen.get().onOptionsItemSelected(toolbar.getMenu().findItem(R.id.refresh));
        screen.pause().stop().destroy();
        host.settle();
        AudioService service = host.instance(AudioService.class);
        // The service holds all six expanded items although the screen is gone, and its current
        // item is unchanged.
        assertEquals(6, service.getPlaylist().size());
        assertEquals("Shukran", service.getCurrentItem().title);
    }

    @Test
    public void aDamagedSavedListIsALoadErrorAndTheFeedIsReadAgain() throws Exception {
        // Writes truncated JSON so that loading the saved list fails.
        try (FileOutputStream out = host.app.openFileOutput("Audio573473_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":".getBytes());
        }
        List<String> statuses = new ArrayList<>();
        IntentFilter notLoaded = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // A broadcast carrying CATEGORY_DEFAULT matches only filters that list it.
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.STATUS"));
            }
        }, notLoaded);
        Audio573473 screen = start(Audio573473.class).get();
        // Exactly one not-loaded broadcast arrives, with status ERROR_LOADING.
        assertEquals(Collections.singletonList("ERROR_LOADING"), statuses);
        // After the load error the feed is expanded again, giving the full six rows.
        assertEquals(6, rows(screen).size());
    }
}
