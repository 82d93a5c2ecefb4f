/*
 * Loads, expands and saves a playlist on the background worker thread of an IntentService, keeps a
 * progress status both in a field and in SharedPreferences, and reports each outcome through local
 * broadcasts. Every incoming intent passes through onStartCommand; a cancel intent takes effect
 * there at once by flagging the active loader and builder, while other actions queue for
 * onHandleIntent. Load reads a file through Playlist.PlaylistLoader, checks its age and stores the
 * result in the static current playlist. Expand and save both start from that current playlist, so
 * they need a prior load or setCurrentPlaylist. The static status helpers let other components
 * poll the persisted status.
 */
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

public class Audio573473_PlaylistManager extends IntentService {

    /**
     * Shared root for action names, broadcast names and the preferences file name.
     */
    private static final String PREFIX =
            "com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager.";
    // Extras use a prefix without the "Audio573473" part.
    private static final String EXTRA_PREFIX =
            "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.";
    private static final String ACTION_LOAD =
        PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
        PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
        PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
        PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or less turns the age check off; when the extra is absent, onHandleIntent
     * uses 24 hours (86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
    EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
        PREFIX + "broadcast.ERROR";

    /**
     * The prefix without its trailing dot:
     * "com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager".
     */
    private static final String PREFS_NAME =  PREFIX.substring(0, PREFIX.lastIndexOf('.'));

    /**
     * Holds the enum name of the last status; readStatus turns it back with valueOf.
     */
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so any later load or expand handled by the
     * same instance also reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a single service instance between a load and a later expand
     * or save.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast helper relies on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    public Audio573473_PlaylistManager() {
        // The name given to super names the worker thread.
        super(Audio573473_PlaylistManager.class.getSimpleName());
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio573473_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loads started by this intent skip the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or opening was cancelled. In the
     * last case the status is not changed here and stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist playlist = null;
        try {

            // Create a new PlaylistLoader.
            playlistFile = new Playlist.PlaylistLoader();
            if (playlistFile == null)
                return playlist;

            // Taken before opening, so the time spent opening the file is not counted in the age.
            final long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            // Only read the playlist when opening was neither cancelled nor failed.
            if (! playlistFile.isCancelled() && ! playlistFile.isFailed()) {
                // first check for max age, return if it is too old.
                long age = now - playlistFile.timestamp;

                // Example: with maxAge 86,400,000 and a file timestamp 25 hours old, age is
                // 90,000,000, which exceeds maxAge, so status becomes STALE and null is returned.
                // A timestamp in the future gives a negative age and is also treated as stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistFile.readPlaylist(this);

                // FRESH is recorded and AudioService notified before onHandleIntent sends the
                // loaded broadcast.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string always comes from name()
     * in saveStatus, so valueOf receives an existing constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREFS_STATUS_KEY))
            return defaultStatus;
        return PlaylistStatus.valueOf(
                prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist ends with ERROR_SAVING and an error
        // broadcast, without touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader running so the write can finish.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null)
            return;
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; the static helpers and other
     * components only see the persisted copy.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio573473_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }


    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so a readStatus call made right after
        // sees the new value.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell which kind of failure or cancellation
        // happened.
        intent.putExtra(Audio573473_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audio573473_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audio573473_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any context while the service is
     * not running; a status left by an interrupted run stays visible until the next setStatus.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When not saving, a loader that is still loading or saving is marked cancelled; a running
        // or waiting expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
            // Unless saving, cancel a running load.
            if (playlistFile != null &&
                    ( playlistFile.isLoading() || playlistFile.isSaving()))
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isWaiting() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        String filename, playlistId;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded first, so even an invalid filename moves the status from LOADING
            // to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked before the null test because a cancelled open returns null with the status
            // still LOADING; this turns it into CANCELLED_LOADING. A cancelled expander left from
            // an earlier expand also counts.
            if (cancelled || playlistFile != null && playlistFile.isCancelled() ||playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist == null) {
                    // The status extra here is STALE, NOT_FOUND or ERROR_LOADING as set by
                    // loadPlaylist, or FRESH if readPlaylist returned null.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio573473_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcast.putExtra(Audio573473_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } else {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers can fetch it through
                        // getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(Audio573473_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcast.putExtra(Audio573473_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept separately so the cancellation and error broadcasts below can name the
            // playlist.
            playlistId = currentPlaylist.id;
            // All four resource ids must be supplied, since getStringArray throws
            // Resources.NotFoundException for an id that does not exist, such as the default 0.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            final Playlist expanded;
            // A cancel that arrived before this intent was handled stops expansion before any
            // resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                expanded = null;
                return;
            } else {
                if (currentPlaylist == null)
                    expanded = null;
                else {
                    final Resources resources = getResources();
                    if (resources == null)
                    expanded = null;
                else {
                    playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                    if (playlistExpander == null)
                        expanded = null;
                    else {
                        final String[] files   = resources.getStringArray(filesResId);
                        final String[] titles  = resources.getStringArray(titlesResId);
                        final String[] descriptions  = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes  = resources.getStringArray(trackTypesResId);
                        // The new playlist keeps the id, title and metadata of the current one and
                        // takes its tracks from the four parallel arrays.
                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.artwork = currentPlaylist.artwork;
                        playlistExpander.author = currentPlaylist.author;
                        playlistExpander.link = currentPlaylist.link;
                        expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                }
            }
            // A cancel from onStartCommand or onDestroy during the build gives CANCELLED_EXPANDING
            // even if build produced a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the current playlist, so a later save writes the expanded
                        // version.
                        setCurrentPlaylist(expanded);
                        broadcast.putExtra(Audio573473_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Runs after the expanded broadcast and moves the status on to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expanded, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist, unless its input check records
            // ERROR_SAVING instead.
            setStatus(PlaylistStatus.SAVING);
            final Playlist currentPlaylist = getCurrentPlaylist();
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches the loader and
        // builder while the worker thread is still busy; the cancel intent is then queued and does
        // nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Cancel loading or saving
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            // Cancel expansion
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping the service also runs onDestroy, which cancels the loader and expander once
            // more.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
