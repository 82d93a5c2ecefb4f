/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file with an optional age limit, expanding the current playlist with tracks taken from
 * string-array resources, and saving a playlist to a file. Each job records its progress through
 * setStatus, which keeps the status in a volatile field and also in private shared preferences, so
 * other components can poll it through the static readStatus helpers. Results go out as local
 * broadcasts carrying a filename, playlist id or status name. A cancel intent is caught in
 * onStartCommand on the main thread, so it can stop the loader or builder the worker is using.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.welmebex.Anasheed_Atfal_mp3.Playlist.PlaylistBuilder;
import com.welmebex.Anasheed_Atfal_mp3.Playlist.PlaylistLoader;
import com.welmebex.Anasheed_Atfal_mp3.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
  * Background service for loading, expanding and saving playlists.
  */
public class Audio573465_PlaylistManager extends IntentService {

	/**
	 * Public extra keys read by receivers of this service's broadcasts; EXTRA_FILENAME also names
	 * the file in load, expand and save requests.
	 */
	public static final String EXTRA_FILENAME = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Request actions below are private, so requests are built inside this class; the broadcast
	 * actions are public so receivers can register for them.
	 */
	private static final String _ACTION_PREFIX = "com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager.";
	private static final String _SHARED_PREFERENCES_FILENAME = "com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager";
	private static final String _ACTION_LOAD = _ACTION_PREFIX + "action.LOAD";
	private static final String _ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND";
	private static final String _ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";
	private static final String _ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_PLAYLIST_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = _ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = _ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = _ACTION_PREFIX + "broadcast.ERROR";
	// We need to keep a reference to the loader & builder in order to be able to cancel a load or build operation.
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	/**
	 * Set only by a cancel intent; once true it stays true for this service instance, so later
	 * queued loads and expands in the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private static final String _PLAYLIST_FILES_RES_ID_EXTRA = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String _PLAYLIST_TITLES_RES_ID_EXTRA = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String _PLAYLIST_DESCS_RES_ID_EXTRA = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String _PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String _SAVE_AFTER_EXPAND_EXTRA = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String _MAX_AGE_MILLISECS_EXTRA = "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String _STATUS_KEY = "STATUS";
	/**
	 * Static so the current playlist is shared by the static accessors and outlives a single
	 * service instance within the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onDestroy and broadcastError; UNKNOWN until the
	 * first job calls setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Audio573465_PlaylistManager() {

		// IntentService uses this name for its worker thread.
		super(Audio573465_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {

		return _ACTION_PREFIX;
	}

	/**
	  * Creates an intent that makes the PlaylistManager service load a playlist.
	  */
	static Intent createLoadIntent(Context context, String filename) {

		final Intent ret = new Intent(_ACTION_LOAD, null, context, Audio573465_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so this load accepts a file
		// of any age.
		ret.putExtra(_MAX_AGE_MILLISECS_EXTRA, 0L);

		return ret;
	}

	/**
	  * Reads the current playlist status.
	  */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		// Stays UNKNOWN when no job has stored a status yet.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(_SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(_STATUS_KEY))
			ret = PlaylistStatus.valueOf(sharedPrefs.getString(_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

		return ret;
	}

	/**
	  * Returns true if the playlist is currently being expanded, otherwise false.
	  */
	static boolean isExpanding(ContextWrapper contextWrapper) {

		// Reads the persisted status, so it reflects the last setStatus call of any service
		// instance, even one that has been destroyed.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	  * Returns true if the playlist is currently being loaded or expanded, otherwise false.
	  */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	  * Returns true if the playlist is currently being saved or expanded, otherwise false.
	  */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called by the loaded and expanded broadcasts just before they are sent, so receivers calling
	 * getCurrentPlaylist see the new playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	  * Loads playlist from disk. Returns null if playlist not found, is stale, or if other error occurs while reading.
	  */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist ret = null;
		PlaylistStatus textStatus;

		// Kept in the field so a cancel arriving in onStartCommand can mark this loader cancelled
		// while open or readPlaylist runs.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open so the file's own read time is not counted in its
				// age.
				final long before = System.currentTimeMillis();
				loader.open(this, filename);
				// When the loader reports cancelled or failed without throwing, null is returned
				// and the status stays LOADING; onHandleIntent then sorts out the cancelled case.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long playlistAgeMillisecs = before - loader.timestamp;
					// Example with the default limit of 86400000 ms (24 hours): a file stamped
					// 1000 ms earlier has age 1000 and is read as FRESH; a stamp in the future
					// gives a negative age and is STALE.
					if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
						ret = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}

				return ret;
			}
			catch (final FileNotFoundException e) {
				textStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e) {
				e.printStackTrace();
				textStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(textStatus);
		}

		return ret;
	}

	/**
	  * Saves playlist to disk.
	  */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader in the field, so cancel and onDestroy now act on the save
			// in progress.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus toThis) {

		status = toThis;
		// Persisting keeps the static readStatus callers in step with the in-memory status.
		putStatus(_STATUS_KEY, status);
	}

	/**
	  * Stores a status name into shared preferences.
	  */
	private void putStatus(String key, PlaylistStatus value) {

		final SharedPreferences sharedPrefs = getSharedPreferences(_SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the worker moves on
				// to the next step or broadcast.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Local broadcasts stay inside the app's process; every broadcast method below depends on
		// this being set here.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left running when the service is destroyed; only loads, or saves
		// started while the status is not SAVING, are marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = LoaderState.CANCELLED;
		if (builder != null && (builder.isRunning() || builder.isWaiting()))
			builder.cancel();

		super.onDestroy();
	}

	/**
	  * Performs playlist tasks.
	  */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, 24 hours; createLoadIntent always
				// supplies 0 instead.
				final long maxAgeMilliseconds = intent.getLongExtra(_MAX_AGE_MILLISECS_EXTRA, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
						broadcastPlaylistLoaded(playlist, filename);
					else {
						// Sent for STALE, NOT_FOUND and ERROR_LOADING, or with status still
						// LOADING when the loader failed without an exception; the status name
						// lets receivers tell these apart.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the shared current playlist, so a load or set must
				// have happened earlier in the process.
				final Playlist origPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (origPlaylist != null) {
					final String origPlaylistId = origPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing and is passed
					// unchecked to getStringArray.
					final int filesId = intent.getIntExtra(_PLAYLIST_FILES_RES_ID_EXTRA, 0);
					final int titlesId = intent.getIntExtra(_PLAYLIST_TITLES_RES_ID_EXTRA, 0);
					final int descsId = intent.getIntExtra(_PLAYLIST_DESCS_RES_ID_EXTRA, 0);
					final int trackTypesId = intent.getIntExtra(_PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveExpanded = (!"".equals(filename) && intent.getBooleanExtra(_SAVE_AFTER_EXPAND_EXTRA, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					}
					else if (origPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the original id and title and copies
							// author, link, description and artwork, so only the track list comes
							// from the resources.
							builder = new PlaylistBuilder(origPlaylist.id, origPlaylist.title);
							if (builder != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descs = res.getStringArray(descsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								builder.author = origPlaylist.author;
								builder.link = origPlaylist.link;
								builder.description = origPlaylist.description;
								builder.artwork = origPlaylist.artwork;
								expandedPlaylist = builder.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}

					// Checked first because a cancelled builder may still have returned a playlist
					// from build.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. currentPlaylist becomes the
						// expanded one in the next call.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);

						// The expanded playlist is passed directly, so the save does not depend on
						// currentPlaylist having been replaced.
						if (saveExpanded)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared current playlist is when this intent reaches the
				// worker, possibly one set by an earlier expand.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (_ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	  * Notifies listeners that a playlist has been loaded and made current.
	  */
    private void broadcastPlaylistLoaded(Playlist newPlaylist, String filename) {

		if (newPlaylist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before sending, so a receiver reacting to the broadcast already finds
			// this playlist through getCurrentPlaylist.
			setCurrentPlaylist(newPlaylist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	/**
	  * Notifies listeners that playlist has been saved.
	  */
    private void broadcastSaved(String filename) {

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	  * Notifies listeners that expanded version of playlist has been created.
	  */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {

		if (expandedPlaylist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(expandedPlaylist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	/**
	  * Broadcasts a service status error.
	  */
    private void broadcastError(String filename, String expandingPlaylistId) {

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so every caller sets the matching error
		// status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only when present, so receivers can tell a filename error from an
		// expansion error by which extra exists.
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (expandingPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// IntentService queues intents for the worker in order, so a cancel handled only in
		// onHandleIntent would wait behind the job it is meant to stop; it is acted on here
		// instead.
		if (intent != null && _ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = LoaderState.CANCELLED;
			if (builder != null)
				builder.cancel();
			stopSelf();
		}

		// The cancel intent is still passed on and queued, reaching the empty cancel branch of
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
