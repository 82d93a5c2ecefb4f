/*
 * Records a finished download in the cache map stored under a filename. It uses the map registered
 * with AudioCacheService or, failing that, a fresh map read from the file, marks the key with its
 * path, cached flag and DOWNLOADED state, and writes the whole map back. The work runs on its own
 * thread under the shared foreground notice, and each start ends with a local broadcast and a
 * stopSelf for its start id.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/** Marks a finished download in the cache map file that the download was made for. */
public class AudioCacheUpdater extends Service {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.welmebex.Anasheed_Atfal_mp3.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.welmebex.Anasheed_Atfal_mp3.extra.KEY";
    private static final String EXTRA_PATH = "com.welmebex.Anasheed_Atfal_mp3.extra.PATH";

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        AudioCacheSaver.startForegroundNotice(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filename = intent != null ? intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME) : null;
                String key = intent != null ? intent.getStringExtra(EXTRA_KEY) : null;
                String path = intent != null ? intent.getStringExtra(EXTRA_PATH) : null;
                String result = "ERROR";
                // All three extras are required; if any is missing the update is skipped and ERROR
                // is reported.
                if (filename != null && !filename.isEmpty() && key != null && path != null) {
                    try {
                        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                        if (map == null) {
                            // A missing file just means an empty map, so the first download
                            // recorded for a filename creates that file.
                            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                            File file = getFileStreamPath(filename);
                            if (file.exists()) {
                                map.readFrom(file);
                            }
                        }
                        // When the map is the registered one, these changes also reach it in
                        // memory, and its status listener is told of the new state.
                        map.setPath(key, path);
                        map.setCached(key, true);
                        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        map.writeTo(getFileStreamPath(filename));
                        result = "SAVED";
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Intent done = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCacheUpdater.broadcast." + result);
                done.addCategory(Intent.CATEGORY_DEFAULT);
                if ("SAVED".equals(result)) {
                    // Only a successful update copies every incoming extra into the broadcast; the
                    // key is added in both outcomes.
                    done.putExtras(intent.getExtras());
                }
                done.putExtra(EXTRA_KEY, key);
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(done);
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
