package com.welmebex.Anasheed_Atfal_mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for manipulating the current Playlist in a
 * background thread.
 * <p>
 * The following actions are supported:
 * <ul>
 *     <li>{@link #ACTION_LOAD}</li>
 *     <li>{@link #ACTION_EXPAND}</li>
 *     <li>{@link #ACTION_SAVE}</li>
 *     <li>{@link #ACTION_CANCEL}</li>
 * </ul>
 * 
 * @see AudioService
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistBuilder
 */
public class Audio573467_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_LOAD = "com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.action.CANCEL";

    // Intent extra variables (parameters)
    private static final String EXTRA_FILENAME = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.PLAYLIST_ID";

    private static final String SHARED_PREFS_GROUP = "com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    // Keep only one copy of the loaded Playlist in memory (currently a "Singleton" pattern).
    private static Playlist loadedPlaylist;

    /**
     * Written on the worker thread that runs onHandleIntent and read on the main thread in
     * onDestroy and the broadcast helpers, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set on the main thread in onStartCommand while an earlier intent may still be running on the
     * worker thread. Nothing shown here resets it, so once set it stays true for this service
     * instance.
     */
    private volatile boolean cancelRequested;

    /**
     * Constructor for this {@code IntentService} (called automatically).
     */
    public Audio573467_PlaylistManager() {
        super("Audio573467_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Interrupts any long-running operations before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Interrupt any potential long-running operations
        if (status != PlaylistStatus.SAVING) {	// let the SAVING operation complete!
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    // Cancellation is signalled only through the loader's state, and only while it
                    // is loading or saving.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isWaiting() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Creates an intent for {@link #ACTION_LOAD} that loads the Playlist from the specified
     * file without any age limit.
     */
    static Intent createLoadIntent(Context prefixContext, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, prefixContext, Audio573467_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        // 0 turns off the age check. If this extra were left out, onHandleIntent would fall back
        // to its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a saved Playlist from the specified file into memory. Should be run in a background
     * thread.
     * 
     * @param filePath
     *      The name of the file to load the Playlist from.
     * @param maxAgeMillis
     *      How old the saved Playlist is allowed to be (no older than <code>maxAgeMillis</code>);
     *      a value of 0 or less disables this check.
     * @return
     *      The loaded Playlist, or {@code null} in case of an error or if this load operation is
     *      "cancelled".
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
        // This local shadows the static field. The static copy is only replaced later, in
        // broadcastPlaylistLoaded, after the cancellation check has passed.
        Playlist loadedPlaylist = null;
        // Each load gets a new loader, and onDestroy and onStartCommand cancel whichever one is
        // current. A loader that was cancelled before this line does not affect this load.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filePath);

                // A cancelled load returns null and leaves the status at LOADING. onHandleIntent
                // then records CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Loading was cancelled
                } else {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file saved 90000000 ms ago, the
                    // file is STALE and null is returned. A timestamp in the future (negative age)
                    // also counts as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Treat old files as if they don't exist
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can receive a playlist that is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Check the current {@link PlaylistStatus} of this {@code Audio573467_PlaylistManager}.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_GROUP, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            // Stored values are always enum names written by saveStatus. If a stored name no
            // longer matches a constant, valueOf throws IllegalArgumentException.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Get the prefix used by {@link Audio573467_PlaylistManager} for its names,
     * that is "{@code com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.}".
     */
    public static String getPackagePrefix() {
        // Returns "com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager."
        return SHARED_PREFS_GROUP + ".";
    }

    /**
     * Replaces the shared copy directly, with no status change and no broadcast.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio573467_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // The status is persisted so that readStatus works from other components without
            // binding to this service.
            setStatus(PlaylistStatus.LOADING);

            final String filePath = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms = 24 × 60 × 60 × 1000. This default applies only when the extra is
            // absent.
            final long maxAgeMillis =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day

            // A null or empty path never touches storage. It goes straight to ERROR_LOADING.
            if (filePath != null && !"".equals(filePath)) {
                Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
                // Checked after loading, so a cancel that arrives mid-load discards even a
                // successful result. This is why loadedPlaylist stays unchanged.
                if (cancelRequested || 
                    (playlistLoader != null && playlistLoader.isCancelled()) || 
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filePath);
                } else {
                    broadcastPlaylistNotLoaded(filePath);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filePath, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The static field is read once. A broadcast that replaces it during expansion does
            // not affect this run.
            Playlist playlist = loadedPlaylist;
            if (playlist != null) {
                // The ID is captured up front so error broadcasts can still name the playlist when
                // expansion fails or is cancelled.
                String playlistID = playlist.id;
                final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding =
                    !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander =
                            new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] trackTitles = resources.getStringArray(titlesResId);
                            String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Carry the properties of the current Playlist over to the expanded one
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;
                            playlistExpander.description = playlist.description;
                            playlistExpander.artwork = playlist.artwork;

                            expandedPlaylist =
                                playlistExpander.addTracks(fileNames,
                                                           trackTitles,
                                                           trackDescriptions,
                                                           trackTypes)
                                                .build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                }

                // A cancel from onStartCommand can land while the tracks are being built, so this
                // is checked again after build().
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // broadcastPlaylistExpanded makes the expanded playlist the shared one before
                    // it is saved. Listeners see EXPANDED first, then SAVED or an error.
                    broadcastPlaylistExpanded(expandedPlaylist);

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filePath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before any work starts, so onDestroy leaves the loader alone for the
            // whole save.
            setStatus(PlaylistStatus.SAVING);

            final String filePath = intent.getStringExtra(EXTRA_FILENAME);
            // If nothing has been loaded yet, this is null and ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist, filePath);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    /**
     * Handles {@link #ACTION_CANCEL} immediately, interrupting any running operation, before
     * the intent is queued like every other one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued. That lets a
                // cancel reach an operation that is already running on the worker thread.
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Called without a start ID, so the service stops even if other intents are still
                // pending.
                stopSelf();
            }
        }
        // The superclass call is what queues the intent for onHandleIntent. Without it, no other
        // action would ever run.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Save a {@link Playlist} with the specified file path.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        // Both a playlist and a non-empty path are required. If either is missing, the file is not
        // touched.
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the current loader. Because the status is SAVING, onDestroy will not cancel
        // this one.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filePath);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    /*
     * Sets the status to the specified value.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the stored copy, so a broadcast sent right after this call
        // carries the new status.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /*
	 * Makes the loaded Playlist the current one and broadcasts it via a LocalBroadcast.
	 */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes the shared one before receivers are told, so a receiver calling
            // getLoadedPlaylist sees it.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
	 * Broadcasts the status of a failed load via a LocalBroadcast.
	 */
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status from the last setStatus, for example STALE, NOT_FOUND or
        // ERROR_LOADING, so receivers can tell why loading failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

    /*
     * Broadcasts the name of the saved file via a LocalBroadcast.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Makes the expanded Playlist the current one and broadcasts it via a LocalBroadcast.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /*
     * Broadcasts an error via a LocalBroadcast.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, so the status sent here describes the
        // failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Save the specified value with the specified key. No verification is performed on the
     * arguments.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_GROUP, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so readStatus from any component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Gets the project-wide in-memory, loaded/deserialized {@link Playlist}. Note that this 
     * variable might be {@code null} if no Playlist has been loaded into memory, such as 
     * in certain situations or if the device/app was restarted and {@link #ACTION_LOAD} hasn't 
     * yet been called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Convenience method returning the result of {@link #readStatus}{@code == }
     * {@link PlaylistStatus#EXPANDING PlaylistStatus.EXPANDING}.
     * 
     * @param contextWrapper
     *      The {@link PlaylistStatus} relies on a passed-in {@code ContextWrapper}; you can 
     *      typically pass in an {@code Activity} in this case (i.e. <code>context = this</code>).
     * @return
     *      {@code true} if this {@code Audio573467_PlaylistManager}'s status is 
     *      {@code PlaylistStatus#EXPANDING}, or {@code false} if that isn't the case.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method returning whether the {@link Audio573467_PlaylistManager}
     * status is {@link PlaylistStatus#EXPANDING} or {@link PlaylistStatus#LOADING}.
     * 
     * @param contextWrapper
     *      The {@link PlaylistStatus} relies on a passed-in {@code ContextWrapper}; you can 
     *      typically pass in an {@code Activity} in this case (i.e. {@code context = this}).
     * @return
     *      {@code true} if this {@code Audio573467_PlaylistManager}'s status is either 
     *      {@link PlaylistStatus#EXPANDING} or {@link PlaylistStatus#LOADING}, otherwise 
     *      {@code false}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method returning whether the {@link Audio573467_PlaylistManager}
     * status is {@link PlaylistStatus#EXPANDING} or {@link PlaylistStatus#SAVING}.
     * 
     * @param contextWrapper
     *      The {@link PlaylistStatus} relies on a passed-in {@code ContextWrapper}; you can 
     *      typically pass in an {@code Activity} in this case (i.e. {@code context = this}).
     * @return
     *      {@code true} if this {@code Audio573467_PlaylistManager}'s status is either 
     *      {@link PlaylistStatus#EXPANDING} or {@link PlaylistStatus#SAVING}, otherwise 
     *      {@code false}.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
