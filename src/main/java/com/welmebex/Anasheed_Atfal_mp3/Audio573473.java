/*
 * Shows a list of audio tracks with transport controls, and drives playback through a bound
 * AudioService that reports back with local broadcasts. The playlist is built straight from
 * resource arrays, or, when those arrays call for expansion, is loaded, expanded and saved by the
 * Audio573473_PlaylistManager service, which hands the result back through a static current
 * playlist and a broadcast. Shuffle and repeat modes live in shared preferences and override
 * whatever the loaded playlist carries. A long press on a track opens a menu that can set the
 * track as ringtone, notification or alarm sound after a two-step permission flow, share it, or
 * fetch its info in a background task shown in a dialog. The service binding, the three receivers
 * and the playlist save follow onStart and onStop, so they exist only while the screen is visible.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons, and as item-click, context-menu, playlist-change
 * and error listener for the PlaylistAdapter and ListenerHolder it is handed to. The list adapter
 * receives this activity for several roles, so it calls back into onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Audio573473 extends AndromoActivity
        implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener, ListenerHolder.OnPlaylistChangeListener, ListenerHolder.ErrorListener {
    /**
     * Playback service, taken from the binder's serviceReference when playbackConnection connects
     * and set to null in onDestroy. Nearly every method checks it for null first, because clicks
     * and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Cache service reached through cacheConnection; used for cached file paths, downloads,
     * progress and cache states. Callers fall back to starting AudioCacheService with an intent
     * whenever this is null.
     */
    private AudioCacheService cacheService;

    /**
     * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
     * them, so broadcasts are only handled while the screen is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and clears this reference.
     */
    private CacheSyncTask syncTask;

    /**
     * Last text given to setTrackTitle. It is saved and restored across recreation, and compared
     * against the no_track string to decide whether a title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Toolbar background color from onToolbarSwatchReady, also applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * Inflated body of the track info dialog (id 2); populateTrackInfoFields fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, restored after layout so a rotated screen shows the
     * same part of the description.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog; all six are written to the saved state so the dialog
     * can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while the progress dialog (id 3) is
     * pending, is saved as "GettingTrackInfo", and its presence after recreation makes onCreate
     * load the playlist with a zero age limit.
     */
    AudioItem pendingTrackItem;
    /**
     * Running track info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared against by isNewHtml; declared volatile so a write from one thread is seen by
     * reads on any other.
     */
    volatile String lastBadHtml;

    /**
     * Set when the refresh spinner is wanted before the menu item exists; onCreateOptionsMenu sees
     * it and shows the spinner then.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Receivers are created and registered in onStart only when null, and unregistered and cleared
     * in onStop, so each is registered at most once at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Refresh menu item whose action view becomes an indeterminate progress bar while the playlist
     * expands; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the resource arrays describe a playlist that needs the manager service to expand
     * it; gates load, save and re-expand in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 is played once both the playlist and the service are available; it is
     * cleared after use.
     */
    private boolean pendingAutoScroll;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Track list; its adapter is a PlaylistAdapter built in refreshList and cast back in several
     * places.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean sFirstRun = true;

    /**
     * Shared by every instance to answer isParentReachable.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

    /**
     * True while the track info dialog is open; cleared by its OK button or cancel, and saved so
     * the dialog is repopulated after recreation.
     */
    boolean showingTrackInfo;

    /**
     * String resource id of the app name, looked up once in onCreate; -1 means not yet resolved.
     */
    int appNameId = -1;

    /**
     * Context menu action (1 ringtone, 2 notification, 3 alarm) and track position awaiting a
     * permission answer; -1 in both means nothing pending, and every outcome of the permission
     * flow resets them.
     */
    private int pendingType = -1, pendingIndex = -1;

    private Playlist playlist;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheInfo cacheInfo;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Looked up lazily with findViewById on first use, so they may be null before the controls
     * stub is inflated.
     */
    private ImageButton playButton, pauseButton;

    /**
     * One reused toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * 0xDF << 24 | 0xFFFFFF evaluates to 0xDFFFFFFF, white with alpha 0xDF; applyThemeColors
     * replaces both colors once theme or toolbar colors are known.
     */
    private int activeColor = 0xDF << 24 | 0xFFFFFF;
    private int inactiveColor = 0xDF << 24 | 0xFFFFFF;

    /**
     * bindRequested stops onStart from binding again while a bind is still being set up. onStop
     * unbinds while either is set and clears both.
     */
    private boolean serviceBound = false, bindRequested = false, cacheBound;

    /**
     * Each flag gates one context menu entry or the share item in the options menu;
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean showRingtoneItem = true, showNotificationItem = true, showAlarmItem = true, showShareItem = true, showShareMenu = true;

    // Toggles the current time text on and off while playback is paused
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; used to show
     * dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * by whichever of refreshList or onServiceConnected first sees both playlist and service.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Handles the playback service bind. On connect it shares a playlist with the service, updates
     * controls, and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service; get() may return null, which the null
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();

            // A paused track from this playlist makes the current time blink, matching what
            // AudioServiceReceiver does on a Paused state.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with a non-empty playlist keeps its own copy when it has the same
                // identity, so the list shows the live current index and state; otherwise, and
                // when the service has no playlist, this activity's playlist is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setActive(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setActive(false);
                }

                // An explicit track from the launching intent wins over the auto-scroll start at
                // track 0, and both flags are cleared so the play happens once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingAutoScroll = false;
                }
                else if (pendingAutoScroll) {
                    playTrack(0);
                    pendingAutoScroll = false;
                }
            }

            // Refreshes shuffle and repeat icons, whose fallback values can come from the service
            // now that it is known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is kept, so later null checks still pass after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service bind; on connect it points the service at "audio_cache.dat" and
     * merges the per-activity cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            // Runs after setCurrentFile so entries from "Audio573473_cache.dat" are merged into
            // the file just selected.
            cacheService.mergeAndDelete("Audio573473_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheInfo is dropped so stale cache data is not used after the cache service goes
            // away.
            cacheInfo = null;
        }
    };

    /**
     * Each tick flips currentTime visibility, so two ticks make one blink; stopBlinking stops the
     * timer and forces the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {

                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second. It reschedules itself only while isPlaying is
     * true, so the loop ends by itself on pause or stop and updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int currentTime = audioService.getPosition();

                    // A position of -1 shows "0:00" as the time text.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(formatTime(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track as "title (album, artist, year)", leaving out empty parts. For
     * example title "Song", album "A", year "2001" gives "Song (A, 2001)"; title "Song" with only
     * artist "B" gives "Song (B)"; with no title the uri is used. A remote track also gets its uri
     * appended after a space. The result is always passed through the listening_to format, even
     * when the text is empty or the track is null.
     */
    private String describeTrack(AudioItem track) {
        String s = "";
        String trackTitle;
        String trackFileName;
        String albumName, artistName, year;

        if (track != null) {
            trackTitle = track.title;

            // An empty title skips album, artist and year entirely and falls back to the uri
            // below.
            if (trackTitle != null && trackTitle.length() > 0) {
                albumName = track.album;
                artistName = track.artist;
                year = track.year;

                boolean hasAlbum, hasArtist, hasYear;

                hasAlbum = albumName != null && albumName.length() > 0;
                hasArtist = artistName != null && artistName.length() > 0;
                hasYear = year != null && year.length() > 0;

                // The parenthesised part is opened only when at least one detail exists, so a bare
                // title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    s = trackTitle + " (";

                    if (hasAlbum) {
                        s += albumName;

                        if (hasArtist) {
                            s += ", " + artistName;
                        }

                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            s += artistName;

                            if (hasYear) {
                                s += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            s += year;
                        }
                    }

                    s += ")";
                }
                else {
                    s = trackTitle;
                }

                // Remote tracks carry their link so the share target can open it; the space is
                // added only if text precedes the uri.
                if (track.isRemote()) {
                    s = s.length() > 0 ? s + " " : "";
                    s += track.uri;
                }
            }
            else {
                trackFileName = track.uri;

                if (trackFileName != null && trackFileName.length() > 0) {
                    s = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of the set-sound flow, after write-settings access. Type 1, 2 or 3 is also the
     * permission request code, so onRequestPermissionsResult can map it back; when permission is
     * already granted, setTrackAs runs at once with sound type 1, 2 or 4.
     */
    private void requestStoragePermission(int type, int index) {
        // Stored before any dialog so the rationale dialog, the permission result and
        // onActivityResult can all find the track again.
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener permissionClickListener;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown when the system says the user refused before; only OK goes on
            // to the system prompt, and the button, cancel or any other choice clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read when OK is pressed rather than captured, so
                                // it carries the type stored above.
                                ActivityCompat.requestPermissions(Audio573473.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), permissionClickListener,
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Context menu type 3 maps to sound type 4 here, matching the values getSoundTypeName
            // accepts.
            switch (type) {
                case 1:
                    // Ringtone
                    setTrackAs(index, 1);
                    break;
                case 2:
                    // Notification sound
                    setTrackAs(index, 2);
                    break;
                case 3:
                    // Alarm sound
                    setTrackAs(index, 4);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The manager answers with
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; not loaded leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager.action.LOAD", null, this,
                Audio573473_PlaylistManager.class);

        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Audio573473_playlist.json");
        // onCreate passes 0 when a track info dialog must be restored and 86,400,000 ms (one day)
        // otherwise; onRestart always passes one day.
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a track info fetch finishes, with the stream result or with
     * ShoutcastInfo.empty(). The dialog work is posted to the handler so it runs on the handler's
     * thread even when the caller is a task callback.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo result) {
        // The fetch is over, so the task and pending item are cleared; otherwise
        // onSaveInstanceState would save a pending item and onCreate would restart the progress
        // dialog.
        trackInfoTrackTaskClear();

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    String shoutcastInfo;

                    // Removes the progress dialog (id 3) so the next showDialog(3) builds a fresh
                    // one and runs onPrepareDialog again.
                    removeDialog(3);

                    // The result is compared by reference with ShoutcastInfo.empty(). A null or
                    // empty result shows only the plain track title, with no stream section.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String endl = System.getProperty("line.separator");

                        // With a song title the dialog title becomes the track title, a blank
                        // line, then the song; for example "Radio" and "Tune" give "Radio", two
                        // line separators, "Tune".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? trackItem.title + endl + endl + result.getSongTitle() : trackItem.title;
                        // Builds five lines: online or offline from a non-zero streamStatus,
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcastInfo =
                                getString((result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + endl +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + endl +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + endl +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + endl +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Stream results carry no artist, album or year, so those sections are emptied
                    // and hidden by populateTrackInfoFields.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    // New content starts scrolled to the top rather than at the offset of an
                    // earlier dialog.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog leads to onPrepareDialog(2), which fills the view from the fields
                    // set above, so they must be written first.
                    showDialog(2);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Drops the task and pending item references without cancelling the task.
     */
    void trackInfoTrackTaskClear() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Sets the mode on this activity's playlist and the service's playlist, saves it as
     * "PLAYLIST_MODE", and shows an optional toast. SHUFFLE reshuffles the local playlist every
     * time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        boolean newOrder;
        // The service's playlist may be the same object as this one or a separate copy.
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffle the service's playlist only if its order differs from this one
                newOrder = playlist != null ? !(currentPlaylist.hasSameOrder(playlist)) : true;

                if (newOrder) {
                    currentPlaylist.shuffle();
                }
            }
        }

        // The preference written next is what getShuffleMode reads first, so it decides the mode
        // shown later even when a playlist carries another one.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Picks icon and tint for the repeat indicator: OFF shows the plain icon with the inactive
     * tint, ONE_TRACK the repeat-one icon with the active tint, ALL_TRACKS the plain icon with the
     * active tint applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int tint;

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tint = activeColor;
                    break;

                // Unknown modes use the plain icon with the inactive tint and return early,
                // skipping the shared tint line.
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and local playlist, saves it as "REPEAT_MODE", refreshes the
     * icon and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller says playback is on and the
     * service holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isCurrent) {

        boolean playing = isCurrent && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive tint; SHUFFLE keeps whatever drawable is
     * there and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int tint;

            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;

                case SHUFFLE:
                    tint = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both getters read preferences first, so the icons follow the saved choices rather than the
     * playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new. onPrepareDialog uses it to decide whether a live stream's
     * metadata is fetched again.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A cached file counts as present only with a bound cache service, a non-empty name, and an
     * existing file at the service's path for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void setTotalTimeText(String totalText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }
    }

    private static String formatTime(int timeInMilliseconds) {
        return TimeFormat.format(timeInMilliseconds);
    }

    /**
     * A missing TelephonyManager is treated as having phone service; otherwise any phone type
     * except NONE counts.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * First step of the set-sound flow when system settings cannot be written. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the flow.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener permissionClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int requestCode;

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welmebex.Anasheed_Atfal_mp3"));
                        requestCode = 50;
                        // The result comes back to onActivityResult under code 50, which then
                        // calls requestStoragePermission with the stored type and index.
                        startActivityForResult(intent, requestCode);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), permissionClickListener,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings permission needs no runtime check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Empty or null text shows nothing; otherwise the reused toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(Audio573473.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the active and inactive control colors and tints every control. -1 means no toolbar
     * color is known, so the toolbar theme's text color is used; the inactive color is the theme's
     * secondary text color derived from the active one, or the active color itself when no toolbar
     * theme is set.
     */
    private void applyThemeColors(int suggestedAccentColor) {
        int resId;

        if (suggestedAccentColor == -1) {
            resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            activeColor = suggestedAccentColor;
        }

        // Starts equal to the active color so a missing toolbar theme leaves both colors the same.
        inactiveColor = activeColor;

        resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        // Play, pause, prev, next, the title and the times get the active color; the shuffle and
        // repeat indicators start with the inactive color until their mode updates them.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the track at position as ringtone (1), notification (2) or alarm (4). It needs mounted
     * external storage, a playlist, a valid position and a non-live track, and a ringtone also
     * needs phone service; each failure shows its own toast. The work is done by
     * SetRingtoneService, whose broadcasts go to SetRingtoneReceiver.
     */
    private void setTrackAs(int position, int type) {

        if (isExternalStorageMounted()) {
            AudioItem trackItem = null;

            if (playlist != null) {

                if (playlist.isValidIndex(position)) {
                    trackItem = playlist.getItem(position);
                }

                if (trackItem != null) {

                    // A live stream has no fixed file, so it is refused with a message naming the
                    // sound type.
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == 1) {
                        // Reached only for type 1 when hasPhoneService is false.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.AUDIO_ITEM", trackItem);
                        // The playlist folder is sent along so the service can find the track's
                        // file relative to it.
                        svc.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svc.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(svc);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes trackNumber current in the local playlist, hands the playlist to the service and
     * starts its play action with that index. It returns early, without binding, when the adapter
     * has no such item or no service is known.
     */
    private void playTrack(int trackNumber) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        // The item is fetched from the adapter, so a track missing from the adapter is not played
        // even when the playlist has one at that index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        Intent svc = null;

        item = adapter != null ? adapter.getItem(trackNumber) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setActive(false);

            svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", trackNumber);
            startService(svc);
        }
        else {
            return;
        }

        // Forces setTrackTitle to find the title view again on its next call.
        trackTitleView = null;

        // A known service that is no longer bound, as after onServiceDisconnected, is bound again
        // with the same play intent; bindRequested marks the bind as in progress for onStart and
        // onStop.
        if (!serviceBound) {
            bindRequested = true;
            bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateControls();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value, 3 included, throws
     * IllegalArgumentException, so callers convert context menu type 3 to 4 first.
     */
    private String getSoundTypeName(int type) {
        int resource = -1;

        switch (type) {
            case 1:
                resource = R.string.ringtone;
                break;

            case 2:
                resource = R.string.notification_sound;
                break;

            case 4:
                resource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resource);
    }

    /**
     * Records the text in statusText even when the title view is missing, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the playlist through the manager. A base playlist with the saved shuffle and repeat
     * modes is registered as the manager's current playlist, then the expand action carries the
     * four resource arrays and asks for a save to the JSON file once expanded. The refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio573473_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio573473/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // Set before startService, because the manager expands the playlist it holds as current.
        Audio573473_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573473_track_files);
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573473_track_titles);
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573473_track_descriptions);
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573473_track_types);
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Audio573473_playlist.json");
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list and then consumes any pending auto-play. The adapter
     * is created on first use and updated afterwards, the saved scroll position is restored, and
     * playback starts only when the service is stopped or is paused on a different playlist, so a
     * track already playing or paused here is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio573473));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored after the adapter has the new playlist so the saved index refers to
        // the rows shown.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean sameGroup;

            if (pendingAutoPlayTrack >= 0) {
                // Start playback only if the service is stopped, or paused on another playlist
                sameGroup = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !sameGroup) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            }
            else if (!pendingAutoScroll) {
                // Nothing pending, so pendingAutoScroll is already false and is left alone.
                return;
            }
            else {
                sameGroup = playlist.isSamePlaylist(audioService.getPlaylist());

                // Same rule as the explicit track above, but the auto-scroll start always plays
                // track 0.
                if (audioService.isStopped() || audioService.isPaused() && !sameGroup) {
                    playTrack(0);
                }
            }

            pendingAutoScroll = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed name, unlike getPreferences, which holds
     * the list position per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.welmebex.Anasheed_Atfal_mp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode. loadRepeatPref falls back to OFF when the key is missing, so
     * it is null only without preferences; then the playlist, then the service, then OFF decide.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        mode = loadRepeatPref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default for a missing key and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        mode = loadShufflePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls the list to the saved "listIndex", or to 0 when none is stored.
     */
    private void restoreListPosition() {
        int firstItem;
        SharedPreferences prefs;
        firstItem = 0;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            firstItem = prefs.getInt("listIndex", firstItem);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index. It
     * runs on pause and before a refresh so restoreListPosition can return to the same place.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example an empty list, so 0 is stored instead.
            if (firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns the seek bar and current time to the start after playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True when the service holds a playlist with the same identity as this one, whether or not
     * anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service's
     * playlist is a different object with the same identity, its current track is carried into the
     * new playlist and the player state is copied. A service playlist with another identity makes
     * it return without changes.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Called before comparing playlists; its effect is in Playlist.
                Playlist.checkConsistency();

                // Nothing to carry when the service already holds this activity's playlist, but
                // the state copy and hand-over below still run.
                if (!servicePlaylist.isSameAs(playlist)) {

                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when the item there matches the
                    // service's current item; otherwise the item is found in the new playlist by
                    // identity, then by uri, and -1 if neither matches.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index the new playlist cannot hold leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied so the list shows the service's playing or paused state on the new
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // The hand-over also runs when the service has no playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Sets the flag first; when the menu item already exists the spinner is shown now and the flag
     * cleared, otherwise onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        startProgressWhenReady = true;

        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    /**
     * Clears the flag as well, so a later menu build does not bring the spinner back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Syncs seek bar, times, title and play/pause buttons with the service. When the service is
     * missing or holds another playlist everything resets to "0:00" and the no_track title.
     * Otherwise, once prepared, the bar's maximum is the duration and the one-second position loop
     * is started while playing.
     */
    private void updateControls() {
        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Redraws the rows so no row keeps a playing mark for this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown or it still reads no_track, so
                    // text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime;

                    currentTime = audioService.getPosition();

                    String timeText;

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeText = formatTime(currentTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();

                    // A duration of -1 shows "0:00".
                    if (duration != -1) {
                        timeText = formatTime(duration);
                    }
                    else {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call; dragging seeks only while the service holds
                // this playlist, but the time text follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only react when the user dragged the progress bar
                        if (fromUser && audioService != null) {

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play/pause follows isPlaying, so a paused track shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to write the current playlist to the JSON file; it is set as the manager's
     * current playlist before the service starts, since that is what gets saved.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager.action.SAVE",
                null, this, Audio573473_PlaylistManager.class);
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Audio573473_playlist.json");
        Audio573473_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {

        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {

        // Without the time view nothing is stopped, since there is nothing to make visible again.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // A negative position from the adapter means no row, so nothing plays.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each item's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and its item id is the row position, which
     * onContextItemSelected decodes.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);

            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Track info is offered only for a row that resolves to an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is left out on devices without phone service, matching the check in
            // setTrackAs.
            if (showRingtoneItem && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573473_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access was granted and a
     * request is pending, the flow moves on to the storage permission; if not, the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if (canWriteSettings()) {

                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop send actions to the service; prev and next
     * go through the service only when it holds this playlist and otherwise just move the local
     * current index; the indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Sends the current index, or 0 without a playlist, with player type 0; a current
            // index of -1 is sent as it is.
            case R.id.play:
                // Play the current item

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                // Pause

                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;


            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            // When the service holds another playlist only the highlighted row moves and nothing
            // plays.
            case R.id.prev:
                // Play the previous track

                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.next:
                // Play the next track

                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Shuffle toggles between SEQUENTIAL and SHUFFLE from the saved mode, with a toast for
            // each.
            case R.id.indicator_shuffle:
                // Cycle the shuffle mode

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
            // toast.
            case R.id.indicator_repeat:
                // Cycle the repeat mode

                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

                break;
        }
    }

    /**
     * Decodes a context menu choice: the item id is the row position and the group id is the
     * action. Groups 1 to 4 and 6 are built by onCreateTrackContextMenu; groups 11 to 19 are
     * handled with the same position-in-item-id rule. Unknown groups and an id of -1 go to the
     * superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem trackItem;
        int position = item.getItemId();
        int groupId;
        Intent intent;
        int endResId;

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        groupId = item.getGroupId();

        switch (groupId) {
            // Each set-sound group goes through write-settings access first and the storage
            // permission second, keeping context menu type 1, 2 or 3 until setTrackAs converts it.
            case 1:
                // Set as ringtone

                if (showRingtoneItem) {

                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;

            case 2:
                // Set as notification sound

                if (showNotificationItem) {

                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }

                }

                break;

            case 3:
                // Set as alarm sound

                if (showAlarmItem) {

                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;

            // Shares describeTrack's text as plain text through the system chooser; the app name
            // is used when the text is empty.
            case 4:
                // Share

                if (showShareItem) {
                    intent = null;

                    if (playlist != null) {
                        trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            String text = describeTrack(trackItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            endResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, endResId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        endResId = R.string.error_no_playlist;
                        Toast.makeText(this, endResId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            // Stores the track and opens the progress dialog; onPrepareDialog(3) then starts the
            // fetch that ends in showTrackInfo.
            case 6:
                // Track info

                if (playlist != null) {
                    trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        pendingTrackItem = trackItem;

                        showDialog(3);
                    }
                }

                break;

            // Downloads a cacheable, non-live track and has the cache service start playback
            // afterwards. The play action is wrapped in a PendingIntent carrying index, playlist
            // id, manager prefix, title and a second PendingIntent that reloads the saved
            // playlist, so the service can rebuild the playlist when the download finishes.
            case 11:
                // Download, then play

                if (playlist != null) {
                    trackItem = playlist.getItem(position);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // PendingIntents that differ only in extras are treated as the same, so
                        // each gets a fresh request code from IdGenerator to keep its own extras.
                        int downloadId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        PendingIntent autoPlayIntent;

                        intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", position);
                        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio573473_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio573473_PlaylistManager.createLoadIntent(this, "Audio573473_playlist.json");

                        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        autoPlayIntent = PendingIntent.getService(this, downloadId, intent, 0);

                        if (autoPlayIntent != null) {

                            // A bound cache service is called directly; otherwise the same
                            // download is started by intent with the autoplay flag and
                            // PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Plain download without autoplay, for cacheable non-live tracks only.
            case 12:
                // Download

                if (playlist != null) {
                    trackItem = playlist.getItem(position);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {

                        if (cacheService == null) {
                            intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.download(trackItem.uri, false);
                        }
                    }
                }

                break;

            // Needs a bound cache service, since no intent fallback exists for cancelling.
            case 13:
                // Cancel downloading

                if (playlist != null && cacheService != null) {
                    trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }

                break;

            // Both groups start playback of the chosen row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service holds, so a long press on another row does not touch playback.
            case 16:
                // Pause the indicated track if it is the current one

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setActive(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case 17:
                // Stop the indicated track if it is the current one

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setActive(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            // Rewinds a row to its start. For the service's current track it seeks to 0 and clears
            // the stored progress; for any other row only the stored progress is cleared, and only
            // with a bound cache service. Rows are redrawn when anything changed.
            case 18:
                // Rewind the indicated track to the start

                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null) {
                        // The stored progress is reset even when this playlist is not the one
                        // playing.
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes the cached copy, directly on a bound cache service or by a DELETE intent
            // otherwise.
            case 19:
                // Delete the cached file

                if (playlist != null) {
                    trackItem = playlist.getItem(position);

                    if (trackItem != null) {

                        if (cacheService == null) {
                            intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved state, reads the auto-play extra and starts getting a playlist. If the manager is not
     * already busy, an expandable playlist is loaded through it and any other is built from
     * resources at once; a busy manager will answer with its own broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio573473_activity_title);

        // The controls come from a ViewStub; after inflate the stub is gone, so later lookups find
        // the inflated views by their own ids.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id, so findViewById(R.id.music_controls)
            // in onToolbarSwatchReady finds the inflated LinearLayout.
            controls.setInflatedId(ViewStub.NO_ID);
            View inflated = controls.inflate();

            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when only row contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean showingDialog = false;

        // Restores the track info dialog fields, title and refresh flags saved in
        // onSaveInstanceState; a saved pending track means the progress dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingDialog = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // The title text is put back at once so the screen does not flash no_track before
                // the service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is missing. A recreated screen does not read it again.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-scroll starts off on every creation.
        pendingAutoScroll = false;

        if (!Audio573473_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio573473_track_types, R.array.Audio573473_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Restored dialogs pass a zero age limit; otherwise a saved playlist up to
                // 1000*60*60*24 = 86,400,000 ms (one day) old is accepted.
                startPlaylistLoad(showingTrackInfo || showingDialog ? 0 : 1000 * 60 * 60 * 24);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio573473/playlist_3";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio573473_track_files,
                        R.array.Audio573473_track_titles, R.array.Audio573473_track_descriptions,
                        R.array.Audio573473_track_types);
                // Built from the four resource arrays with the saved modes; refreshList shows it
                // right away and runs any auto-play the service allows.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, flags are recomputed only on first creation; a recreated
            // screen keeps the ones restored above.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio573473_track_types, R.array.Audio573473_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner, directly or once the menu exists, while an expansion is still
            // running.
            if (Audio573473_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Records the current rotation from the default display.
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar color yet, so the toolbar theme decides; onToolbarSwatchReady calls
        // it again with a real color.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Id 2 shows track info in the audio_track_info layout and
     * clears showingTrackInfo on OK or cancel; id 3 is an indeterminate progress dialog whose
     * cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.audio_track_info, null);
                // Kept so populateTrackInfoFields and onSaveInstanceState can reach the dialog's
                // views.
                trackInfoView = view;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel has effect only while a task runs; the dialog is removed so the
                        // next showDialog(3) rebuilds it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, shows share as an action with its icon or removes it, and keeps
     * or removes refresh. A spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem menuItem;

        if (showShareMenu) {
            menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured so showRefreshAction and hideRefreshAction can swap its
        // action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the superclass overload that takes the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    /**
     * Stops a running fetch so it does not report into a destroyed activity, and drops the service
     * reference.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options. The shuffle items leave handled false, so the superclass also sees them;
     * the repeat items count as handled only with a playlist. Refresh saves the list position and
     * expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Shares what the service is playing when it is prepared: the listening_to text, plus
            // the uri for a remote item. Otherwise it describes the playlist's current track, and
            // falls back to the app name when nothing else gave text.
            case R.id.share:
                String text = "";
                String trackTitle;

                if (audioService != null && audioService.isPrepared()) {
                    trackTitle = audioService.getNowPlayingText();

                    // The service's no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        text = text.length() > 0 ? text + " " : "";
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only runs when a current index is set, so getCurrentItem has a track to
                    // describe.
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so a refresh, restart or recreation returns to the same rows.
        saveListPosition();
        retainingInstance = false;
    }

    /** Fills the track info view; does nothing while it does not exist. */
    void populateTrackInfoFields() {
        View view;
        TextView textView;
        String text;

        // Shows the title, or the track_has_no_title text when it is empty. Each other section's
        // heading, divider line and text are shown only when its value is non-empty and hidden
        // otherwise, so empty fields leave no blank headings.
        if (trackInfoView != null) {
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                text = trackInfoTitle;

                if (text == null || text.length() == 0) {
                    text = getString(R.string.track_has_no_title);
                }

                textView.setText(text);
            }

            // Artist, album and year are blanked by showTrackInfo, so these sections stay hidden
            // for stream results.
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            view = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            view = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            view = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {

                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            view = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }


            headingView = trackInfoView.findViewById(R.id.description_heading);
            view = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog lays out its text; scrolling
                        // earlier would be clamped to a view with no height yet.
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {

                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Resets the dialog's scroll offset to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills or starts the managed dialogs each time they are shown. Id 2 is filled only while
     * showingTrackInfo is set; id 3 starts the fetch that fits the pending track, and every path
     * ends in a runnable that shows the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        final AudioItem trackItem;
        super.onPrepareDialog(id, dialog);
        View view;
        TextView textView;
        String text;

        if (id == 2) {

            if (showingTrackInfo) {
                populateTrackInfoFields();
            }
        }
        else if (id == 3) {
            // Live streams get a metadata fetch only when isNewHtml allows; otherwise
            // showTrackInfo runs with the empty result and shows just the title.
            trackItem = pendingTrackItem;

            if (trackItem != null) {

                if (trackItem.type.isLiveStream()) {

                    if (isNewHtml(trackItem.uri)) {

                        pendingTrackItem = trackItem;

                        trackInfoTask = new MetadataFetchTask(new Audio573473_MetadataListener(this, trackItem));
                        trackInfoTask.execute(new String[]{trackItem.uri});
                    }
                    else {
                        // Same info as before
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                }
                else // Not internet stream
                {
                    // Assets are read from a file descriptor in the app's assets; any other track
                    // is read by uri with StreamInfoTask.
                    this.pendingTrackItem = trackItem;

                    TrackInfoCallback onTaskCompleted = new Audio573473_TrackInfoLoadedCallback(this, trackItem);

                    if (trackItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(onTaskCompleted);
                        try {
                            String path = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A non-empty playlist folder is prepended: folder "audio" and uri
                            // "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened the task is dropped and a fallback
                            // runnable shows what is known, so the progress dialog does not stay
                            // open.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio573473_FallbackTrackInfoRunnable(this, trackItem));
                            }
                        }
                    }
                    else {
                        trackInfoTask = new StreamInfoTask(onTaskCompleted);
                        trackInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else {

                // Show the dialog with the info at hand

                if (handler != null) {
                    // Without a pending track, as when the dialog is restored but no fetch is
                    // known, a runnable reports that the info could not be loaded.
                    handler.post(new Audio573473_UnableToLoadTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;

        // Checks the submenu items that match the saved shuffle and repeat modes each time the
        // menu is opened.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {

                id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context menu type from requestStoragePermission: 1, 2 and 3 map to
     * sound types 1, 2 and 4. A refusal or empty result does nothing, and the pending request is
     * cleared in every case, unknown codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:

                //Request for ringtone.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingIndex, 1);
                }

                break;

            case 2:

                //Request for notification sound.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingIndex, 2);
                }

                break;

            case 3:

                //Request for alarm sound.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingIndex, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Brings an expandable playlist up to date on return: an EXPANDED status runs the expansion
     * again, a SAVED one reloads the JSON with a one-day age limit. Any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus exStatus = Audio573473_PlaylistManager.readStatus(this);

            if (exStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (exStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields, pending fetch, title text and refresh flags for onCreate to
     * restore. The scroll offset is read from the live dialog only while it is shown, so a closed
     * dialog does not save it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        boolean showingTrackInfo;
        String text;
        boolean flag;

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            // Only a pending fetch is saved; onCreate treats its presence as an open progress
            // dialog.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        showingTrackInfo = this.showingTrackInfo;
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        text = trackInfoTitle;
        outState.putString("TrackInfoTitle", text);

        text = trackInfoAlbum;
        outState.putString("TrackInfoAlbum", text);

        text = trackInfoArtist;
        outState.putString("TrackInfoArtist", text);

        text = trackInfoYear;
        outState.putString("TrackInfoYear", text);

        text = trackInfoShoutcast;
        outState.putString("TrackInfoShoutcast", text);

        text = trackInfoDescription;
        outState.putString("TrackInfoDescription", text);

        flag = startProgressWhenReady;
        outState.putBoolean("StartProgressWhenActionReady", flag);

        flag = needRefreshAction;
        outState.putBoolean("NeedRefreshAction", flag);

        flag = playlistExpandable;
        outState.putBoolean("PlaylistIsExpandable", flag);

        text = statusText;
        outState.putString("StatusText", text);
    }

    /**
     * Reads the play mode, binds the playback service once, registers the three broadcast
     * receivers and syncs the controls. The START intent with player type 0 both creates the
     * service if needed and binds it.
     */
    @Override
    public void onStart() {
        IntentFilter intentFilter;
        Intent intent;

        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Both flags are checked so a bind still in progress is not requested twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Service events: state, title text, position, track change and errors, all handled by
            // AudioServiceReceiver.
            intentFilter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results; the manager's broadcasts use the Audio573473 prefix so
            // other screens' managers are not received here.
            intentFilter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Controls are synced now, though the service may not be bound yet; onServiceConnected
        // syncs them again.
        updateControls();
    }

    /**
     * Undoes onStart. An expandable playlist is saved when the manager is not already saving or
     * expanding, the sync task is cancelled, the service is unbound, receivers are removed and
     * cached views dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio573473_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds also when only a bind request is outstanding, then clears both flags so onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are found again on next use.
        trackTitleView = null;
        seekBar = null;

        // The spinner is cleared; onCreate or onRestart shows it again if an expansion is still
        // running.
        hideRefreshAction();
    }

    /**
     * Paints the controls bar with the toolbar color when one is known (-1 means none), then
     * recolors the controls from the toolbar text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        LinearLayout controls;

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles playlist manager results. Loaded and expanded playlists replace this activity's
     * playlist with the saved modes applied, are synced into the service and shown; not loaded
     * starts an expansion; ERROR_EXPANDING stops the spinner. There is no branch for
     * PLAYLIST_SAVED, so it changes nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameGroup;
                Playlist newPlaylist;

                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds one with the old playlist's identity, false when there is no
                // service.
                sameGroup = audioService != null && (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true);
                Playlist.RepeatMode mode;
                Playlist.ShuffleMode shuffleMode;
                mode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands over its result through a static current playlist rather than
                // the broadcast.
                newPlaylist = Audio573473_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved preferences override the modes stored in the loaded file.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateModeIndicators();

                    // Written back at once so the file carries the modes just applied.
                    savePlaylist();

                    if (sameGroup) {
                        // sameGroup implies audioService was non-null when computed, which this
                        // dereference relies on.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateControls();

                    // A paused track of this playlist makes the time blink again after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameGroup;
                Playlist newPlaylist;

                sameGroup = audioService != null && (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true);
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio573473_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateModeIndicators();

                    if (sameGroup) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.welmebex.Anasheed_Atfal_mp3.Audio573473.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws for any other text.
                String status = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.STATUS");

                if (status != null) {

                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the result broadcasts from SetRingtoneService; both the success and the error
     * action are accepted and nothing further is done.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing

            }
            else if ("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * onReceive has no body, so any broadcast delivered to it is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates controls from playback service broadcasts. Every broadcast is ignored while the
     * service holds a different playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String nowPlayingText;

            if (!isPlayingCurrentPlaylist()) {

                return;
            }

            if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold a PlaybackState constant name for valueOf to parse.
                String state = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(state)) {

                    // A track starting to load shows its title and the pause button, and the time
                    // returns to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is blanked on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // updateControls restarts the one-second position loop, since progressUpdater
                    // stops rescheduling when playback pauses.
                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused

                        startBlinking();

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing mark follows the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.POSITION_CHANGED".equals(action)) {

                // Moves the seek bar to the broadcast position, 0 when the extra is missing, with
                // matching time text.
                if (seekBar != null) {
                    int newTime = intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newTime);
                    setCurrentTimeText(formatTime(newTime));
                }
            }
            else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                nowPlayingText = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; on a stopped service with a real title showing, the
                // new text is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the playlist and the service. It
     * reads the activity field without a null check, so that field must be set before execute. It
     * returns a Boolean telling whether any entry changed, and onPostExecute redraws the list only
     * then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio573473 activity;

        @Override
        protected Object doInBackground(Object[] arrObj) {
            String trackUri;
            int trackCount;
            AudioItem trackItem;
            boolean cacheChanged;
            AudioItem currentTrack;
            boolean allowCaching, allowQueueing;
            CacheItem.CacheState cacheState;

            cacheChanged = false;

            // Without a playlist or a bound cache service nothing can be compared, so it reports
            // no change.
            if (activity.playlist == null || activity.cacheService == null) {
                return cacheChanged;
            }

            // Read once per run; caching decides whether a flagged file may stay, queueing whether
            // QUEUED entries start downloading.
            allowCaching = NetworkState.canUseCache();
            allowQueueing = NetworkState.canDownload();

            if (activity.audioService != null) {
                boolean sameGroup = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // With another playlist in the service no item is treated as current;
                // AudioItem.empty() stands in for the service's current item.
                currentTrack = sameGroup ? activity.audioService.getCurrentItem() : AudioItem.empty();
                trackCount = activity.playlist.size();

                // The loop stops early once cancel is called, leaving any changes made so far.
                for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                    trackItem = activity.playlist.getItem(i);

                    if (trackItem == null) {
                        continue;
                    }

                    trackUri = trackItem.uri;

                    boolean isCurrentTrack = trackItem.isSameItem(currentTrack);

                    if (activity.cacheService.hasEntry(trackUri)) {

                        CacheItem cacheItem = activity.cacheService.getItem(trackUri);

                        // A flagged entry keeps its flag only while caching is allowed and its
                        // file still exists; otherwise the flag is cleared.
                        if (cacheItem.flagged) {
                            // Drop the cached copy if its file is gone

                            if (!(allowCaching && activity.isCachedFilePresent(cacheItem.fileName))) {
                                activity.cacheService.setFlagged(trackUri, false);
                                cacheChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Mark a downloaded file as cached, or reset it if the file is gone

                            if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                activity.cacheService.setFlagged(trackUri, true);
                            }
                            else {
                                activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                            }

                            // A DOWNLOADED entry becomes flagged when its file is usable and goes
                            // back to NONE when not; both count as a change.
                            cacheChanged = true;
                        }

                        // The state is read from the item fetched before the updates above.
                        cacheState = cacheItem.state;

                        // Queued downloads start only when downloading is allowed and the track is
                        // cacheable and not live.
                        if (allowQueueing && cacheState == CacheItem.CacheState.QUEUED) {

                            if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                activity.cacheService.download(trackItem.uri, false);
                            }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                && (!sameGroup || !isCurrentTrack)) {
                            // A PLAYING or STREAMING mark on any track other than the service's
                            // current one of this playlist is turned into STOPPED.
                            activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                            cacheChanged = true;
                        }
                    }

                    // The service's current track gets STREAMING, PLAYING or PAUSED to match the
                    // service; when it is neither playing nor paused the entry is left as it is.
                    if (sameGroup && isCurrentTrack) {
                        CacheItem.CacheState playState;

                        if (activity.audioService.isPlaying()) {
                            playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        }
                        else {
                            if (!activity.audioService.isPaused()) {
                                continue;
                            }

                            playState = CacheItem.CacheState.PAUSED;
                        }

                        activity.cacheService.setStatus(trackUri, playState);
                        cacheChanged = true;
                    }
                }

            }
            else {
                // Without a service only the flag and DOWNLOADED checks run; playback states are
                // not touched.
                trackCount = activity.playlist.size();

                for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                    trackItem = activity.playlist.getItem(i);

                    if (trackItem == null) {
                        continue;
                    }

                    trackUri = trackItem.uri;

                    if (activity.cacheService.hasEntry(trackUri)) {

                        CacheItem cacheItem = activity.cacheService.getItem(trackUri);

                        if (cacheItem.flagged) {

                            // A flagged entry with a usable file needs nothing; falling through
                            // clears the flag.
                            if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                continue;
                            }

                            activity.cacheService.setFlagged(trackUri, false);
                        }
                        else {

                            // Only DOWNLOADED entries are checked here; other states are skipped
                            // without counting a change.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }

                            if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                activity.cacheService.setFlagged(trackUri, true);
                            }
                            else {
                                activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                            }
                        }

                        // Reached after a flag or state update, so each changed entry marks the
                        // run as changed.
                        cacheChanged = true;
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing in the condition
            // hold.
            Boolean success = (Boolean) result;

            // A cancelled run or a screen without a list does not redraw.
            if (!isCancelled() && success && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
