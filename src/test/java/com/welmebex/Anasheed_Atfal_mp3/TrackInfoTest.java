/*
 * Opens the Track info dialog from a row's context menu on the four music screens. It checks the
 * tags shown for a bundled track, a remote file and a live stream, that the dialog's contents
 * survive rotation, and what is shown when the stream server is down. setUp registers the bytes of
 * the served remote.mp3 with AppHost for the remote uri, because tag reading of a remote file is
 * otherwise not available under Robolectric. trackInfo waits on the screen's showingTrackInfo
 * flag, and close removes the managed dialog so each open builds it anew.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.nio.file.Files;
import java.util.HashMap;
import java.nio.file.Paths;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The order must match R.array.activity_000_classes, because a screen's index in this array is
     * used to look up its entry there.
     */
    private static final Class<?>[] SCREENS = {Audio573465.class, Audio573467.class, Audio573472.class, Audio573473.class};
    @Rule
    public final AppHost.Server server = new AppHost.Server();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // the device reads the tags of a remote file itself; here they come from the served file
        AppHost.registerTags(DataSource.toDataSource("http://localhost:8765/media/remote.mp3", new HashMap<String, String>()),
                Files.readAllBytes(Paths.get("stubs/media/remote.mp3")));
    }


    /** Long-presses a row and chooses an entry of its context menu by title. */
    static void chooseFromRowMenu(Activity screen, AppHost host, String title, String entry) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        int position = 0;
        // Finds the row by title with a linear scan of the adapter; the title must be present in
        // the list.
        while (!title.equals(adapter.getItem(position).title)) {
            position++;
        }
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // A long press opens the row's context menu as an AlertDialog, and the latest dialog is
        // taken to be that menu.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        android.widget.ListView items = ((android.app.AlertDialog) menu).getListView();
        // Entries are matched by their displayed text. The first match is clicked and settled, and
        // no match fails the test.
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /**
     * A hidden field reads as an empty string, so an absent tag can be asserted with "".
     */
    private static String field(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** Chooses Track info on the row and returns the info dialog once it shows. */
    private Dialog trackInfo(Activity screen, String title) {
        chooseFromRowMenu(screen, host, title, screen.getString(R.string.audio_context_menu_track_info));
        // The dialog appears only after the tags are gathered, so the test waits for the flag
        // before searching. Only a showing dialog that has a title_text view counts, which
        // excludes the context menu.
        host.await(() -> ReflectionHelpers.<Boolean>getField(screen, "showingTrackInfo"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no track info dialog");
    }

    /** Closes the info dialog; Robolectric prepares a managed dialog only when it makes it, Android on every show. */
    private void close(Activity screen, Dialog info) {
        info.cancel();
        // Removing the managed dialog after cancel makes the next trackInfo build it afresh
        // instead of reusing fields from the previous track.
        screen.removeDialog(2);
        host.settle();
    }

    @Test
    public void tagsOfAssetRemoteAndStreamTracks() {
        for (Class<?> type : SCREENS) {
            Activity screen = Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get();
            host.settle();
            String[] asset = {"01.mp3", AudioListTest.rows(screen).get(0)};
            String folder = screen.getResources().getStringArray(R.array.activity_000_classes)[java.util.Arrays.asList(SCREENS).indexOf(type)];
            Dialog info = trackInfo(screen, asset[1]);
            assertEquals(asset[1], field(info, R.id.title_text));
            assertTrue(type + " artist", field(info, R.id.artist_text).length() > 0);
            // The bundled track's year must be four digits starting with 20.
            assertTrue(field(info, R.id.year_text).matches("20\\d\\d"));
            close(screen, info);

            // Audio573473 is left out of the remote check because its list is not expected to have
            // the Remote Nasheed row.
            if (type != Audio573473.class) {
                info = trackInfo(screen, "Remote Nasheed");
                assertEquals(type + " remote", "Server Choir", field(info, R.id.artist_text));
                assertEquals("Remote Album", field(info, R.id.album_text));
                assertEquals("2010", field(info, R.id.year_text));
                close(screen, info);
            }

            info = trackInfo(screen, "Live Radio");
            // For the stream, the title ends with the song the server reports and the shoutcast
            // line includes bitrate 128. Artist is hidden, so it reads "".
            assertTrue(type + " stream title", field(info, R.id.title_text).endsWith("Morning Nasheeds"));
            assertTrue(field(info, R.id.shoutcast_text), field(info, R.id.shoutcast_text).contains("128"));
            assertEquals("", field(info, R.id.artist_text));
            close(screen, info);
        }
    }

    @Test
    public void theDialogIsKeptAcrossRotation() {
        for (Class<?> type : SCREENS) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type.asSubclass(Activity.class)).setup();
            host.settle();
            Dialog info = trackInfo(controller.get(), "Live Radio");
            String shoutcast = field(info, R.id.shoutcast_text);
            // After recreate, the new activity must still have showingTrackInfo set and hold the
            // same shoutcast text and title, since Android rebuilds the dialog from those fields.
            controller.recreate();
            host.settle();
            Activity rotated = controller.get();
            assertTrue(type + " still showing", ReflectionHelpers.<Boolean>getField(rotated, "showingTrackInfo"));
            // Android recreates the managed dialog from these (Robolectric's showDialog keeps no managed dialogs)
            assertEquals(type.toString(), shoutcast, ReflectionHelpers.getField(rotated, "trackInfoShoutcast"));
            assertTrue(ReflectionHelpers.<String>getField(rotated, "trackInfoTitle").startsWith("Live Radio"));
        }
    }

    @Test
    public void streamInfoWithTheServerStopped() {
        // With the server stopped before the screen starts, the stream info cannot be fetched. The
        // dialog falls back to the row title with no shoutcast line.
        server.stop();
        Audio573472 screen = Robolectric.buildActivity(Audio573472.class).setup().get();
        host.settle();
        Dialog info = trackInfo(screen, "Live Radio");
        assertEquals("Live Radio", field(info, R.id.title_text));
        assertEquals("", field(info, R.id.shoutcast_text));
        close(screen, info);
        // The stream's address is kept in lastBadHtml after the failure, and a second open still
        // shows the row title.
        assertEquals("the failed stream is remembered", "http://localhost:8765/stream", screen.lastBadHtml);
        info = trackInfo(screen, "Live Radio");
        assertEquals("Live Radio", field(info, R.id.title_text));
    }
}
