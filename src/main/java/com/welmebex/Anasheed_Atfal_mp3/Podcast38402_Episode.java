package com.welmebex.Anasheed_Atfal_mp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast38402_Episode extends AndromoActivity {
    // Context menu item ids
    private static final int MENU_ITEM_DOWNLOADANDPLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;

    // Download menu choices
    private static boolean downloadsEnabled;

    // Parent navigation check
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    // Declare audio service handle
    private AudioService audioService;

    // Declare the cache service handle
    private AudioCacheService cacheService;

    // Indexes and tracking
    int parentClassIndex = -1;
    /**
     * -1 until a track is loaded; an index into playlist that is also compared with
     * audioService.trackIndex.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;

    // Visual elements
    private TextView timeCurrentView, timeTotalView, statusView;
    private SeekBar seekBar;
    private ProgressBar downloadProgressBar;
    private View buttonsView;
    private ImageButton playButton, pauseButton;

    // Menu items
    private MenuItem goToTrackItem, downloadItem, cancelDownloadItem, deleteItem;

    // Colors and player state
    private int toolbarColor, iconColor = -536870913;
    /**
     * Visibility the blink timer applies on its next tick.
     */
    private boolean titleVisible;
    /**
     * Read again from PodcastPreferences in every onStart; decides between streaming and
     * downloading for remote files that are not cached.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Used for the delayed status restore after a delete.
     */
    private final Handler handler = new Handler();
    /**
     * May be the very instance the audio service holds, once audioConnection adopted it.
     */
    private Playlist playlist;

    // Broadcast Manager and Receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered with broadcastManager; onStart and onStop keep this
     * pairing.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // Bound state management
    private boolean audioBound, audioBindRequested, cacheBound, cacheBindRequested;

    /**
     * Get cache item state, falling back to the given state when the cache has none
     *
     * @return
     */
    private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState backupState) {
        // Set default state
        CacheItem.CacheState state = CacheItem.CacheState.NONE;

        // Get state
        if (cacheService != null)
            state = cacheService.getStatus(fileUri);

        // Check state
        if (state == CacheItem.CacheState.NONE)
            state = backupState;

        // Return state
        return state;
    }

    /**
     * Check current track status
     *
     * @return
     */
    private boolean isPlaylistActive() {
        // True when the service holds this playlist, whichever track it is on;
        // isCurrentTrackPlaying adds the track check.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Refresh color scheme
     *
     * @param color
     */
    private void applyColors(int color) {
        // Check color
        if (color == -1) {
            // -1 means no swatch color: the toolbar theme's control color is used, and when the
            // theme has no toolbar_theme iconColor keeps its previous value.
            int toolbar_theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                // Get color
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
                iconColor = color;
            }
        } else
            iconColor = color;

        // Set play/pause icons
        ImageView image = (ImageView) findViewById(R.id.play);
        // Views absent from the layout are skipped, so each id here is optional.
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        // Set text colors
        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(iconColor);
        text = (TextView) findViewById(R.id.status_text);
        if (text != null)
            text.setTextColor(iconColor);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(iconColor);
        text = (TextView) findViewById(R.id.track_text);
        if (text != null)
            text.setTextColor(iconColor);
        text = (TextView) findViewById(R.id.date_text);
        if (text != null)
            text.setTextColor(iconColor);
    }

    /**
     * This method changes the status text using data in a CacheState
     *
     * @param cacheState The current download cache state of the file
     */
    private void setStatusText(CacheItem.CacheState cacheState) {
        // Get status view
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);

        // Check status view
        if (statusView != null) {
            // Check cache state
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
                statusView.setText("");
            else
                statusView.setText(cacheState.getLabel(this));
        }
    }

    /**
     * Plays with the preferred mode held in playerMode.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Handle playback
            playTrack(playerMode);

            // Look up the analytics title
            getActivityTitleForAnalytics();
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Handle playback
            pausePlayback();
        }
    }

    /* Play/pause button listeners */
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Single instances, reused each time setPlayPauseVisibility swaps the container's listener.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Update play/pause button visibility
     *
     * @param playing
     */
    private void setPlayPauseVisibility(boolean playing) {
        // Get buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // Check buttons
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        // The buttons container swaps listeners with the state, so a tap anywhere on it toggles
        // between play and pause.
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Blinks the current time while paused
     */
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        // Each tick applies titleVisible and then flips it, so the current time alternates between
        // visible and invisible.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Stops the blinking and leaves the time visible; used for the playing, stopped and preparing
     * states.
     */
    private void startProgressTimer() {
        if (progressTicker != null && timeCurrentView != null) {
            progressTicker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinking; used only for the paused state.
     */
    private void stopProgressTimer() {
        if (progressTicker != null)
            progressTicker.start();
    }

    /**
     * Check if we can download the track
     *
     * @return
     */
    private boolean canDownload(String fileUri) {
        // Check service
        if (cacheService == null)
            return false;

        // Get status
        CacheItem.CacheState cacheState = cacheService.getStatus(fileUri);

        // Return value
        return !(cacheState == CacheItem.CacheState.QUEUED ||
                cacheState == CacheItem.CacheState.DOWNLOADING ||
                cacheState == CacheItem.CacheState.DOWNLOADED ||
                cacheState == CacheItem.CacheState.PLAYING);
    }

    /**
     * Check if a download is queued or active
     *
     * @return
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        // Get adapter
        if (cacheService == null)
            return false;

        // Check status
        CacheItem.CacheState status = cacheService.getStatus(fileUri);

        // Return status
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Check if a file is currently downloading
     *
     * @return
     */
    private boolean isDownloading(String fileUri) {
        // Get adapter
        if (cacheService == null)
            return false;

        // Return status
        return (cacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Is current track currently playing?
     *
     * @return
     */
    private boolean isCurrentTrackPlaying() {
        // Matches playlist and track index only, so this is also true while paused or stopped;
        // callers test isPlaying or isPaused themselves.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * Is the shown track the current track of the playlist?
     *
     * @return
     */
    private boolean isCurrentTrack() {
        // Compares with the playlist's own current index, which is the service's once the
        // service's playlist instance was adopted.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Connection to the audio cache service; refreshes the cache state of the
     * shown track once the service is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the cache service from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // cacheBound is set even when the reference is empty, so onStop still unbinds this
            // connection.
            cacheService = (AudioCacheService) binder.serviceReference.get();

            // Set state
            cacheBound = true;

            // Check service
            if (cacheService != null) {
                // Set cache file
                cacheService.setCurrentFile("audio_cache.dat");

                // Merge and delete old file
                cacheService.mergeAndDelete("Podcast38402" + "_cache.dat");

                // Check playlist
                if (playlist != null) {
                    // Get track
                    AudioItem item = playlist.getItem(trackIndex);
                    // Saved progress is applied only when the service is not on this track;
                    // otherwise setupSeekBar shows the live position and must not be overwritten.
                    if (item != null) {
                        // Refresh cache state
                        refreshCacheState(item.uri);

                        // Check audio service
                        boolean inProgress = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

                        // Restore saved progress if we aren't in the middle of playback
                        if (!inProgress)
                            restoreSavedProgress(item.uri);
                    }

                    // Update menu items
                    updateMenuItems();
                }
            }
        }

        // Clears the bound flag, so onStop will not unbind this connection.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Set state
            cacheBound = false;

            // Clear reference
            cacheService = null;
        }
    };

    /**
     * Connection to the audio service; attaches the playlist to the service
     * once it is bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Check service
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // With an empty reference audioBound stays false, so startAudioService binds again on
            // the next play.
            if (audioService == null)
                return;

            // Set flag
            audioBound = true;

            // Setup seek bar
            setupSeekBar();

            // Set current playlist
            if (playlist != null) {
                // Get service playlist
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service already holds an equal playlist, this screen switches to the
                // service's instance so the current index and playback state are shared. A
                // different playlist replaces the service's only when nothing is preparing,
                // playing or paused, so playback started from another screen keeps running.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Check for matching playlist
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Use the playlist of the service
                        playlist = audioPlaylist;
                    } else {
                        // Check if audio is active
                        AudioService.PlaybackState state = audioPlaylist.playerState;
                        if (state != AudioService.PlaybackState.Preparing &&
                                state != AudioService.PlaybackState.Playing &&
                                state != AudioService.PlaybackState.Paused) {
                            // Set the current playlist for the service
                            audioService.setPlaylist(playlist);
                            // 2 is the player type this screen uses everywhere: in PLAY and START
                            // intents, in the getPlayerType() check and when filtering
                            // STATE_CHANGED broadcasts. Changing it in one place alone would make
                            // the screen ignore its own playback.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // Set the current playlist for the service
                    audioService.setPlaylist(playlist);
                    // An empty or absent service playlist is always replaced by this one.
                    audioService.playerType = 2;
                }

                // Show menu depending on whether the current playlist is in use
                supportInvalidateOptionsMenu();

                // Check for paused playlist
                if (audioService != null && (playlist.getCurrentIndex() == trackIndex) && audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Get track
                    AudioItem item = playlist.getCurrentItem();
                    // Reached only when the service is paused and the shown track is the
                    // playlist's current one; the time starts blinking only if the service's item
                    // is that same item.
                    if (item == null)
                        return;

                    // Confirm current track is playing from this file
                    if (item.isSameItem(audioService.getCurrentItem())) {
                        // Pause timer ticks
                        stopProgressTimer();
                    }
                }
            } else {
                // No playlist yet: take the service's playlist when it is in playlist mode and belongs to this activity
                Playlist audioPlaylist = audioService.getPlaylist();
                // Without a playlist of its own the screen adopts the service's, but only for
                // player type 2 and only when this class name equals the playlist's
                // activityClassName or contains its tag.
                if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Get class name
                    String className = Podcast38402_Episode.this.getClass().getName();

                    // Check for match
                    if (className.equals(audioPlaylist.activityClassName) || className.contains(audioPlaylist.tag)) {
                        // Set current playlist
                        playlist = audioPlaylist;

                        // Load current track
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Set flag
            audioBound = false;

            // Clear reference
            audioService = null;
        }
    };

    /**
     * Get seek position
     *
     * @return
     */
    private int getSeekPosition() {
        // 0 when the seek bar cannot be found, so playback then starts from the beginning.
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Get current item filename
     *
     * @return
     */
    private String getCurrentUri() {
        // Get track
        if (playlist != null) {
            // Without a track an empty string is returned; isCurrentUri rejects empty values, so
            // no broadcast matches then.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        // Return blank when there is no current item
        return "";
    }

    /**
     * Get cache state
     *
     * @param fileUri
     * @return
     */
    private CacheItem.CacheState getCacheState(String fileUri) {
        // NONE while the cache service is unbound.
        if (cacheService != null)
            return cacheService.getStatus(fileUri);
        return CacheItem.CacheState.NONE;
    }

    /**
     * Check if the current download is for the same URI
     *
     * @param fileUri
     * @return
     */
    private boolean isCurrentUri(String fileUri) {
        return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri()));
    }

    /**
     * Refresh the cache state
     *
     * @param fileUri
     */
    private void refreshCacheState(String fileUri) {
        // Check for cache service
        if (cacheService != null) {
            // Get cache state
            CacheItem.CacheState cacheState = cacheService.getStatus(fileUri);

            // Refresh state
            setStatusText(cacheState);
        }
    }

    /**
     * Hide download progress
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgressBar != null)
            downloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * Inflate the track progress when resuming
     *
     * @param fileUri
     */
    private void restoreSavedProgress(String fileUri) {
        // Check service
        if (cacheService != null) {
            // Get progress
            int progress = cacheService.getProgress(fileUri);

            // Apply value
            if (progress > 0 && getSeekBar() != null) {
                // Only positive saved progress is applied; 0 or less leaves the seek bar as it
                // was.
                seekBar.setProgress(progress);

                // Set position text
                setCurrentTime(TimeFormat.format(progress));
            }
        }
    }

    /**
     * Starts playback of the current track.  Local files and cached files are
     * played directly; remote files are streamed or downloaded depending on
     * the player mode.
     *
     * @param playerMode Determines whether remote files are streamed or downloaded
     */
    private void playTrack(com.welmebex.Anasheed_Atfal_mp3.PlayerType playerMode) {
        // Check playlist and track
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Attach the playlist to the service
        if (audioService != null) {
            // Attached before any PLAY intent is built, so TRACK_INDEX refers to this playlist;
            // this replaces whatever playlist the service held.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        // Get track
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Play local files directly
        if (item.isLocal() || item.isAsset()) {
            // Setup play intent
            Intent audioIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            // Every PLAY path sends the seek bar position as SEEK_TO and also hands the same value
            // to the cache with setProgress, so playback starts where the seek bar shows.
            audioIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            audioIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.SEEK_TO", seekPosition);
            if (cacheService != null)
                cacheService.setProgress(item.uri, seekPosition);
            setStatusText(CacheItem.CacheState.PLAYING);

            // Call the service
            startAudioService(audioIntent);
            // Local and asset items never reach the cache checks below, so they play even while
            // the cache service is unbound.
            return;
        }

        // Only remote files are streamed or downloaded
        if (item.isEmbedded() || !item.isRemote())
            return;

        // Check cache service
        if (cacheService == null) {
            // Remote items need the cache service; without it nothing plays, even in stream mode.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // Play cached file
        if (cacheService.isCached(item.uri)) {
            // Setup play intent
            Intent audioIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            audioIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(item.uri, seekPosition);
            // Status reads STREAMING only when the service is already streaming this URI,
            // otherwise PLAYING.
            setStatusText(audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

            // Call the service
            startAudioService(audioIntent);
            return;
        }

        // Check stream mode
        if (playerMode == PlayerType.STREAM) {
            // Stream from the current position
            Intent audioIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            audioIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(item.uri, seekPosition);
            // Status reads PLAYING only when the service is already playing a cached copy of this
            // URI, otherwise STREAMING.
            setStatusText(audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

            // Call the service
            startAudioService(audioIntent);
            return;
        }

        // Download the file
        if (canDownload(item.uri)) {
            // Download mode does nothing, without any message, when canDownload reports the item
            // queued, downloading, downloaded or playing.
            String fileUri = item.uri;
            if (fileUri != null && fileUri.length() > 0) {
                // Check storage
                if (StorageUtils.isExternalStorageAvailable()) {
                    cacheService.setProgress(item.uri, getSeekPosition());
                    if (!cacheService.download(fileUri, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    return;
                }
                // Reached only when external storage is unavailable; both the started and the
                // failed download returned above.
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pause current playback
     */
    private void pausePlayback() {
        // Check if current
        if (isPlaylistActive() && isCurrentTrackPlaying()) {
            // Set state
            if (cacheService != null)
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);

            // Create pause intent
            Intent audioIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            // The cache status was set to PAUSED first; the buttons change later, when the
            // service's STATE_CHANGED broadcast arrives.
            startService(audioIntent);
        }
    }

    /**
     * startService comes before binding so the service keeps running after onStop unbinds. When
     * already bound, onServiceConnected will not run again, so the seek bar is refreshed directly.
     */
    private void startAudioService(Intent serviceIntent) {
        // Start service
        startService(serviceIntent);

        // Bind to service
        if (!audioBound) {
            // Bind to service
            audioBindRequested = true;
            // audioBindRequested stops onStart from issuing a second bind while this one is
            // pending.
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Setup seek bar
            setupSeekBar();
        }
    }

    // Get seek bar
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Set the total duration of the current track
     *
     * @param timeTotal
     */
    private void setTotalTime(String timeTotal) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(timeTotal);
    }

    /**
     * Set the current position of the player
     *
     * @param timeCurrent
     */
    private void setCurrentTime(String timeCurrent) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeCurrent);
    }

    /**
     * Reset the progress bar and current time
     */
    private void resetProgress() {
        // Get seek bar
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * This method updates the status message using information in a broadcast
     * message intent.  It displays download progress as well as displaying
     * messages about state changes and errors.
     *
     * @param message The status or error message
     */
    private void setStatusMessage(String message) {
        // Get status view
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setText(message);
    }

    /**
     * Show the details of a track and refresh the controls and menus
     *
     * @param index The index of the track in the playlist
     */
    private void loadTrack(int index) {
        // Check playlist
        if (playlist == null)
            return;

        // Get track
        AudioItem item = playlist.getItem(index);
        // An index with no item leaves the screen and trackIndex unchanged.
        if (item == null)
            return;

        // Set current track
        trackIndex = index;
        String title = item.title;
        String description = item.description;

        // Get date text
        String dateText = "";
        // A date that DateParser reads is shown relative to now at minute resolution with
        // abbreviations; one it cannot read is shown as given.
        if (item.date != null && item.date.length() > 0) {
            Date datePublished = DateParser.parse(item.date);
            Date now = new Date();
            if (datePublished != null)
                dateText = DateUtils.getRelativeTimeSpanString(datePublished.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                dateText = item.date;
        }

        // Set title
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null)
            titleView.setText(title);

        // Set track number
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // x_of_y gets a one-based position: index 2 in a playlist of 10 gives 3 and 10.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        } else if (trackView != null)
            trackView.setVisibility(View.GONE);

        // Set date
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateView != null) {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        } else if (dateView != null)
            dateView.setVisibility(View.GONE);

        // Set description
        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        // A null description shows no_description.
        if (descriptionView != null)
            descriptionView.setText(description == null ? getString(R.string.no_description) : description);

        // Set artist
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistView != null) {
                artistView.setText("");
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistView != null)
                artistView.setVisibility(View.GONE);
        }

        // Refresh cache state
        refreshCacheState(item.uri);
        // The download progress bar stays visible only while this URI is downloading.
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();
        // Saved progress replaces the seek bar position here; setupSeekBar, run for a Playing
        // state, shows the live position instead.
        restoreSavedProgress(item.uri);

        // Set duration
        if (item.duration > 0) {
            // item.duration is in seconds and is scaled by 1000 to the seek bar's unit: 245 s
            // gives a max of 245000. The int product wraps for durations above 2147483 s.
            setTotalTime(TimeFormat.formatSeconds(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        // Refresh menus and controls
        updateGoToCurrentItem();
        // Menus and controls are refreshed after trackIndex changed, since all of them read it.
        updateMenuItems();
        updatePlaybackStatus();

        // Analytics names
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AnalyticsNames.getParentName(this, parentClassIndex)).append(")");
    }

    /**
     * Refresh the download menu items and invalidate the menu when one changed
     */
    private void updateMenuItems() {
        // changed ensures the options menu is invalidated only when a visibility really changed;
        // onPrepareOptionsMenu then computes the items again.
        boolean changed = false;
        if (cacheService != null && playlist != null) {
            // Check for download and delete conditions
            String fileUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // fileDownloadable means remote and not yet cached.
            boolean fileDownloadable = (item != null && item.isRemote() && !cacheService.isCached(fileUri));
            if (downloadItem != null) {
                boolean visible = fileDownloadable && canDownload(fileUri);
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = fileDownloadable && isDownloading(fileUri);
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = item != null && item.isRemote() && cacheService.isCached(getCurrentUri());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        } else {
            // Without the cache service or a playlist all three download items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        // Refresh menu
        if (changed)
            supportInvalidateOptionsMenu();
    }

    /**
     * Update controls and status text from the state of the audio service
     */
    private void updatePlaybackStatus() {
        // Check service
        if (audioService == null)
            return;

        // Set visibility
        setPlayPauseVisibility(audioService.isPlaying());

        // Get state
        AudioService.PlaybackState playbackState = audioService.getState();
        // Same mapping as the STATE_CHANGED receiver: playing shows a steady time with the cache's
        // status or PLAYING, paused blinks, stopped resets to 0:00, and preparing shows buffering
        // for remote items that are not cached.
        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startProgressTimer();
            setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopProgressTimer();
            setStatusText(CacheItem.CacheState.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startProgressTimer();
            setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            startProgressTimer();
            if (playlist != null) {
                // Show buffering message for remote files
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri)))
                    setStatusMessage(getString(R.string.buffering));
            }
        }
    }

    /**
     * Initialize and update the seek bar
     */
    private void setupSeekBar() {
        // Get seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Looked up again on every call because onStop nulls seekBar; nothing, not even the drag
        // listener, is set up while the audio service is unbound.
        if (seekBar == null || audioService == null)
            return;

        // Check queued state
        boolean inProgress = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

        // Get progress
        if (audioService.isPrepared() && inProgress) {
            // Set seek bar scale
            seekBar.setMax(audioService.getDuration());

            // Check if audio is playing
            int progress = audioService.getPosition();
            // A position of 0 or less shows 0:00.
            if (progress > 0) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.format(progress));
            } else {
                // Reset seek bar
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // Show total time
            int duration = audioService.getDuration();
            // A non-positive duration shows 0:00 as the total.
            setTotalTime(duration > 0 ? TimeFormat.format(duration) : "0:00");

            // Start timer when playing
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        } else {
            // Get item
            AudioItem item = null;
            // Not prepared or on another track: the progress saved for the shown track is shown,
            // or 0 without a cache service.
            if (playlist != null)
                item = playlist.getItem(trackIndex);

            // Check cache status
            if (cacheService != null && item != null) {
                // Inflate progress
                int progress = cacheService.getProgress(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else
                seekBar.setProgress(0);
        }

        // Setup seek bar drag listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags act. They seek the service when it is on this track and always save
            // the position, so a drag on a track that is not playing sets where playTrack will
            // start it.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Check source
                if (fromUser && audioService != null) {
                    // Check playlist state
                    boolean inProgress = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

                    // Apply position to media file
                    if (inProgress)
                        audioService.seekTo(progress);

                    // Update view time
                    setCurrentTime(TimeFormat.format(progress));

                    // Save progress
                    if (cacheService != null)
                        cacheService.setProgress(getCurrentUri(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Update play/pause visibility
        setPlayPauseVisibility(audioService.isPlaying() && inProgress);
    }

    /**
     * Updates the seek bar and current time every second while playing
     */
    private Runnable progressRunnable = new Runnable() {
        // Reschedules itself only while playing; on pause the chain ends after one more update and
        // restarts when setupSeekBar runs for the next Playing state.
        @Override
        public void run() {
            // Check seek bar and service
            if (seekBar == null || audioService == null)
                return;

            // Get progress when playing or paused
            if (!audioService.isPlaying() && !audioService.isPaused())
                return;

            // Check playlist state
            boolean inProgress = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
            // Positions are applied only while the service is on this playlist and track, so
            // another track's position never moves this seek bar.
            if (inProgress) {
                // Check if audio is playing
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    // Reset seek bar
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            // Update again in 1 sec.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    /**
     * We use this class to keep up with media file download and playback progress, state
     * changes, and handling any errors from the AudioService class.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action
            String action = intent.getAction();

            // Check for state changed
            if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.STATE_CHANGED".equals(action)) {
                // Get the current state and type
                String state = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.STATE");
                // A broadcast without a type reads as 0 and so fails the type check below.
                int playerType = intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0);
                // This screen acts only when the broadcast carries player type 2, names an item,
                // and that item is the playlist's current one, which must also be the track on
                // screen. Any other state change, including one for another track, resets the
                // controls to 0:00 with the play button shown.
                AudioItem currentItem = intent.getParcelableExtra("com.welmebex.Anasheed_Atfal_mp3.extra.CURRENT_ITEM");

                // Check playlist state
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // Set state
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    // Set visibility
                    setPlayPauseVisibility(playbackState == AudioService.PlaybackState.Playing);

                    // playbackState came from Enum.valueOf, which throws for a null or unknown
                    // STATE text, so the service must send the exact name of a PlaybackState
                    // constant.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        // Setup seek bar and show time
                        setupSeekBar();
                        startProgressTimer();

                        // Refresh status text
                        setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        // Blink time
                        stopProgressTimer();

                        // Update view
                        CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                        setStatusText(cacheState);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // Reset progress
                        resetProgress();

                        // Show time
                        startProgressTimer();

                        // Refresh status text
                        setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // Show time
                        startProgressTimer();

                        // Get item
                        if (playlist != null) {
                            // Get current track
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                // Show buffering message
                                if (cacheService == null || !cacheService.isCached(item.uri))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Check for playing
                    if (playbackState == AudioService.PlaybackState.Playing)
                        updateGoToCurrentItem();
                } else {
                    // Reset media controls
                    resetProgress();
                    setPlayPauseVisibility(false);

                    // Show time
                    startProgressTimer();
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Get fileName name
                String fileName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FILE");
                // Positions for other URIs are ignored; matching ones move the seek bar and are
                // also saved to the cache.
                if (isCurrentUri(fileName)) {
                    // Update progress
                    int progress = intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.extra.SEEK_POSITION", 0);

                    // Update seek bar
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }

                    // Save progress
                    if (cacheService != null)
                        cacheService.setProgress(fileName, progress);
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Get track index
                int trackIndex = intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", -1);

                // Load new track
                if (trackIndex != Podcast38402_Episode.this.trackIndex)
                    loadTrack(trackIndex);
            } else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.ERROR".equals(action) && audioService != null) {
                // Show status message
                CacheItem.CacheState cacheState = CacheItem.CacheState.ERROR;
                // Audio errors are shown only while the audio service is bound.
                setStatusText(cacheState);
            }
        }
    }

    /**
     * We use this class to keep up with media file download and playback progress, state
     * changes, and handling any errors from the AudioCacheService class.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action
            String action = intent.getAction();

            // Check action and handle broadcast
            if ("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.LOADED".equals(action)) {
                // Get filename
                String fileName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FILENAME");
                // Menus refresh when either the shared audio_cache.dat or this podcast's own cache
                // file has finished loading.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38402" + "_cache.dat")))
                    updateMenuItems();
            } else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Get filename
                String fileName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI");
                if (isCurrentUri(fileName)) {
                    // Update menu items
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Get filename
                String fileName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI");
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike for the shown track.
                if (isCurrentUri(fileName)) {
                    // Hide download progress
                    hideDownloadProgress();

                    // Update menu
                    updateMenuItems();

                    // Update status message
                    CacheItem.CacheState cacheState = CacheItem.CacheState.DOWNLOADED;
                    setStatusText(cacheState);

                    // Save progress
                    if (fileName != null && cacheService != null && playlist != null) {
                        // Check audio running state
                        int position = -1;
                        // position stays -1 without the audio service, and then only the status is
                        // stored.
                        if (audioService != null) {
                            // Get current position
                            position = audioService.getPosition();
                        }

                        // Apply values
                        if (position != -1)
                            // Set download progress and state
                            cacheService.setProgressAndStatus(fileName, position, cacheState);
                        else
                            // Set download state
                            cacheService.setStatus(fileName, cacheState);
                    }
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Get filename
                String fileName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI");

                // The deleted message stays for 4500 ms; then status is restored from the service
                // when it is playing or paused, otherwise from the cache, and the menus are
                // refreshed.
                if (isCurrentUri(fileName)) {
                    // Show message
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Restore status
                    if (handler != null) {
                        // Restore status
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Check service
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    else if (cacheService != null)
                                        setStatusText(cacheService.getStatus(getCurrentUri()));
                                } else if (cacheService != null)
                                    setStatusText(cacheService.getStatus(getCurrentUri()));

                                // Refresh menu items
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // Show message
                    Toast.makeText(Podcast38402_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Get filename
                String fileName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI");
                if (isCurrentUri(fileName)) {
                    // Update status message
                    CacheItem.CacheState cacheState = CacheItem.CacheState.CANCELLED;
                    setStatusText(cacheState);

                    // Update menu item
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Get filename
                String fileName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FILE");
                if (isCurrentUri(fileName)) {
                    // Get error string
                    String errorMsg = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown through error_message; otherwise the
                    // generic ERROR label is used.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        // Update status message
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        // Update status message
                        CacheItem.CacheState cacheState = CacheItem.CacheState.ERROR;
                        setStatusText(cacheState);
                    }

                    // Update menu item
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Get filename
                String fileName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FILE");
                // This broadcast names the file in FILE, not FROM_URI as the other cache
                // broadcasts do.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    // Get status
                    String status = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.STATUS");
                    // status must be the exact name of a CacheState constant; Enum.valueOf throws
                    // for any other text.
                    if (status != null) {
                        // Set values
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);

                        // Update status text
                        setStatusText(state);

                        // Update menu items
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Update downloading progress
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action
            String action = intent.getAction();

            // Check action and handle broadcast
            if ("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get filename
                String fileName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI");
                // Only progress for the shown track's URI is handled.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    // Get progress
                    long progress = intent.getLongExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TOTAL_BYTES", 0);
                    // A total of 0 or less means the size is unknown: only the byte count is shown
                    // and the bar is left as it is.
                    if (total > 0) {
                        // Update status message
                        setStatusMessage(TimeFormat.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Update progress
                        int downloaded = TimeFormat.scaleBytes(progress);
                        // ProgressBar takes int values, so both byte counts go through scaleBytes;
                        // max and progress must use the same scale.
                        int totalDownload = TimeFormat.scaleBytes(total);

                        // Update progress bar
                        if (downloadProgressBar == null)
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgressBar != null) {
                            // Apply values
                            downloadProgressBar.setMax(totalDownload);
                            downloadProgressBar.setProgress(downloaded);
                            // Hidden once the scaled count reaches the total, as on the last
                            // progress report of a finished download.
                            downloadProgressBar.setVisibility(downloaded < totalDownload ? View.VISIBLE : View.GONE);
                        }
                    } else
                        // Update status message
                        setStatusMessage(TimeFormat.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));

                    // Update menu items
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get filename
                String fileName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    // Update status message
                    CacheItem.CacheState cacheState = CacheItem.CacheState.CANCELLED;
                    setStatusText(cacheState);

                    // Hide progress bar
                    hideDownloadProgress();

                    // Update menu
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get filename
                String fileName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    // Get error string
                    String errorMsg = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        // Update status message
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        // Update status message
                        CacheItem.CacheState cacheState = CacheItem.CacheState.ERROR;
                        setStatusText(cacheState);
                    }

                    // Hide progress bar
                    hideDownloadProgress();

                    // Update menu item
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * This method overrides the onCreate method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Run default code
        super.onCreate(savedInstanceState);

        // Get the broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the only toolbar title to the current activity
        setToolbarTitle(R.string.Podcast38402_activity_title);

        // Setup music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflated before the play and pause lookups that follow.
        if (stub != null) {
            // Set resource
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);

            // Inflate controls
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Setup play/pause buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Buttons get both the click listener and the context menu, so a long press offers the
        // download and playback choices.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Set parent class index
        if (parentClassIndex == -1) {
            // Set default list values
            int[] classArrayIds = {R.array.activity_000_classes};

            // Loop through list
            for (int classIndex = 0; classIndex <= 0; classIndex++) {
                // Get string array
                String[] stringArray = this.getResources().getStringArray(classArrayIds[classIndex]);

                // Search for match of package name
                String testClassName = getPackageName() + ".";
                // Looks for this podcast's class in activity_000_classes by matching package name,
                // a dot and each entry against the fixed class name. With no match
                // parentClassIndex stays -1.
                for (int i = 0, len = stringArray.length; i < len; i++) {
                    // Get test item
                    String testItem = testClassName + stringArray[i];

                    // Check for match with parent class name
                    String currentClassName = "com.welmebex.Anasheed_Atfal_mp3.Podcast38402";
                    if (currentClassName.equals(testItem)) {
                        // Store values
                        parentClassIndex = i;
                        break;
                    }
                }
            }
        }

        // Restore current track
        if (savedInstanceState != null) {
            // Bundle.getInt gives 0 when the key is absent; onSaveInstanceState always writes it.
            // onStart loads the restored index, since it reuses any trackIndex other than -1.
            trackIndex = savedInstanceState.getInt(TRACK_INDEX_KEY);
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        // Load track
        if (playlist != null && trackIndex == -1) {
            // Get intent
            Intent intent = getIntent();
            if (intent != null) {
                // Get track index
                int loadTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Get current playlist
                playlist = Podcast38402_PlaylistManager.getCurrentPlaylist();

                // Load track
                loadTrack(loadTrackIndex);
            }
        }

        // Setup ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Allows for volume controls adjusting media player volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply current theme colors
        applyColors(-1);
    }

    /**
     * Add a context menu item unless it is already present
     *
     * @param menu
     * @param itemId
     * @param stringId
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        // Skips ids already in the menu so no choice is listed twice.
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, stringId);
    }

    /**
     * This method overrides the onCreateContextMenu action
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Run default code
        super.onCreateContextMenu(menu, v, menuInfo);

        // Check menu
        if (menu == null)
            return;

        // Set the title to theme name
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Update menu
        boolean inProgress, canDownload;
        // With either the cache service or the playlist absent, the menu has only its header.
        if (cacheService != null && playlist != null) {
            // Check for download and delete conditions
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Remote items that are not cached get the download, cancel, stream, pause and stop
            // choices; all other items get play, pause and stop.
            boolean fileDownloadable = (currentItem != null && currentItem.isRemote() && !cacheService.isCached(getCurrentUri()));
            if (fileDownloadable) {
                // Show play and download menu items
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    // Show menus
                    addMenuItem(menu, MENU_ITEM_DOWNLOADANDPLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }

                // Show cancel download
                if (isQueuedOrDownloading(getCurrentUri()))
                    addMenuItem(menu, MENU_ITEM_CANCEL, R.string.audio_context_menu_cancel_download);

                // Check downloading status
                inProgress = (cacheService != null && cacheService.getStatus(getCurrentUri()) == CacheItem.CacheState.STREAMING || cacheService.getStatus(getCurrentUri()) == CacheItem.CacheState.DOWNLOADING || cacheService.getStatus(getCurrentUri()) == CacheItem.CacheState.DOWNLOADED || cacheService.getStatus(getCurrentUri()) == CacheItem.CacheState.PLAYING || cacheService.getStatus(getCurrentUri()) == CacheItem.CacheState.PAUSED);

                // Show streaming option
                canDownload = !inProgress;
                // Stream is offered only when the cache reports none of streaming, downloading,
                // downloaded, playing or paused.
                if (canDownload)
                    addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);

                // Show pause and stop when playing
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                // Stop covers both playing and paused, while pause covers only playing.
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
            } else if (audioService == null) {
                // Play
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
            } else {
                // Play
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);

                // Show pause and stop when playing
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
            }

            // Show rewind
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);

            // Show delete
            if (cacheService.isCached(getCurrentUri()))
                addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * This method overrides the onDelayedAdLoad method
     */
    @Override
    public void onDelayedAdLoad() {
        // Run default code
        super.onDelayedAdLoad();

        // Show ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Run default code
        super.onDestroy();

    }

    /**
     * A new intent keeps the current playlist when the manager has none, and an intent without
     * TRACK_INDEX changes no track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Set current intent
            setIntent(intent);

            // Get current playlist
            Playlist currentPlaylist = Podcast38402_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                playlist = currentPlaylist;

            // Get track index
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    /**
     * Handles the context menu choices.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Process context menu
        switch (item.getItemId()) {
            // STREAM and PLAY break to the analytics lookup after the switch; the other choices
            // return at once.
            case MENU_ITEM_STREAM:
                // Stream the track
                playTrack(PlayerType.STREAM);
                break;
            case MENU_ITEM_PLAY:
                // Play with the preferred mode
                playTrack(playerMode);
                break;
            case MENU_ITEM_PAUSE:
                // Check state
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;
            case MENU_ITEM_STOP:
                // Check playlist status
                if (isPlaylistActive()) {
                    // Create intent
                    Intent audioIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            case MENU_ITEM_DOWNLOADANDPLAY:
                if (playlist != null) {
                    // Get current item
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    // The cache gets a PendingIntent from Podcast38402.getPlaybackPendingIntent
                    // with a fresh request code from IdGenerator. Without a bound cache service
                    // the same request goes out as a DOWNLOAD intent to AudioCacheService.
                    if (currentItem != null) {
                        // Get resume code
                        int resumeCode = IdGenerator.next();

                        // Setup intent for when download is completed
                        PendingIntent intent = Podcast38402.getPlaybackPendingIntent(this, playlist, trackIndex, currentItem.title, resumeCode);

                        // Check service
                        if (cacheService != null)
                            cacheService.download(getCurrentUri(), false, true, intent);
                        else {
                            // Setup intent
                            Intent cacheServiceIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", getCurrentUri());
                            cacheServiceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY", true);
                            // AUTOPLAY is true here with the intent to fire; the plain download
                            // choice sends false and no intent.
                            cacheServiceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY_INTENT", intent);

                            // Start intent
                            startService(cacheServiceIntent);
                        }
                        break;
                    }
                }
                // Reached only when there is no playlist or no item at trackIndex; nothing is
                // downloaded.
                return true;
            case MENU_ITEM_DOWNLOAD:
                // Download file
                if (cacheService != null)
                    cacheService.download(getCurrentUri(), false);
                else {
                    // Setup intent
                    Intent cacheServiceIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", getCurrentUri());
                    cacheServiceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY", false);

                    // Start intent
                    startService(cacheServiceIntent);
                }
                return true;
            case MENU_ITEM_CANCEL:
                // Cancel download
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());
                return true;
            // Rewind seeks whatever track the service is on and clears the saved progress of the
            // playlist's current item; the seek bar here is reset only when that track is the one
            // shown.
            case MENU_ITEM_REWIND:
                // Set progress
                if (isPlaylistActive()) {
                    // Set media position
                    audioService.seekTo(0);

                    // Update cache
                    if (cacheService != null && playlist != null) {
                        // Get item
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            // Update progress
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // Update seek bar
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case MENU_ITEM_DELETE:
                // Delete file
                if (cacheService != null)
                    cacheService.deleteCachedFile(getCurrentUri());
                else {
                    // Setup intent
                    Intent cacheServiceIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", getCurrentUri());

                    // Start intent
                    startService(cacheServiceIntent);
                }
                return true;
            default:
                // Ids not handled here go to the base class.
                return super.onContextItemSelected(item);
        }

        // Look up the analytics title
        getActivityTitleForAnalytics();

        // Return value
        return true;
    }

    private void updateGoToCurrentItem() {
        if (goToTrackItem != null) {
            boolean beforeActive = goToTrackItem.isVisible();
            // Go-to-current is shown when the service plays this playlist and its current track
            // differs from the one shown; the menu is invalidated only when this changes.
            boolean afterActive = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
            if (beforeActive != afterActive) {
                goToTrackItem.setVisible(afterActive);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * This method creates the menu for the play list item
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Set menu items
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        // Kept in fields because updateMenuItems and updateGoToCurrentItem change their visibility
        // outside onPrepareOptionsMenu.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Set share command visibility
        if (shareEnabled) {
            // Get current menu item
            MenuItem item = menu.findItem(R.id.share);

            // Show item
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // Create the menu by a call to the superclass
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * This method overrides the default onOptionsItemSelected(MenuItem item).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // See what was selected
        Intent intent;
        switch (menuItem.getItemId()) {
            // Same rewind rules as the context menu choice.
            case R.id.rewind:
                // Set progress
                if (isPlaylistActive()) {
                    // Set media position
                    audioService.seekTo(0);

                    // Update cache
                    if (cacheService != null && playlist != null) {
                        // Get item
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            // Update progress
                            cacheService.setProgress(item.uri, 0);
                        }
                    }

                    // Update seek bar
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case R.id.stop:
                // Check playlist status
                if (isPlaylistActive()) {
                    // Create intent
                    Intent audioIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            case R.id.download:
                // Download file
                if (cacheService != null)
                    cacheService.download(getCurrentUri(), false);
                else {
                    // Setup intent
                    Intent cacheServiceIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", getCurrentUri());
                    cacheServiceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY", false);

                    // Start intent
                    startService(cacheServiceIntent);
                }

                return true;
            case R.id.delete:
                // Delete file
                if (cacheService != null)
                    cacheService.deleteCachedFile(getCurrentUri());
                else {
                    // Setup intent
                    Intent cacheServiceIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheServiceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", getCurrentUri());

                    // Start intent
                    startService(cacheServiceIntent);
                }

                return true;
            case R.id.cancel_download:
                // Cancel download
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());
                return true;
            case R.id.goto_current_track:
                // Check for current track
                int currentTrack = -1;
                int messageId = R.string.no_current_track;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track; that and an absent playlist fall
                    // through to a toast.
                    if (currentTrack != -1) {
                        // Load track
                        loadTrack(currentTrack);
                        return true;
                    }
                } else
                    messageId = R.string.error_no_playlist;

                // Show message
                Toast toast = Toast.makeText(Podcast38402_Episode.this, messageId, Toast.LENGTH_LONG);
                toast.show();
                return true;
            case R.id.share:
                // Get value
                String nowPlaying = "";
                String epTitle = getTitle().toString();
                // With a playlist the window title is always replaced, by an empty string when
                // trackIndex has no item.
                if (playlist != null) {
                    // Get current item
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Build the shared text from the episode details
                        final String title = currentItem.title;
                        final String artist = currentItem.artist;
                        final String album = currentItem.album;
                        final String date = currentItem.date;

                        // Get album and artist
                        boolean doArtist = (artist != null && artist.length() > 0);
                        boolean doAlbum = (album != null && album.length() > 0);
                        boolean doDate = (date != null && date.length() > 0);

                        // Set values
                        nowPlaying = title;
                        // Title "T", artist "A" and album "B" with no date give "T (A, B) "
                        // followed by the URL; with only a date the text has no leading comma
                        // inside the parentheses.
                        if (doArtist || doAlbum || doDate) {
                            nowPlaying += " (";
                            if (doArtist) {
                                nowPlaying += artist;
                                nowPlaying += doAlbum ? ", " : "";
                                nowPlaying += doAlbum ? album : "";
                                if (doDate) {
                                    // Parse date
                                    Date datePublished = DateParser.parse(date);
                                    // A date that cannot be parsed is dropped while the
                                    // parentheses stay; with only such a date the text reads "T ()
                                    // " followed by the URL.
                                    if (datePublished != null)
                                        nowPlaying += ", " + DateUtils.formatDateTime(this, datePublished.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (doAlbum) {
                                nowPlaying += album;
                                if (doDate) {
                                    // Parse date
                                    Date datePublished = DateParser.parse(date);
                                    if (datePublished != null)
                                        nowPlaying += ", " + DateUtils.formatDateTime(this, datePublished.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (doDate) {
                                // Parse date
                                Date datePublished = DateParser.parse(date);
                                if (datePublished != null)
                                    nowPlaying += DateUtils.formatDateTime(this, datePublished.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            // Close parenthesis
                            nowPlaying += ")";
                        }

                        // A space always separates the details from the URL, even when there are
                        // no details.
                        nowPlaying += " ";

                        // Add file name
                        nowPlaying += currentItem.uri;
                    }

                    // Share the track details
                    epTitle = nowPlaying;
                }

                // Set intent
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // listening_to is filled with the built text and sent as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, epTitle));

                // Send intent
                startActivity(intent);

                return true;
            case R.id.preferences:
                // Start preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;
        }

        // Show status
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Run default code
        super.onPause();
    }

    /**
     * This method overrides the default onPrepareOptionsMenu action
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check menu
        if (goToTrackItem != null) {
            // Get playlist status
            if (playlist != null && audioService != null) {
                // Check for match
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // This local trackIndex is the playlist's current index; the shown track is
                // this.trackIndex.
                int trackIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(isPlaylist && trackIndex != -1 && trackIndex != this.trackIndex);
            } else
                goToTrackItem.setVisible(false);
        }

        // Update menus
        boolean fileDownloadable;
        // Download items are recomputed on every prepare and stay hidden unless downloadsEnabled,
        // the cache service and a playlist are all present.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            // Check for download and delete conditions
            AudioItem item = playlist.getItem(trackIndex);
            fileDownloadable = (item != null && item.isRemote() && !cacheService.isCached(getCurrentUri()));
            if (downloadItem != null)
                downloadItem.setVisible(fileDownloadable && canDownload(getCurrentUri()));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(fileDownloadable && isQueuedOrDownloading(getCurrentUri()));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        // Let the system complete
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Run this code
        super.onResume();

    }

    // Saved instance key of the current track
    private static final String TRACK_INDEX_KEY = "Track";

    /**
     * Saves trackIndex, -1 when nothing is loaded, under TRACK_INDEX_KEY for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save values
        super.onSaveInstanceState(savedInstanceState);

        // Save current track
        savedInstanceState.putInt(TRACK_INDEX_KEY, trackIndex);

    }

    /**
     * Loads the current track, binds the audio and cache services and
     * registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // Run OnStart code
        super.onStart();

        // Get current playlist
        if (playlist == null)
            playlist = Podcast38402_PlaylistManager.getCurrentPlaylist();

        // Load track
        if (playlist != null) {
            // Get track index
            int trackIndexValue;
            // An index already set, restored from the bundle or loaded earlier, wins over the
            // launching intent's TRACK_INDEX.
            if (trackIndex != -1) {
                trackIndexValue = trackIndex;
                loadTrack(trackIndexValue);
            } else {
                // Get intent
                Intent intent = getIntent();
                if (intent != null) {
                    // Get track index
                    trackIndexValue = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndexValue != -1)
                        loadTrack(trackIndexValue);
                }
            }
        }

        // Get the player mode
        playerMode = PodcastPreferences.getPlayMode(this);

        // Start music service
        if (!audioBound && !audioBindRequested) {
            // Start service
            audioBindRequested = true;
            // Only bound here, not started; the audio service is started by startAudioService when
            // playback begins.
            Intent startMusicService = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            startMusicService.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 2);
            bindService(startMusicService, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start audio cache service
        if (!cacheBound && !cacheBindRequested) {
            // Bind service
            cacheBindRequested = true;
            // Binding is skipped while a request is pending, tracked by cacheBindRequested until
            // onStop clears it.
            Intent startCacheService = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it.
            startService(startCacheService);
            // When the service is already bound, the else branch repeats what cacheConnection
            // does: point the cache at audio_cache.dat and merge this podcast's own cache file
            // into it.
            bindService(startCacheService, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Set cache file
            cacheService.setCurrentFile("audio_cache.dat");

            // Merge and delete old file
            cacheService.mergeAndDelete("Podcast38402" + "_cache.dat");
        }

        // Setup the receiver
        if (audioReceiver == null) {
            // Setup audio receiver.
            IntentFilter filterMedia = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.broadcast.STATE_CHANGED");
            filterMedia.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterMedia.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.POSITION_CHANGED");
            filterMedia.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.TRACK_CHANGED");
            filterMedia.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.ERROR");
            filterMedia.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the audio service receiver
            audioReceiver = new AudioServiceReceiver();
            // Receivers are created and registered only while null, and onStop unregisters and
            // nulls them, so each start registers each receiver exactly once.
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filterMedia);
        }

        // Setup file downloader receiver
        if (downloaderReceiver == null) {
            // Setup service receiver.
            IntentFilter filterMedia = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.DOWNLOADED");
            filterMedia.addAction("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.PROGRESS");
            filterMedia.addAction("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.CANCELLED");
            filterMedia.addAction("com.welmebex.Anasheed_Atfal_mp3.FileDownloader.broadcast.ERROR");
            filterMedia.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the file downloader receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filterMedia);
        }

        // Setup audio cache receiver
        if (cacheReceiver == null) {
            // Setup audio cache receiver.
            IntentFilter filterMedia = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.DOWNLOADED");
            filterMedia.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.STATUS_CHANGE");
            filterMedia.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filterMedia.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.DELETED");
            filterMedia.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.CANCELLED");
            filterMedia.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.ERROR");
            filterMedia.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.LOADED");
            filterMedia.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.DOWNLOADING");
            filterMedia.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the audio cache receiver
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filterMedia);
        }

        // Setup seek bar
        setupSeekBar();
    }

    /**
     * Saves the cache, unbinds the services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        // Run OnStop code
        super.onStop();

        // Save cache information
        AudioCacheService.saveCache(this, cacheService);

        // Unbind from service
        if (audioBound || audioBindRequested) {
            // Unbind service
            unbindService(audioConnection);
            // Both flags are cleared so the next onStart binds again; saveCache ran above while
            // cacheService was still set.
            audioBound = audioBindRequested = false;

            // Clear references
            audioService = null;
        }

        // Unbind cache service
        if (cacheBound || cacheBindRequested) {
            // Unbind service
            unbindService(cacheConnection);
            cacheBound = cacheBindRequested = false;

            // Clear references
            cacheService = null;
        }

        // Unregister Receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear views
        statusView = null;
        // Nulling seekBar ends a pending progressRunnable chain at its null check, and the lazy
        // getters look the views up again after a restart.
        seekBar = null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38402_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A primary color of -1 leaves the backgrounds unchanged; the secondary color goes to
     * applyColors even when it is -1, which then falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Check color
        if (backgroundColor != -1) {
            // Set current color
            toolbarColor = backgroundColor;

            // Set background color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            // Set text header
            LinearLayout titleHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (titleHeader != null)
                titleHeader.setBackgroundColor(toolbarColor);
        }

        // Apply swatch settings
        applyColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
