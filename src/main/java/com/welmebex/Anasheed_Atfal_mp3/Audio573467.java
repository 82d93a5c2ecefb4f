/*
 * Plays a fixed set of audio tracks through a bound AudioService. It shows them in a RecyclerView
 * and drives play, pause, seek, shuffle and repeat from a controls bar. The Playlist is either
 * built directly from string-array resources or, when expandable, loaded and expanded by a
 * playlist manager service that answers through local broadcasts handled by
 * PlaylistManagerReceiver. The activity's playlist field and the service's own playlist are the
 * shared state; most controls first ask isCurrentlyPlaying, which only checks that the two
 * describe the same list, before sending action intents to the service. onStart binds the service
 * and registers three receivers, and onStop undoes both. Context-menu actions set a track as
 * ringtone, notification or alarm after a permission chain, share it, manage cached downloads, or
 * open a track-info dialog that background tasks fill.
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
 * Acts as its own click listener for the control buttons and as the adapter's listener, so row
 * selection arrives in onTrackSelected and row context menus are built by
 * onCreateTrackContextMenu.
 */
public class Audio573467 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener,
		ListenerHolder.OnPlaylistChangeListener, ListenerHolder.ErrorListener {

	/**
	 * Holds -1 until onCreate replaces it with AppInfo.getAppNameId; the share paths then pass it
	 * to AppInfo.getAppName when building fallback share text.
	 */
	int primaryColor = -1;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Group ids for the track context menu: each added item carries the track index as its item
	 * id, and onContextItemSelected switches on the group id to pick the action, so the values
	 * must stay distinct from one another.
	 */
	private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
	private static final int AUDIO_NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;
	private static final int AUDIO_ALARM_CONTEXT_MENU_GROUP_ID = 3;
	private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
	private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
	private static final int CACHE_DOWNLOAD_STREAM_CONTEXT_MENU_GROUP_ID = 11;
	private static final int CACHE_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 12;
	private static final int CACHE_CANCEL_CONTEXT_MENU_GROUP_ID = 13;
	private static final int AUDIO_PLAYLIST_CONTEXT_MENU_GROUP_ID_0 = 14;
	private static final int AUDIO_PLAYLIST_CONTEXT_MENU_GROUP_ID_1 = 15;
	private static final int AUDIO_PAUSE_CONTEXT_MENU_GROUP_ID = 16;
	private static final int AUDIO_STOP_CONTEXT_MENU_GROUP_ID = 17;
	private static final int AUDIO_REWIND_CONTEXT_MENU_GROUP_ID = 18;
	private static final int CACHE_DELETE_CONTEXT_MENU_GROUP_ID = 19;
	/**
	 * The three storage request codes also select the ringtone type once permission arrives;
	 * WRITE_SETTINGS_REQUEST instead returns through onActivityResult from the system settings
	 * screen.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance; only isParentReachable reads it.
	 */
	private static AndromoActivity.ActivityChecker themeResolver = new AndromoActivity.ActivityChecker();
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService so that onStart does not bind a second time while a connection is
	 * still pending; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Taken from the binder on connection and cleared in onDestroy; it is null before the first
	 * connection, so every use checks it first.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Per-action switches that onCreateTrackContextMenu reads when adding items and that
	 * onContextItemSelected checks again before acting.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Read in onCreateOptionsMenu to keep the share item as an always-shown action or to remove
	 * it.
	 */
	private boolean showShareAction = true;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none;
	 * whichever of onServiceConnected and refreshList first sees both a playlist and a service
	 * consumes it.
	 */
	private int pendingAutoPlayTrack = -1;
	/**
	 * When set with no pending index, track 0 is played once the playlist and service are both
	 * present; onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over state for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainedForConfig;
	/**
	 * True when the track resources need the playlist manager to expand them; it decides whether
	 * onStop saves and onRestart reloads through the manager, and it survives recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Inflated by onCreateDialog for the track-info dialog and read by populateTrackInfoFields and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Cleared by the dialog's OK and cancel handlers; onPrepareDialog fills the dialog only while
	 * this is true, and onCreate uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the dialog's description; it is reset to 0 for each new dialog and saved so
	 * a recreated dialog reopens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track-info dialog; populateTrackInfoFields hides each section whose text
	 * is null or empty, and all of them are saved so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private int toolbarColor;
	/**
	 * hasChangedHtml compares against this to decide whether a live stream's metadata is fetched
	 * again; it is saved and restored, and volatile makes a write from another thread visible to
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose details are being fetched; a non-null value saved across recreation makes
	 * onCreate treat the lookup as still wanted.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Looked up lazily from the layout and then kept; the lookup is repeated only while the field
	 * is null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle, even when the view was missing; it is saved across
	 * recreation and compared with the no-track string to decide whether the title needs
	 * refreshing.
	 */
	private String statusText;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Non-null only while the options menu keeps the refresh item; when null, showRefreshAction
	 * records its request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * the spinner once the refresh item is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Request code and track index of the set-as chain in progress; -1 in both means nothing is
	 * pending, and every end of the chain resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Blink phase of the current-time label; it flips on every tick of timeBlinkTimer.
	 */
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on that thread.
	 */
	private final Handler uiHandler = new Handler();
	// Toggles the current-time label on each tick so it blinks.
	private BlinkTimer timeBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	private LocalBroadcastManager localBroadcasts;
	/**
	 * One Toast is reused by showToast, so a quick run of messages replaces the shown text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Moves the seek bar and time label to the service position, then posts itself again after
	 * 1000 ms while the service is still playing; once playback stops the chain ends until
	 * updateSeekBarState posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has no position yet, so the label falls back
				// to "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private CacheInfo cacheInfo;
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	/**
	 * Tint colours for the controls, used until applyThemeColors replaces them with colours
	 * derived from the toolbar theme or swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	/**
	 * Binding callbacks; on connection it reconciles the activity's playlist with the service's,
	 * starts any pending auto-play and refreshes the controls.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// binder.serviceReference.get() can yield null, which is why every use below checks
			// audioService first.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updateSeekBarState();
			// When the service is paused on this activity's list, the time label starts blinking
			// so the paused state shows as soon as the screen reconnects.
			if (audioService != null && isCurrentlyPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (timeBlinkTimer != null) {
					timeBlinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no tracks gets this activity's playlist outright.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setActive(false);
				} else {
					// When both lists hold the same tracks, the activity adopts the service's
					// instance so its current index and state match what is actually playing, and
					// the adapter is switched to that instance as well.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 0;
						audioService.setActive(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				// Auto-play runs here when the playlist was ready before the service connected; a
				// pending index takes priority over playing track 0.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons are refreshed here because the saved modes may now resolve against the
			// connected service.
			updateShuffleIcon(resolveShuffleMode());
			updateRepeatIcon(resolveRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * On connect, the cache service is pointed at "audio_cache.dat" and mergeAndDelete is called
	 * with this activity's cache file. On disconnect, cacheInfo is dropped.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio573467_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheInfo = null;
		}
	};

	/**
	 * Builds share text of the form "title (artist, album, year)", listing only non-empty parts.
	 * For example, with title "T", an empty artist, album "B" and year "Y" the result is "T (B,
	 * Y)"; a title with no other fields gives "T" with no brackets.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				text = title;
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else {
						if (hasYear) {
							text = text + year;
						}
					}
					text = text + ")";
				}
				// Remote tracks also get their URI after a space, so the shared text points at the
				// stream.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				// Without a title the URI alone is used; with neither, or with a null item, the
				// text stays empty.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to string, so even an empty description
		// yields a non-empty result.
		return getString(R.string.listening_to, text);
	}
	/**
	 * Records the request code and track first, because the rationale dialog and the permission
	 * callback both finish the chain later through these fields rather than through the arguments.
	 */
	private void requestStorageAndSetAs(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// If storage write permission is missing, the system may want a rationale shown first;
		// otherwise permission is asked for directly.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is read here because the dialog answers after
								// this method has returned.
								ActivityCompat.requestPermissions(Audio573467.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// The answer arrives in onRequestPermissionsResult under the same request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// When permission is already granted the ringtone type is chosen from the request code
			// right away; an unknown code starts nothing but still clears the pending state.
			switch (requestCode) {
				case RINGTONE_PERMISSION_REQUEST:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
	 * through; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent plIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.action.LOAD", null, this, Audio573467_PlaylistManager.class);
		plIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Audio573467_playlist.json");
		plIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(plIntent);
	}
	/**
	 * Forgets the running lookup and its item; showTrackInfo calls this before showing the result.
	 */
	void trackInfoTrackTaskClear() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}
	/**
	 * New dialogs open scrolled to the top; a restored offset applies only when the dialog is
	 * rebuilt after recreation.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
	/**
	 * Receives a finished lookup: item supplies the title and description, and info, when present,
	 * adds the live stream's status lines.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clearing the task first makes any further delivery from the same task ignored.
		trackInfoTrackTaskClear();
		if (uiHandler != null) {
			// All dialog and field changes are posted to the main-thread handler, so they happen
			// there whatever thread delivered the result.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// The empty marker is compared by reference, so only the shared
					// ShoutcastInfo.empty() instance counts as having no metadata.
					if (info != null && info != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");
						StringBuilder builder = new StringBuilder();
						// A non-empty song title is appended to the track title after a blank
						// line.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String metadataOnline = "";
						// Any non-zero streamStatus is shown as online.
						if (info.streamStatus != 0) {
							metadataOnline = getString(R.string.metadata_status_online);
						} else {
							metadataOnline = getString(R.string.metadata_status_offline);
						}
						builder.append(metadataOnline).append(separator);
						String metadataCurrentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						builder.append(metadataCurrentListeners).append(separator);
						String metadataPeakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						builder.append(metadataPeakListeners).append(separator);
						String metadataMaxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						builder.append(metadataMaxListeners).append(separator);
						String metadataBitrate = getString(R.string.metadata_bitrate, info.bitrate);
						builder.append(metadataBitrate);
						shoutcast = builder.toString();
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared so that populateTrackInfoFields hides
					// those sections for these lookups.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					prepareTrackInfoDialog();
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasChangedHtml(item.uri);
				}
			});
		}
	}
	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, repaints the
	 * icon, stores the mode under "PLAYLIST_MODE" (which resolveShuffleMode reads first), and
	 * shows msg if it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Only SHUFFLE changes the order; switching back to SEQUENTIAL just records the mode.
			switch (mode) {
				case SHUFFLE:
					playlist.shuffle();
					break;
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			switch (mode) {
				case SHUFFLE:
					if (playlist != null) {
						// The service playlist is reshuffled only when its order differs from the
						// local one; when there is no local playlist it is always shuffled.
						if (!audioServicePlaylist.hasSameOrder(playlist)) {
							audioServicePlaylist.shuffle();
						}
					} else {
						audioServicePlaylist.shuffle();
					}
					break;
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent colour; any other mode
	 * resets the drawable and uses the quieter icon colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with the
	 * accent colour, while OFF and any other value use the icon colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Pushes the mode to the service and to the playlist, repaints the icon and stores it under
	 * "REPEAT_MODE"; the options-menu paths pass a null msg, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	/**
	 * The same click listener serves both buttons and tells them apart by its which argument;
	 * dismissal goes to cancelListener.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	/**
	 * Playing counts only while the service holds this activity's list, so another list's playback
	 * shows the play button; exactly one of the two buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isCurrentlyPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Needs a bound cache service to map the name to a path; without one, or for a null or empty
	 * name, the result is false.
	 */
	private boolean cachedFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}
	/**
	 * Returns true for any non-null value that differs from lastBadHtml, so while lastBadHtml is
	 * null every non-null URI counts as changed.
	 */
	private boolean hasChangedHtml(String html) {
		boolean changed = false;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				changed = true;
			}
		}
		return changed;
	}
	/**
	 * Stores the pending request, then asks whether to open the system write-settings screen; its
	 * result comes back through onActivityResult with WRITE_SETTINGS_REQUEST.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// The settings screen is opened for this application's package only.
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.welmebex.Anasheed_Atfal_mp3"));
						Audio573467.this.startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	/**
	 * Hands a freshly loaded playlist to the service. When the service holds a different instance
	 * of the same list, the loaded copy first takes over the service's current position; when the
	 * service holds an unrelated list, the method returns without touching the service.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.checkConsistency();
				if (!audioPlaylist.isSameAs(playlist)) {
					if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item; otherwise that item is looked up in the loaded list by
					// identity and then by URI.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = loadedPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found, -1, fails isValidIndex, so the loaded list
					// keeps its own current index.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever the service has a playlist, so
				// saved state matches reality.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 0;
		}
	}
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	/**
	 * A swatchColor of -1 means there is no swatch yet, so the accent is taken from the toolbar
	 * theme's text colour; icons then use the theme's secondary text colour derived from that
	 * accent. If the toolbar theme id is 0 and no swatch is given, accentColor keeps its previous
	 * value.
	 */
	private void applyThemeColors(int swatchColor) {
		int appColor = swatchColor;
		if (appColor == -1) {
			int toolbarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
				appColor = ThemeUtils.getTextColor(toolbarContext);
				accentColor = appColor;
			}
		} else {
			accentColor = appColor;
		}
		// Without a toolbar theme, icons fall back to the accent colour itself.
		iconColor = accentColor;
		int toolbarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			iconColor = ThemeUtils.getSecondaryTextColor(toolbarContext, accentColor);
		}
		ImageView vp = (ImageView)findViewById(R.id.play);
		if (vp != null) {
			vp.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		vp = (ImageView)findViewById(R.id.pause);
		if (vp != null) {
			vp.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView ct = (TextView)findViewById(R.id.track_title);
		if (ct != null) {
			ct.setTextColor(accentColor);
		}
		ct = (TextView)findViewById(R.id.time_current);
		if (ct != null) {
			ct.setTextColor(accentColor);
		}
		vp = (ImageView)findViewById(R.id.prev);
		if (vp != null) {
			vp.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		vp = (ImageView)findViewById(R.id.next);
		if (vp != null) {
			vp.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		vp = (ImageView)findViewById(R.id.indicator_shuffle);
		if (vp != null) {
			vp.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tt = (TextView)findViewById(R.id.time_total);
		if (tt != null) {
			tt.setTextColor(accentColor);
		}
	}
	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
	 * not a live stream, and, for the ringtone type, that the device has phone hardware; only then
	 * does it start SetRingtoneService with the item, folder and type.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String toastText = getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType));
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent plIntent = new Intent(this, SetRingtoneService.class);
							plIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.AUDIO_ITEM", item);
							plIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							plIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(plIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String toastText = getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	/**
	 * Moves the playlist cursor, then hands the whole playlist to the service and starts its play
	 * action with the index. Nothing is sent when the adapter has no item at that index or the
	 * service is not yet connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is taken from the adapter, so the index refers to the rows as displayed.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setActive(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updateSeekBarState rewrite the title for the
			// new track.
			trackTitleView = null;
			// The play intent also serves to bind when no connection exists; onServiceConnected
			// then refreshes the controls.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBarState();
			}
		}
	}
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	/**
	 * Returns "audio_event"; the call sites discard the value.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String getSetAsLabel(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}
	/**
	 * statusText is updated even when the view cannot be found, so the title survives until a view
	 * exists or the activity is recreated.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	/**
	 * Publishes an empty playlist, carrying the key and the current modes, to the manager, then
	 * asks the manager to expand the track resources into it and save the result; the spinner
	 * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent plIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573467_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio573467/playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.activityClassName = getClass().getName();
		Playlist loadedPlaylist = builder.build();
		// The manager receives the playlist through a static setter, so this call must come before
		// startService.
		Audio573467_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
		plIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573467_track_files);
		plIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573467_track_titles);
		plIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573467_track_descriptions);
		plIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573467_track_types);
		plIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Audio573467_playlist.json");
		plIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(plIntent);
		showRefreshAction();
	}
	/**
	 * Creates the adapter the first time and otherwise swaps its playlist, restores the saved
	 * scroll position, and then settles any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573467));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean matches = playlist.isSamePlaylist(audioPlaylist);
				// Auto-play starts only when the service is stopped, or paused on a different
				// list. For example, with a pending track 3 while the service is paused on this
				// same list, nothing plays, but the pending value is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean matches = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	/**
	 * Named preferences for the player modes, separate from the per-activity preferences that hold
	 * the list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.welmebex.Anasheed_Atfal_mp3.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Because loadSavedRepeatMode supplies OFF as its default whenever preferences exist, the
	 * playlist and service fallbacks only apply when no preferences object is returned.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		return mode;
	}
	/**
	 * Same as the repeat mode, with SEQUENTIAL as the default and the "PLAYLIST_MODE" key.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		return mode;
	}
	/**
	 * Scrolls to the index that saveListPosition stored, or to 0 when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * state and current track when a playlist exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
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
	 * True whenever the service's playlist matches this activity's, whatever the playback state;
	 * this is what gates the controls and broadcasts.
	 */
	private boolean isCurrentlyPlaying() {
		boolean retval = false;
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(audioPlaylist)) {
				retval = true;
			}
		}
		return retval;
	}
	/**
	 * Before API 23 writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	/**
	 * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhoneHardware() {
		boolean phone = false;
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			phone = true;
		}
		return phone;
	}
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	/**
	 * If the menu is not built yet, the request is stored in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	/**
	 * Also clears any deferred request, so a later menu build does not start the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Looks up the seek bar on every call. If the service holds this list, the bar is enabled and
	 * synced with position, duration and title; otherwise the whole bar resets to the no-track
	 * state.
	 */
	private void updateSeekBarState() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentlyPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when the view was dropped, or when nothing or
					// only the no-track text is shown, so a newer title from a broadcast is not
					// replaced.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String label = audioService.getNowPlayingText();
						setTrackTitle(label);
					}
					int position = audioService.getPosition();
					String currentTime = "0:00";
					// For example, a position of -1 gives progress 0 and "0:00"; a duration of -1
					// likewise shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = TimeFormat.format(duration);
					}
					setTotalTimeText(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service holds this list; programmatic
				// setProgress calls arrive with fromUser false.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentlyPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * The playlist is handed over through the static setter before the save request, so the
	 * manager writes this exact instance.
	 */
	private void savePlaylist() {
		Intent plIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.action.SAVE", null, this, Audio573467_PlaylistManager.class);
		plIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.FILENAME", "Audio573467_playlist.json");
		Audio573467_PlaylistManager.setLoadedPlaylist(playlist);
		startService(plIntent);
	}
	/**
	 * Does nothing until the time view is known; otherwise it stops the timer and leaves the label
	 * visible, so it never stays hidden mid-blink.
	 */
	private void stopTimeBlink() {
		if (timeBlinkTimer != null) {
			if (currentTimeView != null) {
				timeBlinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Builds the menu only for a valid index; each item carries the index as its id. The
	 * track-info item appears only for a non-null item, and the ringtone item also needs phone
	 * hardware.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		String title;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				title = item.title;
				menu.setHeaderTitle(title);
				menu.add(TRACK_INFO_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneHardware()) {
				menu.add(RINGTONE_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(AUDIO_NOTIFICATION_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(AUDIO_ALARM_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio573467_activity_title);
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
	/**
	 * The result comes from the shared themeResolver checking "material".
	 */
	@Override
	protected boolean isParentReachable() {
		boolean reachable = themeResolver.isReachable(this, "material");
		return reachable;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * After the settings screen, the chain resumes only if writing settings is now allowed and a
	 * request is still pending; otherwise the pending state is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSetAs(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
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
	 * Play starts the playlist's current index, or 0 with no playlist. Prev and next go to the
	 * service when it holds this list, and otherwise only move the local cursor and redraw.
	 * Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", index);
					intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// isCurrentlyPlaying is true only with a non-null service, so audioService can be
				// dereferenced here.
				if (isCurrentlyPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentlyPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = resolveShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = resolveRepeatMode();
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
				}
			}
		}
	}
	/**
	 * The item id carries the track index; an id of -1 means the item is not one of the track
	 * entries and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case SHARE_CONTEXT_MENU_GROUP_ID:
				if (shareAllowed) {
					String shareText = "";
					Intent i = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							shareText = describeTrack(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, primaryColor));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
					}
				}
				break;
			// Pause, stop and rewind act on the service only when the chosen row is the current
			// track of the list the service is playing.
			case AUDIO_PAUSE_CONTEXT_MENU_GROUP_ID:
				if (audioService != null && playlist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
					if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setActive(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case AUDIO_STOP_CONTEXT_MENU_GROUP_ID:
				if (audioService != null && playlist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
					if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setActive(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Rewinding the current track seeks the player to 0; for any other track only the
			// cached progress is reset, and only when the cache service is bound.
			case AUDIO_REWIND_CONTEXT_MENU_GROUP_ID:
				if (audioService != null && playlist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
					boolean cacheUpdated = false;
					if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setActive(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						cacheUpdated = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							cacheUpdated = true;
						}
					}
					if (cacheUpdated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case RINGTONE_CONTEXT_MENU_GROUP_ID:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSetAs(RINGTONE_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
					}
				}
				break;
			case AUDIO_NOTIFICATION_CONTEXT_MENU_GROUP_ID:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSetAs(NOTIFICATION_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
					}
				}
				break;
			case AUDIO_ALARM_CONTEXT_MENU_GROUP_ID:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSetAs(ALARM_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
					}
				}
				break;
			case AUDIO_PLAYLIST_CONTEXT_MENU_GROUP_ID_0:
			case AUDIO_PLAYLIST_CONTEXT_MENU_GROUP_ID_1:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Downloads the track and attaches a pending play intent that is fired once the
			// download completes; it goes straight to the bound cache service or, if none is
			// bound, through a DOWNLOAD intent.
			case CACHE_DOWNLOAD_STREAM_CONTEXT_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio573467_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.TITLE", title);
						}
						Intent loadIntent = Audio573467_PlaylistManager.createLoadIntent(this, "Audio573467_playlist.json");
						// Separate IdGenerator values give the load and play PendingIntents
						// different request codes, so one does not match and replace the other.
						playIntent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY", true);
								intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same download path without auto-play.
			case CACHE_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.download(audioItem.uri, false);
						}
					}
				}
				break;
			case CACHE_DELETE_CONTEXT_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case CACHE_CANCEL_CONTEXT_MENU_GROUP_ID:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// showDialog calls onPrepareDialog, which starts the actual lookup for
			// gettingTrackInfoItem.
			case TRACK_INFO_CONTEXT_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	/**
	 * Inflates the controls and wires the buttons, sets up the list, restores dialog and title
	 * state, reads the auto-play extra, and then obtains the playlist; the theme colours are
	 * applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showTrackInfo = false;
		super.onCreate(savedInstanceState);
		localBroadcasts = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio573467_activity_title);
		// The controls bar is inflated from a ViewStub; with NO_ID as the inflated id the view
		// keeps the id set in its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio573467.this);
		recyclerView.setLayoutManager(layoutManager);
		// Filled only on first creation, since the field starts at -1.
		if (primaryColor == -1) {
			primaryColor = AppInfo.getAppNameId(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Only a new start auto-plays; a recreated screen leaves the playing track alone.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is requested from it and any other is
		// built synchronously from the resource arrays; when the manager is busy, its broadcasts
		// will deliver the playlist.
		if (!Audio573467_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio573467_track_types, R.array.Audio573467_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Saved playlists up to 86,400,000 ms (24 hours) old are accepted; a track-info
				// dialog being shown or requested makes the limit 0.
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || showTrackInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio573467/playlist_0";
				builder = builder.fromResources(this, R.array.Audio573467_track_files, R.array.Audio573467_track_titles, R.array.Audio573467_track_descriptions, R.array.Audio573467_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = resolveShuffleMode();
				builder.repeatMode = resolveRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// On a fresh start the expandable flag is computed here too, because no saved state
			// supplies it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio573467_track_types, R.array.Audio573467_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the spinner immediately.
			if (Audio573467_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to use the toolbar theme until onToolbarSwatchReady supplies a
		// swatch.
		applyThemeColors(-1);
	}
	/**
	 * The track-info dialog keeps trackInfoView so later calls can refill it. Cancelling the
	 * progress dialog cancels the running lookup and removes the dialog, so the next showDialog
	 * builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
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
						});
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * The share item is forced to show as an action or removed, depending on showShareAction. The
	 * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
	 * menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}
	/**
	 * Cancels any running lookup and drops the service reference; unbinding has already happened
	 * in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Repeat items act only when a playlist exists; shuffle items change the mode but leave
	 * handled false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}
			// Prefers the service's now-playing text, plus the URI for remote items, while the
			// service is prepared; otherwise it describes the playlist's current item, and as a
			// last resort names the app.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, primaryColor));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(i);
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved before expanding, so the refreshList that follows the
			// expansion can scroll back to it.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	/**
	 * The position is saved on every pause, so restoreListPosition always has a recent value.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainedForConfig = false;
	}
	/**
	 * Fills the dialog's sections from the stored texts; each section's heading, divider and text
	 * are shown together or hidden together according to whether the text is non-empty.
	 */
	void populateTrackInfoFields() {
		if (trackInfoView != null) {
			TextView t;
			View heading;
			View line;
			t = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (t != null) {
				String title;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title = trackInfoTitle;
				} else {
					title = getString(R.string.track_has_no_title);
				}
				t.setText(title);
			}
			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			t = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (t != null) {
					t.setText(trackInfoArtist);
					t.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (t != null) {
					t.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			t = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (t != null) {
					t.setText(trackInfoAlbum);
					t.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (t != null) {
					t.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			t = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (t != null) {
					t.setText(trackInfoYear);
					t.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (t != null) {
					t.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (t != null) {
					t.setText(trackInfoShoutcast);
					t.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (t != null) {
					t.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			t = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (t != null) {
					t.setText(trackInfoDescription);
					t.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new text is laid out; scrolling
					// right away would clamp to the old content height.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (t != null) {
					t.setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * Runs on every showDialog. For the track-info dialog it refills the fields; for the progress
	 * dialog it starts a lookup suited to the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView t;
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					populateTrackInfoFields();
				}
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem audioItem = gettingTrackInfoItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A live stream is queried only when its URI differs from lastBadHtml;
						// otherwise the fallback runnable is posted to the handler.
						if (hasChangedHtml(audioItem.uri)) {
							gettingTrackInfoItem = audioItem;
							MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio573467_MetadataListener(this, audioItem));
							trackInfoTask = metadataTask;
							metadataTask.execute(audioItem.uri);
						} else if (uiHandler != null) {
							uiHandler.post(new Audio573467_FallbackTrackInfoRunnable(this, audioItem));
						}
					} else {
						gettingTrackInfoItem = audioItem;
						TrackInfoCallback infoListener = new Audio573467_TrackInfoLoadedCallback(this, audioItem);
						// Asset paths are joined with the playlist folder, so folder "a" and URI
						// "b.mp3" give "a/b.mp3", while a null or empty folder leaves "b.mp3".
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(infoListener);
							trackInfoTask = assetTask;
							try {
								String trackUrl = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackUrl : trackUrl;
								assetTask.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Audio573467_UnableToLoadTrackInfoRunnable(this));
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(infoListener);
							trackInfoTask = streamTask;
							streamTask.execute(audioItem.uri);
						}
					}
				} else {
					// With no item to look up, the same failure runnable is posted.
					if (uiHandler != null) {
						uiHandler.post(new Audio573467_UnableToLoadTrackInfoRunnable(this));
					}
				}
				break;
			}
		}
	}
	/**
	 * Checks the submenu entries that match the resolved shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		Playlist.ShuffleMode shuffleMode;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				shuffleMode = resolveShuffleMode();
				int menuItemId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				}
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * A grant resumes the chain with the stored track index; a denial, or a code that is not one
	 * of the three, just clears the pending state.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * For expandable playlists the manager's status decides what happens: EXPANDED expands again,
	 * SAVED reloads with a 24-hour age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio573467_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (playlistStatus == PlaylistStatus.SAVED) {
					long maxAgeMillis = 86400000L;
					loadPlaylist(maxAgeMillis);
				}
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
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Saves the track-info fields and flags so onCreate can restore them; the scroll offset is
	 * read from the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Binds with the START action unless a bind is already bound or pending, registers each
	 * receiver only when it is not registered yet, and resets the controls until the connection
	 * arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent intent = new Intent("com.welmebex.Anasheed_Atfal_mp3.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
		}
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcasts.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcasts.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcasts.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Before the service connects, this shows the no-track state, because isCurrentlyPlaying
		// is still false.
		updateSeekBarState();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds and clears both flags so the next onStart binds again, and unregisters
	 * the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio573467_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioReceiver != null) {
			localBroadcasts.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcasts.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcasts.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so that lookups after restart find the current layout.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the controls background unchanged.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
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
	 * Mirrors the service's broadcasts in the controls; every broadcast, including errors, is
	 * ignored unless the service holds this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentlyPlaying()) {
				return;
			}
			if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.STATE");
				intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; a missing name throws
				// NullPointerException and an unknown one throws IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is blanked on stop only when it shows something other than the
						// no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBarState();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinkTimer != null) {
							timeBlinkTimer.start();
						}
						break;
					// The pause button is shown while preparing, and progress is reset for the new
					// track.
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}
				// Rows are redrawn after every state change so the row marks follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.welmebex.Anasheed_Atfal_mp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String s = TimeFormat.format(position);
					setCurrentTimeText(s);
				}
			} else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track label; while the service is stopped, new text
				// blanks the title instead, unless the title already shows that label.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.welmebex.Anasheed_Atfal_mp3.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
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
	 * LOADED and EXPANDED adopt the manager's playlist with the current modes, sync it into the
	 * service and redraw; NOT_LOADED falls back to an expansion; an ERROR with ERROR_EXPANDING
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Works out whether the service held this list or none at all, before playlist is
			// replaced, so the comparison uses the old list.
			boolean audioServiceWasPlaying = false;
			if ("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist != null) {
						if (audioPlaylist.isSamePlaylist(playlist)) {
							audioServiceWasPlaying = true;
						}
					} else {
						audioServiceWasPlaying = true;
					}
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loadedPlaylist = Audio573467_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());
					// After a load the result is saved back at once; the expansion path relies on
					// the manager's own save-after-expanding.
					savePlaylist();
					// The service only adopts the new instance when it was on this list or had
					// none.
					if (audioServiceWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateSeekBarState();
					if (audioService != null && isCurrentlyPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (timeBlinkTimer != null) {
							timeBlinkTimer.start();
						}
					}
				}
			} else if ("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist != null) {
						if (audioPlaylist.isSamePlaylist(playlist)) {
							audioServiceWasPlaying = true;
						}
					} else {
						audioServiceWasPlaying = true;
					}
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loadedPlaylist = Audio573467_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());
					if (audioServiceWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.welmebex.Anasheed_Atfal_mp3.Audio573467.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.welmebex.Anasheed_Atfal_mp3.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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
	 * Reconciles each track's cache entry with its file on disk and with the service's playback,
	 * working in the background, and reports whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio573467 activity;
		@Override
		protected void onCancelled() {
		}
		@Override
		protected Object doInBackground(Object[] params) {
			boolean cacheListUpdated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheAllowed = NetworkState.canUseCache();
				boolean downloadAllowed = NetworkState.canDownload();
				if (activity.audioService != null) {
					boolean audioServiceMatchesPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, comparisons are made against an empty
					// item rather than that list's track.
					AudioItem serviceCurrentItem = audioServiceMatchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean matchesServiceCurrentItem = item.isSameItem(serviceCurrentItem);
							if (activity.audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A flagged entry loses its flag when caching is not allowed or
								// its file is gone; an unflagged DOWNLOADED entry is flagged if
								// its file exists and otherwise reset to NONE.
								if (cacheItem.flagged) {
									if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setFlagged(url, false);
										cacheListUpdated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
											activity.audioCacheService.setFlagged(url, true);
										} else {
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										cacheListUpdated = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded only while downloading is allowed,
								// and only for cacheable tracks that are not live streams; PLAYING
								// or STREAMING entries that are not the service's current item
								// become STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!audioServiceMatchesPlaylist || !matchesServiceCurrentItem) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										cacheListUpdated = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED whether
							// or not it already had a cache entry.
							if (audioServiceMatchesPlaylist && matchesServiceCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									cacheListUpdated = true;
								} else {
									if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
										cacheListUpdated = true;
									}
								}
							}
						}
					}
				} else {
					// With no service connected, only the flag and file checks are made.
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.flagged) {
									if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlagged(url, false);
									cacheListUpdated = true;
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlagged(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									cacheListUpdated = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
				}
			}
			return cacheListUpdated;
		}
		/**
		 * Redraws the list only when the run changed something and was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean cacheListUpdated = (Boolean)result;
			if (!isCancelled()) {
				if (cacheListUpdated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
