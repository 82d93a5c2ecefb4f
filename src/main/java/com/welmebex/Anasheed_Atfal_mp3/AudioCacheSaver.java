/*
 * Saves the AudioCacheMap registered under a filename to that file in the app's files, on a new
 * thread, while the service shows a foreground notification. Each start ends with a local
 * broadcast whose action ends in SAVED or ERROR and carries the filename, and then the service
 * stops itself for that start id.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes a registered cache map to its file, in the foreground as a started-in-foreground service must. */
public class AudioCacheSaver extends Service {
    private static final String EXTRA_FILENAME = "com.welmebex.Anasheed_Atfal_mp3.extra.FILENAME";

    /** Puts a service in the foreground on the "audio_cache" channel. */
    static void startForegroundNotice(Service service) {
        // The channel is created only on Android O and later, where a notification needs one;
        // older versions ignore the channel id.
        NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Every service that calls this uses the same notification id, so they share one notice.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.app_name))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Called first on every start, before the work thread exists, so that startForeground
        // comes promptly as Android requires of a foreground-started service.
        startForegroundNotice(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                String result = "ERROR";
                // A filename with no registered map counts as ERROR, and nothing is written.
                if (filename != null && !filename.isEmpty() && map != null) {
                    try {
                        map.writeTo(getFileStreamPath(filename));
                        result = "SAVED";
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Intent done = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCacheSaver.broadcast." + result);
                done.addCategory(Intent.CATEGORY_DEFAULT);
                done.putExtra(EXTRA_FILENAME, filename);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(done);
                // stopSelf with this start id stops the service only if no later start has
                // arrived, so overlapping saves each get to finish.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
