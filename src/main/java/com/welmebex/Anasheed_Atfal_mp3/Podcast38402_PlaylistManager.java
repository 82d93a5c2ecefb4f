/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The static currentPlaylist is shared with callers
 * and across service instances: a load or expand replaces it, and expand and save read it, so a
 * playlist must be loaded or set with setCurrentPlaylist before either runs. Every step writes a
 * PlaylistStatus both to a field and to private shared preferences, so readStatus and its helpers
 * can report progress from any component. Cancel intents are handled in onStartCommand on the main
 * thread: they set a flag, mark the active loader or builder cancelled and stop the service.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 *
 */
public class Podcast38402_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance between requests; may be null until a load, an
     * expand or setCurrentPlaylist sets it.
     */
    static private Playlist currentPlaylist;

    /**
     * These three are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent, and it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * IntentService needs a no-argument constructor; the string names its worker thread.
     */
    public Podcast38402_PlaylistManager() {
        super("Podcast38402_PlaylistManager");
    }


    /**
     * Creates an intent for triggering the loading of a playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.action.LOAD", null, context,
                Podcast38402_PlaylistManager.class);
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", playlistFileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which applies only
        // when the age limit is above 0; without this extra the one-day default in onHandleIntent
        // would apply.
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns the playlist or null, and records the outcome in status. Null comes back on a
     * cancelled or failed open (status stays LOADING), on a stale file (STALE), on a missing file
     * (NOT_FOUND) or on any other IOException (ERROR_LOADING). On success, AudioService receives
     * the playlist before onHandleIntent makes it current.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        // Kept in a field so that a cancel or onDestroy on the main thread can mark it cancelled
        // while open or readPlaylist runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null)
            return null;

        Playlist playlist = null;
        try {
            // Age is measured from the moment loading began, not from when open returns.
            long startTime = System.currentTimeMillis();
            playlistLoader.open( this, fileName);

            // A cancel that arrives during open is seen here; status is left unchanged, and
            // onHandleIntent then reports CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                return null;

            long age = startTime - playlistLoader.timestamp;
            // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before startTime,
            // the age is 90000000, which is over the limit, so the file is STALE. A timestamp
            // later than startTime gives a negative age and is also treated as stale.
            if (maxAgeMillis > 0  && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistLoader.readPlaylist( this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // This catch comes before the IOException one because FileNotFoundException is a
            // subclass of it, so a missing file reports NOT_FOUND and not ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }




    /**
     * Reads the status that persistStatus wrote to the same preferences file, or UNKNOWN if none
     * was ever written. The value persists after the service stops, so it reflects the last
     * recorded step. valueOf throws IllegalArgumentException for a stored string that is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }





    /**
     * Each of these helpers reads the persisted status again, so two calls can see different
     * values while the worker thread is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }




    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * lack the Podcast38402 segment.
     */
    public static String getActionPrefix() {
        return "com.welmebex.Anasheed_Atfal_mp3.Podcast38402" + ".PlaylistManager.";
    }


    /** Sets the playlist that the expand and save actions work on.
     * */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }



    /**
     * Sets SAVING, wraps the playlist in a loader and writes it to fileName, then ends in SAVED
     * with a saved broadcast or in ERROR_SAVING with an error broadcast. A null playlist, or a
     * null or empty name, fails at once; a null name is left out of the error intent.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the field like a load; onDestroy leaves it alone while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;    // TODO error handling?
        try {
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }






    /**
     * The field is set before persisting because broadcastError reads this.status; call this first
     * whenever the status is broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }


    /**
     * The file name must match the one readStatus opens. commit writes synchronously, so
     * readStatus in another component sees the value once this returns.
     */
    private void persistStatus(String key, PlaylistStatus status) {

        SharedPreferences storedPrefs = getSharedPreferences(
                "com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager", Context.MODE_PRIVATE);

        if (storedPrefs != null) {
            SharedPreferences.Editor editor = storedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name() );
                editor.commit();
            }
        }
    }


    // Broadcasts an Intent signalling successful completion of the save operation
    private void broadcastPlaylistSaved(String fileName) {

        Intent localIntent = new Intent();
        localIntent.setAction("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // LocalBroadcastManager delivers only to IntentFilters that list every category on the
        // intent, so receivers must include CATEGORY_DEFAULT.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(localIntent);
    }


    // Broadcasts an Intent signalling an error or a cancelled operation
    private void broadcastError(String fileName, String playlistId) {

        Intent localIntent = new Intent();
        localIntent.setAction("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers set the failure status before calling this;
        // expand errors pass the playlist id and no file name.
        localIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            localIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            localIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Gets the process-wide local broadcast manager; broadcasts do not leave this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Cancels a running load or expansion when the service is destroyed.
     */
    @Override
    public void onDestroy() {

        // A loader wrapping a save is not marked cancelled here, so a write in progress can
        // finish. Whether the loader or builder actually stops depends on their own code.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isWaiting()))
            playlistExpander.cancel();

        super.onDestroy();
    }


    /**
     * The IntentService calls this method from the default worker thread with the intent that
     * started the service. When this method returns, IntentService stops the service, as
     * appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so LOAD, EXPAND and SAVE never overlap; each is
        // handled only after the previous intent returns.
        if (intent != null) {

            final String action = intent.getAction();

            if ("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.action.LOAD".equals(action)) {

                // Recorded before validation, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME");
                // When the extra is missing, files older than one day (86400000 ms) are rejected;
                // createLoadIntent passes 0 to accept any age.
                final long maxAgeMillis = intent.getLongExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // A cancel overrides whatever loadPlaylist returned, even a playlist that was read
                // in full. A builder cancelled by an earlier expand in this same instance also
                // counts.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())  ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {                    // broadcast intent to signal playlist loaded
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only after loadPlaylist has already passed the playlist to
                        // AudioService.
                        currentPlaylist = playlist;
                        localIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", fileName);
                        localIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader reported a failure after open.
                    localIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.STATUS", status.name());
                    localIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(localIntent);
                }

            } else if ("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.action.EXPAND".equals(action)) {

                // Expansion builds a new playlist with the current playlist's id, title, author,
                // link, description and artwork, plus tracks read from four string-array resources
                // named in the extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;

                if (sourcePlaylist != null) {

                    String playlistId = sourcePlaylist.id;
                    // All four ids must be supplied; getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    int filesResId = intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null file name with the flag set still gives
                    // true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveOnComplete = !"".equals(fileName) &&
                            intent.getBooleanExtra(
                                    "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received before the build starts skips it entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {

                            // Stored in the field so a cancel on the main thread can reach the
                            // builder while addTracks and build run.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (playlistExpander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.link = sourcePlaylist.link;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.artwork = sourcePlaylist.artwork;

                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Catches a cancel that arrived during the build, even if build returned a
                    // playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {

                        // Set before the optional save, so the status moves EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Gets the expanded playlist before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        // broadcast intent to signal playlist expanded
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a later SAVE writes it.
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // if requested, save playlist
                        if (saveOnComplete) {
                            savePlaylist(playlist, fileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // No current playlist was set, so the error broadcast carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist writes whatever currentPlaylist holds when this intent is reached;
                // if it is null, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);

            } else if ("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }





    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // cancel requests are handled here, before they reach the worker queue
        if (intent != null && "com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf with no id stops the service even if intents are still queued; the cancel
            // intent itself is still passed to super and ignored in onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
