/*
 * Checks context-menu actions on the four music screens: setting a track as ringtone, notification
 * or alarm sound, asking for write-settings access, refusing a live stream, and sharing a track as
 * text. setUp grants external-storage write permission and allows the write-settings app op, so
 * the sound entries succeed unless a test turns that access off. Each sound is verified by reading
 * its default Uri back through the ContentResolver and comparing it byte for byte with the bundled
 * asset.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    @Rule
    public final AppHost.Server server = new AppHost.Server();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
    }


    /**
     * Sets the app-op mode for this app's uid and package. MODE_ERRORED makes the write-settings
     * check fail, so the screen must ask instead of setting the sound.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(23 /* OP_WRITE_SETTINGS */, android.os.Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Reads a whole asset so the stored sound can be compared with the original.
     */
    private static byte[] readAll(Activity screen, String path) throws Exception {
        try (InputStream in = screen.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void setsEachSoundOnEveryScreen() throws Exception {
        Class<?>[] screens = {Audio573465.class, Audio573467.class, Audio573472.class, Audio573473.class};
        // The folders line up index by index with screens, and row 0 of each screen is expected to
        // play 01.mp3 from its folder.
        String[] folders = {"Audio573465/playlist_1", "Audio573467/playlist_0", "Audio573472/playlist_2", "Audio573473/playlist_3"};
        // entries and types are parallel: menu entry t must set the default sound of type t.
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int s = 0; s < screens.length; s++) {
            Activity screen = Robolectric.buildActivity(screens[s].asSubclass(Activity.class)).setup().get();
            host.settle();
            String title = AudioListTest.rows(screen).get(0);
            for (int t = 0; t < types.length; t++) {
                TrackInfoTest.chooseFromRowMenu(screen, host, title, screen.getString(entries[t]));
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, types[t]);
                assertNotNull(screens[s] + " " + types[t], sound);
                try (InputStream in = screen.getContentResolver().openInputStream(sound)) {
                    assertArrayEquals(readAll(screen, folders[s] + "/01.mp3"), in.readAllBytes());
                }
                assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Set as"));
                // The default is cleared after each check so that the next type, or the next
                // screen, can't pass on a Uri left over from an earlier step.
                RingtoneManager.setActualDefaultRingtoneUri(screen, types[t], null);
            }
        }
    }

    @Test
    public void asksForWriteSettingsAndRefusesAStream() {
        Audio573467 screen = Robolectric.buildActivity(Audio573467.class).setup().get();
        host.settle();
        // Access is taken away only after the screen is up, so the ringtone choice must show the
        // rationale dialog instead of writing.
        allowWriteSettings(false);
        TrackInfoTest.chooseFromRowMenu(screen, host, "Ummi", screen.getString(R.string.audio_context_menu_ringtone));
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // Accepting the rationale starts the system settings screen for a result, which carries
        // ACTION_MANAGE_WRITE_SETTINGS.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        // With access restored, a live stream is still refused: the toast names the ringtone type
        // and no "stream" file is written to the ringtones folder.
        TrackInfoTest.chooseFromRowMenu(screen, host, "Live Radio", screen.getString(R.string.audio_context_menu_ringtone));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "stream").exists());
    }

    @Test
    public void sharesATrackAsText() {
        Audio573472 screen = Robolectric.buildActivity(Audio573472.class).setup().get();
        host.settle();
        TrackInfoTest.chooseFromRowMenu(screen, host, "Al Huruf", screen.getString(R.string.audio_context_menu_share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The extra text is passed as the failure message so a mismatch shows what was shared.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Al Huruf"));
    }
}
