/*
 * Runs a screen that lists audio tracks and controls a bound playback service: play, pause, stop,
 * skip, shuffle, repeat, share, a track info dialog, setting a track as ringtone, notification or
 * alarm sound, and downloading tracks into a cache. In onStart it binds the playback service and
 * registers three local broadcast receivers; when the service connects, the activity's playlist
 * and the service's are reconciled and any pending auto-play starts. The playlist is built
 * straight from resource arrays, or, when expandable, comes from a playlist manager service that
 * loads, expands and saves it and reports back through broadcasts. Shuffle and repeat modes are
 * kept in shared preferences and pushed to both the local playlist and the service's playlist.
 * onStop saves an expandable playlist, unbinds, unregisters the receivers and drops cached views,
 * so most view and service state is live only between onStart and onStop.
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
import android.media.RingtoneManager;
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
 * Handles clicks on its own control buttons and the row taps and row context menus of the list
 * adapter, which refreshPlaylistView creates with this activity passed as its listeners.
 */
public class Audio573472 extends AndromoActivity

        implements View.OnClickListener,

        PlaylistAdapter.ItemClickListener,

        PlaylistAdapter.OnTrackContextMenuListener,

        ListenerHolder.OnPlaylistChangeListener,

        ListenerHolder.ErrorListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    /**
     * Local broadcast bus that onStart registers the three receivers on and onStop unregisters
     * them from.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the inflated track info layout, set only when dialog 2 is first created;
     * populateTrackInfoFields and onSaveInstanceState look up child views through it and skip work
     * while it is null.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; captured in onSaveInstanceState and reapplied after
     * layout by populateTrackInfoFields, so the dialog reopens at the same place after recreation.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the values dialog 2 displays; each is saved and restored under
     * its own bundle key, so an open dialog can be rebuilt after a restart without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is running or pending, which
     * onCreate treats like an open info dialog when restoring state.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL equal to this value is not fetched again and gets empty Shoutcast info instead;
     * volatile so a value written on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while dialog 2 should be showing; both ways of closing it clear the flag, and
     * onPrepareDialog fills the fields only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Last text given to setTrackTitle, kept even while the title view is missing, so it can be
     * saved and put back on recreation.
     */
    private String statusText;

    /**
     * Pending ringtone request carried across a permission or settings round trip: request code 1,
     * 2 or 3 for ringtone, notification or alarm, plus the track index; -1 in either field means
     * nothing is pending.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;

    private Playlist playlist;

    /**
     * Tint for active controls and text; secondaryColor is the dimmer tint used for indicators
     * whose mode is off.
     */
    private int primaryColor;
    private int secondaryColor;

    /**
     * Feature switches that decide which context menu entries and which toolbar share action
     * appear; the constructor turns all of them on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;

    /**
     * True when the playlist is supplied by the playlist manager service rather than built
     * directly; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of the service connection and refreshPlaylistView to find both playlist
     * and service ready starts track 0, then clears it.
     */
    private boolean needsInitialPlay;
    /**
     * Set when the activity retains a configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Set when showRefreshButton ran before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner later; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Visibility the next blink tick applies to the current time view; flipped after each tick.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity and therefore bound to the main thread's looper; runnables posted
     * to it can safely touch dialogs and views.
     */
    private final Handler handler;

    /**
     * Playback service obtained on connect and cleared in onDestroy; most code checks it for null
     * before use because the service may not be connected yet.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheInfo cacheInfo;
    /**
     * serviceBound is true while connected; bindingPending is true from the bind call until onStop
     * unbinds, which keeps onStart from binding a second time while a connection is still on its
     * way.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private boolean bindingPending = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Background color from the toolbar swatch, also applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * Connections whose callbacks are defined in the constructor; the same instances must be
     * passed to bindService and unbindService.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * -1 until onCreate reads it from AppInfo; it is passed back to AppInfo.getAppName to build
     * the share text fallback.
     */
    int themeSwatch;
    /**
     * Refresh menu item whose action view is swapped for a progress spinner during loading; null
     * when the item was removed or the menu is not created yet.
     */
    private MenuItem refreshItem;
    private BlinkTimer blinker;
    /**
     * Read from the stored play mode each time the activity starts.
     */
    private PlayerType playerType;
    /**
     * Keeps the seek bar and time text in step with playback by reposting itself every second
     * while the service is playing.
     */
    private Runnable progressUpdater;
    /**
     * One toast reused by showToast, so a new mode message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Track index from the launch intent to play once the service and playlist are ready; -1 means
     * none.
     */
    private int autoPlayTrack;
    private int displayRotation;

    /**
     * Sets default field values and builds the service connections, the blink timer and the
     * progress updater; no views exist yet, so nothing here touches the layout.
     */
    public Audio573472() {
        super();
        themeSwatch = -1;
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Both tints start from the same fixed value; applyThemeColors overwrites them at the end
        // of onCreate.
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        blinkVisible = false;
        this.handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // On connect, takes the service instance, refreshes controls, and reconciles the two
        // playlists before running any pending auto-play, so playTrack hands the service the
        // playlist that ends up shared.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;

                // Controls are refreshed first so they show the service's current state even when
                // the playlist checks below change nothing.
                updateSeekBar();

                // If the service is already paused on this playlist, the time display starts
                // blinking to show the paused state.
                if (audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }

                if (playlist != null) {

                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Three cases: the service holds the same non-empty playlist, so its
                        // instance is adopted and the list shows it; the service holds nothing, so
                        // the local playlist is handed over; the service holds a different
                        // non-empty playlist, so it is left alone.
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                // Sharing the service's instance means its current index and
                                // shuffle order are what the list displays.
                                playlist = servicePlaylist;

                                // The same pair, player type 0 and setActive(false), is set
                                // everywhere this screen hands a playlist to the service.
                                audioService.playerType = 0;
                                audioService.setActive(false);

                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 0;
                            audioService.setActive(false);
                        }

                        // An explicit track from the launch intent takes priority over the initial
                        // play of track 0; both flags are cleared so refreshPlaylistView will not
                        // start playback again.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            needsInitialPlay = false;
                        } else if (needsInitialPlay) {
                            playTrack(0);
                            needsInitialPlay = false;
                        }
                    }
                }

                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        // On connect, the cache service is pointed at "audio_cache.dat" and given this screen's
        // own cache file name for merging; on disconnect the cached info is dropped.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheServiceBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio573472_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                cacheInfo = null;
            }
        };
        // Each tick shows or hides the current time and flips the flag: starting from false the
        // first tick hides the time, the second shows it, and so on.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility;
                    if (blinkVisible == true) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);

                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Stops quietly when the service or seek bar is gone; a position of -1 is passed to the
        // seek bar unchanged and shown as 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService == null) {
                    return;
                }

                if (seekBar == null) {
                    return;
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);

                    String currentTime = TimeFormat.format(seekPosition);
                    setCurrentTimeText(currentTime);
                } else {
                    seekBar.setProgress(seekPosition);

                    String currentTime = "0:00";
                    setCurrentTimeText(currentTime);
                }

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    // Reposting only while playing ends the chain on pause or stop; the next
                    // updateSeekBar during playback starts it again.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    /**
     * Produces "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps one of the three RingtoneManager types to its label; any other value throws
     * IllegalArgumentException, and the callers here pass only those three constants.
     */
    private String getTypeLabel(int ringtoneType) {
        int typeStringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType)
                );
        }

        return getString(typeStringId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573472_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return (boolean) (false);
    }

    /**
     * Asks the shared checker whether the parent screen is reachable under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return (boolean) (activityChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by promptWriteSettings; if
     * writing is now allowed and a request is still pending, it continues with the storage
     * permission step, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {

            // Example: the user chose "alarm" on track 4, granted write settings and came back, so
            // setAudioWithPermission(3, 4) runs.
            if (canWriteSettings() == true) {

                if (permissionRequestCode != -1) {
                    if (permissionTrackIndex != -1) {
                        setAudioWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
            } else {

                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes clicks from the control bar; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the local playlist to the service and asks it to play the playlist's
                // current index, or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(), (Uri) null, this, audioService.getClass()
                );
                intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), (Uri) null, this, audioService.getClass()
                );
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), (Uri) null, this, audioService.getClass()
                );
                startService(intent);
            }
        } else if (viewId == R.id.prev) {

            // A true result implies audioService is connected, so the service moves to the
            // previous track itself.
            if (isPlayingThisPlaylist() == true) {

                Intent intent = new Intent(
                        audioService.getPreviousAction(), (Uri) null, this, audioService.getClass()
                );
                startService(intent);
            } else {

                // When the service is on another playlist, only the local selection moves back and
                // the list is redrawn to highlight it; no playback starts.
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int stringId = R.string.error_no_playlist;
                    Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {

            // Same split as previous: the service skips when it plays this playlist, otherwise
            // only the local selection moves forward as a manual advance.
            if (isPlayingThisPlaylist() == true) {

                Intent intent = new Intent(
                        audioService.getNextAction(), (Uri) null, this, audioService.getClass()
                );
                startService(intent);
            } else {

                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int stringId = R.string.error_no_playlist;
                    Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, and the toast reports the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
            switch (getRepeatMode()) {

                case OFF: {
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                }

                case ONE_TRACK: {
                    String message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                }

                case ALL_TRACKS: {
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                }

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio573472_activity_title);

        // The stub is filled with the music controls layout; NO_ID lets the inflated root keep the
        // id from its own layout instead of taking a new one; if nothing is inflated the stub is
        // hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);

            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached because updatePlayPauseButtons switches their visibility often; all
        // control clicks come back to onClick.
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

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The layout must contain this list, since it is used without a null check here and in
        // several methods below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when track info was showing or being fetched before a restart.
        boolean gotoCurrentTrackMode = false;

        // Filled once; its value is used later when building the share fallback text.
        if (themeSwatch == -1) {
            themeSwatch = AppInfo.getAppNameId(this);
        }

        // Restores what onSaveInstanceState wrote; the string keys must match the ones written
        // there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gotoCurrentTrackMode = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was still running counts as an open info dialog, so the playlist load
            // below uses a max age of 0.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {

                gotoCurrentTrackMode = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back into the control bar without waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady"
            );

            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction"
            );

            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable"
            );
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means there is no track to auto-play. The value is consumed on service connect or
            // in refreshPlaylistView. A recreated screen does not read it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The launch intent may also carry a "fromNotification" flag.
            intent.getBooleanExtra("fromNotification", false);
        }

        // No initial play is requested; only a launch intent track can start playback
        // automatically.
        needsInitialPlay = false;
        // If the manager is already loading or expanding, no new request is sent; only a fresh
        // start recomputes expandability, and the spinner appears when an expansion is running.
        if (Audio573472_PlaylistManager.isLoadingOrExpanding(this) == true) {

            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio573472_track_types,
                        R.array.Audio573472_track_files
                );

                needRefreshAction = playlistExpandable;
            }

            if (Audio573472_PlaylistManager.isExpanding(this) == true) {
                showRefreshButton();
            }
        } else {

            // Expandable playlists come from the manager service, asynchronously; others are built
            // here from the four resource arrays at once.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio573472_track_types,
                    R.array.Audio573472_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillisecs;
                // Normally a saved playlist up to one day old (86400000 ms) is accepted; when
                // restoring track info the max age passed is 0.
                if (gotoCurrentTrackMode) {
                    maxAgeMillisecs = 0;
                } else {
                    maxAgeMillisecs = 86400000L;
                }
                requestPlaylistLoad(maxAgeMillisecs);
            } else {
                // Uses the same key and modes as expandPlaylist, so a playlist built here and one
                // returned by the manager describe the same list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio573472/playlist_2";

                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(
                        this,
                        R.array.Audio573472_track_files,
                        R.array.Audio573472_track_titles,
                        R.array.Audio573472_track_descriptions,
                        R.array.Audio573472_track_types
                );

                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                String listenerName = getClass().getName();
                loadedBuilder.activityClassName = listenerName;

                // The built playlist is shown at once; playback starts later only through
                // autoPlayTrack.
                playlist = loadedBuilder.build();

                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager winMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = winMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme until a swatch
        // color arrives.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the collected track info and dialog 3 is the progress shown while info is
     * fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in a field so populateTrackInfoFields and onSaveInstanceState can find the
                // text and scroll views inside it.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear the flag so a recreated activity does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and clears its state, and
                // removeDialog makes the next showDialog(3) build a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share action is forced into the toolbar with its own icon, or removed when disabled; the
     * refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Starts the spinner that showRefreshButton could not show before this menu existed.
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        View v = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, (LinearLayout) v);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // There is no current-track jump here; the item always shows the "no current track"
            // message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh: {

                // Saves the scroll position first, so refreshPlaylistView can restore it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // The shuffle items return false, so the base class also receives them after the mode
            // is set.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);

                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);

                handled = false;
                break;
            }

            // Repeat items take effect only when a playlist exists; otherwise they fall through to
            // the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), (Uri) null, this, audioService.getClass()
                    );
                    startService(intent);
                }

                handled = true;
                break;
            }

            // Share text is built from the service when it has a prepared track, otherwise from
            // the local current track; a remote track's URI is appended, and if nothing was found
            // the app name is used.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        // The service's "no track" text is not shared; example: title "Song" on a
                        // remote item with URI "u" gives the listening_to text for "Song", then a
                        // space, then "u".
                        if (trackTitle.equals(getString(R.string.no_track)) == false) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if ((trackItem != null) && (trackItem.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += trackItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();

                        shareText = buildNowPlayingText(trackItem);
                    }
                }

                if (shareText.length() == 0) {
                    String podcastTitle;

                    podcastTitle = AppInfo.getAppName(this, themeSwatch);

                    shareText = getString(R.string.listening_to, podcastTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    /**
     * Saves the list scroll position on every pause so it survives the activity being stopped.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    /** Fills the track info view; does nothing while it does not exist. */
    void populateTrackInfoFields() {
        if (trackInfoView == null) {
            return;
        }

        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                text.setText(trackInfoTitle);
            } else {
                text.setText(getString(R.string.track_has_no_title));
            }
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if (text != null) {
                text.setText(trackInfoArtist);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }

            if (line != null) {
                line.setVisibility(View.GONE);
            }

            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if (text != null) {
                text.setText(trackInfoAlbum);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }

            if (line != null) {
                line.setVisibility(View.GONE);
            }

            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if (text != null) {
                text.setText(trackInfoYear);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }

            if (line != null) {
                line.setVisibility(View.GONE);
            }

            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if (text != null) {
                text.setText(trackInfoShoutcast);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }

            if (line != null) {
                line.setVisibility(View.GONE);
            }

            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null)
                && (trackInfoDescription.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if (text != null) {
                text.setText(trackInfoDescription);
                text.setVisibility(View.VISIBLE);

                // The scroll is posted so it runs after the new text has been laid out; before
                // layout the view has no height to scroll into.
                final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    scrollview.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollview.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }

            if (line != null) {
                line.setVisibility(View.GONE);
            }

            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs each time a dialog is shown: dialog 2 is refilled from the fields, dialog 3 starts the
     * fetch that suits the track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // A dialog kept by the framework after its flag was cleared is left as it is.
                if (showingTrackInfo == false) {
                    return;
                }

                populateTrackInfoFields();
                break;
            }

            case 3: {
                final AudioItem trackItem = trackInfoItem;
                // Without a track the runnable is posted rather than run here, so it runs after
                // this preparation has returned.
                if (trackItem == null) {
                    if (handler != null) {
                        Runnable runnable = new UnableToLoadTrackInfoRunnable(this);
                        handler.post(runnable);
                    }
                    return;
                }

                // Live streams get stream metadata unless the URL equals lastBadHtml, in which
                // case empty Shoutcast info is shown without a network call.
                if (trackItem.type.isLiveStream()) {
                    String url = trackItem.uri;
                    if (differsFromLastHtml(url) == true) {
                        trackInfoItem = trackItem;

                        MetadataFetchTask task = new MetadataFetchTask(new MetadataListener(this, trackItem));

                        trackInfoTask = task;

                        task.execute(url);
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = trackItem;

                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, trackItem);

                    // Bundled tracks are read from assets with the playlist folder prefixed when
                    // it is not empty; example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String audioUri = trackItem.uri;
                            String rootDir = playlist != null ? playlist.folder : null;
                            if ((rootDir != null) && ("".equals(rootDir) == false)) {
                                audioUri = rootDir + "/" + audioUri;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(audioUri);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new FallbackTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        // Other tracks are read from their URI by a stream info task.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(trackItem.uri);
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * is shown; unknown repeat modes check OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int shuffleModeItemId;
                Playlist.ShuffleMode sm = getShuffleMode();
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeItemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleModeItem = submenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int repeatModeItemId;
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
                    case OFF:
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = submenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        boolean handled = super.onPrepareOptionsMenu(menu);

        return (handled);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types setAudioWithPermission passed; on a grant
     * the pending track is applied, and in every case, including unknown codes, the pending
     * request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1: {

                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(
                            permissionTrackIndex, RingtoneManager.TYPE_RINGTONE
                    );
                }
                break;
            }

            case 2: {

                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(
                            permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION
                    );
                }
                break;
            }

            case 3: {

                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists, coming back re-expands an expanded playlist or reloads a saved one
     * that is up to one day old; other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable == true) {
            AdLoader.refresh();

            PlaylistStatus playlistStatus =
                    Audio573472_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000;
                requestPlaylistLoad(maxAgeMillisecs);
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
        configChanging = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Writes everything onCreate restores; the scroll offset is read from the view only while the
     * dialog is showing, otherwise the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollViewObj = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewObj != null) {
                    trackInfoScrollY = scrollViewObj.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once per start, with a START action and player type 0, and
     * registers the three receivers; each receiver is created only when its field is null, and
     * onStop nulls them again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (serviceBound == false) {
            if (bindingPending == false) {
                bindingPending = true;

                Intent intent = new Intent(
                        "com.welmebex.Anasheed_Atfal_mp3.audio.action.START", (Uri) null, this, AudioService.class
                );
                intent.putExtra(
                        "com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0
                );
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welmebex.Anasheed_Atfal_mp3.broadcast.STATE_CHANGED"
            );
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes controls, since onStop dropped the cached seek bar and title view.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases the cache task, the binding, the receivers and the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable == true) {

            if (Audio573472_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens when connected or still connecting, and both binding flags are reset
        // with it.
        if (serviceBound == true || bindingPending == true) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these makes later code look the views up again instead of writing to stale
        // ones.
        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int textColor) {
        // -1 means no swatch color, so the controls keep their background. The text color still
        // follows textColor.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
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
     * Row taps with a negative index are ignored; any other index is played.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the track index and the group id carries the action, which
     * onContextItemSelected decodes; the info entry appears only for an existing item and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist == null) || (playlist.isValidIndex(trackIndex) == false)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ((ringtoneEnabled == true) && (hasTelephony() == true)) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 is not a track and goes to the base class; otherwise the group id picks the
     * action for the track at that index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return (super.onContextItemSelected(item));
        }

        // Only playing or downloading for playback is reported to analytics.
        boolean trackAnalytics = false;

        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound; where the system
            // write-settings permission is missing, the user is sent to grant it first and
            // onActivityResult resumes the request.
            case 1:
                if (ringtoneEnabled == false) {
                    break;
                }

                if (canWriteSettings() == true) {
                    setAudioWithPermission(1, trackIndex);
                } else {
                    promptWriteSettings(1, trackIndex);
                }
                break;

            case 2:
                if (notificationEnabled == false) {
                    break;
                }

                if (canWriteSettings() == true) {
                    setAudioWithPermission(2, trackIndex);
                } else {
                    promptWriteSettings(2, trackIndex);
                }
                break;

            case 3:
                if (alarmEnabled == false) {
                    break;
                }

                if (canWriteSettings() == true) {
                    setAudioWithPermission(3, trackIndex);
                } else {
                    promptWriteSettings(3, trackIndex);
                }
                break;

            // Shares the chosen track's text and reports a missing item or playlist with a toast
            // instead.
            case 4: {
                if (shareEnabled == false) {
                    break;
                }
                String nowPlaying = "";

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        nowPlaying = buildNowPlayingText(audioItem);
                    } else {
                        int errorMsgId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                        break;
                    }
                } else {
                    int errorMsgId = R.string.error_no_playlist;
                    Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                    break;
                }

                if (nowPlaying.length() == 0) {
                    String podcastTitle;

                    podcastTitle = AppInfo.getAppName(this, themeSwatch);

                    nowPlaying = getString(R.string.listening_to, podcastTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }

            // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 starts
            // the actual fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;

                        showDialog(3);
                    }
                }
                break;
            }

            // Download then play: the play request is wrapped in a pending intent with a fresh
            // request code, since pending intents with distinct request codes are kept apart, and
            // is handed to the cache to fire when the download finishes.
            case 11: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        String title = trackItem.title;

                        Intent playIntent = new Intent(
                                "com.welmebex.Anasheed_Atfal_mp3.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        playIntent.putExtra(
                                "com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", trackIndex
                        );
                        playIntent.putExtra(
                                "com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0
                        );

                        if (playlist != null) {
                            playIntent.putExtra(
                                    "com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_ID", playlist.id
                            );
                        }

                        playIntent.putExtra(
                                "com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio573472_PlaylistManager.getPrefix()
                        );

                        if ((title != null) && (title.isEmpty() == false)) {
                            playIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TITLE", title);
                        }

                        // The play request also carries a pending intent that loads the saved
                        // playlist file through the playlist manager.
                        Intent loadDataIntent = Audio573472_PlaylistManager
                                .createLoadIntent(this, "Audio573472_playlist.json");
                        playIntent.putExtra(
                                "com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadDataIntent,
                                        0
                                )
                        );

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0
                        );
                        if (pendingIntent != null) {
                            // When the cache service is connected it is called directly; otherwise
                            // the cache service is started with a DOWNLOAD action carrying the
                            // URI, the autoplay flag and the play intent.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent actionIntent = new Intent(
                                        "com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                actionIntent.putExtra(
                                        "com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", trackItem.uri
                                );
                                actionIntent.putExtra(
                                        "com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY", true
                                );
                                actionIntent.putExtra(
                                        "com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY_INTENT",
                                        pendingIntent
                                );

                                startService(actionIntent);
                            }
                            trackAnalytics = true;
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            }

            // Download only, with autoplay off, either directly or through a DOWNLOAD start
            // request.
            case 12: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent actionIntent = new Intent(
                                    "com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            actionIntent.putExtra(
                                    "com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", trackItem.uri
                            );
                            actionIntent.putExtra(
                                    "com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY", false
                            );

                            startService(actionIntent);
                        } else {
                            cacheService.download(trackItem.uri, false);
                        }
                    }
                }
                break;
            }

            // Cancelling a download needs a connected cache service; otherwise nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }

            // Both groups play the track and count for analytics.
            case 14:
            case 15:
                playTrack(trackIndex);

                trackAnalytics = true;
                break;

            // Pause only when the service is on this playlist and the chosen row is its current
            // track.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setActive(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            }

            // Stop under the same condition as pause.
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setActive(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            }

            // Rewind: the current track of the service's playlist seeks to 0 and its saved cache
            // progress is zeroed; for other tracks only the saved progress is zeroed, and the list
            // is redrawn whenever anything changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updatePlaylist = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        updatePlaylist = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updatePlaylist = true;
                    }

                    if (updatePlaylist == true) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, directly when connected or through a DELETE start request.
            case 19: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            Intent actionIntent = new Intent(
                                    "com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            actionIntent.putExtra(
                                    "com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", trackItem.uri
                            );

                            startService(actionIntent);
                        } else {
                            cacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return (super.onContextItemSelected(item));
            }
        }

        // Only groups 11, 14 and 15 set this flag.
        if (trackAnalytics) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }

        return (true);
    }

    /**
     * Records the pending request, then either asks for storage permission, first showing a
     * rationale when the system suggests one, or, if already granted, sets the sound and clears
     * the pending fields.
     */
    private void setAudioWithPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            this, permission
                    );
            if (showRationale) {

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }

                                    // The stored ringtone type doubles as the permission request
                                    // code, so onRequestPermissionsResult knows which sound to
                                    // set.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio573472.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode
                                        );

                                        break;
                                    }

                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                    }
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        };

                int msgId = R.string.file_save_permission_request;

                String msg = getString(msgId);
                showConfirmDialog(msg, listener, cancelListener);

                return;
            }

            String[] permissions = new String[]{permission};
            // Here too the ringtone type is the request code; the pending fields stay set until
            // the result arrives.
            ActivityCompat.requestPermissions(this, permissions, ringtoneType);

            return;
        }

        switch (ringtoneType) {
            case 1: {
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setRingtoneFromItem(
                        trackIndex, RingtoneManager.TYPE_NOTIFICATION
                );
                break;
            }

            case 3: {
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index yields an
     * item, the item is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows a toast and returns.
     */
    private void setRingtoneFromItem(int selectionIndex,
                                     int ringtoneType) {
        if (isExternalStorageMounted() == false) {
            String typeLabel = getTypeLabel(ringtoneType);

            int stringId = R.string.unable_to_set_no_external_storage;

            String error = getString(stringId, typeLabel);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem audioItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(selectionIndex)) {
                audioItem = playlist.getItem(selectionIndex);
            }
        } else {
            int stringId = R.string.error_no_playlist;

            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();

            return;
        }

        if (audioItem != null) {
            if (audioItem.type.isLiveStream() == true) {
                String typeLabel = getTypeLabel(ringtoneType);

                int stringId = R.string.unable_to_set_live_stream;
                String error = getString(stringId, typeLabel);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();

                return;
            }
            if ((hasTelephony() == false)
                    && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                int msgId = R.string.unable_to_set_ringtone_on_wifi;

                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();

                return;
            }

            // The ringtone service gets the item, the playlist folder and the type; its outcome
            // comes back as a RINGTONE_SET or ERROR broadcast.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.AUDIO_ITEM", audioItem);

            String folder = playlist.folder;
            intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.AUDIO_FOLDER", folder);

            intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);
        } else {
            int stringId = R.string.error_could_not_get_selected_item;

            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();

            return;
        }
    }

    /**
     * -1 takes the primary color from the toolbar theme's text color, keeping the old value when
     * no toolbar theme is set; the secondary color is derived from the theme and primary.
     */
    private void applyThemeColors(int normalTextColor) {

        if (normalTextColor == -1) {
            int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int currentPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));

                primaryColor = currentPrimaryColor;
            }
        } else {
            primaryColor = normalTextColor;
        }

        secondaryColor = primaryColor;

        int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators get the secondary tint here; updateShuffleIndicator and updateRepeatIndicator
        // later switch the active one to primary.
        ImageView shuffleHandle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleHandle != null) {
            shuffleHandle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatHandle = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatHandle != null) {
            repeatHandle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Looks the view up lazily, because onStop drops other cached views and the layout may not
     * hold it yet.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Moves the local selection first, so the row changes even when no service is connected;
     * playback needs both an adapter item at that index and a connected service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
        PlaylistAdapter adapter = (PlaylistAdapter) rawAdapter;

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setActive(false);

        Intent intent = new Intent(
                audioService.getPlayAction(), (Uri) null, this, audioService.getClass()
        );
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", trackIndex);

        startService(intent);

        // Clearing the view makes the next updateSeekBar take the title from the service instead
        // of keeping the old statusText.
        trackTitleView = null;

        boolean connected = serviceBound;

        // If not yet bound, binding with the same play intent brings up the service; the
        // connection callback then refreshes the controls.
        if (connected == false) {
            bindingPending = true;
            int flags = Context.BIND_AUTO_CREATE;
            bindService(intent, playerConnection, flags);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Resets every control when there is no service or it plays another playlist; otherwise copies
     * range, position, duration and title from a prepared service, starts the per-second updater
     * while playing and attaches a seek listener.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || isPlayingThisPlaylist() == false) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            String currentPosition = "0:00";
            setCurrentTimeText(currentPosition);
            setTotalTimeText(currentPosition);

            String trackTitle = getString(R.string.no_track);
            setTrackTitle(trackTitle);

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        boolean initialized = audioService.isPrepared();
        if (initialized == true) {

            int seekRange = audioService.getDuration();
            seekBar.setMax(seekRange);

            // The title is taken from the service when there is no view or text yet, or when the
            // text is still "no track"; any other text set by a broadcast is kept.
            if ((trackTitleView == null) || (statusText == null)) {
                setTrackTitle(audioService.getNowPlayingText());
            } else if (statusText.equals(getString(R.string.no_track))) {
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
            }

            int seekPosition = audioService.getPosition();
            String currentPosition;
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);

                currentPosition = TimeFormat.format(seekPosition);
            } else {
                seekBar.setProgress(0);

                currentPosition = "0:00";
            }
            setCurrentTimeText(currentPosition);

            int trackDuration = audioService.getDuration();
            String totalPlayTime;
            if (trackDuration != -1) {
                totalPlayTime = TimeFormat.format(trackDuration);
            } else {
                totalPlayTime = "0:00";
            }
            setTotalTimeText(totalPlayTime);

            boolean playing = audioService.isPlaying();
            if (playing) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags seek, and only when the service plays this playlist; the time
                // text follows the thumb either way.
                if ((fromUser == true) && (audioService != null)) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    String text = TimeFormat.format(progress);
                    setCurrentTimeText(text);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        seekBar.setOnSeekBarChangeListener(listener);

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisTrackPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisTrackPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisTrackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when either the service or the local playlist is missing; otherwise true when the
     * service's playlist is the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) {
            return (false);
        }

        if (playlist == null) {
            return (false);
        }

        boolean isThisPlaylist;
        Playlist managerPlaylist = audioService.getPlaylist();

        isThisPlaylist = playlist.isSamePlaylist(managerPlaylist);

        return (isThisPlaylist);
    }

    /**
     * Stores the text even when the view cannot be found, so it can be saved and shown later.
     */
    private void setTrackTitle(String displayText) {
        statusText = displayText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(displayText);
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, restores the saved scroll, and
     * runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio573472
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);

                    // Auto-play starts only when the service is stopped, or paused on a different
                    // playlist, so audio already playing is not interrupted; the request is
                    // cleared either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Nothing pending: needsInitialPlay is already false and stays so.
                    if (!needsInitialPlay) {
                        return;
                    }

                    Playlist audioPlaylist = audioService.getPlaylist();

                    boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                needsInitialPlay = false;
            }
        }
    }

    /**
     * The stored preference wins; loadSavedShuffleMode defaults to SEQUENTIAL, so the playlist and
     * service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, saves it under
     * "PLAYLIST_MODE" and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylist;
                if (playlist != null) {
                    // If the service holds the same object that was just shuffled, the orders
                    // match and it is not shuffled a second time.
                    differentPlaylist = (audioPlaylist.hasSameOrder(playlist) == false);
                } else {
                    differentPlaylist = true;
                }

                if (differentPlaylist) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                editor.putString(key, shuffleMode.name());

                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * Sequential shows the dim tint and shuffle the primary tint, so the button tells the mode at
     * a glance.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int colorToUse;
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    colorToUse = secondaryColor;
                    break;
                case SHUFFLE:
                    colorToUse = primaryColor;
                    break;
            }

            indicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return (repeatMode);
    }

    /**
     * Applies the mode to the service and the local playlist, saves it under "REPEAT_MODE" and
     * shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                editor.putString(key, repeatMode.name());

                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share one icon and are told apart by tint: OFF dim, ALL_TRACKS primary;
     * ONE_TRACK has its own icon in primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int resId;
        int colorToUse;

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicator.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    colorToUse = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    colorToUse = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    resId = R.attr.colorPrimary;
                    colorToUse = ThemeUtils.getThemeColor(this, resId);
                    indicator.setColorFilter(colorToUse);
                    colorToUse = primaryColor;
                    break;
            }

            // This SRC_IN filter is the one the indicator keeps for every mode.
            indicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Hands the manager a playlist template carrying this screen's key and modes, plus the
     * resource array ids and file name, asks it to save after expanding and shows the spinner; the
     * result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio573472_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio573472/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio573472_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
                "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio573472_track_files
        );

        expandIntent.putExtra(
                "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573472_track_titles
        );

        expandIntent.putExtra(
                "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573472_track_descriptions
        );

        expandIntent.putExtra(
                "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573472_track_types
        );

        expandIntent.putExtra(
                "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Audio573472_playlist.json"
        );

        boolean saveAfterExpanding = true;
        expandIntent.putExtra(
                "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding
        );

        startService(expandIntent);

        showRefreshButton();
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMillisecs;
     * PLAYLIST_LOADED adopts it and PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {

        Intent intent = new Intent(
                "com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.action.LOAD",
                null,
                this,
                Audio573472_PlaylistManager.class
        );

        intent.putExtra(
                "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Audio573472_playlist.json"
        );
        intent.putExtra(
                "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs
        );
        startService(intent);
    }

    /**
     * The playlist is passed through the manager's static holder before the SAVE request starts,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.action.SAVE",
                null,
                this,
                Audio573472_PlaylistManager.class
        );

        intent.putExtra(
                "com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Audio573472_playlist.json"
        );

        Audio573472_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to 0, and scrolls the
     * list to it.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            String key = "listIndex";
            int defValue = 0;
            int index = prefs.getInt(key, defValue);

            if (layoutManager != null) {
                int scrollPosition = index;
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, together
     * with the playlist's player state and current track.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleItem =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == -1) {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "listIndex";
                editor.putInt(key, firstVisibleItem);

                if (playlist != null) {
                    String stateKey = "playerState";
                    String value = playlist.playerState.name();
                    editor.putString(stateKey, value);

                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }

                editor.commit();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, apart from the activity preferences that
     * hold the list position.
     */
    private SharedPreferences getPrefs() {
        String name =
                "com.welmebex.Anasheed_Atfal_mp3.AudioActivity";
        int mode = Context.MODE_PRIVATE;
        SharedPreferences prefs;
        prefs = getSharedPreferences(name, mode);

        return (prefs);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String valueName = "REPEAT_MODE";
            String defValue = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString(valueName, defValue);
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return (repeatMode);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String valueName = "PLAYLIST_MODE";
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString(valueName, defValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return (shuffleMode);
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then shows position 0 and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * After stopping, the time is forced visible because the last tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker == null) {
            return;
        }

        if (currentTimeView == null) {
            return;
        }

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * startProgressWhenReady records whether the spinner still has to be started once the menu
     * exists.
     */
    private void showRefreshButton() {
        boolean progressStarted = false;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = true;
        }
        startProgressWhenReady = !progressStarted;
    }

    /**
     * Removing the action view brings back the normal refresh icon and cancels any deferred start.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Before API level 23 (M) there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return (canWrite);
    }

    /**
     * Stores the pending request and asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, while no, cancel or any other button clears
     * the pending request.
     */
    private void promptWriteSettings(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS
                                );
                                Uri packageUri = Uri.parse(
                                        "package:com.welmebex.Anasheed_Atfal_mp3"
                                );
                                intent.setData(packageUri);
                                int requestCode = 50;

                                startActivityForResult(intent, requestCode);

                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

        int msgId = R.string.write_settings_permission_request;

        String msg = getString(msgId);
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE gives
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        boolean hasIt = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return (hasIt);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

        return (mounted);
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the path the
     * service maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    // Brings the service's playlist position in line with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist managerPlaylist = audioService.getPlaylist();
        if (managerPlaylist != null) {
            Playlist.checkConsistency();

            // When the service holds another instance of the same playlist, its current position
            // is carried into the new one; a service playlist that is a different playlist stops
            // the sync here.
            if (!managerPlaylist.isSameAs(playlist)) {
                if (!managerPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                int index = managerPlaylist.getCurrentIndex();
                // If the stored index is -1 or no longer points at the service's current item, the
                // item is searched in the new playlist, first as an item and then by URI; example:
                // the playing track moved from row 2 to row 5, so the index becomes 5.
                if (index == -1
                        || !AudioItem.areSame(managerPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The new playlist takes the service's playback state whenever the service had a
            // playlist.
            newPlaylist.playerState = audioService.getState();
        }

        // Reached when the service had no playlist or a matching one, so the service now plays
        // from the new instance.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 0;
    }

    void trackInfoTrackTaskClear() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state, then posts the result to the main thread, since the caller may be a
     * background task and dialogs must be changed on the main thread.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo result) {
        trackInfoTrackTaskClear();

        if (handler != null) {
            Runnable runner = new TrackInfoRunnable(this, item, result);

            handler.post(runner);
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the non-empty parts, appends the URI for
     * remote items, and uses the URI alone when there is no title; example: title "A", artist "B",
     * no album or year gives "A (B)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        String itemTitle = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                itemTitle = audioItem.title;

                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;

                hasAlbum = ((audioItem.album != null) && (audioItem.album.length() > 0));
                hasArtist = ((audioItem.artist != null) && (audioItem.artist.length() > 0));
                hasYear = ((audioItem.year != null) && (audioItem.year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += audioItem.album;
                        if (hasArtist) {
                            itemTitle += ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + audioItem.year;
                        }
                    } else if (hasArtist) {
                        itemTitle += audioItem.artist;
                        if (hasYear) {
                            itemTitle += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        itemTitle += audioItem.year;
                    }
                    itemTitle += ")";
                }

                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += audioItem.uri;
                }
            } else {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    itemTitle = audioItem.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to string, even when itemTitle stays empty.
        nowPlaying = getString(R.string.listening_to, itemTitle);

        return (nowPlaying);
    }

    /**
     * A null URL never differs; otherwise any value that does not equal lastBadHtml does.
     */
    private boolean differsFromLastHtml(String newHtml) {
        boolean differs = ((newHtml != null)
                && (newHtml.equals(lastBadHtml) == false));

        return (differs);
    }

    /**
     * Static class holding the activity explicitly; it closes the progress dialog, fills the info
     * fields from the Shoutcast result and shows dialog 2.
     */
    private static class TrackInfoRunnable implements Runnable {
        private Audio573472 owner;
        private AudioItem item;
        private ShoutcastInfo result;

        TrackInfoRunnable(Audio573472 audio, AudioItem item, ShoutcastInfo result) {
            super();

            this.owner = audio;
            this.item = item;
            this.result = result;
        }

        @Override
        public void run() {
            owner.removeDialog(3);

            String nowPlaying;

            // The empty result is recognised by identity with ShoutcastInfo.empty(), so it must be
            // that exact instance to take the plain branch.
            if ((result != null) && (result != ShoutcastInfo.empty())) {
                String lineBreak;

                lineBreak = System.getProperty("line.separator");

                nowPlaying = item.title;
                // The stream's current song is added under the track title, separated by two line
                // breaks.
                if (result.getSongTitle().length() > 0) {
                    nowPlaying += lineBreak + lineBreak;
                    nowPlaying += result.getSongTitle();
                }
                owner.trackInfoTitle = nowPlaying;

                int statusMessageId;
                // A non-zero stream status reads as online, zero as offline.
                if (result.streamStatus != 0) {
                    statusMessageId = R.string.metadata_status_online;
                } else {
                    statusMessageId = R.string.metadata_status_offline;
                }
                String statusMessage = owner.getString(statusMessageId);

                String currentListeners = owner.getString(
                        R.string.metadata_current_listeners,
                        result.currentListeners, result.uniqueListeners
                );

                String listenerCount = owner.getString(
                        R.string.metadata_peak_listeners, result.peakListeners
                );

                String maxListeners = owner.getString(
                        R.string.metadata_max_listeners, result.maxListeners
                );

                String bitrate = owner.getString(
                        R.string.metadata_bitrate, result.bitrate
                );
                // From here nowPlaying holds the stats block, one line each for status, current,
                // peak and maximum listeners and bitrate, which becomes the Shoutcast section.
                nowPlaying = statusMessage;
                nowPlaying += lineBreak;
                nowPlaying += currentListeners;
                nowPlaying += lineBreak;
                nowPlaying += listenerCount;
                nowPlaying += lineBreak;
                nowPlaying += maxListeners;
                nowPlaying += lineBreak;
                nowPlaying += bitrate;
            } else {
                owner.trackInfoTitle = item.title;
                nowPlaying = "";
            }
            owner.trackInfoShoutcast = nowPlaying;

            // Artist, album and year are emptied so values from a previously shown track do not
            // appear.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;

            owner.showingTrackInfo = true;
            owner.showDialog(2);

            owner.differsFromLastHtml(item.uri);
        }
    }

    /**
     * Metadata listener: a result is shown as is; an error records the returned text in
     * lastBadHtml and shows empty Shoutcast info.
     */
    private class OnRetryListener implements MetadataFetchTask.Listener {
        private final AudioItem item;

        OnRetryListener(AudioItem item) {
            super();

            this.item = item;
        }

        @Override
        public void onResult(ShoutcastInfo info) {
            showTrackInfo(item, info);
        }

        @Override
        public void onError(String html, int code) {
            lastBadHtml = html;
            showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Track info callback: a null info keeps the item's own title and leaves the other fields
     * empty; the fields and dialog are changed in a runnable posted to the main thread.
     */
    private class InfoListener implements TrackInfoCallback {
        private final AudioItem item;

        InfoListener(AudioItem item) {
            super();

            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            final String title = info != null ? info.title : null;
            final String artist = info != null ? info.artist : "";
            final String album = info != null ? info.album : "";
            final String year = info != null ? info.year : "";
            trackInfoTask = null;
            trackInfoItem = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);

                        // An empty or missing title from the file falls back to the playlist
                        // item's title.
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    private class NoItemRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(3);
        }
    }

    /**
     * Fallback when reading the track fails: closes the progress dialog and shows the metadata the
     * playlist item already carries.
     */
    private class AssetFailureRunnable implements Runnable {
        private final AudioItem item;

        AssetFailureRunnable(AudioItem item) {
            super();

            this.item = item;
        }

        @Override
        public void run() {
            removeDialog(3);

            trackInfoTitle = item.title;
            trackInfoArtist = item.artist;
            trackInfoAlbum = item.album;
            trackInfoYear = item.year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(2);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's replies: a loaded or expanded playlist replaces the local one, a
     * missing saved playlist starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced, so it compares with the old playlist; a
                // service with no playlist also counts as playing this one.
                boolean playingThisPlaylist =
                        ((audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist;

                updatedPlaylist = Audio573472_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    // The stored playlist brings its own modes, but the user's saved modes are
                    // applied over them.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // Only a loaded playlist is saved back here; an expanded one is saved by the
                    // manager, which expandPlaylist asked to save after expanding.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Refreshes controls and resumes blinking if the service is paused on the new
                    // playlist.
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                expandPlaylist();
            } else if ("com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean playingThisPlaylist =
                        ((audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist;
                updatedPlaylist = Audio573472_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshButton();
            } else if ("com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.welmebex.Anasheed_Atfal_mp3.Audio573472.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String stateName;
                stateName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls and ignores all of them while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean thisPlaylist = isPlayingThisPlaylist();
            if (thisPlaylist == false) {
                return;
            }

            if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName;
                stateName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.STATE");
                intent.getIntExtra(
                        "com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE",
                        0
                );

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Shows pause and clears the time right away, before the track is ready to
                    // report a position.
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

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;

                    // A stopped player blanks the title unless it already shows the "no track"
                    // text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after any state change so each row's status follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int defaultSeekPosition = 0;
                    int position = intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.extra.SEEK_POSITION",
                            defaultSeekPosition
                    );

                    seekBar.setProgress(position);

                    String time = TimeFormat.format(position);
                    setCurrentTimeText(time);
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying;

                nowPlaying = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.NOW_PLAYING_TEXT");
                // Missing text becomes "no track"; real text is blanked while the service is
                // stopped, unless the title already reads "no track".
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (statusText.equals(getString(R.string.no_track)) == false) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.ERROR".equals(action)) {
                String errorMessage;

                errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries for every track in line with the files on disk,
     * the network state and the player; owner must be assigned before execute, since
     * doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio573472 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean cacheInfoChanged = false;

            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean canUseCache = NetworkState.canUseCache();
                boolean canDownload = NetworkState.canDownload();

                if (owner.audioService != null) {
                    // The current item is the service's only when it plays this playlist;
                    // otherwise AudioItem.empty() stands for no track, so no row counts as
                    // current.
                    boolean isThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String tag = track.uri;
                        boolean isCurrentTrack = track.isSameItem(currentItem);

                        // Flagged entries lose the flag when the cache cannot be used or the file
                        // is gone; unflagged downloaded entries gain it when the file is usable,
                        // or fall back to NONE.
                        if (owner.cacheService.hasEntry(tag)) {
                            CacheItem cacheItem = owner.cacheService.getItem(tag);
                            if (cacheItem.flagged) {
                                if (!(canUseCache && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    owner.cacheService.setFlagged(tag, false);
                                    cacheInfoChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canUseCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.cacheService.setFlagged(tag, true);
                                } else {
                                    owner.cacheService.setStatus(tag, CacheItem.CacheState.NONE);
                                }
                                cacheInfoChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries restart their download when downloading is allowed;
                            // PLAYING or STREAMING entries that are not the service's current
                            // track are set to STOPPED.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isCacheable() && !track.type.isLiveStream()) {
                                    owner.cacheService.download(track.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isThisPlaylist || !isCurrentTrack)) {
                                owner.cacheService.setStatus(tag, CacheItem.CacheState.STOPPED);
                                cacheInfoChanged = true;
                            }
                        }

                        // The current track's entry mirrors the player: playing becomes STREAMING
                        // or PLAYING, paused becomes PAUSED, and any other state leaves it
                        // untouched.
                        if (isThisPlaylist && isCurrentTrack) {
                            CacheItem.CacheState newState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (owner.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            owner.cacheService.setStatus(tag, newState);
                            cacheInfoChanged = true;
                        }
                    }
                } else {
                    // Without a playback service only the flag and downloaded-file checks run.
                    int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String tag = track.uri;
                        if (owner.cacheService.hasEntry(tag)) {
                            CacheItem cacheItem = owner.cacheService.getItem(tag);
                            if (cacheItem.flagged) {
                                if (canUseCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setFlagged(tag, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (canUseCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.cacheService.setFlagged(tag, true);
                                } else {
                                    owner.cacheService.setStatus(tag, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheInfoChanged = true;
                        }
                    }
                }
            }

            return (cacheInfoChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            Boolean cacheInfoChanged = (Boolean) result;
            if (!isCancelled() && cacheInfoChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
