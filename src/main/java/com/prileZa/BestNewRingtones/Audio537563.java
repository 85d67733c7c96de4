/*
 * Shows a list of audio tracks, controls a bound AudioService for playback, and lets the user set
 * a track as the ringtone, notification or alarm sound. onCreate either builds the playlist at
 * once from resource arrays or asks Audio537563_PlaylistManager to load or expand it. The manager
 * answers with local broadcasts, which PlaylistManagerReceiver turns into a new playlist and hands
 * on to the service. onStart binds the audio and cache services and registers the receivers, and
 * onStop undoes each of these. The connection callbacks reconcile the activity's playlist with the
 * service's, and CacheSyncTask brings cache entries in line with files on disk and with playback.
 * The pendingPermission fields carry a chosen track through the write-settings screen, then the
 * storage permission request, then SetRingtoneService.
 */
package com.prileZa.BestNewRingtones;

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
import android.text.format.DateUtils;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
* The Audio537563 activity.
*/
public class Audio537563 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

	/**
	 * Background pass over the playlist that brings each cache entry in line with the file on disk
	 * and with what the audio service is doing. doInBackground returns whether any entry was
	 * changed, and onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Must be assigned before execute(): doInBackground and onPostExecute dereference it with
		 * no null check. The connection callback sets it right after constructing the task.
		 */
		Audio537563 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean produced by doInBackground. The isCancelled test keeps a task cancelled
			// by onStop from touching the list, and the recyclerView test covers a screen that has
			// no list view.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] callParams) {
			// Activity fields are read from the worker thread. With no playlist or no bound cache
			// service, the whole pass is skipped and false is returned.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Read once per pass. While disconnected, the file checks below count every cached
				// file as missing, so cached flags are cleared and DOWNLOADED entries are reset to
				// NONE.
				boolean isConnected = ConnectivityUtil.isConnected();
				boolean canDownload = ConnectivityUtil.canDownload();
				if (activity.audioService != null) {
					// True only when the service holds this same playlist. Otherwise
					// AudioItem.empty() stands in for the current item, so the matches() call
					// below always gets an argument.
					boolean currentIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = currentIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop also stops as soon as the task is cancelled, so onStop does not
					// have to wait for a long playlist to finish.
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// An item flagged cached loses the flag when its file cannot be
								// confirmed. hasCachedFile checks that the file really exists, not
								// just that the entry does.
								if (cacheItem.cached) {
									// The downloaded file must still exist
									if (!(isConnected && activity.hasCachedFile(cacheItem.path))) {
										activity.audioCacheService.setCachedFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (isConnected && activity.hasCachedFile(cacheItem.path)) {
										activity.audioCacheService.setCachedFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								// A QUEUED item is handed to the download queue only when
								// downloads are allowed right now and the item is a downloadable
								// track that is not a live stream.
								CacheItem.Status cacheItemStatus = cacheItem.status;
								if (canDownload && cacheItemStatus == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && ! item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((cacheItemStatus == CacheItem.Status.PLAYING ||
								   cacheItemStatus == CacheItem.Status.STREAMING) &&
								   (! currentIsPlaying || ! isCurrentItem)) {
									// An item still marked PLAYING or STREAMING that is not the
									// current track of the service's playlist is set back to
									// STOPPED. This clears stale markers left after playback has
									// moved on.
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's status is rewritten on every pass from the live
							// service state, whether or not it already had a cache entry. A
							// stopped service leaves it as it was.
							if (currentIsPlaying && isCurrentItem) {
								// Always update the current item.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run. Playback statuses
					// are left untouched because there is no service state to compare them
					// against.
					int count = activity.playlist.size();
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (isConnected && activity.hasCachedFile(cacheItem.path)) {
										// The continue skips the changed flag when the cached file
										// is confirmed, so an unchanged item does not trigger a
										// redraw.
										continue;
									}
									activity.audioCacheService.setCachedFlag(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (isConnected && activity.hasCachedFile(cacheItem.path)) {
										activity.audioCacheService.setCachedFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean and delivered to onPostExecute on the main thread.
			return changed;
		}
	}

	/**
	 * These three values are used at once as context-menu group ids, as ActivityCompat permission
	 * request codes and as pendingPermissionType. They must stay distinct from the other group ids
	 * (4, 6 and 11 to 19) that onContextItemSelected decodes.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it before
	 * continuing to the storage permission check.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Every use is guarded by a null check
	 * because the binding may not have connected yet.
	 */
	private AudioService audioService;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder, otherwise the cast throws. The null checks that
			// follow cover a reference whose get() returns null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;
			// The playback UI is refreshed first, so the seek bar and title reflect the service
			// even before the playlists are reconciled below.
			refreshPlaybackUi();
			// If the service is paused on this playlist, the time text starts blinking again, just
			// as it does after a Paused state broadcast.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// If the service has no tracks, it takes the activity's playlist. If it holds the same
			// playlist, the activity and adapter adopt the service's instance, so the current
			// index and shuffle order are shared.
			if (playlist != null && audioService != null) {
				Playlist playlistFromService = audioService.getPlaylist();
				if (playlistFromService == null || playlistFromService.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(playlistFromService)) {
					playlist = playlistFromService;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlistFromService);
					}
				}
				// Start auto-play if specified
				if (autoPlayTrack >= 0) {
					// autoPlayTrack comes from the AutoPlayTrack intent extra. It is reset to -1
					// so the auto-play happens only once, even if the service connects again.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					// When a refresh is pending and no track was named, playback starts at the
					// first track.
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Indicators are redrawn after connecting, because getShuffleMode and getRepeatMode
			// can fall back to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference, and onStart binds
			// again only when neither serviceBound nor serviceBinding is set.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Same binder convention as the audio service. Once this is assigned, context-menu
			// actions can call the cache service directly instead of sending start intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheServiceBound = true;
			// The shared cache file is selected first, and then mergeAndDelete is given this
			// screen's own cache file name. This order matters because the merge runs after the
			// current file has been set.
			audioCacheService.setCurrentFile("audio_cache.dat");
			// Merge files from main service
			audioCacheService.mergeAndDelete("Audio537563_cache.dat");
			// A fresh task on each connection, because an AsyncTask can be executed only once.
			// onStop cancels it and drops the reference.
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio537563.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheControl is cleared but audioCacheService is not, so later calls still reach the
			// last bound instance.
			cacheServiceBound = false;
			cacheControl = null;
		}
	};

	private boolean cacheServiceBound;
	private AudioCacheControl cacheControl;
	private CacheSyncTask syncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Reused by showToast, so quickly toggling shuffle or repeat replaces the visible text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Preference keys under the file returned by getPrefs. Values are enum names that are parsed
	 * back with valueOf.
	 */
	private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private int toolbarColor;
	int accentColorIndex = -1;
	private String statusText;
	/**
	 * Static, so one resolver is shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
	/**
	 * -1 means nothing is pending. These hold the menu group (1 to 3) and the playlist position
	 * while the write-settings and storage permission steps finish asynchronously.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private StreamType streamType = StreamType.STREAM;

	/**
	 * Initial icon tints. applyThemeColors replaces both of them from onCreate and again when the
	 * toolbar swatch arrives.
	 */
	private int normalIconColor = -536870913;
	private int activeIconColor = -536870913;

	/**
	 * serviceBinding is true between a bindService call and its connection. onStart checks both
	 * flags so it never binds twice, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and whether the
	 * share action stays in the options menu.
	 */
	private boolean allowSetRingtone = true;
	private boolean allowSetNotification = true;
	private boolean allowSetAlarm = true;
	private boolean allowShare = true;
	private boolean allowShareMenu = true;

	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is saved in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog, so rotation keeps the reading position.
	 */
	int trackInfoScrollY;
	// Persisted track info
	String trackInfoTitle;
	/**
	 * The track-info strings are filled by setTrackInfoFields and read by onPrepareDialog. They go
	 * into the saved state so a recreated dialog shows the same text.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set before showDialog(3) and read by onPrepareDialog to start the loader. It is saved as a
	 * Parcelable, so onCreate can tell that a lookup was interrupted.
	 */
	AudioItem pendingContextItem; // item for which we're getting info
	TrackInfoTask loaderTask;
	/**
	 * Holds the response string from the last failed stream lookup. isNewMetadataUrl compares each
	 * item uri against it so the same failing lookup is not repeated.
	 */
	volatile String lastBadUrl;
	private boolean blinkState = false;
	/**
	 * Created during construction, so posted runnables run on the activity's main-thread looper.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index to play as soon as both the service and the playlist are available. -1 means
	 * none.
	 */
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	private boolean paused;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh progress view was asked for before the options menu existed.
	 * onCreateOptionsMenu then applies it.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh action stays in the options menu. It is only true for playlists that can
	 * be expanded.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private static boolean enabledByDefault = true;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time text between visible and invisible. stopBlink stops the
			// timer and leaves the text visible.
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is first given this activity's playlist, so pressing play always
					// switches it to this screen's tracks. The current index is used, or 0 when
					// there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					svc.putExtra("com.prileZa.BestNewRingtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					svc.putExtra("com.prileZa.BestNewRingtones.extra.PLAYER_TYPE", 0);

					startService(svc);
					// Both return values are discarded here.
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// NOTE if they aren't playing the current playlist, prev is always manual
				if (isPlayingCurrentPlaylist()) {
					// When the service is on this playlist, it performs the step itself, so
					// shuffle and repeat rules apply.
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					// Otherwise only the local cursor moves and the list is redrawn to show the
					// new current row. Nothing starts playing.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// NOTE if they aren't playing the current playlist, next is always manual
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between two states. setShuffleMode also reorders the playlists
				// and stores the choice.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					 getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					 getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles through three states, OFF then ONE_TRACK then ALL_TRACKS then OFF,
				// with a toast naming each new state.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						 getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						 getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
						 getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setContentView is handled by the superclass through the overridden setContentView(), so
		// the views below exist once super.onCreate returns.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio537563_activity_title);

		// The player controls are inflated into the stub. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached because updatePlayPauseButtons uses them often. The other
		// buttons only need a listener.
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
		ImageButton imgButton = (ImageButton) findViewById(R.id.prev);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}
		imgButton = (ImageButton) findViewById(R.id.next);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}
		imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}
		imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}

		// The list view is dereferenced with no null check here and in several handlers, so the
		// layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Computed only once per instance. It is later passed to AppLabel.getName for the fallback
		// share text.
		if (accentColorIndex == -1) {
			accentColorIndex = AppLabel.getIndex(this);
		}

		boolean trackInfoPending = false;

		// These keys mirror onSaveInstanceState exactly. A pending track-info item marks a lookup
		// that was cut off by recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingContextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingContextItem != null) {
				trackInfoPending = true;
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
				// The saved status text is shown again at once, before any service has connected.
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Absent extra gives -1, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;

		// When the manager is already loading or expanding, no second request is made and its
		// broadcast result is awaited. Flags are only recomputed on a fresh start, because
		// restored ones are already correct.
		if (Audio537563_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio537563_track_types,
				 R.array.Audio537563_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio537563_PlaylistManager.isExpanding(this)) {
				// The spinner is shown only while expanding. A plain load is silent.
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio537563_track_types,
			 R.array.Audio537563_track_files);
			if (playlistExpandable) {
				// Expandable playlists always get the refresh action and are loaded
				// asynchronously. The result arrives through PlaylistManagerReceiver.
				needRefreshAction = true;
				// Loads the saved playlist file with a maximum age of one day, or 0
				// ms when track info was being shown or fetched.
				startPlaylistLoad(trackInfoPending || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// Load the playlist from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Non-expandable playlists are built right away from the four parallel resource
				// arrays, so the list can show at once without the manager service.
				expander.path = "Audio537563/playlist_965576_821325_537563";
				expander = expander.loadResources(this, R.array.Audio537563_track_files, R.array.Audio537563_track_titles, R.array.Audio537563_track_descriptions, R.array.Audio537563_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Shuffle and repeat modes come from preferences, so the new playlist keeps the
				// user's last choice.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				this.playlist = expander.build();
				refreshAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to derive icon colors from the toolbar theme, because the
		// swatch colors are not known yet.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track-info dialog and id 3 is the progress dialog shown while the info
		// loads. onPrepareDialog fills and starts each of them.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(trackInfoView)
				 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog in either way clears the flag, so it is not saved and
						// shown again after recreation.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						// Cancelling the progress dialog cancels the loader. removeDialog makes
						// the next showDialog(3) build a new dialog.
						if (loaderTask != null) {
							loaderTask.cancel(true);
							loaderTask = null;
							pendingContextItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio537563_activity_title);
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
		// The resolver is queried with the "material" key, and the result is passed on to the
		// superclass.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu m) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, m);
		// The share action is forced into the action bar with its own icon. When sharing is
		// disabled it is removed.
		if (allowShareMenu) {
			MenuItem shareItem = m.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			m.removeItem(R.id.share);
		}
		// refreshMenuItem is only kept when the action exists. A progress request made before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = m.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			m.removeItem(R.id.refresh);
		}
		// The superclass overload takes the inflater and a false flag, and its result decides
		// whether the menu is shown.
		return super.onCreateOptionsMenu(inflater, m, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the loader and dropping the pending item keeps its callbacks from opening
		// dialogs during teardown. Clearing audioService makes later guarded calls skip the
		// service.
		if (loaderTask != null) {
			loaderTask.cancel(true);
			loaderTask = null;
		}
		pendingContextItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the menu items for the current shuffle and repeat modes
		MenuItem subGroupMenuItem = menu.findItem(R.id.shuffle_mode);

		// Each submenu gets the radio item for the stored mode checked. Repeat falls back to the
		// off item for any mode it does not know.
		if (subGroupMenuItem != null) {
			SubMenu subMenu = subGroupMenuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();

				int resId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
				 R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem menuItem = subMenu.findItem(resId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		subGroupMenuItem = menu.findItem(R.id.repeat_mode);

		if (subGroupMenuItem != null) {
			SubMenu subMenu = subGroupMenuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int id;

				switch (repeatMode) {
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = subMenu.findItem(id);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Items that leave handled false are passed to the superclass. The method returns false
		// only when the superclass also declines the item.
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.refresh:
				// Before expanding, the list position is saved so it can be restored once the new
				// playlist arrives.
				savePlaylistState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				// Share text is chosen in order: the service's now-playing text plus the current
				// item's uri; else the label of the playlist's current item; else a generic
				// message with the app name.
				String text = "";

				if (audioService != null && audioService.isTrackLoaded()) {
					// Add the current track to the message
					String trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a track title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					// Add the current stream
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						// Example: now-playing text "Song" and uri U give the listening_to text
						// for "Song", then a space, then U.
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					String applicationName = AppLabel.getName(Audio537563.this, accentColorIndex);
					text = getString(R.string.listening_to, applicationName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			case R.id.goto_current_track:
				// Scrolls to the current track only when the index is valid. Otherwise a toast
				// explains that there is no current track.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_on:
				// Shuffle items still pass to the superclass, because handled is set back to
				// false. Repeat items stay handled only when a playlist exists.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Saves the first visible row, the player state and the current track index to the
		// activity's own preferences, so refreshAdapter can scroll back later.
		super.onPause();

		savePlaylistState();
		paused = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		paused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		// When the user comes back, an expandable playlist is refreshed according to the manager's
		// last status. EXPANDED triggers a new expansion, and SAVED reloads the file if it is
		// under one day old.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			LoadStatus status = Audio537563_PlaylistManager.readStatus(this);
			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a click on a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id carries the list position.
		// onContextItemSelected decodes both, so these group numbers must match there.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The track-info entry is added only for an item that exists. A null item just gets a
			// generic header.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only on devices that have telephony, because setRingtoneFromItem
		// refuses ringtones otherwise.
		if (allowSetRingtone && isCellularPhone()) {
			menu.add(PERMISSION_REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (allowSetNotification) {
			menu.add(PERMISSION_REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (allowSetAlarm) {
			menu.add(PERMISSION_REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (allowShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position. INVALID_POSITION, which is -1, goes straight to the
		// superclass.
		int position = item.getItemId();

		if (position == ListView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		// The first switch covers the setting actions (groups 1 to 3) and share (group 4). The
		// second covers track info and the playback and cache actions. Groups that match neither
		// reach the superclass.
		switch (item.getGroupId()) {
			case PERMISSION_REQUEST_RINGTONE:
				if (allowSetRingtone) {
					// Where write-settings must be granted, the user is sent to that screen first.
					// Otherwise the flow goes straight to the storage permission check.
					if (canWriteSettings()) {
						checkPermissionThenSet(PERMISSION_REQUEST_RINGTONE, position);
					} else {
						requestWriteSettingsAndSet(PERMISSION_REQUEST_RINGTONE, position);
					}
					return true;
				}
				return true;
			case PERMISSION_REQUEST_NOTIFICATION:
				if (allowSetNotification) {
					if (canWriteSettings()) {
						checkPermissionThenSet(PERMISSION_REQUEST_NOTIFICATION, position);
					} else {
						requestWriteSettingsAndSet(PERMISSION_REQUEST_NOTIFICATION, position);
					}
					return true;
				}
				return true;
			case PERMISSION_REQUEST_ALARM:
				if (allowSetAlarm) {
					if (canWriteSettings()) {
						checkPermissionThenSet(PERMISSION_REQUEST_ALARM, position);
					} else {
						requestWriteSettingsAndSet(PERMISSION_REQUEST_ALARM, position);
					}
					return true;
				}
				return true;
			case 4:
				if (allowShare) {
					// Share the selected track.
					if (playlist != null) {
						// Shares the label of the chosen track, falling back to the app-name
						// message when the label is empty. Missing playlist or item only shows a
						// toast.
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildTrackLabel(audioItem);
							if (text.length() == 0) {
								String applicationName = AppLabel.getName(Audio537563.this, accentColorIndex);
								text = getString(R.string.listening_to, applicationName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				return true;
		}
		switch (item.getGroupId()) {
			case 6:
				if (playlist != null) {
					// The item is stored, and then the progress dialog opens. onPrepareDialog for
					// id 3 starts the loader for it.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingContextItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Download-and-play applies only to downloadable tracks that are not live
					// streams. Other items are consumed silently.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a new request code from IdGenerator. Without it,
						// the system could reuse an earlier PendingIntent that has the same intent
						// and code, and its extras.
						int requestId = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String currentTrackTitle = audioItem.title;
						// This intent asks the service to play this position of this playlist once
						// the download completes. Playlist id, manager prefix and title let the
						// service rebuild the context.
						Intent targetIntent = new Intent("com.prileZa.BestNewRingtones.audio.action.PLAY",
						 null, this, AudioService.class);

						targetIntent.putExtra("com.prileZa.BestNewRingtones.extra.TRACK_INDEX", position);
						targetIntent.putExtra("com.prileZa.BestNewRingtones.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							targetIntent.putExtra("com.prileZa.BestNewRingtones.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						targetIntent.putExtra("com.prileZa.BestNewRingtones.extra.PLAYLIST_MANAGER_PREFIX", Audio537563_PlaylistManager.getActionPrefix());
						if (currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
							targetIntent.putExtra("com.prileZa.BestNewRingtones.extra.TITLE", currentTrackTitle);
						}
						// Intent that reloads the playlist file
						Intent playlistLoadIntent = Audio537563_PlaylistManager.createLoadIntent(this, "Audio537563_playlist.json");
						targetIntent.putExtra("com.prileZa.BestNewRingtones.extra.PLAYLIST_LOAD_INTENT",
						 PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, targetIntent, 0);

						if (autoplayIntent != null) {
							// A bound cache service is called directly. Otherwise an explicit
							// DOWNLOAD start intent carries the same uri, autoplay flag and
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.prileZa.BestNewRingtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.prileZa.BestNewRingtones.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY", true);
								intent.putExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						return true;
					}
				}
				return true;
			case 12:
				// Queues a download without autoplay, either through the bound service or through
				// a DOWNLOAD intent whose AUTOPLAY extra is false.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							intent = new Intent("com.prileZa.BestNewRingtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.prileZa.BestNewRingtones.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				return true;
			case 13:
				// Cancel needs the bound cache service. There is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrackAt(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause is sent only when the service holds this playlist and the chosen row is
				// its current track. Retry count and auto-resume are reset first.
				if (audioService != null && playlist != null) {
					Playlist playlistFromService = audioService.getPlaylist();

					if (playlist.isSamePlaylist(playlistFromService) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				return true;
			case 17:
				if (audioService != null && playlist != null) {
					Playlist playlistFromService = audioService.getPlaylist();

					if (playlist.isSamePlaylist(playlistFromService) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				return true;
			case 18:
				// Restart works in two ways. For the playing track, the service seeks to 0 and the
				// saved progress is zeroed. For any other row, only the saved progress is zeroed,
				// which needs the cache service.
				boolean playerWasReset = false;

				if (audioService != null && playlist != null) {
					Playlist playlistFromService = audioService.getPlaylist();
					if (playlist.isSamePlaylist(playlistFromService) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String uri = playlist.getUri(position);
							audioCacheService.setProgress(uri, 0);
						}
						playerWasReset = true;
					} else if (audioCacheService != null) {
						String uri = playlist.getUri(position);

						audioCacheService.setProgress(uri, 0);
						playerWasReset = true;
					}
					if (playerWasReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				// Deletes the cached file, either directly or through a DELETE start intent to the
				// cache service.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("com.prileZa.BestNewRingtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.prileZa.BestNewRingtones.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys here must match the ones read in onCreate. The pending item is written only
		// when non-null, so the restore code can treat a null item as no lookup in progress.
		super.onSaveInstanceState(outState);

		if (pendingContextItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingContextItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Save latest ScrollView vertical scroll position (for when screen orientation changes)
		if (showingTrackInfo && trackInfoView != null) {
			// Scroll is read only while the dialog shows, and otherwise keeps the last value from
			// onCreate.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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

	@Override
	protected void onStart() {
		super.onStart();

		// Reread on each start, so a changed preference takes effect after returning to the
		// screen.
		streamType = PodcastPreferences.getStreamType(this);

		// The START action intent creates the service if needed. serviceBinding stays true until
		// the connection arrives or onStop unbinds.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.prileZa.BestNewRingtones.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.prileZa.BestNewRingtones.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen is started; onStop unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Receivers are registered with LocalBroadcastManager, so only broadcasts from inside this
		// process arrive. The null checks stop a second registration, and onStop unregisters and
		// nulls them.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prileZa.BestNewRingtones.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.prileZa.BestNewRingtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.prileZa.BestNewRingtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.prileZa.BestNewRingtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.prileZa.BestNewRingtones.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prileZa.BestNewRingtones.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.prileZa.BestNewRingtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// The UI is refreshed from whatever service reference is already held, before the new
		// connection reports in.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		// The playlist is saved first, unless the manager is already saving or expanding, in which
		// case a second save is not started. Then the sync task, bindings and receivers are
		// released in turn.
		super.onStop();

		// Save the playlist.
		if (playlistExpandable && !Audio537563_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinds a bind made, connected or not, and clears both flags so the next onStart binds
		// again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached view references are dropped so the next use looks them up again, and any refresh
		// spinner is removed.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int secondaryColor) {
		// -1 means no primary color was extracted. The controls then keep their background, but
		// the icons are still recolored from the secondary color.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);

			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(secondaryColor);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each metadata section (artist, album, year, stream stats, description) has a
				// heading, a rule and a text view. All three are shown only when the value is
				// non-empty, and are hidden together otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleText != null) {
						// An empty or null title shows the track_has_no_title text instead of a
						// blank.
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
						 trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistHLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistHLine != null) {
							artistHLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistHLine != null) {
							artistHLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumHLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumHLine != null) {
							albumHLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumHLine != null) {
							albumHLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearHLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearHLine != null) {
							yearHLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearHLine != null) {
							yearHLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastHLine != null) {
							shoutcastHLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastHLine != null) {
							shoutcastHLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionHLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionHLine != null) {
							descriptionHLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Scroll restoration is posted so it runs after the dialog is laid
							// out. A scrollTo before layout would be clamped to zero.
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
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionHLine != null) {
							descriptionHLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Copied to a final local so the callbacks below keep the item even after
				// showTrackInfo clears pendingContextItem.
				final AudioItem item = pendingContextItem;
				// Start loader task for items that support track info.
				if (item != null) {
					// Live streams are queried only when their uri differs from lastBadUrl;
					// otherwise empty metadata is shown at once.
					if (item.type.isLiveStream()) {
						// Example: if a lookup for uri U failed with response U, lastBadUrl equals
						// U and the dialog shows empty metadata at once instead of querying again.
						if (isNewMetadataUrl(item.uri)) {
							pendingContextItem = item;
							TrackInfoTask.Callback streamCallback = new TrackInfoTask.Callback() {
								@Override
								public void onTrackInfoLoaded(StreamMetadata metadata) {
									showTrackInfo(item, metadata);
								}

								@Override
								public void onTrackInfoFailed(String response, int code) {
									// Remember the bad response so it isn't requested again
									lastBadUrl = response;
									// The failed response is recorded before the empty info is
									// shown, so the next lookup of the same uri is skipped.
									showTrackInfo(item, StreamMetadata.empty());
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
							loaderTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingContextItem = item;
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfoLoaded(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onTrackInfoFailed(String response, int code) {
								showTrackInfo(item, StreamMetadata.empty());
							}
						};
						// Bundled assets are read through an AssetFileDescriptor. Everything else
						// is fetched by uri with UrlInfoTask.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							loaderTask = assetTask;
							try {
								// Example: playlist folder "tracks" and uri "a.mp3" open the asset
								// "tracks/a.mp3". With no folder, the bare uri is opened.
								String dataSource = item.uri;
								// A restore while the playlist still loads knows no folder yet.
								String filePrefix = playlist != null ? playlist.folder : null;
								if (filePrefix != null && !"".equals(filePrefix)) {
									dataSource = filePrefix + "/" + dataSource;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(dataSource)});
							} catch (IOException e) {
								// A missing asset still ends with the info dialog, with empty
								// metadata. Posting defers it until the current dialog preparation
								// has finished.
								e.printStackTrace();
								loaderTask = null;
								pendingContextItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, StreamMetadata.empty());
										}
									});
								}
							}
						} else {
							UrlInfoTask urlTask = new UrlInfoTask(callback);
							loaderTask = urlTask;
							urlTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					// With no item to load, the progress dialog removes itself on the next loop
					// pass rather than during its own preparation.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code equals the menu group, so each grant maps back to its ringtone type.
		// The stored track position is used because the callback carries none.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared on every outcome, including denial and unknown codes.
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a granted permission resumes the flow at the
		// storage check. A denial drops the pending request.
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						checkPermissionThenSet(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					this.pendingPermissionType = -1;
					this.pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only while the service is playing
		// this screen's playlist.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static String analyticsEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * A named preferences file for shuffle and repeat modes. It differs from
	 * getPreferences(MODE_PRIVATE), which savePlaylistState and refreshAdapter use for list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.prileZa.BestNewRingtones.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to SEQUENTIAL, and valueOf throws for a name that is not a
	 * constant. The playlist, service and SEQUENTIAL fallbacks are reached only if the preferences
	 * object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String enumString = prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(enumString);
		}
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
	 * Same lookup as getShuffleMode, with OFF as both the stored default and the last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String enumString = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(enumString);
		}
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

	/**
	 * The activity playlist is shuffled whenever SHUFFLE is chosen. The service's playlist is
	 * shuffled only when its order differs from the activity's, so a shared or already matching
	 * instance is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlistFromService = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlistFromService != null) {
			playlistFromService.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !playlistFromService.hasSameOrder(playlist)) {
					playlistFromService.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_SHUFFLE_MODE, mode.name());
				// commit writes synchronously, so the new mode is stored before any later read of
				// the preferences.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service, the local playlist, the indicator and the preferences all get the same mode, so
	 * they cannot disagree after the call.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imgButton != null) {
			// Get current state and the colors from it
			switch (mode) {
				// SHUFFLE keeps the current drawable with the normal tint. SEQUENTIAL and any
				// other value reset the drawable and use the active tint.
				case SHUFFLE:
					imgButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// Get current state and the colors from it
			switch (mode) {
				case OFF:
					// OFF uses the plain repeat icon with the active tint. ONE_TRACK switches to
					// the repeat-one icon, and ALL_TRACKS keeps the plain icon, both with the
					// normal tint.
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(color);
					imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on the first call and afterwards only given the new playlist, so
		// the list view keeps its adapter instance.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
			 playlist, R.layout.audio_list_row_audio537563));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by savePlaylistState, or to row 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// A requested auto-play starts only when the service is stopped, or paused on a
			// different playlist. A running session on this playlist is never interrupted, and the
			// request is dropped either way.
			if (autoPlayTrack >= 0) {
				boolean playlistIsRunning = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsRunning)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingRefresh) {
				boolean playlistIsRunning = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsRunning)) {
					playTrackAt(0);
				}
			} else {
				// Nothing is pending, so the pendingRefresh reset below is skipped.
				return;
			}
			pendingRefresh = false;
		}
	}

	private void savePlaylist() {
		// The playlist is passed through the manager's static setCurrentPlaylist before the SAVE
		// intent starts it. The intent itself carries only the file name.
		Intent savePlaylistIntent = new Intent("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.action.SAVE",
		 null, this, Audio537563_PlaylistManager.class);

		savePlaylistIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME", "Audio537563_playlist.json");
		Audio537563_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void expandPlaylist() {
		// The expander gets no resources here. The array ids travel as extras, so the manager
		// service builds the tracks itself and saves them afterwards because of
		// SAVE_AFTER_EXPANDING.
		Intent expandIntent = new Intent("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.action.EXPAND",
		 null, getApplicationContext(), Audio537563_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio537563/playlist_965576_821325_537563";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio537563_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio537563_track_files);
		expandIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio537563_track_titles);
		expandIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio537563_track_descriptions);
		expandIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio537563_track_types);

		expandIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME", "Audio537563_playlist.json");
		expandIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		showRefreshProgress();
	}

	private void startPlaylistLoad(long maxAgeMillis) {
		// The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no usable
		// file exists, which the receiver turns into an expansion. A max age of 0 asks for the
		// file regardless of age.
		Intent loadIntent = new Intent("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.action.LOAD",
		 null, this, Audio537563_PlaylistManager.class);

		loadIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME", "Audio537563_playlist.json");
		loadIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void showRefreshProgress() {
		// If the menu item does not exist yet, refreshInProgress stays true and
		// onCreateOptionsMenu shows the spinner later. Otherwise the flag is cleared because the
		// spinner is already visible.
		boolean pending = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		}
		refreshInProgress = pending;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshInProgress = false;
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 no runtime check exists, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A null telephony manager counts as a phone. Only an explicit PHONE_TYPE_NONE rules
		// ringtones out.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void requestWriteSettingsAndSet(int requestCode, int track) {
		// The request is stored before the dialog opens, because onActivityResult needs it once
		// the settings screen returns.
		this.pendingPermissionType = requestCode;
		this.pendingPermissionTrack = track;
		// Ask user whether they want to allow write settings
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// showConfirmDialog passes this listener to both buttons, so which tells OK apart
				// from Cancel.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// User confirmed they want to give write settings permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings page for this app instead of
						// the general list.
						intent.setData(Uri.parse("package:com.prileZa.BestNewRingtones"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					default:
						// User cancelled
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// User cancelled
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid position, not a live stream,
	 * and ringtones only on phones. Each failure shows its own toast, and success hands the work
	 * to SetRingtoneService.
	 */
	private void setRingtoneFromItem(int menuItemPosition, int type) {
		// Check if the storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(menuItemPosition)) {
					audioItem = playlist.getItem(menuItemPosition);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Live streams can't be set
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
						 Toast.LENGTH_LONG).show();
					} else {
						if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Use the SetRingtoneService intent service to set the item as the ringtone.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);

							// The item, the playlist folder and the type are all passed, because
							// the service must locate the file and knows nothing about this
							// screen.
							serviceIntent.putExtra("com.prileZa.BestNewRingtones.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.prileZa.BestNewRingtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.prileZa.BestNewRingtones.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Cannot set ringtone if the storage is not mounted.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
			 Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The type and track are stored first because the rationale dialog and the permission callback
	 * both read them. The type doubles as the request code.
	 */
	private void checkPermissionThenSet(int type, int track) {
		this.pendingPermissionType = type;
		this.pendingPermissionTrack = track;
		// Check the permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// When the system suggests a rationale, a confirm dialog runs first. Its OK button
			// issues the permission request with the stored type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Ask user whether they want to allow writing to external storage
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// User confirmed they want to give the storage permission
								ActivityCompat.requestPermissions(Audio537563.this,
								 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								 pendingPermissionType);
								break;
							default:
								// User cancelled
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// User cancelled
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// The permission is already granted. Set the ringtone (or notification,
			// or alarm) without any further user interaction.
			switch (type) {
				case PERMISSION_REQUEST_RINGTONE:
					setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingPermissionType = -1;
			this.pendingPermissionTrack = -1;
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name for error toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so onSaveInstanceState and the
		// no_track checks still see the latest title.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void resetSeekBar() {
		// Clears the seek bar to 0 and resets the time text.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private Runnable seekProgressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs on the seek bar's queue and posts itself again every 1000 ms only while the
			// service is playing. A pause or stop therefore ends the loop after one more tick.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int pos = audioService.getCurrentPosition();

				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeUtils.formatTime(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekProgressUpdater, 1000);
				}
			}
		}
	};

	private void playTrackAt(int which) {
		// The local cursor moves first. The item is then taken from the adapter, and nothing is
		// sent unless the adapter has an item there and a service is held.
		if (playlist != null) {
			playlist.setCurrentIndex(which);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null) {
			audioItem = adapter.getItem(which);
		}
		if (audioItem != null && audioService != null) {
			// The service gets this playlist, so playing any row switches playback to this screen.
			// Retry and auto-resume are reset.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent toService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			toService.putExtra("com.prileZa.BestNewRingtones.extra.TRACK_INDEX", which);
			startService(toService);
			// titleView is cleared so setTrackTitle looks the view up again.
			titleView = null;
			// Without a binding, the play intent is also used to bind, and onServiceConnected
			// refreshes the UI. When already bound, the UI is refreshed directly.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(toService, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on every call, because onStop clears the cached
		// reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when there is none or it still shows the no_track
					// placeholder, so an error or stream title set by a broadcast is kept.
					if (titleView == null || statusText == null ||
					 statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					// -1 from the service means no position, shown as 0:00. The same applies to
					// duration below.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeUtils.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeUtils.formatTime(total));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekProgressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only while it plays this playlist, but the time
				// text follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeUtils.formatTime(progress));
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
				// Service missing or busy with another playlist: controls are reset to an idle
				// state and the list is redrawn to clear any playing marker.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Comparison is by identity: only the shared empty() instance counts as no metadata. Example:
	 * item title "Radio" and song "Tune" give "Radio", a blank line, then "Tune". Only a live
	 * stream gets the listener statistics. Artist, album and year are always cleared.
	 */
	private void setTrackInfoFields(AudioItem item, StreamMetadata metadata) {
		if (metadata != null && metadata != StreamMetadata.empty()) {
			// The platform line separator is used, so two separators give the blank line between
			// the item title and the song title.
			String lineSep = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			StringBuilder sb = new StringBuilder();
			sb
			 .append(getString(
			 metadata.status != 0 ? R.string.metadata_status_online :
			 R.string.metadata_status_offline))
			 .append(lineSep)
			 .append(getString(R.string.metadata_current_listeners,
			 metadata.currentListeners, metadata.uniqueListeners))
			 .append(lineSep)
			 .append(getString(R.string.metadata_peak_listeners,
			 metadata.peakListeners))
			 .append(lineSep)
			 .append(getString(R.string.metadata_max_listeners,
			 metadata.maxListeners))
			 .append(lineSep)
			 .append(getString(R.string.metadata_bitrate,
			 metadata.bitrate));
			trackInfoShoutcast = item.type.isLiveStream() ? sb.toString() : "";
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Task and pending item are cleared at once. The dialog work is posted to the handler,
		// because the callbacks or the IOException path may run during dialog preparation.
		loaderTask = null;
		pendingContextItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog opens, and scroll
					// resets to the top for the newly loaded text.
					removeDialog(3);
					setTrackInfoFields(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewMetadataUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Both the cache entry's path and the real file are needed. A null or empty uri, or no bound
	 * cache service, gives false.
	 */
	private boolean hasCachedFile(String fileUri) {
		// Check to see that not only does the file entry exist, but the file exists.
		return audioCacheService != null && fileUri != null &&
		 fileUri.length() > 0 && (new File(audioCacheService.getPath(fileUri))).exists();
	}

	/**
	 * A null uri is never new. When lastBadUrl is null, any non-null uri counts as new.
	 */
	private boolean isNewMetadataUrl(String metadataUrl) {
		return (metadataUrl != null && ! metadataUrl.equals(lastBadUrl));
	}

	/**
	 * Example: title "Song" with artist "B" and no album or year gives "Song (B)". A URL item then
	 * gets a space and its uri appended. The label is always wrapped in the listening_to text.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			boolean hasAlbum = (item.album != null && item.album.length() > 0);
			boolean hasArtist = (item.artist != null && item.artist.length() > 0);
			boolean hasYear = (item.year != null && item.year.length() > 0);
			if (hasAlbum || hasArtist || hasYear) {
				label = item.title + " (";
				if (hasAlbum) {
					label += item.album;
					if (hasArtist) {
						label += ", " + item.artist;
					}
					if (hasYear) {
						label += ", " + item.year;
					}
				} else if (hasArtist) {
					label += item.artist;
					if (hasYear) {
						label += ", " + item.year;
					}
				} else if (hasYear) {
					label += item.year;
				}
				label += ")";
			} else {
				label = item.title;
			}
			if (item.hasUrl()) {
				if (label.length() > 0) {
					label += " ";
				}
				label += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			label = item.uri;
		}
		return getString(R.string.listening_to, label);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast instance is created lazily and reused. setText replaces the message of any
			// toast still showing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyLoadedPlaylist(Playlist newPlaylist) {
		// Gives a newly loaded or expanded playlist to the service while keeping its current
		// track. Example: if the service plays item X at index 3 and X now sits at index 5, the
		// new playlist's index becomes 5.
		if (audioService != null && newPlaylist != null) {
			Playlist playlistFromService = audioService.getPlaylist();
			if (playlistFromService != null) {
				Playlist.resetRandom();
				// Nothing is searched when the service still holds the activity's own playlist. A
				// service on an unrelated playlist is left alone, and setPlaylist is skipped.
				if (!playlistFromService.isEqualTo(playlist)) {
					if (!playlistFromService.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist.
					int trackIndex = playlistFromService.getCurrentIndex();
					// The stored index is trusted only if it points, in the new playlist, at the
					// item the service is playing. Otherwise the item is looked up, first by
					// identity and then by uri.
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex),
					 audioService.getCurrentItem())) {
						// X is looked up by item first and then by uri. When neither finds it, the
						// index stays -1 and the new playlist keeps its own current index.
						AudioItem trackFromService = audioService.getCurrentItem();
						if (trackFromService != null) {
							trackIndex = newPlaylist.indexOf(trackFromService);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(trackFromService.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's state is copied onto the playlist, so a later savePlaylistState
				// records it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void applyThemeColors(int pendingColor) {
		// Normal color comes from the toolbar theme's text color, or from the swatch color passed
		// in. Active color is the theme's secondary color for that normal color, and falls back to
		// normal when the theme has none.
		if (pendingColor == -1) {
			int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (colorTheme != 0) {
				int toolBarColor = ThemeUtils.getToolbarColor(this, colorTheme);
				normalIconColor = ThemeUtils.getTextColor(toolBarColor);
			}
		} else {
			normalIconColor = pendingColor;
		}
		activeIconColor = normalIconColor;

		// Adjust and Colorize the contents
		int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (colorTheme != 0) {
			int toolBarColor = ThemeUtils.getToolbarColor(this, colorTheme);
			activeIconColor = ThemeUtils.getSecondaryColor(toolBarColor, normalIconColor);
		}
		// Look at all resources that we want to be colored properly and set their color filters
		ImageView playImage = (ImageView) findViewById(R.id.play);
		// Transport buttons and time texts use the normal color. Shuffle and repeat use the active
		// color until their indicator methods change it.
		if (playImage != null) {
			playImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(normalIconColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(normalIconColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(normalIconColor);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons. The cancel listener covers back presses and
		// touches outside the dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert
		 .setMessage(message)
		 .setPositiveButton(android.R.string.ok, clickListener)
		 .setNegativeButton(android.R.string.cancel, clickListener)
		 .setOnCancelListener(cancelListener)
		 .create().show();
	}

	private boolean isPlayingCurrentPlaylist() {
		// Every playback-facing action and broadcast goes through this test, so the UI only
		// follows the service while it plays this playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is. Player state and current
			// track are added only when a playlist exists.
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == RecyclerView.NO_POSITION) {
				firstPos = 0;
			}
			// Save state
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service plays this screen's playlist, so another
			// screen's playback does not drive these controls.
			String action = intent.getAction();
			// Accept intent only if we're playing the current playlist
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.prileZa.BestNewRingtones.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.prileZa.BestNewRingtones.extra.STATE");
				intent.getIntExtra("com.prileZa.BestNewRingtones.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a State name.
				switch (AudioService.State.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							// Preparing already shows pause and a zeroed seek bar, so the controls
							// react before the track is ready.
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Assume the service is playing if it is preparing (loading).
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// The full refresh loads duration and position and restarts the
						// once-per-second updater.
						refreshPlaybackUi();
						// Ensure the play and pause buttons are hidden or shown correctly.
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						// Ensure the play and pause buttons are hidden or shown correctly.
						updatePlayPauseButtons(false);
						// Paused blinks the time text until Playing, Preparing or Stopped stops
						// it.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						resetSeekBar();
						// Ensure the play and pause buttons are hidden or shown correctly.
						updatePlayPauseButtons(false);
						stopBlink();
						// Stopped blanks the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Any state change redraws the list so row status icons follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.prileZa.BestNewRingtones.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.prileZa.BestNewRingtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeUtils.formatTime(pos));
				}
			} else if ("com.prileZa.BestNewRingtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track placeholder. Non-empty text arriving while the
				// service is stopped is blanked instead, unless the title is already the
				// placeholder.
				String text = intent.getStringExtra("com.prileZa.BestNewRingtones.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
					 statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.prileZa.BestNewRingtones.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.prileZa.BestNewRingtones.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.prileZa.BestNewRingtones.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playlistIsRunning is computed before the playlist is replaced, so it reflects
			// whether the service was on the old playlist or on none.
			if ("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check whether the service is playing this playlist (or none at all).
				boolean playlistIsRunning = audioService != null &&
				 (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Save the repeat and shuffle modes from the current playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes are read from preferences and copied onto the loaded playlist, so loading
				// from file never overrides the user's shuffle and repeat choice.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Replace the current playlist
				Playlist newPlaylist = Audio537563_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Set the repeat and shuffle modes so we don't mess up those settings.
					playlist.repeatMode = repeatMode;
					// The loaded playlist is saved back right away, then the UI is refreshed and
					// the paused blink restored, matching what onServiceConnected does.
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (playlistIsRunning) {
						// Now set the service playlist
						audioService.setPlaylist(playlist);
						// The retry count is reset along with the new playlist so the service
						// starts its error retries fresh.
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file was usable, so the playlist is built from scratch instead.
				expandPlaylist();
			} else if ("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as PLAYLIST_LOADED. There is no save here because the expand
				// request asked the manager to save after expanding.
				boolean playlistIsRunning = audioService != null &&
				 (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Save the repeat and shuffle modes from the current playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Replace the current playlist
				Playlist expandedPlaylist = Audio537563_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					// Set the repeat and shuffle modes so we don't mess up those settings.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Now set the service playlist
					if (playlistIsRunning) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner is hidden whether or not a playlist came back.
				hideRefreshProgress();
			} else if ("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Not required.
			} else if ("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.STATUS");

				if (errorString != null) {
					// valueOf throws for a status name that matches no LoadStatus constant.
					LoadStatus status = LoadStatus.valueOf(errorString);

					// Only an expansion error hides the spinner. Load and save errors need no UI
					// change.
					switch (status) {
						case ERROR_LOADING:
							// Fall through...
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.prileZa.BestNewRingtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.prileZa.BestNewRingtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
