/*
 * Drives the music screen Audio573465 under Robolectric against the AudioService object that
 * AppHost hands out. Each test checks that row taps, transport buttons, the repeat and shuffle
 * indicators and the notification reach the service and show back on screen. setUp builds the
 * host, fetches the service and starts the screen, and every helper ends with host.settle() so
 * that assertions read state only after the work a click starts has run. Tests read the private
 * fields player and playlist by name through ReflectionHelpers, so renaming those fields breaks
 * them.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private AudioService service;
    private ActivityController<Audio573465> controller;
    private Audio573465 screen;

    @Before
    public void setUp() {
        host = new AppHost();
        // Fetched once before any screen starts; every assertion below reads this one object,
        // whichever screen or controller made the calls.
        service = host.instance(AudioService.class);
        controller = Robolectric.buildActivity(Audio573465.class).setup();
        screen = controller.get();
        host.settle();
    }

    /**
     * Scrolls first because RecyclerView binds view holders only for laid-out rows. Idling the
     * main looper runs that layout pass; without it findViewHolderForAdapterPosition returns null
     * for an off-screen row and the click throws.
     */
    private void tapRow(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /** Lets the current track play to its end. */
    private void playToEnd() {
        // The 2500 ms of looper time is longer than the 2000 ms seek-bar maximum checked in
        // tapPausePlayNextPrevious, so a track of that length completes and its completion work is
        // settled before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        host.settle();
    }

    @Test
    public void tapPausePlayNextPrevious() {
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.trackIndex);
        assertEquals("Ya Tayba", title());
        // The seek-bar maximum checked here is the length that playToEnd's idle time has to
        // exceed.
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Visibility is sampled before and after 500 ms of paused time; an unchanged value means
        // the elapsed-time view did not toggle.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals("the elapsed time blinks", before, time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.trackIndex);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A drag can't be simulated, so the listener is called directly with fromUser true; the
        // idle lets any seek the screen posts reach the service before getPosition is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dragging the seek bar seeks", 1500, service.getPosition());
        click(R.id.next);
        assertEquals(2, service.trackIndex);
        assertEquals("Asma Allah", title());
        click(R.id.prev);
        assertEquals(1, service.trackIndex);
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        tapRow(4);
        // Each tap advances the mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Row 4 is used
        // because the index wraps to 0 only when the last track ends.
        click(R.id.indicator_repeat); // OFF -> ONE_TRACK
        click(R.id.indicator_repeat); // -> ALL_TRACKS
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        playToEnd();
        assertEquals(0, service.trackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // The third tap returns to OFF. The same last track played to its end then has nowhere to
        // advance, so the service stops instead of wrapping.
        click(R.id.indicator_repeat); // -> OFF
        tapRow(4);
        playToEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aScreenStartedAgainAdoptsThePlayingList() {
        tapRow(2);
        // The first screen is fully destroyed, so the new screen can only learn of the list and
        // the playing track from the service.
        controller.pause().stop().destroy();
        host.settle();
        screen = Robolectric.buildActivity(Audio573465.class).setup().get();
        host.settle();
        assertEquals(service.getPlaylist(), ReflectionHelpers.getField(screen, "playlist"));
        assertEquals("Asma Allah", title());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void shuffleIsKeptAcrossRestart() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        Audio573465 again = Robolectric.buildActivity(Audio573465.class).setup().get();
        host.settle();
        // Shuffle was switched on in a screen that no longer exists, so the new screen's playlist
        // must have read it from what the old one left behind.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ReflectionHelpers.<Playlist>getField(again, "playlist").shuffleMode);
    }

    @Test
    public void notificationReopensTheScreenAndErrorsShowInTheTitle() {
        tapRow(0);
        // Starting playback puts the service in the foreground. The notification's content intent
        // must reopen this screen and mark the launch with fromNotification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio573465.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        // Fires the error listener on the exact MediaPlayer the service holds, so the service's
        // own error handling runs: it stops, and the screen title reports the error.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(title(), title().startsWith("Error:"));
    }

    @Test
    public void anAutoPlayedTrackKeepsPlayingAcrossRotation() {
        // The same AutoPlayTrack launch is repeated for three screen classes; extra value 1
        // selects trackIndex 1.
        for (Class<?> type : new Class<?>[] {Audio573465.class, Audio573467.class, Audio573472.class}) {
            Intent launch = new Intent(host.app, type).putExtra("AutoPlayTrack", 1);
            ActivityController<? extends Activity> started = Robolectric.buildActivity(type.asSubclass(Activity.class), launch).setup();
            host.settle();
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertEquals(1, service.trackIndex);
            MediaPlayer player = ReflectionHelpers.getField(service, "player");
            // recreate() mimics a rotation. assertSame proves the service kept the same
            // MediaPlayer, meaning the second onCreate did not start the track again.
            started.recreate();
            host.settle();
            assertSame(type + " restarted the track", player, ReflectionHelpers.getField(service, "player"));
        }
    }
}
