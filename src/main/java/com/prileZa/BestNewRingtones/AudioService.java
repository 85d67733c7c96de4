/*
 * Owns one MediaPlayer at a time. startTrack releases the old player, builds a new one for the
 * playlist's current item and prepares it asynchronously. onPrepared then calls resume to start
 * it, onCompletion advances the playlist, and onError retries or fails. Every state change goes
 * through setState, which mirrors the state into the playlist and broadcasts it with the
 * now-playing text. A main-thread handler and the static running reference let playlist managers
 * reach the live service from their worker threads.
 */
package com.prileZa.BestNewRingtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the playlist a screen hands it (setPlaylist) on the requests the screens start it with:
 * PLAY (TRACK_INDEX), PAUSE, STOP, PREV and NEXT. Bound screens read its state through the
 * getters; every change is also sent as a local broadcast (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR). While it plays it is in the foreground with a
 * notification that opens the playlist's owner screen.
 *
 * A PLAY from a PendingIntent may reach a service that holds no playlist (the screens are gone).
 * It then carries PLAYLIST_ID and PLAYLIST_LOAD_INTENT: the service fires the load intent at the
 * playlist manager, which hands the read playlist back through onPlaylistLoaded, and plays
 * TRACK_INDEX of it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.prileZa.BestNewRingtones.audio.action.";
	private static final String BROADCAST = "com.prileZa.BestNewRingtones.broadcast.";
	private static final String EXTRA = "com.prileZa.BestNewRingtones.extra.";
	private static final String CHANNEL_ID = "playback";
	/** Times a failing network track is prepared again before ERROR is sent. */
	static final int MAX_RETRIES = 2;

	/** The live instance, for the managers' static calls. */
	private static WeakReference<AudioService> running = new WeakReference<>(null);

	/** Retries spent on the current track; a new track or playlist starts again from 0. */
	public int retryCount;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean prepared;
	private State state = State.Stopped;
	/** Set when audio focus is lost for a while: playback resumes when focus returns. */
	private boolean autoResume;
	/**
	 * Used while no playlist is set; setRepeatMode writes both this and the playlist's mode.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * Taken from PLAYER_TYPE of each request and echoed in every STATE_CHANGED broadcast.
	 */
	private int playerType;
	private LocalBroadcastManager broadcaster;
	private AudioManager audioManager;
	private Handler handler;

	/**
	 * Non-null only while a reload waits for a playlist; it also makes getNowPlayingText show
	 * pendingTitle.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	private String pendingTitle;
	private BroadcastReceiver reloadReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		handler = new Handler(Looper.getMainLooper());
		running = new WeakReference<>(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		dropReload();
		releasePlayer();
		audioManager.abandonAudioFocus(this);
		stopForeground(true);
		// Cleared only if it still points here, so a newer instance registered meanwhile is kept.
		if (running.get() == this)
			running = new WeakReference<>(null);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			// Read for every action, keeping the last value when the extra is absent.
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			if (action.equals(getPlayAction())) {
				play(intent);
			} else if (action.equals(getPauseAction())) {
				pause();
			} else if (action.equals(getStopAction())) {
				stopPlayback();
			} else if (action.equals(getPrevAction())) {
				// previous and next return -1 when there is no track to move to; the player then
				// stays as it is.
				if (playlist != null && playlist.previous() != -1)
					startTrack();
			} else if (action.equals(getNextAction())) {
				if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL) != -1)
					startTrack();
			}
		}
		// The system does not restart the service after killing it; playback needs a new PLAY.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPrevAction() {
		return ACTION + "PREV";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	/**
	 * PLAY of the track that is already loaded resumes it when paused and leaves it playing
	 * otherwise; any other track starts from the beginning. Without a valid TRACK_INDEX it plays
	 * the playlist's current track, or the first.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		// A reload is needed only when the request can load a playlist and the service holds a
		// different one or none.
		if (loadIntent != null && playlistId != null
				&& (playlist == null || !playlistId.equals(playlist.id))) {
			reload(playlistId, index, intent.getStringExtra(EXTRA + "TITLE"),
					intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), loadIntent);
			return;
		}
		if (playlist == null || playlist.size() == 0) {
			fail(getString(R.string.playback_error_no_tracks));
			return;
		}
		if (!playlist.isValidIndex(index))
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		playlist.setCurrentIndex(index);
		// Compared by type and uri, so the same track at another index of a list with duplicates
		// also counts as loaded.
		if (state != State.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			if (state == State.Paused)
				resume();
			return;
		}
		startTrack();
	}

	/** Loads the playlist's current track into a new player and prepares it. */
	private void startTrack() {
		// Releasing first clears prepared, so the getters and a late onPrepared of the old player
		// see nothing loaded.
		releasePlayer();
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			stopPlayback();
			return;
		}
		// Retries of the same track keep the count, so onError's limit spans all attempts; a
		// different track starts at 0.
		if (!item.matches(currentItem))
			retryCount = 0;
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Example: folder "tones" and uri "a.mp3" open the asset "tones/a.mp3"; an empty
				// folder uses the uri alone.
				String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// MediaPlayer no longer needs the descriptor once setDataSource returns, so it
					// is closed at once.
					afd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			send(new Intent(BROADCAST + "TRACK_CHANGED"));
			// Preparing is broadcast before prepareAsync, whose result arrives later in onPrepared
			// or onError.
			setState(State.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail(getString(R.string.playback_error_cannot_play, getNowPlayingText()));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignores callbacks from a player that has since been released and replaced.
		if (mp != player)
			return;
		prepared = true;
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player)
			return;
		// -1 from next means no track follows, which stops playback and the service.
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC) != -1)
			startTrack();
		else
			stopPlayback();
	}

	/** A network track is tried again up to MAX_RETRIES times; then ERROR. */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp != player)
			return true;
		// With MAX_RETRIES 2 a stream gets three attempts: errors raise retryCount to 1, then 2,
		// and the third error sends ERROR. Local tracks fail at once.
		if (currentItem != null && currentItem.hasUrl() && retryCount < MAX_RETRIES) {
			retryCount++;
			startTrack();
		} else {
			fail(getString(R.string.playback_error_cannot_play, getNowPlayingText()));
		}
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && state == State.Paused)
				resume();
			autoResume = false;
		} else if (state == State.Playing) {
			pause();
			// A permanent loss pauses for good; a transient loss or a duck request pauses and
			// resumes when focus returns.
			autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	private void resume() {
		// Does nothing until onPrepared has run, so a resume during Preparing is left to
		// onPrepared.
		if (!prepared || state == State.Playing)
			return;
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(State.Playing);
		// Called on each resume, so the notification shows the current track and the service stays
		// in the foreground while playing.
		startForeground(R.id.audio_playback_notification, buildNotification());
	}

	private void pause() {
		if (state != State.Playing)
			return;
		player.pause();
		setState(State.Paused);
		// false keeps the notification shown but lets the service leave the foreground while
		// paused.
		stopForeground(false);
	}

	private void stopPlayback() {
		releasePlayer();
		audioManager.abandonAudioFocus(this);
		setState(State.Stopped);
		stopForeground(true);
		// The service stops itself whenever playback stops; screens that are still bound keep it
		// alive.
		stopSelf();
	}

	private void fail(String message) {
		// Stopping first means screens get STATE_CHANGED with Stopped before the ERROR broadcast.
		stopPlayback();
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		send(intent);
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		// The playlist carries the state too, so a screen that reads the playlist directly sees
		// the same value.
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		send(intent);
		intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		send(intent);
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	private Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from Android 8.0 on; creating an existing channel again
		// changes nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		Intent open = null;
		// Opens the playlist's owner screen, else the app's launch screen, else an empty intent.
		if (playlist != null && playlist.ownerClassName != null && playlist.ownerClassName.length() > 0)
			open = new Intent().setClassName(this, playlist.ownerClassName);
		else
			open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (open == null)
			open = new Intent();
		open.putExtra("fromNotification", true);
		open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
		// on each build.
		PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
		String title = playlist != null && playlist.title != null && playlist.title.length() > 0
				? playlist.title : getString(R.string.app_name);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(title)
				.setContentText(getNowPlayingText())
				.setContentIntent(content)
				.setOngoing(true)
				.build();
	}

	/**
	 * Asks the playlist's manager to read it back, shows TITLE meanwhile, and hears from the
	 * manager (prefix) when the load gives no playlist.
	 */
	private void reload(String playlistId, int index, String title, String managerPrefix,
			PendingIntent loadIntent) {
		dropReload();
		releasePlayer();
		// With the track cleared, a later PLAY of any track is not treated as the one already
		// loaded.
		currentItem = null;
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		pendingTitle = title;
		if (managerPrefix != null) {
			reloadReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					dropReload();
					fail(getString(R.string.playback_error_playlist_not_loaded));
				}
			};
			// Example: prefix "p." listens for "p.broadcast.PLAYLIST_NOT_LOADED" and
			// "p.broadcast.ERROR"; either one fails the reload.
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcaster.registerReceiver(reloadReceiver, filter);
		}
		// Broadcasts Preparing with the pending title as the now-playing text.
		setState(State.Preparing);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			dropReload();
			fail(getString(R.string.playback_error_playlist_not_loaded));
		}
	}

	private void dropReload() {
		// pendingIndex is left as it is; it is read only while pendingPlaylistId matches.
		pendingPlaylistId = null;
		pendingTitle = null;
		if (reloadReceiver != null) {
			broadcaster.unregisterReceiver(reloadReceiver);
			reloadReceiver = null;
		}
	}

	/**
	 * A playlist manager read a playlist (on its worker thread): a service waiting to reload that
	 * playlist takes it and plays the waiting track index.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service = running.get();
		if (service != null && playlist != null)
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (playlist.id.equals(service.pendingPlaylistId)) {
						int index = service.pendingIndex;
						service.dropReload();
						service.setPlaylist(playlist);
						service.retryCount = 0;
						// An index the loaded list does not have falls back to its first track.
						playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
						service.startTrack();
					}
				}
			});
	}

	/**
	 * A playlist manager rebuilt a playlist from its arrays (playlist is the one it built): a
	 * reload waiting for that playlist gives up, since its track index named a track of the list
	 * that was replaced.
	 */
	public static void onPlaylistExpanded(final Playlist playlist) {
		final AudioService service = running.get();
		if (service != null && playlist != null)
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (playlist.id.equals(service.pendingPlaylistId)) {
						service.dropReload();
						service.fail(service.getString(R.string.playback_error_playlist_not_loaded));
					}
				}
			});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** A track is prepared in the player (playing or paused). */
	public boolean isTrackLoaded() {
		return prepared;
	}

	/** The current track comes over the network. */
	public boolean isStreaming() {
		// Stopped never counts as streaming, even when a network item was the last one loaded.
		return state != State.Stopped && currentItem != null && currentItem.hasUrl();
	}

	/** The track in the player (or last in it), else the playlist's current track. */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : playlist != null ? playlist.getCurrentItem() : null;
	}

	/** The track's title (its uri when it has none), the waiting title during a reload, or "". */
	public String getNowPlayingText() {
		if (pendingPlaylistId != null && pendingTitle != null)
			return pendingTitle;
		AudioItem item = currentItem;
		if (item == null)
			return "";
		return item.title.length() > 0 ? item.title : item.uri;
	}

	/** In milliseconds, or -1 without a prepared track. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In milliseconds, or -1 without a prepared track. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		// Seeking is skipped before preparation and for live streams, and POSITION_CHANGED is sent
		// only for a seek that was made.
		if (!prepared || currentItem == null || currentItem.type.isLiveStream())
			return;
		player.seekTo(millis);
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", millis);
		send(intent);
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Kept here too, so getRepeatMode still reports the mode while no playlist is set.
		repeatMode = mode;
		if (playlist != null)
			playlist.repeatMode = mode;
	}
}
