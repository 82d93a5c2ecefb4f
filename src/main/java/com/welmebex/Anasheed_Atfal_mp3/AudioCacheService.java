package com.welmebex.Anasheed_Atfal_mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that maintains the state information of the collection of files in
 * the offline cache.
 */
public class AudioCacheService extends Service implements CacheInfo {

    private static final String ACTION_START = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DELETE";

    private static final String ACTION_STATUS_CHANGE = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_ALREADY_IN_CACHE = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_DOWNLOADED = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADING = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DELETED = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.DELETED";
    private static final String ACTION_ERROR = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.ERROR";
    private static final String ACTION_LOADED = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.LOADED";
    private static final String ACTION_SAVED = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.CANCELLED";

    private static final String EXTRA_STATUS = "com.welmebex.Anasheed_Atfal_mp3.extra.STATUS";
    private static final String EXTRA_FILE = "com.welmebex.Anasheed_Atfal_mp3.extra.FILE";
    private static final String EXTRA_FILENAME = "com.welmebex.Anasheed_Atfal_mp3.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.welmebex.Anasheed_Atfal_mp3.extra.TO_PATH";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.welmebex.Anasheed_Atfal_mp3.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.welmebex.Anasheed_Atfal_mp3.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.welmebex.Anasheed_Atfal_mp3.extra.KEY";
    private static final String EXTRA_PATH = "com.welmebex.Anasheed_Atfal_mp3.extra.PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.welmebex.Anasheed_Atfal_mp3.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.welmebex.Anasheed_Atfal_mp3.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.welmebex.Anasheed_Atfal_mp3.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.welmebex.Anasheed_Atfal_mp3.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.welmebex.Anasheed_Atfal_mp3.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ERROR_MESSAGE = "com.welmebex.Anasheed_Atfal_mp3.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.welmebex.Anasheed_Atfal_mp3.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.welmebex.Anasheed_Atfal_mp3.extra.TOTAL_BYTES";

    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    // Listener for status changes of the cache items
    private CacheInfo.OnStatusChangedListener listener;

    // URIs of the downloads started by this service
    private Set<String> downloadingUris;

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder wraps this service on every bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Starts the download and the notification.
     */
    private void startForegroundNotification(Notification notification) {
        // Every download shares this one notification id and this counter. The receivers decrement
        // the count, and the service leaves the foreground only when the count reaches zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the cache entry if the cache map has been modified since the
     * file was last saved.
     */
    static void saveCache(Context context, AudioCacheService service) {
        // If service is valid, save if changed. Otherwise, send a message to
        // the service to initiate the save.
        if (service != null) {
            // With no service instance, the request goes through onStartCommand. There the
            // only-if-changed flag is checked against hasUnsavedChanges, and the missing filename
            // falls back to currentFilename.
            service.saveIfChanged();
        }
        else {
            Intent saveIntent = new Intent(
                    ACTION_SAVE_CACHE,
                    null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(saveIntent);
        }
    }

    /**
     * Static collection of audio cache maps, keyed by filename.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Associates a filename with a cache map.
     * @param key The filename.
     * @param cacheMap The cacheMap to associate it with. If a pre-existing
     *                 map exists, it will be replaced. If the value is
     *                 null, the key will be removed from the collection.
     */
    public static void registerCache(String key, AudioCacheMap cacheMap) {
        // A null or empty key is ignored. The collection is static, so registered maps outlive any
        // one service instance.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    static int getDefaultCacheSize() {
        return 1024;
    }

    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;
    /**
     * The filename of the current cache map.
     */
    private String currentFilename = "";
    /**
     * The filename of a file to be loaded after the currently-queued
     * save operation completes.
     */
    private String queuedFilename = "";

    /**
     * Reports the result of deleting a cache item.
     */
    private AudioCacheMap.OnDeleteListener deleteListener =
            new AudioCacheMap.OnDeleteListener() {
                @Override
                public final void onDelete(String key, String path, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(key, path);
                    }
                    else {
                        broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Field initializers run in textual order, so deleteListener above is already set here.
     * statusListener is declared below and would still be null, so onCreate attaches it instead.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    public final String getCachePath() {
        return cache != null ? cache.getCacheDir() : "";
    }

    /**
     * The status listener used for all cache maps.
     */
    private CacheInfo.OnStatusChangedListener statusListener =
            new CacheInfo.OnStatusChangedListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // Every status change marks the map as changed for hasUnsavedChanges.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Gets the status information for a local cache item.
     *
     * @param key
     * @return the CacheItem containing the info, or an empty
     * CacheItem if there is no cache map.
     */
    public final CacheItem getItem(String key) {
        // cache is null only after onDestroy; these accessors then return neutral defaults.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Checks to see whether a cache item exists.
     *
     * @param key
     * @return true if it exists, false otherwise.
     */
    public final boolean hasEntry(String key) {
        return cache != null && cache.hasEntry(key);
    }

    /**
     * Checks to see whether a cache item exists and is cached.
     *
     * @param key
     * @return true if it exists and is cached, false otherwise.
     */
    public final boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    /**
     * Gets the local file path of the audio file using its key.
     *
     * @param key
     * @return the local path of the file, or "" if there is no cache map.
     */
    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public final String getPartialPath(String key) {
        return cache != null ? cache.getPartialPath(key) : "";
    }

    /**
     * Gets the download progress for an item.
     *
     * @param key
     * @return the progress for the item, or -1 if there is no cache map.
     */
    @Override
    public final int getProgress(String key) {
        return cache != null ? cache.getProgress(key) : -1;
    }

    /**
     * Sets the progress for a cache item.
     *
     * @param key
     * @param progress
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Sets the progress and status for a cache item.
     *
     * @param key
     * @param progress
     * @param status
     */
    public final void setProgressAndStatus(String key, int progress,
                                     CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Gets the status for a cache item.
     *
     * @param key
     * @return the status for the item, or NONE if there is no cache map.
     */
    @Override
    public final CacheItem.CacheState getStatus(String key) {
        return cache != null ? cache.getStatus(key) : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the status for a cache item.
     *
     * @param key
     * @param status
     */
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setFlagged(String key, boolean flagged) {
        if (cache != null) {
            cache.setCached(key, flagged);
        }
    }

    /**
     * Broadcast messages are sent via this object.
     */
    LocalBroadcastManager localBroadcastManager;

    ///////////////////////////////////////////////////
    // Communication with AudioCacheLoader
    // A single concurrent load request is handled.
    ///////////////////////////////////////////////////

    final void loadFile(String filename) {
        // Only one load is tracked at a time. A repeat request for the file already loading is
        // ignored. A new name replaces loadingFilename, so CANCELLED, ERROR and FILE_NOT_FOUND
        // broadcasts for the earlier file no longer match.
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loadIntent);
            // If we're about to load it, get rid of the queued entry.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Loads the given cache map file so that it is merged into the current
     * one and then deleted.
     * @param key the filename of the cache map to merge.
     */
    public final void mergeAndDelete(String key) {
        // key must not be null, since length() is called on it. Files flagged as not found and the
        // current file are skipped. loadingFilename is left alone, so merge loads never disturb
        // tracking of the regular load.
        if (key.length() > 0 && !isNotFound(this, key) &&
                !key.equals(currentFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, key);
            loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loadIntent);
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Communication with AudioCacheSaver
    // A single concurrent save request is handled.
    ////////////////////////////////////////////////////////////////////

    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The flag lives in private preferences under "notfound_" plus the key. This
                    // class only ever sets it.
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isNotFound(Context context, String key) {
        boolean result = false;
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return result;
    }

    private void startSaver(String key, AudioCacheMap cacheMap) {
        // Registering first means getCacheMap(key) returns this map while the save runs. A request
        // for the name already being saved is dropped until its result arrives.
        if (key != null && key.length() > 0 && cacheMap != null &&
                !key.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(key, cacheMap);
            saveIntent.putExtra(EXTRA_FILENAME, key);
            savingFilename = key;
            saveStartTime = System.currentTimeMillis();
            // From Android O on, a service started this way must call startForeground shortly
            // after it starts.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    private void switchCache(String key, boolean merge) {
        AudioCacheMap cm = getCacheMap(key);
        // No registered map for key: start from an empty map, register it, and load the file in
        // the background. When the load reports LOADED while key is still current, this method
        // runs again with merge set.
        if (cm == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(key, cache);
            loadFile(key);
        }
        else {
            // Update delete & status listeners.
            cm.deleteListener = deleteListener;
            cm.statusListener = statusListener;
            // Merge the model from the current cache map into the registered one.
            if (merge && cache != null && cm != cache) {
                cm.merge(cache);
            }
            // Switch to the (possibly updated) cached version.
            cache = cm;
        }
        // Set last, so currentFilename only names a file once cache already points at its map.
        currentFilename = key;
    }

    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(key);
        }
        return result;
    }

    /**
     * Saves the cache entry if the cache map has been modified since the
     * file was last saved.
     */
    private void saveIfChanged() {
        // Runs only when a status change is newer than the last confirmed save. Both are
        // millisecond wall-clock times.
        if (hasUnsavedChanges()) {
            long currentTime = System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Sets a file as the current cache map file.
     *
     * Setting the filename causes the in-memory cache map to be switched to
     * the specified one. If the cache map isn't registered yet, a new one is
     * created and loaded from the file.
     *
     * @param filename
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            // With no current file yet, switch with merge so entries gathered in the startup map
            // carry into the registered map for the new file. With an existing current file, start
            // its save first and then switch without merge; that map stays registered under its
            // old name while the asynchronous save runs. When cache is null, only the plain switch
            // below runs.
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    saveCurrent();
                }
                else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveCurrent() {
        // Ensure that the same cache map is in the collection.
        registerCache(currentFilename, cache);
        save(currentFilename);
    }

    /**
     * The number of downloads currently in progress.
     */
    private int activeDownloads;

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Helper to create the notification builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused for every update. Setting it to alert only once keeps progress
            // updates silent, and setting it as ongoing keeps the user from dismissing it. Text
            // set on it stays in later builds until it is set again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the cache map.
     * @param filename The filename of the cache map to save.
     */
    private void save(String filename) {
        startSaver(filename, cache);
    }

    // Adds an entry to the list of items being downloaded.
    private void addDownloading(String fromUri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(fromUri);
    }

    /**
     * Downloads a file into the local cache without an autoplay intent.
     *
     * @param fromUri The URI of the file to transfer.
     * @param autoplay If true, the player is started after the download.
     *
     * @return true if the file is cached or has been submitted for download,
     * false otherwise.
     */
    public final boolean download(String fromUri, boolean autoplay) {
        return download(fromUri, false, autoplay, null);
    }

    /**
     * Downloads a file into the local cache.
     *
     * This method starts the service in the foreground for the duration of
     * the transfer and shows the download progress as a notification.
     *
     * @param fromUri The URI of the file to transfer.
     * @param overwrite If true, download the file even if it is already
     *                  in the cache. If false and the cached file exists,
     *                  it is used instead.
     * @param autoplay If true, the PendingIntent is sent once the download
     *                 has finished.
     * @param pendingIntent The PendingIntent that starts the playback if
     *                      autoplay is true.
     *
     * @return true if the file is cached or has been submitted for download,
     * false otherwise.
     */
    public final boolean download(String fromUri, boolean overwrite,
                               boolean autoplay, PendingIntent pendingIntent) {
        // A URI already in progress returns true without touching the notification or the count.
        if (isDownloading(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A flagged entry is reused only if its file still exists. A flagged entry whose file
            // is gone falls through and is downloaded again.
            if (!(overwrite)) {
                // Check for the entry in the cache.
                if (cache.isCached(fromUri)) {
                    // Get the local path.
                    String storePath = cache.getFilePath(fromUri);
                    if (new File(storePath).exists()) {
                        // The cached file can be used as it is.
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, storePath);
                        return true;
                    }
                }
            }
            // When offline, nothing is queued and the method returns false.
            if (NetworkState.isConnected()) {
                // Queue the entry and make sure the cache folder exists.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File dir = new File(cache.getCacheDir());
                dir.mkdirs();
                // Assign the local path of the entry.
                String storePath = cache.generatePath(fromUri);
                cache.setPath(fromUri, storePath);
                // Configure an intent
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The cache file name travels with the download so each result broadcast can be
                // matched to its map, even if the current file changes meanwhile.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                        currentFilename);
                // Add a timestamp
                downloadIntent.putExtra(EXTRA_TIMESTAMP,
                        System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }
                downloadIntent.putExtra(EXTRA_OVERWRITE, overwrite);
                // Reject HTML responses
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra
                        (EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                // Keep the service in the foreground while downloading.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForegroundNotification(notification);
                startService(downloadIntent);
                // Added only after the downloader has been started, so isDownloading stays false
                // when this method returns false.
                addDownloading(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Checks to see if a file is currently being downloaded.
     * @param uri
     * @return true if this service is downloading the file.
     */
    final boolean isDownloading(String uri) {
        return downloadingUris != null &&
                uri != null &&
                downloadingUris.contains(uri);
    }

    /**
     * Cancels a queued or running download by sending a cancel request to
     * the FileDownloader.
     *
     * @param fromUri The URI of the file to transfer.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null &&
                fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            // Only queued or running downloads are cancelled; other states do nothing. The
            // bookkeeping happens when FileDownloader reports CANCELLED.
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent =
                        new Intent("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.action.CANCEL", null,
                                    getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                // Add a timestamp
                cancelIntent.putExtra(EXTRA_TIMESTAMP,
                        System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                                      currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Deletes the cached file locally, if it exists. The entry itself stays
     * in the cache map.
     *
     * @param key The URI to delete.
     * @return true if the entry is cached and is being handled, false otherwise.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            // Deleting a local file needs the cache storage, not the network.
            if (NetworkState.canUseCache()) {
                if (cache.isCached(key)) {
                    final String path = cache.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.OnCompleteListener() {
                                @Override
                                public final void onComplete(boolean success) {
                                    // Only after a successful delete is the cached flag cleared;
                                    // the entry stays in the map with status READY.
                                    if (success) {
                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            // Nothing to delete, so fix up the cache.
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    // Returns true whenever the entry is flagged as cached, including when the
                    // path is empty and nothing is changed. The delete itself finishes later in
                    // the callback.
                    return true;
                }
            }
        }
        return false;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Whether the broadcast belongs to the current cache map
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True only when the download was started for the map that is current now. Broadcasts
            // for other maps are still applied when the current map has an entry for the URI.
            boolean current = filename != null && filename.equals(currentFilename);
            if ("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Tracks the URI even when download() did not add it, so later finish
                        // broadcasts treat it as this service's download.
                        addDownloading(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Attempt to start the player.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Only finish the foreground download if it belongs to this service.
                        boolean processing = current || isDownloading(fromUri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (processing) {
                            activeDownloads--;
                            // The count is clamped at zero. The last finished download saves the
                            // map if it changed, then leaves the foreground and removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was tagged with a different cache map file. AudioCacheUpdater
                    // receives the original extras plus the file, key and path so that file gets
                    // the entry. This can run even when the current map also had the entry.
                    if (!current) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Let the AudioCacheUpdater update the cache map of the download
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.welmebex.Anasheed_Atfal_mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasEntry(fromUri)) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        // Extract the filename for display
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String filepart = "";
                        if (toPath != null) {
                            filepart = toPath;
                            // Keeps the last path segment, splitting on '/' or else '\', for
                            // example "/files/cache/song.mp3" becomes "song.mp3". A path with no
                            // separator is shown whole.
                            int slashPos = filepart.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = filepart.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                filepart = filepart.substring(slashPos + 1);
                            }
                        }
                        // Byte counts are cast to int for the progress bar, so sizes above
                        // Integer.MAX_VALUE wrap. For example, total 5000000 with progress 1250000
                        // shows a quarter-full bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filepart)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the foreground notification's id, so the foreground notification is
                        // updated in place rather than a second one being added.
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            if ("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (current || isDownloading(fromUri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(fromUri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The message goes in the error message extra, with an empty file extra.
                            broadcastErrorMessage(errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                        if (current || isDownloading(fromUri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(fromUri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // The message is sent in the error message extra, with an empty file extra.
    final void broadcastErrorMessage(String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastStatusChanged(String key,
                                      CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status must not be null, since its name is sent.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String key) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    //  Inner classes for response to callbacks
    //  =======================================

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Atfal_mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save this service is waiting for counts. Clearing savingFilename lets a
                // later startSaver for the same name go ahead.
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, to when that save started, so a
                    // change made while it ran still counts as unsaved. After a cancel or error,
                    // the changes still count as unsaved, so the next saveIfChanged retries.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Now, are we loading?
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // Now, are we loading?
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // Now, are we loading?
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Atfal_mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.length() > 0) {
                    // Merged?
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // The only purpose here is to merge.
                        AudioCacheMap cacheMap = null;
                        boolean success = false;
                        if (key != null && key.length() > 0 &&
                                !(key.equals(currentFilename))) {
                            cacheMap = getCacheMap(key);
                            if (cacheMap != null) {
                                // Update delete & status listeners.
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                // Merge the model from the current map into the new one.
                                if (cacheMap != cache && cache != null) {
                                    cacheMap.merge(cache);
                                }
                                // Switch to the merged cached version.
                                cache = cacheMap;
                                registerCache(currentFilename, cache);
                                // Delete the merged file.
                                File file = getFileStreamPath(key);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.OnCompleteListener() {
                                                @Override
                                                public final void onComplete(boolean ignored) {
                                                    // Broadcast nothing.
                                                }
                                           })
                                            .execute(path);
                                }
                                // Setting this flag makes mergeAndDelete skip the file from now
                                // on.
                                markNotFound(AudioCacheService.this, key);
                                // Remove the cache map from the collection.
                                if (key != null && key.length() > 0 &&
                                        cacheMaps != null) {
                                    cacheMaps.remove(key);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // The merged entries exist only in memory, so mark them as changed.
                            // That makes the next saveIfChanged write them under the current
                            // filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    }
                    // Not merged
                    else if (key.equals(currentFilename)) {
                        switchCache(key, true);
                        // If we're about to load it, get rid of the queued entry.
                        if (key.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(loadingFilename)) {
                    broadcastCancelled(key);
                    loadingFilename = "";
                }
            }
            else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // Merged?
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Remember the missing file so that it isn't merged again.
                    markNotFound(AudioCacheService.this, key);
                }
                else if (key != null && key.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // A failed merge load sets no not-found flag, so a later mergeAndDelete tries the
                // file again.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (key != null && key.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    final void broadcastSaved(String key) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This BroadcastReceiver handles communication from the AudioCacheUpdater
     * service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Atfal_mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String audioPath = intent.getStringExtra(EXTRA_PATH);
                    // Attempt to start the player.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // The autoplay intent above is sent here for downloads whose map was updated
                    // by AudioCacheUpdater. DOWNLOADED is broadcast in both branches, but only
                    // tracked downloads lower the count.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, audioPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, audioPath);
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Cancel and error results from the updater only settle this service's own
                    // bookkeeping; nothing is broadcast.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts stay in-process. The receivers below match only intents that carry
        // CATEGORY_DEFAULT, which every broadcast here adds.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Create the Notification channel
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Creating the channel again with the same id keeps
        // the existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Create an empty cache map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here because the field initializer could not reference statusListener yet.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter myFilter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.DOWNLOADED");
            myFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.DOWNLOADING");
            myFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.PROGRESS");
            myFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.CANCELLED");
            myFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.ERROR");
            myFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Registers the receiver for in-app broadcast messages
                localBroadcastManager.registerReceiver(downloaderReceiver, myFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter myFilter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.AudioCacheSaver.broadcast.SAVED");
            myFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCacheSaver.broadcast.CANCELLED");
            myFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCacheSaver.broadcast.ERROR");
            myFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Registers the receiver for in-app broadcast messages
                localBroadcastManager.registerReceiver(saverReceiver, myFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter myFilter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.AudioCacheLoader.broadcast.LOADED");
            myFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            myFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCacheLoader.broadcast.CANCELLED");
            myFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCacheLoader.broadcast.ERROR");
            myFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // Registers the receiver for in-app broadcast messages
                localBroadcastManager.registerReceiver(loaderReceiver, myFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter myFilter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.AudioCacheUpdater.broadcast.SAVED");
            myFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCacheUpdater.broadcast.CANCELLED");
            myFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCacheUpdater.broadcast.ERROR");
            myFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // Registers the receiver for in-app broadcast messages
                localBroadcastManager.registerReceiver(updaterReceiver, myFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Ensure that the receivers are unregistered
        if (downloaderReceiver != null) {
            // Receivers are removed first, so no callback arrives while the cache is being torn
            // down.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save if needed
        saveIfChanged();
        // Detach the listeners from the cache map.
        if (cache != null) {
            // The map may stay in the static collection, so the listeners are cut to stop it
            // calling back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent with an action. START_NOT_STICKY means the system never
        // restarts the service with a null intent.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without the only-if-changed flag the save always runs. If both the extra and
            // currentFilename are empty, startSaver ignores the request.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
                    hasUnsavedChanges()) {
                save(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // If the system kills the service after onStartCommand() returns,
        // don't recreate the service.
        return Service.START_NOT_STICKY;
    }

    // Binding
    // =======

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later clients instead of onBind.
        return true;
    }
}
