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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * each result as a local broadcast. Every status change is also written to shared preferences, so
 * the static is...() methods can report progress without a reference to the service.
 */
public class Audio573472_PlaylistManager extends IntentService {

    /* PUBLIC CONSTANTS */

    // Actions.
    public static final String
            ACTION_LOAD = "com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.action.CANCEL";

    // Broadcasts.
    public static final String
            BROADCAST_PLAYLIST_LOADED = "com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = "com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = "com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_ERROR = "com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.ERROR";

    // Extras.
    public static final String
            EXTRA_FILENAME = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME",
            EXTRA_FILES_RES_ID = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_PLAYLIST_ID = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.STATUS",
            EXTRA_MAX_AGE_MILLISECS = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /* PRIVATE CONSTANTS */

    // Default parameter values.
    private static final long
            DEFAULT_MAX_AGE_SECS = 86400L, // One day.
            MILLISECS_PER_SEC = 1000L,
            DEFAULT_MAX_AGE_MILLISECS = DEFAULT_MAX_AGE_SECS * MILLISECS_PER_SEC;

    /* PRIVATE MEMBERS */
    // Broadcaster.
    private LocalBroadcastManager broadcaster;
    // Playlist currently loaded or about to be saved or expanded.
    private static Playlist currentPlaylist = null;
    // Loader for loading and saving playlists in local storage.
    private volatile Playlist.PlaylistLoader loader;
    // Builder to expand collection playlists.
    private volatile Playlist.PlaylistBuilder expander;
    // Indicates whether the service has been requested to cancel.
    private volatile boolean cancelled;
    // Status preference.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* CONSTRUCTORS, ETC. */

    // Required empty constructor.
    public Audio573472_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio573472_PlaylistManager");
    }

    /* INTENT CREATION */

    /**
     * Creates an Intent that, when started, will cause a playlist to be loaded.
     * @param context Application context.
     * @param filename Filename.
     * @return The created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio573472_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
        // age is accepted. Without this extra, onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /* OTHER METHODS */

    /**
     * Loads a playlist.
     * @param filename Playlist filename.
     * @param maxAgeMillisecs (Approximate) maximum age limit for loaded playlist.
     * @return Loaded or null if not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Null is returned on every path that does not load. The caller tells cancellation apart
        // from other outcomes through the loader state and the stored status.
        Playlist playlist = null;

        // Load file, if possible.
        loader = new Playlist.PlaylistLoader();
        if(loader == null) {
            return playlist;
        }
        try {
            // The time is taken before opening, so time spent opening the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // The status is left as it was, normally LOADING, when the loader was cancelled. A file
            // it cannot read throws, and ends as ERROR_LOADING below.
            if(loader.isCancelled() || loader.isFailed()) {
                return playlist;
            }
            long ageMillisecs = now - loader.timestamp;
            // For example, with a limit of 86,400,000 ms (one day), a file saved 90,000,000 ms ago
            // is STALE. A negative age, meaning the timestamp is in the future, is also STALE. A
            // limit of 0 or less skips the check.
            if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent makes this the current playlist, and
            // before the cancel check there.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the most recent status stored in the shared preferences.
     * @param wrapper Context wrapper to access shared preferences.
     * @return Status or PlaylistStatus.UNKNOWN if no status stored.
     */
    static PlaylistStatus loadStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name must match the one used in saveStatus.
        SharedPreferences prefs = wrapper.getSharedPreferences("com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Returns the prefix of this service's action and broadcast names.
     * @return The prefix, ending with a dot.
     */
    public static String getPrefix() {
        // Matches the start of the ACTION_ and BROADCAST_ constants. The EXTRA_ constants use a
        // different prefix.
        return "com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.";
    }

    /**
     * Sets the current playlist to the specified playlist.
     * @param playlist Playlist or null to nullify current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the value is shared by every instance in the process and
        // outlives a single run of the service.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist.
     * @param playlist Playlist to save.
     * @param filename Filename under which to save it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename still produces an ERROR broadcast. broadcastError leaves out a
        // null filename.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING must be set before writing: onDestroy does not cancel the loader while the status
        // is SAVING, and isSavingOrExpanding reports true.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the internal status preference.
     * @param status New status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field supplies EXTRA_STATUS in broadcasts, and the preference serves loadStatus
        // callers in other components.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts that a playlist was saved.
     * @param filename Filename under which playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Stores the status under the given shared preference key.
     * @param key Status shared preference key.
     * @param status Status.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so a loadStatus call made
                // after it returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     * @param filename File name, or null if not needed.
     * @param playlistId Playlist ID, or null if not needed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever status is current, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Get current playlist.
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether the PlaylistManager is servicing an expand request.
     * @param wrapper Context wrapper to access shared preferences.
     * @return Whether expanding.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // These checks read the persisted status, which stays at its last value until the next
        // setStatus, even after the service has stopped.
        return Audio573472_PlaylistManager.loadStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the PlaylistManager is servicing a load or expand request.
     * @param context Application context.
     * @return Whether loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio573472_PlaylistManager.loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the PlaylistManager is servicing a save or expand request.
     * @param context Application context.
     * @return Whether saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio573472_PlaylistManager.loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /* METHODS OVERRIDING ANDROID SERVICE */

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set in onCreate, before any onHandleIntent runs. Broadcasts reach only receivers
        // registered in this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write can finish.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isWaiting() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading and takes precedence even when a playlist
                // was read. currentPlaylist then stays unchanged.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist == null) {
                    final Intent intent_playlistNotLoaded = new Intent();
                    intent_playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent_playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING if the loader reported an error.
                    intent_playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intent_playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent_playlistNotLoaded);
                    return;
                }
                if(playlist != null) {
                    final Intent intent_playlistLoaded = new Intent();
                    intent_playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent_playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is assigned before the broadcast so receivers that call
                    // getCurrentPlaylist see it.
                    currentPlaylist = playlist;
                    intent_playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                    intent_playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(intent_playlistLoaded);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // EXPAND works on currentPlaylist, so an earlier LOAD or setCurrentPlaylist must
                // have provided one.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if(playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four resource IDs must be supplied. The default of 0 is not a valid resource
                // ID, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving requires a non-empty filename and the extra set to true. A null filename
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if(playlist != null) {
                    final Resources resources = this.getResources();
                    if(resources != null) {
                        // The builder takes the id and title. The other metadata is copied below,
                        // and the tracks come from four parallel string arrays.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.link = playlist.link;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            newPlaylist = expander.addTracks
                                    (
                                            files, titles, descriptions, trackTypes
                                    ).build();
                        }
                    }
                }
                // The builder can be cancelled during addTracks or build by a CANCEL intent or by
                // onDestroy.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if(newPlaylist != null) {
                        final Intent intent_playlistExpanded = new Intent();
                        intent_playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent_playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        intent_playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(intent_playlistExpanded);
                    }
                    // Saving happens after the EXPANDED broadcast, so the final status is SAVED or
                    // ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread while onHandleIntent runs on the worker, so CANCEL reaches the
     * loader and builder of a request already in progress. The cancelled flag stays set for the
     * rest of this instance's life.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still queued. A CANCEL that reaches onHandleIntent does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
} // end class
