/*
 * Shows one audio playlist and drives a bound playback service with play, pause, seek, previous,
 * next, shuffle and repeat controls. The playlist is either built at once from resource arrays or,
 * when those arrays can be expanded, loaded or expanded by a playlist manager service that answers
 * with local broadcasts. onStart binds the player service and registers three local receivers. The
 * player service's broadcasts update the seek bar, time labels, title and play/pause buttons, and
 * the playlist manager's broadcasts swap in a new playlist and hand it to the service. Shuffle and
 * repeat modes are stored in named shared preferences and read back whenever a mode is needed. The
 * track context menu sets a track as ringtone, notification or alarm sound through a
 * write-settings then storage permission chain, shares it, shows a track info dialog filled by a
 * background lookup, or starts cache and playback actions.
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
import android.graphics.PorterDuff;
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
 * The activity is the click listener for every control button wired in onCreate, and it receives
 * the adapter's track-selection and context-menu callbacks as well as playlist-change and error
 * callbacks.
 */
public class Audio573465 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener, ListenerHolder.OnPlaylistChangeListener, ListenerHolder.ErrorListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so all instances share one checker. isParentReachable asks it whether the parent
     * screen can be reached, passing "material".
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
    /**
     * Holds the last toolbar background colour other than -1 that onToolbarSwatchReady received,
     * and paints the music controls bar with it.
     */
    private int toolbarColor;
    /**
     * Text last set on the title view by setTrackTitle. It is saved across recreation, and other
     * code compares it with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Set from the binder when the player connection comes up and cleared in onDestroy. Nearly
     * every handler checks it for null before use, because the service may not be connected yet.
     */
    private AudioService service;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and clears the reference.
     */
    private CacheStateTask cacheTask;
    /**
     * Inflated once when dialog 2 is created. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description. It is reset to 0 for each new lookup, saved
     * in the instance state and reapplied after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. They are filled by fillStreamTrackInfo or the
     * track info callback and saved and restored across recreation, and an empty or null string
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. It is saved as a parcelable, so a recreated
     * screen restarts the lookup, and it is cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Lookup currently running for dialog 3. The progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup failed with code -1 or -3. isNewErrorHtml
     * compares against it, so that stream goes straight to a plain info dialog without another
     * fetch.
     */
    volatile String lastErrorHtml;
    /**
     * True when the track resource arrays are expandable. It selects load-or-expand over a direct
     * build, and it enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are present.
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean reloadPending;
    /**
     * Set when a configuration change retains the instance, and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null until the options menu is built, or when refresh was
     * removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu existed;
     * onCreateOptionsMenu replays it. It is saved across recreation.
     */
    private boolean progressWanted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible. The OK button and cancel clear it, and a
     * recreated screen uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheInfo cacheInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate stores the app name id. The share actions use it to put the app name into
     * the fallback text.
     */
    int themeId = -1;
    /**
     * Together with pendingRequestType, this keeps a sound request alive across the system
     * settings screen and the permission dialog. The code is 1 (ringtone), 2 (notification) or 3
     * (alarm), the type holds the track position, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Placeholder until applyThemeColors replaces it. The play, pause, prev, next, title and time
     * views are tinted with primaryColor, and the shuffle and repeat indicators with
     * secondaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceBinding
     * marks a bind in progress, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates one context menu entry and its handler in onContextItemSelected.
     * shareMenuEnabled decides whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility phase of the blinking elapsed-time label.
     */
    private boolean titleBlinkOn = false;
    /**
     * Built when the activity is constructed, so it posts to the thread that constructed the
     * activity. The track info code uses it to show and remove dialogs from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh start, with -1 meaning none. It
     * is consumed once, by whichever of onServiceConnected and refreshList first finds both the
     * service and the playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * onStart and playTrack bind the player service with this connection, and onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's stored reference. The checks below allow for it
            // being null.
            service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A playlist that was left paused resumes its blinking time label as soon as the
            // screen reconnects.
            if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // The service already holds a non-empty playlist, so it is replaced only when it
                // is the same playlist as ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's instance is adopted as our own, so this screen shows the
                        // service's current index and state, and later mode changes act on the
                        // shared object.
                        playlist = servicePlaylist;
                        // playerType 0 matches the PLAYER_TYPE extra of 0 that the play and start
                        // intents carry.
                        service.playerType = 0;
                        service.setActive(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by ours, so play and
                    // next/previous commands work at once.
                    service.setPlaylist(playlist);
                    service.playerType = 0;
                    service.setActive(false);
                }
                // A requested auto-play track takes priority over the reload request, and both
                // flags are cleared once acted on. For example, an intent with AutoPlayTrack 4
                // plays index 4 here and sets the field back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // The indicators are redrawn only after the service is known, because getShuffleMode
            // and getRepeatMode can fall back to the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The service reference stays until onDestroy, and the
            // null checks elsewhere still pass.
            serviceBound = false;
        }
    };
    /**
     * Connection for the audio cache service. The cache actions in onContextItemSelected and
     * CacheStateTask use the bound service when cacheService is set, and fall back to start
     * intents otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The current cache file is set before mergeAndDelete is handed the per-screen file
            // name, so the merge works against the shared file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio573465_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache info belongs to the connection that was lost, so it is dropped together
            // with it.
            cacheInfo = null;
        }
    };
    /**
     * Drives the paused-state blink; startTitleBlink and stopTitleBlink start and stop it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Toggles the elapsed time view while playback is paused
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after each toggle. Starting from false, the first tick hides the
                // label and the next shows it. stopTitleBlink makes the label visible again
                // without resetting the flag.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service once per second while it plays. Each run reposts itself only if the
     * service is still playing, so a pause or stop ends the loop after at most one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    // A position of -1 means the service has no position. The progress is still
                    // set to it, and the label shows "0:00" instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text for one track. The result always goes through the
     * listening_to string format, even when no title or uri was found.
     */
    private String describeTrack(AudioItem audioItem) {
        String desc = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Each field counts only when it is non-null and non-empty. The parenthesised part
                // joins present fields with ", " in the order artist, album, year. For example,
                // title "Song", artist "A", no album and year "2001" give "Song (A, 2001)".
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                desc = title;
                if (hasArtist || hasAlbum || hasYear) {
                    desc = desc + " (";
                    if (hasArtist) {
                        desc = desc + artist;
                        if (hasAlbum) {
                            desc = desc + ", " + album;
                        }
                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc = desc + album;
                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasYear) {
                        desc = desc + year;
                    }
                    desc = desc + ")";
                }
                if (audioItem.isRemote()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + audioItem.uri;
                }
            } else {
                // Without a title the bare uri is used. If the uri is empty too, the format
                // receives an empty string.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    desc = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Entry to the storage step of the set-as-sound flow, reached from the context menu or from
     * onActivityResult once settings may be written. requestType carries the track position.
     */
    private void requestStoragePermission(int requestCode, int requestType) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = requestType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user is asked in a dialog
            // first. Only the positive button goes on to the system request, using the stored
            // code. The negative button, any other button and a cancel all drop the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio573465.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio573465.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio573465.this.pendingRequestCode = -1;
                                Audio573465.this.pendingRequestType = -1;
                                return;
                            default:
                                Audio573465.this.pendingRequestCode = -1;
                                Audio573465.this.pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio573465.this.pendingRequestCode = -1;
                        Audio573465.this.pendingRequestType = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown at once.
            // onRequestPermissionsResult finishes the flow with the stored position.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // The permission is already held, so the request code is mapped to a sound type and
        // applied at once: 1 gives 1, 2 gives 2, and 3 gives 4. An alarm request for track 5,
        // requestStoragePermission(3, 5), ends in setAsSound(5, 4).
        switch (requestCode) {
            case 1:
                setAsSound(requestType, 1);
                break;
            case 2:
                setAsSound(requestType, 2);
                break;
            case 3:
                setAsSound(requestType, 4);
                break;
            default:
                break;
        }
        // The pending request is cleared only on the granted path. The asynchronous paths clear it
        // in their own callbacks.
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is in
     * milliseconds: onCreate passes one day or 0, and onRestart passes one day. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent pl_intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager.action.LOAD", null, this, Audio573465_PlaylistManager.class);
        // The same file name is used by expandPlaylist and savePlaylist, so all three actions work
        // on one file.
        pl_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Audio573465_playlist.json");
        pl_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(pl_intent);
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are always blanked, so
     * dialog 2 shows only the title, the optional stream section and the item's description.
     */
    private void fillStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // info is compared by reference with ShoutcastInfo.empty(), the value passed in when no
        // stream lookup is made. Both that value and null give the bare item title with no stream
        // section.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // The song title goes under the item title, two line separators down, and only when it
            // is non-empty. Item "Radio" with song "Tune" gives "Radio", a blank line, then
            // "Tune".
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // The stream section has five lines: online or offline (by whether streamStatus is
            // non-zero), current and unique listeners, peak listeners, max listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item before posting, so a later cancel of the progress dialog no
     * longer finds a task to cancel. The dialog swap itself runs through the handler, because this
     * method is also reached from lookup callbacks.
     */
    private void showStreamTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next lookup builds it
                    // again through onCreateDialog(3).
                    removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SEQUENTIAL resets the icon and uses the secondary colour, while
     * SHUFFLE keeps the current icon and uses the primary colour. A null view is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleModeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * indicator, stores the mode, and shows the announcement when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling reorders the playlist immediately, not just the mode flag.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.service != null) {
            servicePlaylist = this.service.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from ours, or when we
            // have no playlist. If both fields point at one shared object, the shuffle above
            // already made the orders equal, so the list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Stored by enum name and committed synchronously. readSavedShuffleMode parses the
                // same key with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Tints the repeat button. ONE_TRACK switches to the repeat-one icon, OFF and ALL_TRACKS use
     * the plain repeat icon, and only OFF uses the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // This final tint replaces any filter set inside the switch, so the colour seen
            // matches the chosen case.
            repeatModeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, while the local playlist has its field
     * set directly. The mode is then drawn, stored under "REPEAT_MODE" and announced when given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
        if (this.service != null) {
            this.service.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * One handler serves both buttons, and the callers branch on the button constant. Back or an
     * outside touch reaches only the cancel handler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Exactly one of play and pause is visible at a time. Pause appears only while the service is
     * playing this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (isPlayingThisPlaylist) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty, and the path the cache
     * service resolves for it exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * Despite the name, it receives a stream uri. It is true for any non-null uri other than the
     * last one that failed, and false for null.
     */
    boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(this.lastErrorHtml);
    }

    /**
     * Always asks through a dialog first. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues from there with the stored code
     * and position.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = requestType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welmebex.Anasheed_Atfal_mp3"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio573465.this.pendingRequestCode = -1;
                        Audio573465.this.pendingRequestType = -1;
                        return;
                    default:
                        Audio573465.this.pendingRequestCode = -1;
                        Audio573465.this.pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio573465.this.pendingRequestCode = -1;
                Audio573465.this.pendingRequestType = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new playlist exist. The method is called
        // from the playlist manager receiver right after a load or expansion.
        if (this.service != null && newPlaylist != null) {
            Playlist servicePlaylist = this.service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds our previous playlist, the current-index repair
                // is skipped. A different playlist that is not the same list as the new one leaves
                // the service untouched.
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when the item at it is the item
                    // being played. Otherwise the playing item is looked up in the new list, first
                    // by item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, with the service playing uri X at index 3 of the old list and X
                    // sitting at index 5 of the new one, index becomes 5 and the new list's
                    // current index is set to 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.service.getCurrentItem())) {
                        AudioItem current = this.service.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state, so the rows can show the
                // playing or paused track at once.
                newPlaylist.playerState = this.service.getState();
            }
            // The service receives the new list here even when it had no playlist before.
            this.service.setPlaylist(newPlaylist);
            this.service.playerType = 0;
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace its text instead of stacking up toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Made with empty text once. Each later call only swaps the text and shows it again.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 means no toolbar swatch yet, so the text colour of the toolbar theme is used
     * when the theme attribute resolves. Otherwise primaryColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // The secondary colour defaults to the primary one and is derived from the toolbar theme
        // when that theme exists.
        this.secondaryColor = this.primaryColor;
        int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), this.primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the secondary colour. A later updateModeIndicators call can
        // change them to the primary colour for active modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(this.primaryColor);
        }
    }

    /**
     * Validates in order: storage mounted, playlist present, position valid, item not a live
     * stream, and for ringtones a phone-capable device. The first failing check shows a long toast
     * and stops. position is a track index and soundType is 1, 2 or 4.
     */
    private void setAsSound(int position, int soundType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem ai;
                if (this.playlist.isValidIndex(position)) {
                    ai = this.playlist.getItem(position);
                } else {
                    ai = null;
                }
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone. Notification and alarm sounds pass on
                    // any device.
                    if (!isPhoneCapable() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is handed to SetRingtoneService with the item, the playlist folder
                    // and the type. Its result comes back as a RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of one track. The local current index moves even when nothing is played. The
     * play command is sent only if the adapter has an item at the position and the service is
     * connected.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.service != null) {
            // The service receives our playlist before the start command, so TRACK_INDEX refers to
            // this list.
            this.service.setPlaylist(this.playlist);
            this.service.playerType = 0;
            this.service.setActive(false);
            Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
            intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlayerUi look it up again and replace the
            // title with the service's now-playing text.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Flag 1 is BIND_AUTO_CREATE. The same play intent is used to bind, and
                // onServiceConnected refreshes the UI once the connection comes up.
                bindService(intent, this.playerConnection, 1);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Builds the lower-cased event name "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its label: 1 is ringtone, 2 notification sound and 4 alarm sound. Any
     * other value throws IllegalArgumentException, so request code 3 must be mapped to type 4
     * before it gets here.
     */
    private String soundTypeLabel(int ringtoneType) {
        int labelId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    labelId = R.string.ringtone;
                    break;
                case 2:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * Records the text first and then shows it, so statusText matches the title even when the view
     * cannot be found yet.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(status);
        }
    }

    /**
     * Starts expansion of the resource arrays. A fresh playlist carrying only the key, expand
     * mode, stored modes and this activity's class name is handed to the manager first. The
     * manager expands the arrays, saves to the json file, and answers with PLAYLIST_EXPANDED or an
     * ERROR carrying ERROR_EXPANDING, both of which hide the spinner.
     */
    private void expandPlaylist() {
        Intent pl_intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573465_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio573465/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio573465_PlaylistManager.setCurrentPlaylist(builder.build());
        pl_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573465_track_files);
        pl_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573465_track_titles);
        pl_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573465_track_descriptions);
        pl_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573465_track_types);
        pl_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Audio573465_playlist.json");
        pl_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pl_intent);
        // The refresh item turns into a progress spinner until the expansion finishes.
        showRefreshMenu();
    }

    /**
     * Shows the current playlist in the list. The adapter is created on the first call and only
     * given the new playlist afterwards. The saved scroll position is restored each time.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio573465));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.service != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.service.getPlaylist());
                // Read as isStopped() || (isPaused() && !sameList): a stopped service always plays
                // the requested track, a paused one only when it holds a different list, and a
                // playing one is left alone. The request is consumed either way.
                if (this.service.isStopped() || this.service.isPaused() && !sameList) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without auto-play or a reload request the method ends here, and reloadPending
                // stays false.
                if (!this.reloadPending) {
                    return;
                }
                boolean sameList = this.playlist.isSamePlaylist(this.service.getPlaylist());
                if (this.service.isStopped() || this.service.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            this.reloadPending = false;
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. It is separate from the
     * per-activity getPreferences file used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.welmebex.Anasheed_Atfal_mp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. readSavedRepeatMode already returns OFF for a missing key, so the
     * fallback to the playlist, then the service, then OFF applies only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.service != null) {
                repeatMode = this.service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.service != null) {
                shuffleMode = this.service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences sp = getPrefs();
        return sp != null ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences sp = getPrefs();
        return sp != null ? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible. When a playlist
     * exists it also stores its player state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int topRow = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topRow == -1) {
                topRow = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putInt("listIndex", topRow);
                    if (this.playlist != null) {
                        e.putString("playerState", this.playlist.playerState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed, zeroes it and shows "0:00".
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the service is set, a playlist is loaded, and the service's list is the same
     * playlist. The seek bar, the broadcast receiver and the prev/next buttons check this before
     * acting.
     */
    private boolean isPlayingThisPlaylist() {
        return this.service != null && this.playlist != null && this.playlist.isSamePlaylist(this.service.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE. A device without a TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != 0;
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the spinner request is only recorded, and onCreateOptionsMenu
     * calls this again once refreshItem exists.
     */
    private void showRefreshMenu() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressWanted = false;
        } else {
            this.progressWanted = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any recorded spinner request.
     */
    private void hideRefreshMenu() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressWanted = false;
    }

    /**
     * Redraws the whole player bar from the service. The seek bar is looked up again each time,
     * because onStop clears the cached reference.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The controls are live only while the service holds this playlist. Otherwise the bar
            // is reset to an idle, no-track state.
            if (this.service != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.service.isPrepared()) {
                    this.seekBar.setMax(this.service.getDuration());
                    // The title is replaced only when no title view is cached, no status is known,
                    // or it still reads no_track, so an error or status text is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.service.getNowPlayingText());
                    }
                    String time;
                    int position = this.service.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = this.service.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.service.isPlaying()) {
                        // Starts the once-per-second progress loop when the service is playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each redraw. Dragging seeks the service only for this
                // playlist, but the time label follows the thumb regardless.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && service != null) {
                            if (isPlayingThisPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.service.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // The rows are redrawn so they match the idle state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not through the
     * intent, so it is set before the save is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager.action.SAVE", null, this, Audio573465_PlaylistManager.class);
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Audio573465_playlist.json");
        Audio573465_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The blinking stops only when the elapsed-time view has been found. The label is forced
     * visible, because the blink may have left it hidden.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored, and any other position starts that track.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. The position is the item id and the group id selects the
     * action: 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected reads
     * both back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem ai = this.playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                // The info entry is added only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the flag and a phone-capable device, matching the check in
            // setAsSound.
            if (this.ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573465_activity_title);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. If the grant is now present and a
        // request is still pending, the flow continues with the storage step. Otherwise it is
        // abandoned.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index, or 0 without a playlist, after handing the
            // playlist to the service.
            if (id == R.id.play) {
                if (this.service != null) {
                    this.service.setPlaylist(this.playlist);
                    this.service.playerType = 0;
                    Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
                    intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.service != null) {
                    startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.service != null) {
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise only the local current index moves and the rows redraw, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.service.getPreviousAction(), null, this, this.service.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.service.getNextAction(), null, this, this.service.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE using the stored mode and announces the
                // result.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the track position. An id of -1 goes to the base class unhandled.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog, and its onPrepareDialog starts the lookup for
        // pendingItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem ai = this.playlist.getItem(position);
                if (ai != null) {
                    this.pendingItem = ai;
                    showDialog(3);
                }
            }
            return true;
        }
        AudioItem ai;
        switch (groupId) {
            case 1:
                // Sound groups 1 to 3 check the write-settings grant first. Without it, the grant
                // is requested, and the storage step follows from onActivityResult with the same
                // code and position.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent share = null;
                    if (this.playlist != null) {
                        ai = this.playlist.getItem(position);
                        if (ai != null) {
                            String desc = describeTrack(ai);
                            // describeTrack's output is wrapped in listening_to formatting, so the
                            // app-name fallback is used only when that formatted text is empty.
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    ai = this.playlist.getItem(position);
                    // Download-then-play applies only to cacheable items that are not live
                    // streams. Other items fall through without any message.
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so it is
                        // not merged with an earlier PendingIntent built from an equal intent.
                        int reqCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = ai.title;
                        Intent play_intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.PLAY", null, this, AudioService.class);
                        play_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", position);
                        play_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            play_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        play_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio573465_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TITLE", title);
                        }
                        Intent pl_intent = Audio573465_PlaylistManager.createLoadIntent(this, "Audio573465_playlist.json");
                        // The play intent carries a PendingIntent that reloads this playlist file,
                        // so the service can rebuild the playlist when the download finishes.
                        play_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), pl_intent, 0));
                        PendingIntent pending = PendingIntent.getService(this, reqCode, play_intent, 0);
                        if (pending != null) {
                            // The bound cache service takes the download directly. Without a
                            // binding, the same request goes out as a start intent with AUTOPLAY
                            // true.
                            if (this.cacheService != null) {
                                this.cacheService.download(ai.uri, false, true, pending);
                            } else {
                                Intent intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        // Shown when no PendingIntent could be built for the play command.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    ai = this.playlist.getItem(position);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            // Download-only. As in group 11, the cache service is used directly
                            // when bound and otherwise reached by a start intent, here with
                            // AUTOPLAY false.
                            Intent cache_intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cache_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", ai.uri);
                            cache_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY", false);
                            startService(cache_intent);
                        } else {
                            this.cacheService.download(ai.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs a bound cache service, otherwise nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    ai = this.playlist.getItem(position);
                    if (ai != null) {
                        this.cacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both just start the track.
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop (groups 16 and 17) act only when the row is the current track of
                // the playlist the service is playing.
                if (this.service != null && this.playlist != null && this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.service.playerType = 0;
                    this.service.setActive(false);
                    startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                }
                break;
            case 17:
                if (this.service != null && this.playlist != null && this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.service.playerType = 0;
                    this.service.setActive(false);
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                break;
            case 18:
                if (this.service != null && this.playlist != null) {
                    boolean updated = false;
                    // Group 18 resets a track's progress. The current track is also seeked to 0,
                    // and other tracks only have their stored cache progress zeroed. The rows
                    // redraw only when something changed.
                    if (this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.service.playerType = 0;
                        this.service.setActive(false);
                        this.service.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    ai = this.playlist.getItem(position);
                    if (ai != null) {
                        if (this.cacheService == null) {
                            // Deleting a cached file works through the bound service or, without a
                            // binding, through a DELETE start intent.
                            Intent cache_intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cache_intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", ai.uri);
                            startService(cache_intent);
                        } else {
                            this.cacheService.deleteCachedFile(ai.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio573465_activity_title);
        // The controls are inflated before any button lookup below, because the buttons are found
        // only after the stub is replaced.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout, so it is not overwritten by the
            // stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null) {
            shuffleModeView.setOnClickListener(this);
        }
        ImageButton repeatModeView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            repeatModeView.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only row contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when the track-info dialog was showing or a lookup
            // was still pending. The playlist load then passes a max age of 0 instead of one day.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The saved keys must match the names written in onSaveInstanceState. A renamed key
            // silently yields null or the default.
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Only a new start auto-plays; a recreated screen leaves the playing track alone.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.reloadPending = false;
        // When the manager is already loading or expanding, no second request is started, and the
        // result arrives through PlaylistManagerReceiver. Otherwise an expandable playlist is
        // loaded and a static one is built right here.
        if (!Audio573465_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio573465_track_types, R.array.Audio573465_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A static playlist is built from the four resource arrays, takes the stored
                // modes, and is shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio573465/playlist_1";
                builder = builder.fromResources(this, R.array.Audio573465_track_files, R.array.Audio573465_track_titles, R.array.Audio573465_track_descriptions, R.array.Audio573465_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start with the manager busy, the expandable flags are computed here,
            // because they were not restored from a bundle.
            if (savedInstanceState == null) {
                boolean isStaticPlaylist = Playlist.isExpandable(this, R.array.Audio573465_track_types, R.array.Audio573465_track_files);
                this.playlistExpandable = isStaticPlaylist;
                this.refreshNeeded = isStaticPlaylist;
            }
            // A running expansion shows the spinner, or records it for when the menu appears.
            if (Audio573465_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume on this
        // screen.
        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Takes the colours from the theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info, and both OK and cancel clear showingTrackInfo. Dialog 3 is
        // the indeterminate progress shown during the lookup.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio573465.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio573465.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the running lookup and removes the
                        // dialog, so the next info request rebuilds it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is kept on the toolbar with its icon. Otherwise
        // it is removed from the menu.
        if (this.shareMenuEnabled) {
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
        // refreshItem is captured only when refresh is needed. A spinner requested before this
        // point is applied now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWanted) {
                showRefreshMenu();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and menu with a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled, so its callback does not touch a destroyed activity. The
        // service reference is dropped as well.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.service = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This action only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String desc = "";
                // With a prepared service, the share text is its now-playing text, skipped when it
                // reads no_track, plus the uri for remote items.
                if (this.service != null && this.service.isPrepared()) {
                    String nowPlaying = this.service.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem ai = this.service.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (desc.length() > 0) {
                            desc = desc + " ";
                        }
                        desc = desc + ai.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    desc = describeTrack(this.playlist.getCurrentItem());
                }
                // Empty text falls back to "listening to" with the app name, so the share intent
                // never carries an empty string.
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.service != null) {
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition finds it after any
        // recreation.
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the right lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section below, whether artist, album, year, stream or description, shows its
            // heading, divider and text only when its string is non-empty, and hides all three
            // otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the text is laid out.
                            // Scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio573465.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams get a metadata fetch unless their uri is the last one that failed.
                // Such a uri goes straight to a stream dialog without the stream section.
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showStreamTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -1 and -3 mark the uri as failing. Other codes leave
                                // it eligible for a new fetch.
                                if (code == -1 || code == -3) {
                                    lastErrorHtml = url;
                                }
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showStreamTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // One callback serves both the asset and the remote lookup. It ends the lookup,
                // fills the dialog fields and swaps the progress dialog for dialog 2.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        String title = info != null ? info.title : null;
                        // A missing or empty looked-up title falls back to the item's own title. A
                        // null info blanks album, artist and year.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Bundled assets are read from a file descriptor that AssetManager opens. Every
                // other item is looked up by its uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // A dialog restored while the playlist still loads has no folder yet.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // An asset path is the playlist folder, then "/", then the uri, or the
                        // bare uri when the folder is null or empty. For example, folder "a" and
                        // uri "b.mp3" give "a/b.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for a missing or compressed asset, and the
                        // catch below handles it.
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed asset open still ends with an info dialog that shows only the
                        // item's title and description.
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showStreamTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // No pending item is left, for example after a cancelled lookup, so the progress
            // dialog is removed through the handler instead of during its own prepare call.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem subItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = repeatMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses the same code-to-type mapping as requestStoragePermission: 1 becomes 1, 2 becomes 2
        // and 3 becomes 4. The sound is set only when the first result is a grant.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whether the permission was granted or denied.
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped screen, an expandable playlist follows the manager's stored
        // status: EXPANDED expands again, and SAVED reloads the file with a one-day max age.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio573465_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks the coming recreation as a configuration change, and onPause clears the mark.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved, so a lookup that was running restarts after recreation.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read live only while dialog 2 is showing. Otherwise the stored
        // field stays as it was.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWanted);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        // Binds with the START action only when neither bound nor already binding. The flag blocks
        // a second bind until the connection arrives.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, 1);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so each start registers exactly once.
        if (this.serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Draws an idle player bar right away. onServiceConnected redraws it once the service is
        // known.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio573465_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped, so the next updates look them up again.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshMenu();
    }

    /**
     * Receives the colours picked for the toolbar and applies them to the controls bar.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A backgroundColor of -1 leaves the controls background untouched. The colours are
        // applied in any case.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // applyThemeColors treats a text colour of -1 as "use the theme".
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the SetRingtoneService RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: loaded, not loaded, expanded and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startFirstTrack = true;
                // Decided before our playlist is replaced. The service is given the new list here
                // only when it is connected and holds no playlist or the same one.
                if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist)) {
                    startFirstTrack = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio573465_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // The loaded playlist takes on the stored modes, so a file saved with other
                    // modes cannot override the user's choice.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is written back through the manager right after it is shown.
                    savePlaylist();
                    if (startFirstTrack) {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                    }
                    updatePlayerUi();
                    // A paused track of this playlist starts its blinking time label again.
                    if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the resource arrays are expanded instead.
                expandPlaylist();
                return;
            }
            if ("com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean saveNow = true;
                // Uses the same service check as the loaded case. An expansion is shown and
                // synced, but it is not saved from here.
                if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist)) {
                    saveNow = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio573465_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (saveNow) {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                    }
                }
                hideRefreshMenu();
                return;
            }
            // For an ERROR broadcast, only the ERROR_EXPANDING status reacts, by hiding the
            // spinner. A status name that is not a PlaylistStatus makes valueOf throw.
            if (!"com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welmebex.Anasheed_Atfal_mp3.Audio573465.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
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
     * Reacts to the player service's broadcasts. Every action is ignored unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.STATE");
                intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name, because valueOf throws for any
                // other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track's title, shows the pause button, stops the
                    // blink and rewinds the bar to "0:00".
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop, a real title is cleared to an empty string, while no_track is
                        // kept as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the blink on the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the highlighted track follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Once playback has stopped, new text only blanks a title that shows something
                    // other than no_track. An empty or missing text becomes no_track.
                    if (service != null && service.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // An ERROR broadcast puts its message in the title. TRACK_CHANGED has no handling
            // here.
            if (!"com.welmebex.Anasheed_Atfal_mp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welmebex.Anasheed_Atfal_mp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of every track with the files on disk and the player state
    final class CacheStateTask extends AsyncTask {
        /**
         * The screen whose playlist, cache service and player service the task reads. It is read
         * in doInBackground and onPostExecute.
         */
        Audio573465 activity;

        /**
         * Walks every track until the task is cancelled and reports whether any cache entry
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.canUseCache();
                boolean networkAvailable = NetworkState.canDownload();
                if (activity.service != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    // When the service plays another list, the placeholder item stands in for the
                    // current item, so only the service's own item counts as current when it plays
                    // this list.
                    AudioItem currentItem = sameList ? activity.service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameItem(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A flagged entry whose file is gone, or whose storage cannot be
                                // used, is unflagged. An unflagged DOWNLOADED entry is flagged
                                // when its file exists, and reset to NONE when it does not.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries restart their download when the network allows it
                                // and the track is cacheable and not a live stream. PLAYING or
                                // STREAMING entries that are not the current item become STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service leaves the
                            // entry unchanged.
                            if (sameList && isCurrent) {
                                AudioCacheService cache;
                                CacheItem.CacheState newState;
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        cache = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cache = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.service.isPaused()) {
                                        continue;
                                    }
                                    cache = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the flag and download checks run, with no
                    // playback states.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlagged(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows redraw only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
