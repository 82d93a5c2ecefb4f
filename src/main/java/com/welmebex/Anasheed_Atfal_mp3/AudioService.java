/*
 * Plays one playlist at a time through a MediaPlayer and reports to the screens with local
 * broadcasts. A PLAY for a playlist the service does not hold stores the request and fires the
 * supplied load intent; onPlaylistLoaded later resumes the request. play releases any old player,
 * builds a new one, picks the data source and prepares it asynchronously. onPrepared starts
 * playback and onCompletion advances through the playlist. Every state change goes through
 * setState, which mirrors the state into the playlist, manages the foreground notification and the
 * position ticker, and broadcasts STATE_CHANGED; the static callbacks reach the live service
 * through instance and post to the main handler.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer: assets, files on the device, remote files
 * (their cached copy when there is one) and live streams. It is bound by the screens and started
 * with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, and runs in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.welmebex.Anasheed_Atfal_mp3.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 4711;
    /**
     * Milliseconds between POSITION_CHANGED broadcasts while playing.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this service; it is
     * null when no service runs, so the static playlist callbacks then do nothing.
     */
    private static AudioService instance;

    /** 0 for the audio list screens, 2 for the podcast screens. */
    public int playerType;
    /** Index of the playing item in the playlist, -1 for none. */
    public int trackIndex = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private boolean podcastMode;
    /**
     * True from onPrepared until releasePlayer; position, duration, seek and pause touch the
     * player only while it is true.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean playingCachedFile;
    /**
     * Milliseconds applied once by onPrepared. play sets it only in podcast mode, and seekTo sets
     * it while the player is not prepared.
     */
    private int seekOnPrepare;
    /**
     * A PLAY that waits for its playlist: the id, index and seek it asked for. They are used when
     * onPlaylistLoaded delivers a list with that id.
     */
    private String waitingPlaylistId;
    private int waitingIndex = -1;
    private int waitingSeek;

    /**
     * Reposts itself every interval while the state is Playing and lets the chain end in any other
     * state; setState and releasePlayer remove pending runs first, so only one chain exists.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as having no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The player type is overwritten only when the extra is present; otherwise the earlier
            // value stays.
            if (intent.hasExtra(PREFIX + "extra.PLAYER_TYPE")) {
                playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            }
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            int seek = intent.getIntExtra(PREFIX + "extra.SEEK_TO", 0);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Loading is requested only when both the id and the load intent are present and the
            // held playlist is missing or has another id. Otherwise the request plays against the
            // current playlist at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitingPlaylistId = playlistId;
                waitingIndex = index;
                waitingSeek = seek;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent would never deliver the list, so the waiting request is
                    // dropped and the error is reported.
                    waitingPlaylistId = null;
                    broadcastError(e.toString());
                }
            } else {
                play(index, seek);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** A list loaded by a playlist manager: played when a PLAY was waiting for it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once so the posted runnable works on this service even if instance changes before
        // it runs.
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        // Posted to the main-thread handler, so the list is applied on the same thread as the
        // start commands and the player callbacks.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (service.waitingPlaylistId != null && service.waitingPlaylistId.equals(loaded.id)) {
                    // Cleared before play, so a second delivery of the same list does not restart
                    // the track; a list with another id, or one arriving while nothing waits, is
                    // ignored.
                    service.waitingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.waitingIndex, service.waitingSeek);
                }
            }
        });
    }

    /** An expanded list takes the place of the service's copy of it; the item in play keeps playing. */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service == null || expanded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (expanded.isSamePlaylist(service.playlist)) {
                    // The playing item is looked up before the swap because getCurrentItem reads
                    // the old list. The player is not touched, so the sound continues while
                    // trackIndex moves to the item's place in the new list.
                    int index = expanded.indexOf(service.getCurrentItem());
                    service.setPlaylist(expanded);
                    service.trackIndex = index;
                }
            }
        });
    }

    /**
     * Podcast mode makes play honour the requested seek and lets saveProgress store positions.
     */
    void setActive(boolean podcastMode) {
        this.podcastMode = podcastMode;
    }

    int getPlayerType() {
        return playerType;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist p) {
        playlist = p;
    }

    PlaybackState getState() {
        return state;
    }

    int getPosition() {
        // -1 means there is no prepared player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isStreaming() {
        // The flags are left set after a stop, so they count only while the state is not Stopped.
        return streaming && state != PlaybackState.Stopped;
    }

    boolean isPlayingCachedFile() {
        return playingCachedFile && state != PlaybackState.Stopped;
    }

    String getNowPlayingText() {
        // Stopped always gives empty text, even if an index is left. With artist "A" and title "T"
        // the text is "A - T"; with an empty artist it is "T".
        AudioItem item = state == PlaybackState.Stopped ? null : currentItem();
        if (item == null || item.title == null) {
            return "";
        }
        return item.artist != null && !item.artist.isEmpty() ? item.artist + " - " + item.title : item.title;
    }

    AudioItem getCurrentItem() {
        AudioItem item = currentItem();
        // Never null: callers get the shared empty item when there is no playlist or the index is
        // -1.
        return item != null ? item : AudioItem.empty();
    }

    private AudioItem currentItem() {
        return playlist != null ? playlist.getItem(trackIndex) : null;
    }

    void seekTo(int ms) {
        // Before preparation the target is kept for onPrepared. After it, the target is broadcast
        // at once.
        if (prepared) {
            player.seekTo(ms);
            broadcastPosition(ms);
        } else {
            seekOnPrepare = ms;
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Resumes a paused track, or starts the item at index (the current one, or the first, if -1). */
    private void play(int index, int seek) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Resumes only when paused with a prepared player and the index is -1 or the current
        // track, so the position is kept instead of the track being reopened.
        if (state == PlaybackState.Paused && prepared && (index < 0 || index == trackIndex)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with the playlist's current index 3 plays track 3; with no
            // valid current index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            // A null item leaves the state and the old player untouched.
            return;
        }
        // The old player is released first, which also stops its ticker, before the new track is
        // announced.
        releasePlayer();
        trackIndex = index;
        playlist.setCurrentIndex(index);
        // Outside podcast mode every track starts at 0, whatever seek was requested.
        seekOnPrepare = podcastMode ? seek : 0;
        broadcastTrackChanged();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A missing asset or file fails here with an IOException. The RuntimeException branch
        // catches the argument and state errors that setDataSource can throw.
        try {
            setDataSource(item);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // Preparing is broadcast before prepareAsync; onPrepared or onError ends the transition.
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Both flags are reset so the values from the previous track never carry over.
        streaming = false;
        playingCachedFile = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // For example, folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; a null or
            // empty folder uses the uri alone.
            String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed in every case once setDataSource has returned or
                // thrown.
                afd.close();
            }
            return;
        }
        if (item.isLocal()) {
            player.setDataSource(item.uri.startsWith("file://") ? item.uri.substring(7) : item.uri);
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The path stays empty when there is no cache map or the uri is not cached.
        String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
        // A live stream always plays from the network. Other remote items use the cached copy only
        // when its file is still on disk; otherwise they stream.
        if (!item.type.isLiveStream() && !cachedPath.isEmpty() && new File(cachedPath).exists()) {
            playingCachedFile = true;
            player.setDataSource(cachedPath);
        } else {
            streaming = true;
            player.setDataSource(item.uri);
        }
    }

    private void pause() {
        // Acts only while playing with a prepared player, so a pause during preparation is
        // ignored.
        if (state == PlaybackState.Playing && prepared) {
            player.pause();
            saveProgress();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Saved before the release, because saving reads the player's position.
        saveProgress();
        releasePlayer();
        trackIndex = -1;
        setState(PlaybackState.Stopped);
        // Broadcasts position 0, since the player is gone.
        broadcastPosition();
    }

    /** NEXT or PREVIOUS: moves in play order and starts the new track if it changed. */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (trackIndex >= 0) {
            // Aligns the playlist's index with the track in play, so the move starts from that
            // track.
            playlist.setCurrentIndex(trackIndex);
        }
        int before = playlist.getCurrentIndex();
        if (forward) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        int after = playlist.getCurrentIndex();
        // A stopped service plays even when the index does not move; for example, NEXT on a
        // one-track list with nothing playing starts that track. While playing or paused, an
        // unmoved index does nothing.
        if (after != before || state == PlaybackState.Stopped) {
            play(after, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A seek of 0 is skipped; play resets the value for every new track.
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The position is saved here, before the next play releases the player.
        saveProgress();
        int before = trackIndex;
        playlist.setCurrentIndex(trackIndex);
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        int after = playlist.getCurrentIndex();
        // With ONE_TRACK repeat an unmoved index restarts the same track; any other unmoved index
        // stops playback.
        if (after != before || playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(after, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_message, "media error " + what + "/" + extra));
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void saveProgress() {
        AudioItem item = currentItem();
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Positions are stored only in podcast mode, with a prepared player, a current item and a
        // cache map.
        if (podcastMode && prepared && item != null && cache != null) {
            cache.setProgress(item.uri, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        // The ticker is removed first, so no tick runs between the release and the next start.
        handler.removeCallbacks(positionTicker);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist, so holders of the playlist see it too.
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Runs on every change to Playing, which also refreshes the notification text for the
            // new track.
            startForeground(NOTIFICATION_ID, buildNotification());
            handler.removeCallbacks(positionTicker);
            handler.post(positionTicker);
        } else if (newState == PlaybackState.Stopped) {
            // true also removes the notification; Paused keeps the service in the foreground with
            // its notification.
            stopForeground(true);
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // The current item is sent as a Parcelable, or the shared empty item when there is none.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    /** The notification shown while playing; its tap opens the screen that shows the list. */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on; creating an existing channel again
        // changes nothing, so it is done on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent().setClassName(this, screenClassName());
        open.putExtra("fromNotification", true);
        open.putExtra("TRACK_INDEX", trackIndex);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, IdGenerator.next(), open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private String screenClassName() {
        // A class name set on the playlist wins. Otherwise the screen is the class in the app
        // package named after the playlist tag, or after a fixed default tag.
        if (playlist != null && playlist.activityClassName != null && !playlist.activityClassName.isEmpty()) {
            return playlist.activityClassName;
        }
        String tag = playlist != null && playlist.tag != null && !playlist.tag.isEmpty() ? playlist.tag : "Audio573465";
        return getPackageName() + "." + tag;
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPosition() {
        // Sends 0 when no player is prepared.
        broadcastPosition(prepared ? player.getCurrentPosition() : 0);
    }

    /** The seek can end later than the call, so a seek reports the position it goes to. */
    private void broadcastPosition(int position) {
        AudioItem item = currentItem();
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        intent.putExtra(PREFIX + "extra.FILE", item != null ? item.uri : null);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = broadcast("TRACK_CHANGED");
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
