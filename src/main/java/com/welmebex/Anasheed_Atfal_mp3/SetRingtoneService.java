/*
 * Takes a track named by an intent's extras, writes its bytes as a new shared sound and makes that
 * sound the default for the chosen type. onHandleIntent reads the extras and hands them to
 * setSound. setSound fills the media-store columns and chooses a write path by platform level.
 * Both paths stream the bytes through copy, which gets them from open. Whatever the outcome, a
 * toast is posted on the main thread and a local broadcast names success or failure.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of its type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra name and result action starts with this string, so senders and receivers must
     * use the same full names, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent leaves item null, so nothing is written and the failure message and
        // broadcast still go out.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM") : null;
        String folder = intent != null ? intent.getStringExtra(PREFIX + "AUDIO_FOLDER") : null;
        // A missing extra means TYPE_RINGTONE. A null intent gives 0, which matches neither the
        // notification nor the alarm case, so it is labelled and filed as a ringtone.
        int type = intent != null ? intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE) : 0;
        String label = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        // Only a setSound call that returns without throwing sets done; a null item, IOException
        // or RuntimeException leaves it false.
        boolean done = false;
        try {
            if (item != null) {
                setSound(item, folder, type);
                done = true;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        final String message = getString(done ? R.string.ringtone_set_to : R.string.unable_to_set_ringtone, label);
        // onHandleIntent runs on the IntentService's worker thread, so the toast is posted to the
        // main looper to be shown there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
        // The action is PREFIX + "RINGTONE_SET" or PREFIX + "ERROR". Because the intent carries
        // CATEGORY_DEFAULT, a receiver's filter must list that category to match.
        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the text after the last slash, e.g. "album/01.mp3" gives "01.mp3". With
        // no slash, lastIndexOf gives -1 and the whole uri is kept.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        // Without a title, the file name becomes the media-store title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For the three known types exactly one of these flags is true; for any other type all
        // three are false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, the media store makes the file in the shared folder itself.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Inserting the row creates the file under RELATIVE_PATH; a null result is turned into
            // an IOException so the caller reports failure.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("the media store refused " + name);
            }
            // try-with-resources closes the stream before the default sound is set, so the file is
            // complete by then.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(item, folder, out);
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; a folder that cannot be made surfaces as an
            // exception from FileOutputStream.
            dir.mkdirs();
            // A file already holding this name in the folder is overwritten.
            File target = new File(dir, name);
            try (OutputStream out = new FileOutputStream(target)) {
                copy(item, folder, out);
            }
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if (uri == null) {
                // If the media store gives no row, the plain file uri is used as the default
                // instead.
                uri = Uri.fromFile(target);
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Streams the bytes in 8192-byte chunks. copy closes only its input; the caller owns out and
     * closes it.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        try (InputStream in = open(item, folder)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, and the loop also stops if a read returns 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** The track's bytes: its asset, its file, its cached copy, or a download. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path joins the folder and the uri, e.g. "tracks" and "01.mp3" give
            // "tracks/01.mp3"; a null or empty folder uses the uri alone.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocal()) {
            return new FileInputStream(item.uri.startsWith("file://") ? item.uri.substring(7) : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The cached file must still exist on disk; otherwise the track is downloaded again from
        // its URL.
        if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        // A uri that is not a valid URL fails here with MalformedURLException, which is an
        // IOException.
        return new URL(item.uri).openStream();
    }
}
