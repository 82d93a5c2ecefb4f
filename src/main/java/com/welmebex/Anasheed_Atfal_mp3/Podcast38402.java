/*
 * Shows a podcast's tracks in a RecyclerView and drives playback, download caching, set-as-sound,
 * sharing and track-info dialogs for them through background services. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager service to load or expand it, and
 * PlaylistManagerReceiver then swaps the result into the playlist field, hands it to the audio
 * service and refreshes the adapter. onStart binds the audio and cache services and registers four
 * local broadcast receivers, and onStop saves, cancels the cache sync, unbinds and unregisters, so
 * services and receivers are in use only between those two calls. The playlist, audioService and
 * audioCacheService fields are shared by the service connections, the receivers, the menu handlers
 * and CacheSyncTask, which reconciles cache entries with files on disk and the current playback
 * state. The pending-permission fields carry a set-as-sound request across the permission dialogs
 * and the system write-settings screen.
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
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and context-menu callback target, so the adapter calls onTrackSelected and
 * onCreateTrackContextMenu directly on this activity.
 */
public class Podcast38402 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener,
        ListenerHolder.OnPlaylistChangeListener,
        ListenerHolder.ErrorListener {
    private static boolean cacheMenuEnabled;
    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable delegates to it with the key "material".
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameId, and it is later passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Overwritten on every onStart from PodcastPreferences.getPlayMode, so the STREAM default only
     * lasts until the activity first starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by setRepeatMode and then reused, so each new repeat-mode message replaces
     * the text of the same toast instead of stacking a new toast per tap.
     */
    private Toast toast = null;
    private int flagMaskA = ~(1 << 29);
    private int flagMaskB = ~(1 << 29);
    /**
     * Last status or error message put on the title view; saved under "StatusText" and put back on
     * the view in onCreate after recreation.
     */
    private String statusText;
    /**
     * audioServiceBound is true only between onServiceConnected and unbinding;
     * audioServiceBindRequested is set as soon as bindService is called so onStart does not bind
     * twice, and onStop unbinds when either flag is set because a requested binding must be
     * released even before it connects.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; callers test it for null
     * because the binding completes asynchronously some time after onStart.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Same bound/requested pair as for the audio service, used by onStart and onStop to bind the
     * cache service once and to unbind it exactly when a binding was made or requested.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager: onStart creates and registers it only when the field is null, onStop
     * unregisters it and nulls the field.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;
    /**
     * Most recently started cache reconciliation; startCacheSync replaces it and onStop cancels
     * it, and a cancelled task skips its list refresh in onPostExecute.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Created in onCreate; layoutManager also records and restores the first visible row under the
     * "listIndex" preference.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Flag read and flipped by the blinker: while false the time view is hidden and the flag
     * becomes true, so successive ticks alternate hidden, visible, hidden.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // currentTimeView is found lazily by setCurrentTimeText, so it can still be null when
            // the timer fires; the flag only flips when the view exists.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The playlist currently shown. It is built directly in onCreate, replaced by the service's
     * copy in onServiceConnected or by the playlist manager's result in PlaylistManagerReceiver,
     * and read by many handlers, which check it for null first.
     */
    private Playlist playlist;
    /**
     * True when the resource track list needs the playlist manager to expand it
     * (Playlist.isExpandable); it chooses between loading through the manager and building in
     * place, enables the reload in onRestart and the save in onStop, and is kept across recreation
     * under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private CacheInfo cacheInfo;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Constructed with the activity, so it posts to the thread that created it; showTrackInfo and
     * the track-info failure paths post through it so dialog calls run there whichever thread
     * delivered the result.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * One-shot auto-play requests: autoPlayTrack comes from the launching intent's "AutoPlayTrack"
     * extra (-1 when absent) and autoPlayFirst is reset to false in onCreate. Whichever of
     * onServiceConnected and refreshAdapter first sees both a playlist and the service consumes
     * them, so each request starts a track at most once.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Connection for the playback service. On connect it reconciles the service's playlist with
     * this screen's, starts a cache sync and runs any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceReference; get() may yield null, which the
            // audioService check below guards before the playlist is touched.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // Nothing is reconciled until both the service and a playlist exist; when the playlist
            // arrives later, PlaylistManagerReceiver and refreshAdapter do the equivalent work.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // Three cases: an empty service takes this playlist; a service already holding the
                // same playlist keeps its copy, which this screen adopts so it sees the service's
                // current track and state; a service holding a different playlist is left as it
                // is.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(oldPlaylist)) {
                    // Adopt the service's copy of the same playlist
                    playlist = oldPlaylist;
                    // The adapter is pointed at the adopted object too, otherwise the list would
                    // keep drawing from the replaced playlist.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // Playback state is now known, so cache entries can be reconciled against it.
                startCacheSync();

                // An explicit track index from the intent wins over autoPlayFirst; the requests
                // are cleared after use so refreshAdapter does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can decide the go-to-current-track
            // item now that the service can be asked.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; audioService keeps its last value until onDestroy
            // clears it.
            audioServiceBound = false;
        }
    };
    /**
     * Connection for the download cache service; it selects the cache files, reactivates the
     * playback service when that holds this playlist, gives the adapter the cache and starts a
     * sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Selects "audio_cache.dat" as the current cache file and hands
            // "Podcast38402_cache.dat" to mergeAndDelete; onStart repeats both calls when it finds
            // the service already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast38402_cache.dat");

            // The audio service is only marked active when it holds this same playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // recyclerView is dereferenced without a check, so this relies on onCreate having run;
            // the adapter may not exist yet while the playlist loads, and refreshAdapter passes
            // the cache when it creates it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Runs a fresh reconciliation now that cache entries can be read.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cache details are dropped and the adapter detached so nothing reads the lost
            // service; cacheBindRequested stays set, so onStart does not bind again until onStop
            // has unbound.
            cacheBound = false;
            cacheInfo = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };
    /**
     * Updates the seek bar and elapsed time from the service's position and reposts itself every
     * second only while the service reports playing, so it stops on its own after pause or stop;
     * it does nothing when the service or the seek bar is absent.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    // A position of -1 is written to the seek bar unchanged but shown as "0:00"
                    // instead of being formatted.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(Podcast38402.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * PendingIntents that differ only in their extras are treated as the same one. With flag 0, an
     * existing match is returned with its old extras. Callers therefore pass a fresh requestCode
     * (see IdGenerator.next) so that each track gets its own intent.
     */
    static PendingIntent getPlaybackPendingIntent(Context context, Playlist playlist, int trackIndex, String artistAndTitle, int requestCode) {
        // The play intent built here carries its own nested PendingIntent for reloading the
        // playlist, added by buildPlayIntent.
        Intent intent = buildPlayIntent(context, playlist, trackIndex, artistAndTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the AudioService PLAY intent for a track: index, player type 2, the playlist id when
     * there is a playlist, the playlist manager's action prefix, an optional title, and a
     * PendingIntent that asks the playlist manager to load "Podcast38402_playlist.json".
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String artistAndTitle) {
        Intent intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38402_PlaylistManager.getActionPrefix());
        // A null or empty title leaves the TITLE extra absent rather than sending an empty string.
        if (artistAndTitle != null && !artistAndTitle.isEmpty())
            intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TITLE", artistAndTitle);
        // The nested PendingIntent lets whoever fires the play intent ask the playlist manager to
        // load the saved playlist file; IdGenerator.next gives it its own request code so it is
        // not merged with another load intent that differs only in extras.
        Intent manageIntent = Podcast38402_PlaylistManager.createLoadIntent(context, "Podcast38402_playlist.json");
        int intentId = IdGenerator.next();
        PendingIntent pendingIntent = PendingIntent.getService(context, intentId, manageIntent, 0);
        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds share text of the form "title (artist, album, date) uri", keeping only the parts
     * present, then wraps it in the listening_to string. For title "Ep 1", no artist, album
     * "Talks" and a date, the inner text is "Ep 1 (Talks, <date>)" followed by a space and the
     * uri. With no title only the uri is used, and with neither the listening_to string gets an
     * empty argument.
     */
    private String describeTrack(AudioItem selectedItem) {
        String describedText = "";

        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String dateString = selectedItem.date;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (dateString != null && dateString.length() > 0);

                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            // DateParser.parse turns the stored date text into a Date, which
                            // formatDateTime renders as an abbreviated localized date without a
                            // time.
                            Date date = DateParser.parse(dateString);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            Date date = DateParser.parse(dateString);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(dateString);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // The title is non-empty at this point, so a single space always separates the
                // bracketed details from the uri.
                if (title.length() > 0) title += " ";
                title += selectedItem.uri;
                describedText = title;
            } else {
                String uri = selectedItem.uri;
                if (uri != null && uri.length() > 0) {
                    describedText = selectedItem.uri;
                }
            }
        }

        describedText = getString(R.string.listening_to, describedText);

        return describedText;
    }

    /**
     * Request code (1, 2 or 3) of a set-as-sound action waiting on a permission decision, or -1
     * when none; pendingTrackIndex holds its track. Both are cleared once the request runs, is
     * refused or is cancelled.
     */
    private int pendingPermissionRequest = -1;

    private int pendingTrackIndex = -1;

    /**
     * Runs a set-as-sound request once external-storage write permission is held. With permission
     * it calls setTrackAsSound at once; otherwise it shows a rationale first or asks directly,
     * using the request code itself as the permission request code so onRequestPermissionsResult
     * can finish the job from pendingTrackIndex.
     */
    private void setSoundWithPermission(int soundPermissionRequest, int trackIndex) {
        pendingPermissionRequest = soundPermissionRequest;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the
            // explanation dialog comes before the system prompt in that case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Reads the field rather than the parameter; it still
                                        // holds the same code unless another request overwrote it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Podcast38402.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Cancel or any other button drops the pending request so
                                        // a later result cannot act on it.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundPermissionRequest);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (soundPermissionRequest) {
                case 1: {
                    setTrackAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    setTrackAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    setTrackAsSound(trackIndex, 4);
                    break;
                }
            }
            // Cleared after running so onActivityResult does not repeat the request.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Podcast38402_playlist.json" with the given
     * maximum age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. onCreate passes DAY_MILLIS, or 0 when a track-info
     * dialog was showing, and onRestart passes DAY_MILLIS.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.action.LOAD",
                null, this, Podcast38402_PlaylistManager.class);
        serviceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Podcast38402_playlist.json");
        serviceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Root of the inflated track-info dialog layout, kept from onCreateDialog so onPrepareDialog
     * and onSaveInstanceState can reach its text and scroll views.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents; onSaveInstanceState saves all of them and onCreate restores
     * them, so the dialog reappears with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is pending; non-null means the progress dialog is waiting on it, and
     * it is saved as "GettingTrackInfo" so onCreate treats the lookup as still showing.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track-info dialog is up; cleared by its OK button and by its cancel listener.
     */
    boolean showingTrackInfo;

    /**
     * Fills the track-info fields for a live stream from optional stream status metadata and shows
     * the dialog. The work is posted through handler so the dialog calls run on the handler's
     * thread whichever thread invokes this.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Cleared first so a later onSaveInstanceState no longer records a lookup in progress.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    // Metadata is used only when non-null and not the object returned by
                    // ShoutcastInfo.empty(); that comparison is by reference.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // The song title, when present, goes under the track title after a blank
                        // line.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus reads as online; the listener counts and the
                        // bitrate follow, one per line, with no separator after the last.
                        shoutcastText = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastText += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog for DIALOG_TRACK_INFO, which copies
                    // these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, stores its enum name under
     * "REPEAT_MODE" in the "com.welmebex.Anasheed_Atfal_mp3.SoundBoardActivity" preferences with a
     * synchronous commit, and shows the explanation, if any, in the shared toast. The options-menu
     * path passes null and so changes the mode silently; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String explanation) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the new value of the repeat mode
        SharedPreferences prefs = getSharedPreferences("com.welmebex.Anasheed_Atfal_mp3.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // If there is an explanation, tell the user by toast.
        if (explanation != null && explanation.length() > 0) {
            if (explanation != null && explanation.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(explanation);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows an OK/Cancel dialog with the rationale text. Both buttons go to the same listener,
     * which must tell them apart by its which argument; the cancel listener covers dismissal by
     * back or an outside touch.
     */
    private void showPermissionRationale(final String requestText,
                                         final DialogInterface.OnClickListener onClickListener,
                                         final DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(requestText).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Url of the last live stream whose metadata fetch reported error code -1 or -3; volatile so a
     * write from the fetch callback is seen by the thread that later reads it. Saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null filename that differs from lastBadHtml. If stream A failed last, asking
     * for A again gives false so the dialog opens without fetching, while stream B gives true and
     * triggers a fetch; a null filename always gives false.
     */
    private boolean isNewBadHtml(String filename) {
        return (filename != null && !filename.equals(lastBadHtml));
    }

    /**
     * Static helper taking the activity explicitly so CacheSyncTask can call it; false when the
     * cache service is gone or the name is null or empty, otherwise it checks that the path the
     * cache service reports exists on disk.
     */
    private static boolean isCachedFilePresent(Podcast38402 podcast, String fileName) {
        return podcast.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(podcast.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Remembers the set-as-sound request, explains it, and on OK opens the system
     * ACTION_MANAGE_WRITE_SETTINGS screen for this package. onActivityResult picks up
     * REQUEST_MANAGE_WRITE_SETTINGS and retries through setSoundWithPermission once
     * canWriteSettings is true.
     */
    private void requestWriteSettingsPermission(int soundPermissionRequest, int trackIndex) {
        pendingPermissionRequest = soundPermissionRequest;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package: uri points the settings screen at this app's own
                                // entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welmebex.Anasheed_Atfal_mp3"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place; callers have already
     * stored newPlaylist in the playlist field. If oldPlaylist.isSameAs(playlist) is false, the
     * current track is carried over only when both describe the same playlist, and otherwise the
     * method returns and the service keeps its own list. The service's playback state is copied
     * and the new playlist replaces the service's.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkConsistency();
                if (!oldPlaylist.isSameAs(playlist)) {
                    // Only take over the service's current track from the same playlist
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Takes the old playlist's current index when that slot still holds the item
                    // the service is playing; otherwise looks the service's item up in the new
                    // playlist, first as an item and then by uri, ending at -1 when absent or when
                    // nothing is playing. If the old index is -1 while the service plays X, which
                    // sits at index 5 in the new list, position becomes 5.
                    int position = oldPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // Make sure the track position is within the range of the
                    // tracks that actually loaded and make it the current track
                    if (newPlaylist.isValidIndex(position)) newPlaylist.setCurrentIndex(position);
                }
                // Reached unless the early return above fired, so the player state is copied even
                // when isSameAs was true and no track was carried over.
                newPlaylist.playerState = audioService.getState();
            }

            // Runs even when the service had no playlist, so an empty service simply adopts the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Records the message for instance state and shows it in the track_title view, looking the
     * view up again whenever the cached reference is null, as after playTrack or onStop cleared
     * it.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(message);
    }

    /**
     * Starts playback of one track. The index becomes the playlist's current one first; the track
     * itself comes from the adapter, so nothing plays when the adapter is absent or has no item
     * there, or when the service is not connected. The PLAY intent carries the index and, when the
     * cache holds a saved progress of 0 or more, a SEEK_TO extra to resume there.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                String fromUri = track.uri;
                int progress = audioCacheService.getProgress(fromUri);
                // A negative progress means none is recorded, so SEEK_TO is omitted.
                if (progress >= 0) intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.SEEK_TO", progress);
            }

            startService(intent);

            // Forces setStatusText to look the title view up again.
            titleView = null;

            // Binding with the same PLAY intent covers the case where the service was started but
            // this activity is not yet bound to it.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track, and
     * telephony for type 1 (ringtone), then asks SetRingtoneService to apply the item from
     * playlist.folder as the given sound type. Each failed check shows its own long toast instead.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String messageText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (type != 1)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String messageText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name; every caller in this class passes one of
     * those three, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case 1: {
                id = R.string.ringtone;
                break;
            }
            case 2: {
                id = R.string.notification_sound;
                break;
            }
            case 4: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    /**
     * Gives "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist by expanding the track resource
     * arrays and to save it afterwards. The builder-made playlist is published as the manager's
     * current playlist before the service is started. The refresh spinner starts here and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast38402_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same key as the playlist built in onCreate.
        builder.key = "Podcast38402/podcast_playlist_4";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.welmebex.Anasheed_Atfal_mp3.Podcast38402_Episode";

        Podcast38402_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38402_track_files);
        serviceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38402_track_titles);
        serviceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38402_track_descriptions);
        serviceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38402_track_types);
        serviceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Podcast38402_playlist.json");
        serviceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist and
     * cache, restores the saved scroll row, then handles a pending auto-play request. A request
     * starts playback only when the service is stopped, or paused on a different playlist, so it
     * never interrupts playback already under way; once playlist and service both exist the
     * request is consumed either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache is not passed on, so an existing adapter keeps its cache until
                // onStop or the cache disconnection clears it.
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no request pending there is nothing to clear.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // If nothing else is available, use default shuffle mode.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by savePlayerState under "listIndex", or to the top when none was
     * saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Static so the instance version can share it; finds time_current on first use and keeps the
     * reference.
     */
    private static void setCurrentTimeText(Podcast38402 podcast, String text) {
        if (podcast.currentTimeView == null) {
            podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
        }
        if (podcast.currentTimeView != null) {
            podcast.currentTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        setCurrentTimeText(this, text);
    }

    /**
     * Records the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state name and current index, in this activity's private preferences; does nothing
     * before layoutManager exists. Called from onPause and before a manual refresh.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when the service is bound and its playlist describes the same playlist as this
     * screen; prev/next and the audio service receiver use it to decide whether the service or the
     * local playlist reacts.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrentPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isCurrentPlaylist;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Starts a new CacheSyncTask on each call, from both service connections and the cache LOADED
     * broadcast; only the latest is kept for onStop to cancel.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True for MEDIA_MOUNTED only; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Set from onCreateOptionsMenu only when the refresh item is kept, otherwise null;
     * startRefreshProgress and stopRefreshProgress act on it.
     */
    private MenuItem refreshMenuItem;
    // Set when the refresh progress has to start once the menu item exists
    private boolean refreshInProgress;
    /**
     * True for expandable playlists; decides in onCreateOptionsMenu whether the refresh item
     * appears, and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Swaps the refresh item's icon for an indeterminate progress view. If the menu does not exist
     * yet, the request is remembered in refreshInProgress and onCreateOptionsMenu applies it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Also clears a deferred start, so a spinner requested before the menu existed never appears
     * once stopped.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Publishes this playlist as the manager's current one and asks the service to save it to
     * "Podcast38402_playlist.json"; onStop calls it for expandable playlists when the manager is
     * not already saving or expanding.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.action.SAVE",
                null, this, Podcast38402_PlaylistManager.class);

        serviceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Podcast38402_playlist.json");
        Podcast38402_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    ///////////////////////////////////////////////////
    // Interface: PlaylistAdapter handlers
    ///////////////////////////////////////////////////

    @Override
    public final void onTrackSelected(int position) {
        // A negative position means the click did not land on a track.
        if (position < 0) return;

        Intent trackIntent = new Intent(this, Podcast38402_Episode.class);
        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        trackIntent.putExtra("TRACK_INDEX", position);
        // The episode screen receives only the index; the playlist itself is handed over through
        // the manager's current-playlist slot.
        Podcast38402_PlaylistManager.setCurrentPlaylist(playlist);

        // The episode activity is started through AdReadyCallback after AdLoader's interstitial
        // step rather than directly here.
        AdLoader.showInterstitial(this, new AdReadyCallback(this, trackIntent));
    }

    /**
     * Builds a track's long-press menu. Every item uses the track position as its item id and an
     * action number as its group id, which is how onContextItemSelected learns both. Remote tracks
     * that are neither local nor cached get download, cancel, stream, pause, stop and rewind
     * choices from cache and playback state; local or cached tracks get play, pause, stop, rewind
     * and delete. Without a cache service only the share item can appear.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) contextMenu.setHeaderTitle(audioItem.title);
            else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // If the cache service is running, use it to decide which context menu items to add.
            if (audioCacheService != null) {
                // Whether a track is cached comes from the cache service, so a remote track counts
                // as uncached until its download is recorded there.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal()
                        && !audioCacheService.isCached(audioItem.uri)) {
                    if (cacheMenuEnabled) {
                        CacheItem.CacheState status;
                        // Download is offered only when the track is not queued, downloading,
                        // downloaded or playing; the status is read once and reused in each
                        // comparison.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // Download-and-play is left out while the track streams, but plain
                            // download stays.
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null
                            && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState status;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Current means the service holds this same playlist and this row is its
                    // current index; pause, stop and the live-position rewind apply only to that
                    // track.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused, and rewind additionally needs a
                    // position above 0; a track that is not current can still be rewound when the
                    // cache holds a saved progress above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        // For 'Rewind', also allow not-current tracks that have a non-zero position
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // This branch reads the playlist's own playerState, which syncServicePlaylist
                    // copies from the service, rather than asking the service.
                    AudioService.PlaybackState state = playlist.playerState;
                    // Play is hidden only for the current track while it is playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        // Pause is offered while preparing as well as playing; stop appears in any
                        // state but Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        // For 'Rewind', also allow not-current tracks that have a non-zero position
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for tracks the cache service reports as cached.
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid position when shareEnabled is set, whether or not a
            // cache service is bound.
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ///////////////////////////////////////////////////
    // end - Interface: PlaylistAdapter handlers
    ///////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38402_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings request is handled here; the superclass still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // If user has just given permission to write settings and there
                // was a set-as-sound request pending, repeat that request
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // If user has just denied permission to write settings, cancel
                // any set-as-sound request that was pending
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and starts
     * it at the playlist's current index, or 0 without a playlist. Prev and next go to the service
     * only when it holds this playlist; otherwise they just move the local playlist's current
     * index and redraw the list. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF with a toast for each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                Intent intent = null;
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                Intent intent = null;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, prev only moves this playlist's cursor and
                // does not start playback; next behaves the same way.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    // Notify the adapter that the data has changed and needs to be reloaded.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Notify the adapter that the data has changed and needs to be reloaded.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String message = null;
                Playlist.ShuffleMode newShuffleMode;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the mode reads as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode currentFullMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentFullMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches context-menu choices built by onCreateTrackContextMenu: the item id is the track
     * position and the group id the action. An id of -1 and unknown groups go to the superclass.
     * Groups 1 to 3 set the track as ringtone, notification or alarm sound after checking the
     * write-settings permission; groups 11 to 19 download, cancel, stream, play, pause, stop,
     * rewind or delete; group 4 shares; OPEN_PLAYLIST_TRACK_MENU_GROUP starts the track-info
     * lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int position = item.getItemId();
        if (position != -1) {
            handled = true;

            int groupId = item.getGroupId();
            // onPrepareDialog for the progress dialog reads trackInfoItem and starts the actual
            // lookup, so the item must be stored before showDialog.
            if (groupId == OPEN_PLAYLIST_TRACK_MENU_GROUP) {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } else {
                switch (groupId) {
                    case 1: {
                        if (ringtoneMenuEnabled) {
                            // Writing system settings is checked first; without it the request
                            // waits on the system settings screen, with it the storage permission
                            // check follows in setSoundWithPermission.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    }
                    // Shares the track description as plain text through an ACTION_SEND intent; a
                    // missing item or playlist shows a toast instead and nothing is started.
                    case 4: {
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String shareText = describeTrack(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    int messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    }
                    // Download and play: the cache service gets the playback PendingIntent for
                    // this track as its auto-play intent. Live streams and non-remote items are
                    // skipped. Without a bound cache service the same request is sent as a
                    // DOWNLOAD intent with AUTOPLAY true.
                    case 11: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent from being merged
                                // with one made for another track.
                                int requestCode = IdGenerator.next();
                                PendingIntent pendingIntent = getPlaybackPendingIntent(this,
                                        playlist, position, audioItem.title, requestCode);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        boolean autoPlay = true;
                                        Intent intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY", autoPlay);
                                        intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    int messageId = R.string.error_unable_to_start_audio_service;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Plain download: the same checks as group 11 but with no auto-play intent.
                    case 12: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                Intent intent = null;
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false);
                                } else {
                                    boolean autoPlay = false;
                                    intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY", autoPlay);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    // Stream and Play both go through playTrack.
                    case 14:
                    case 15: {
                        playTrack(position);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    // Pause and stop act only on the service's current track of this playlist, so
                    // a menu opened on any other row does nothing.
                    case 16: {
                        boolean isCurrent = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    case 17: {
                        boolean isCurrent = (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)));
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = null;
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    // Rewind on the current track seeks the service to 0 and zeroes the cached
                    // progress; on another track only the cached progress is zeroed, which is what
                    // playTrack later sends as SEEK_TO. The list is redrawn only when something
                    // was reset.
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                            boolean hasProgress = false;
                            if (isCurrent) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
                                hasProgress = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                hasProgress = true;
                            }
                            if (hasProgress) {
                                // Notify the adapter that the data has changed and needs to be reloaded.
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached file through the bound service, or by a DELETE intent
                    // when it is not bound; the DELETED broadcast then triggers the toast.
                    case 19: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                Intent intent;
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        handled = super.onContextItemSelected(item);
                        break;
                    }
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads the auto-play request, then
     * obtains the playlist: loaded through the playlist manager for expandable playlists, built at
     * once from resources otherwise, or left to the manager's broadcast when the manager is
     * already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38402_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AppInfo.getAppNameId(this);

        // If we have a saved instance state...
        boolean trackInfoWasShowing = false;
        if (savedInstanceState != null) {
            trackInfoWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoWasShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress counts as showing, which makes the playlist load below
            // use a maximum age of 0.
            if (trackInfoItem != null) trackInfoWasShowing = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setStatusText re-applies the text to the title view and keeps statusText unchanged.
            if (statusText != null) setStatusText(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is busy, a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver
        // the playlist, so none is loaded or built in that branch.
        if (!Podcast38402_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38402_track_types,
                    R.array.Podcast38402_track_files);
            if (playlistExpandable) {
                // The expandable playlist will be loaded and adapter refreshed after it's loaded.
                needRefreshAction = true;
                // DAY_MILLIS normally; 0 when a track-info dialog was showing before recreation.
                final long maxAge = (!showingTrackInfo && !trackInfoWasShowing) ? DAY_MILLIS : 0;
                loadPlaylist(maxAge);
            } else {
                // No expansion, the playlist can be created and the adapter refreshed
                // right here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast38402/podcast_playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast38402_track_files,
                        R.array.Podcast38402_track_titles,
                        R.array.Podcast38402_track_descriptions,
                        R.array.Podcast38402_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.welmebex.Anasheed_Atfal_mp3.Podcast38402_Episode";
                playlist = resourceBuilder.build();

                // audioService is still null this early, since binding starts in onStart, so
                // refreshAdapter only sets up the list and auto-play waits for onServiceConnected.
                refreshAdapter();
            }
        } else {
            // The playlist manager is busy; the receiver refreshes the adapter when it's done.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the saved values restored
                // above are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast38402_track_types,
                        R.array.Podcast38402_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner again for an expansion already running.
            if (Podcast38402_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Cancelling the progress dialog stops the running lookup; the
     * track-info dialog's layout is kept in trackInfoView, and its OK and cancel both clear
     * showingTrackInfo so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; the progress dialog is then removed so
                        // it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                View scrollView = li.inflate(R.layout.audio_track_info, null);
                trackInfoView = scrollView;
                Dialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(scrollView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                dialog = trackInfoDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Managed dialog ids; DIALOG_GETTING_TRACK_INFO is public while the others are
     * package-private.
     */
    public final static int DIALOG_GETTING_TRACK_INFO = 3;
    final static int DIALOG_TRACK_INFO = 2;
    /**
     * Context-menu group for the track-info action, distinct from the action groups 1 to 4 and 11
     * to 19.
     */
    final static int OPEN_PLAYLIST_TRACK_MENU_GROUP = 6;
    /**
     * 86,400,000 ms, one day, which fits in an int.
     */
    final static int DAY_MILLIS = 1000 * 60 * 60 * 24;
    /**
     * Distinct from the permission request codes 1 to 3 so the two kinds of result cannot be
     * confused.
     */
    final static int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Inflates the list menu, removes share unless shareMenuShown is set, keeps refresh only when
     * needRefreshAction is set, and applies a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies the spinner deferred by startRefreshProgress now that refreshMenuItem
            // exists.
            if (refreshInProgress) startRefreshProgress();
        } else {
            // Nulling the reference keeps startRefreshProgress from touching a removed menu entry.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);
    }

    /**
     * Cancels a pending track-info lookup and drops references; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        // Cancel any outstanding attempt to get track info
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items change the mode without a toast and are unhandled
     * without a playlist. Go-to-current-track opens the episode screen on the service's current
     * track of this playlist, with a toast otherwise. Refresh saves list state and starts an
     * expansion. Share builds text from the service when it is prepared, else from the current
     * item, else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
        } else if (itemId == R.id.goto_current_track) {
            // Same condition onPrepareOptionsMenu uses to show this item, checked again at
            // selection time.
            boolean opened = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrackIndex != -1) {
                    Intent intent = new Intent(this, Podcast38402_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast38402_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);
                    opened = true;
                }
            }
            if (!opened) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.refresh) {
            // Scroll row and state are saved first so restoreScrollPosition can return there after
            // the expanded playlist arrives.
            savePlayerState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.preferences) {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.share) {
            Intent shareIntent = null;
            String shareText = "";

            // Now-playing text equal to the no_track string is not shared; the current item's uri
            // is appended after a space.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying;
                nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a prepared service the playlist's own current item is described instead.
                shareText = describeTrack(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
        } else {
            handled = false;
        }

        // The superclass is asked only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here captures the scroll row and player state whenever the screen leaves the
        // foreground.
        savePlayerState();

        retainingConfig = false;
    }

    /**
     * Fills the track-info dialog from the trackInfo fields, or for the progress dialog starts the
     * right lookup for trackInfoItem. Live streams fetch stream metadata unless the same url
     * failed last; assets are read through an AssetFileDescriptor; other tracks go through
     * StreamInfoTask. Each lookup ends in showTrackInfo or onTrackInfo, which fill the fields and
     * show DIALOG_TRACK_INFO.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog should be showing and its layout has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    String textString = trackInfoTitle;
                    if (textString == null || textString.length() == 0) {
                        textString = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(textString);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description sections follow the same rule:
                // heading, divider line and text are shown together when the text is non-empty and
                // set to GONE otherwise, so empty sections take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog's new text has been
                        // laid out, restoring the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null item, as after a lookup was cancelled or finished, removes the progress
            // dialog instead.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose previous fetch failed is shown at once with empty metadata
                    // instead of being fetched again.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        // A result reaches the track-info dialog through showTrackInfo.
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Listener() {

                            @Override
                            public void onResult(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Remember a stream whose status page gave nothing usable
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Shared by the asset and stream lookups: it clears the pending lookup,
                    // prefers the looked-up title over the item's, falls back to empty artist,
                    // album and year when info is null, and shows the dialog.
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            String title = info != null ? info.title : null;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // An empty or null info.title keeps the playlist's title for the
                            // dialog.
                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            // Asset uris are relative to the playlist folder: folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3"; an empty or missing folder leaves
                            // the uri as it is.
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath)) {
                                filename = assetPath + '/' + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            // A failed open clears the pending lookup and removes the progress
                            // dialog; the removal is posted rather than done inside this prepare
                            // callback.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Go-to-current-track is visible only when the service holds this same playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemGoTo = menu.findItem(R.id.goto_current_track);
        if (itemGoTo != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrackIndex != -1) {
                    visible = true;
                }
            }
            itemGoTo.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request started by setSoundWithPermission: codes 1, 2 and 3
     * set the pending track as sound type 1, 2 or 4 when the first result is granted. Pending
     * state is cleared afterwards in every case, so a refusal just drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background with an expandable playlist refreshes the ad and reloads the
     * playlist: an EXPANDED manager status starts a fresh expansion, SAVED a load with a one-day
     * maximum age, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Podcast38402_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // The expandable playlist will be refreshed after a successful expand.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // The expandable playlist will be loaded and adapter refreshed after it's loaded.
                loadPlaylist(DAY_MILLIS);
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

    /**
     * Marks that configuration state is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and status state that onCreate restores; the key strings on both
     * sides must stay identical, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a lookup in progress is saved, so its absence in onCreate means none was running.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no TrackInfoScrollY is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the audio service, starts and binds the cache service, and
     * registers the four local receivers. Each step is guarded so a second onStart before onStop
     * neither binds twice nor registers a receiver twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // The requested flag is set before bindService so a later onStart cannot begin another
        // binding while this one is pending.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;

            Intent serviceIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 2);

            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Already bound from an earlier start: only the cache file selection is repeated.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast38402_cache.dat");
        }

        // Cache broadcasts for downloads, status changes, deletions, loads, cancellations and
        // errors; all receivers go through LocalBroadcastManager, so only senders in this process
        // reach them.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheServiceReceiver receiver = new AudioCacheServiceReceiver();
            audioCacheReceiver = receiver;
            if (receiver != null) {
                localBroadcastManager.registerReceiver(receiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver receiver = new AudioServiceReceiver();
            audioServiceReceiver = receiver;
            if (receiver != null) {
                localBroadcastManager.registerReceiver(receiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver receiver = new SetRingtoneReceiver();
            ringtoneReceiver = receiver;
            if (receiver != null) {
                localBroadcastManager.registerReceiver(receiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
            playlistReceiver = receiver;
            if (receiver != null) {
                localBroadcastManager.registerReceiver(receiver, filter);
            }
        }
    }

    /**
     * Releases everything onStart acquired. The playlist is saved first for expandable playlists
     * unless the manager is busy, the cache sync is cancelled, the audio service is unbound, and
     * the adapter loses its cache before the cache is saved and unbound, so no row reads a
     * released service. Receivers are unregistered, cached views dropped and the spinner stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast38402_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when the binding is connected or only requested, then resets both flags so the
        // next onStart binds again.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // Called even when audioCacheService is null, as when it never connected.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next use look them up again.
        titleView = null;
        progressSeekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no color; the previous toolbarColor is kept.
        if (backgroundColor != -1) toolbarColor = backgroundColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int toolbarColor;

    /**
     * Receives playback broadcasts. Every broadcast is ignored unless the service holds this
     * screen's playlist; then a state change redraws the list, a position change moves the seek
     * bar and elapsed time, and an error message replaces the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.STATE");
                int playerCode = intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    int position = intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives cache broadcasts. A status change redraws the list; a deletion shows a toast only
     * for a uri in this playlist; a load of either cache file starts a new sync and redraws; an
     * error with text shows it in a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        int messageId = R.string.downloaded_file_deleted;
                        Toast.makeText(Podcast38402.this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the two file names this activity sets up in onStart and the cache
                // connection trigger a sync.
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast38402_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do when a download has been cancelled.
            } else if ("com.welmebex.Anasheed_Atfal_mp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast38402.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No dialog is shown when the ringtone has been set.
            } else if ("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED take the manager's current playlist,
     * reset its repeat mode to OFF and set its shuffle mode, hand it to the service and refresh
     * the list; LOADED also saves it and EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status = null;
            if ("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service with no playlist counts as current.
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through its static current-playlist slot,
                // not through the intent.
                Playlist newPlaylist = Podcast38402_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after the field is replaced because it compares the
                    // service's playlist with the field.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Saving right after a load stores the repeat and shuffle modes just applied.
                    savePlaylist();

                    // If the service held the previous copy, it is pointed at the new object even
                    // when syncServicePlaylist returned early.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the menu so go-to-current-track visibility follows the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The expandable playlist will be refreshed after a successful expand.
                expandPlaylist();
            } else if ("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast38402_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stops the spinner even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No need to do anything with this -- the playlist manager service does it all.
            } else if ("com.welmebex.Anasheed_Atfal_mp3.Podcast38402.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache entry of every track with the files on disk, the network state and,
     * when the service is bound, its playback state, starting queued downloads along the way. It
     * returns whether any entry changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            Playlist playlist = Podcast38402.this.playlist;
            // onStop may clear the field while this runs.
            final AudioCacheService audioCacheService = Podcast38402.this.audioCacheService;
            // Set whenever an entry's flag or status is changed, so the list is redrawn.
            boolean restartPlayer = false;

            if (playlist != null && audioCacheService != null) {
                // Read once, so every track in this run is judged against the same network state.
                boolean cacheUsable = NetworkState.canUseCache();
                boolean canDownload = NetworkState.canDownload();
                if (audioService != null) {
                    boolean isCurrentPlaylist = Podcast38402.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another playlist playing, each track is compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = Podcast38402.this.playlist.size();
                    // The loop stops early once onStop cancels the task.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = Podcast38402.this.playlist.getItem(trackIndex);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentItem);

                            if (audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // A flagged entry loses its flag when the cache cannot be used or
                                // its file is gone.
                                if (cacheItem.flagged) {
                                    if (!(cacheUsable && isCachedFilePresent(Podcast38402.this, cacheItem.fileName))) {
                                        audioCacheService.setFlagged(fromUri, false);
                                        restartPlayer = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry whose file exists gets flagged; one whose
                                    // file is missing goes back to NONE. Both count as a change.
                                    if (cacheUsable && isCachedFilePresent(Podcast38402.this, cacheItem.fileName)) {
                                        audioCacheService.setFlagged(fromUri, true);
                                    } else {
                                        // The file is gone, so the entry is no longer downloaded.
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    restartPlayer = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when the network allows downloading
                                // and the track is remote and not live.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // Start the download.
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // PLAYING or STREAMING left on a track that is not the
                                    // service's current one becomes STOPPED.
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    restartPlayer = true;
                                }
                            }

                            // The current track's status is set from the service: playing while
                            // streaming gives STREAMING, playing otherwise PLAYING, paused PAUSED;
                            // any other service state leaves it untouched through continue.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(fromUri, state);
                                restartPlayer = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is reconciled; continue skips entries
                    // that already match, so restartPlayer is set only for real changes.
                    final int trackCount = Podcast38402.this.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = Podcast38402.this.playlist.getItem(trackIndex);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.flagged) {
                                    if (cacheUsable && isCachedFilePresent(Podcast38402.this, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setFlagged(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && isCachedFilePresent(Podcast38402.this, cacheItem.fileName)) {
                                        audioCacheService.setFlagged(fromUri, true);
                                    } else {
                                        // The file is gone, so the entry is no longer downloaded.
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                restartPlayer = true;
                            }
                        }
                    }
                }
            }

            return restartPlayer;
        }

        @Override
        protected void onPostExecute(Boolean restart) {
            // A cancelled task leaves the list alone, and nothing is redrawn when no entry
            // changed.
            if (!isCancelled() && restart && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
