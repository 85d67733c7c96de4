/*
 * A background service that loads, expands and saves one playlist request at a time on its worker
 * thread. Each outcome goes out as a local broadcast, and a LoadStatus is stored in private shared
 * preferences so other components can poll progress through the static helpers built on
 * readStatus. Loading reads a file through Playlist.PlaylistFile, checks its age and publishes the
 * result as the static current playlist. Expanding rebuilds that current playlist from
 * string-array resources with a PlaylistExpander and can save it afterward, while saving writes
 * the current playlist. A cancel request is caught in onStartCommand on the calling thread, which
 * flags the volatile fields that the worker checks after each step.
 */
package com.prileZa.BestNewRingtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio537563_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance. Load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile. Once set, it stays set for this instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Held so that onStartCommand and onDestroy can cancel an expansion that is still running on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistFile loader = null;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
	 * its name as the status extra.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Sets the maximum age to 0, which loadPlaylist treats as no limit, so a load started this way
	 * never reports STALE.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
				"com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.action.LOAD",
				null, context, Audio537563_PlaylistManager.class);
		intent.putExtra(
				"com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME",
				fileName);
		intent.putExtra(
				"com.prileZa.BestNewRingtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A failed read
	 * sets ERROR_LOADING; for a cancelled one no status is set here, and the caller sets
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			LoadStatus loadStatus = null;
			try {
				// The time is taken before the read, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.read(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// A non-positive maximum age accepts a file of any age
					long age = now - loader.savedAtMillis;
					// Example: with a one-day limit of 86,400,000 ms, a file saved 90,000,000 ms
					// before now is too old and returns null with STALE. A saved time later than
					// now gives a negative age and is also treated as stale.
					if (maxAgeMillis > 0L
							&& (age < 0L || age > maxAgeMillis)) {
						setStatus(LoadStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(LoadStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent makes it
					// current and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.isFailed())
					loadStatus = LoadStatus.ERROR_LOADING;
			} catch (FileNotFoundException e) {
				loadStatus = LoadStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = LoadStatus.ERROR_LOADING;
			}
			if (loadStatus != null)
				setStatus(loadStatus);
		}
		return playlist;
	}

	/**
	 * Reads the persisted value instead of the field because callers run outside this service
	 * instance. It returns UNKNOWN when the key has never been written. setStatus stores enum
	 * names, so valueOf maps them back.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences settings = context
				.getSharedPreferences(
						"com.prileZa.BestNewRingtones.Audio537563.PlaylistManager",
						Context.MODE_PRIVATE);
		if ((settings != null)
				&& (settings
						.contains("STATUS")))
			status = LoadStatus
					.valueOf(settings
							.getString(
									"STATUS",
									LoadStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * The prefix shared by every action and broadcast string used in this class.
	 */
	public static String getActionPrefix() {
		return "com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty file name, or a write IOException all end in ERROR_SAVING
	 * and an error broadcast carrying the file name. Only a completed write sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;
			try {
				loader.write(this, fileName);
				setStatus(LoadStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra(
						"com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME",
						fileName);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(LoadStatus theStatus) {
		status = theStatus;
		SharedPreferences settings = getSharedPreferences(
				"com.prileZa.BestNewRingtones.Audio537563.PlaylistManager",
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(
						"STATUS",
						theStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first, because its current name is what tells receivers which failure
	 * happened.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.prileZa.BestNewRingtones.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null)
			intent.putExtra(
					"com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME",
					fileName);
		if (playlistID != null)
			intent.putExtra(
					"com.prileZa.BestNewRingtones.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the shared preferences, so a status from an earlier instance remains
	 * visible after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.LOADING)
				|| (status == LoadStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.SAVING)
				|| (status == LoadStatus.EXPANDING);
	}

	public Audio537563_PlaylistManager() {
		super("Audio537563_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any running file operation unless a save is under way
		if ((status != LoadStatus.SAVING) && (loader != null)
				&& ((loader.isStarted()) || (loader.isInProgress())))
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		if ((expander != null) && ((expander.isStarted()) || (expander.isInProgress())))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String playlistID;
		if (intent != null) {
			String action = intent.getAction();
			if ("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Stored before any checks so that pollers see LOADING while the file is being
				// read.
				setStatus(LoadStatus.LOADING);
				String fileName = intent
						.getStringExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME");
				// Without this extra the limit is one day. createLoadIntent always
				// sends 0.
				long maxAgeMillis = intent
						.getLongExtra(
								"com.prileZa.BestNewRingtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// The cancellation check comes before the null test, so a cancelled load is
				// reported as CANCELLED_LOADING rather than as not loaded.
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				if ((cancelled)
						|| ((loader != null) && (loader.isCancelled()))
						|| ((expander != null) && (expander.isCancelled()))) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent doneIntent = new Intent();
						doneIntent.setAction("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.PLAYLIST_LOADED");
						doneIntent.addCategory("android.intent.category.DEFAULT");
						setCurrentPlaylist(playlist);
						doneIntent
								.putExtra(
										"com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME",
										fileName);
						doneIntent
								.putExtra(
										"com.prileZa.BestNewRingtones.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						broadcaster.sendBroadcast(doneIntent);
					}
				} else {
					// Reached for a stale, missing or unreadable file. The status extra carries
					// STALE, NOT_FOUND or ERROR_LOADING so receivers can tell which.
					Intent doneIntent = new Intent();
					doneIntent.setAction("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					doneIntent.addCategory("android.intent.category.DEFAULT");
					doneIntent
							.putExtra(
									"com.prileZa.BestNewRingtones.PlaylistManager.extra.STATUS",
									status.name());
					doneIntent
							.putExtra(
									"com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME",
									fileName);
					broadcaster.sendBroadcast(doneIntent);
				}
				return;

			}
			// Needs a current playlist from an earlier load or expand. Without one it ends with
			// ERROR_EXPANDING and no IDs in the broadcast.
			if ("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistID = playlist.id;
				int titlesResID = 0;
				int descriptionsResID = 0;
				int trackTypesResID = 0;
				// Each missing resource-ID extra yields 0.
				int filesResID = intent
						.getIntExtra(
								"com.prileZa.BestNewRingtones.PlaylistManager.extra.FILES_RES_ID",
								0);
				titlesResID = intent
						.getIntExtra(
								"com.prileZa.BestNewRingtones.PlaylistManager.extra.TITLES_RES_ID",
								0);
				descriptionsResID = intent
						.getIntExtra(
								"com.prileZa.BestNewRingtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				trackTypesResID = intent
						.getIntExtra(
								"com.prileZa.BestNewRingtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				String fileName = intent
						.getStringExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME");
				// A null file name passes this test, since "".equals(null) is false. In that case
				// a requested save reaches savePlaylist, which rejects it with ERROR_SAVING.
				boolean shouldSave = false;
				if (!"".equals(fileName))
					shouldSave = intent
							.getBooleanExtra(
									"com.prileZa.BestNewRingtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res
									.getStringArray(descriptionsResID);
							String[] trackTypes = res
									.getStringArray(trackTypesResID);
							// Copies the metadata onto the expander so the rebuilt playlist keeps
							// the current playlist's description, owner, category, author and
							// publisher.
							expander.description = playlist.description;
							expander.ownerClassName = playlist.ownerClassName;
							expander.category = playlist.category;
							expander.author = playlist.author;
							expander.publisher = playlist.publisher;
							newPlaylist = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// A cancel from onStartCommand can arrive while addTracks runs, so this check
				// comes before success is reported.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (newPlaylist != null) {
					// Order: the status, then AudioService, then the new current playlist and its
					// broadcast, then the optional save, which moves the status on to SAVING and
					// then SAVED or ERROR_SAVING.
					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent doneIntent = new Intent();
						doneIntent.setAction("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						doneIntent.addCategory("android.intent.category.DEFAULT");
						setCurrentPlaylist(newPlaylist);
						doneIntent
								.putExtra(
										"com.prileZa.BestNewRingtones.PlaylistManager.extra.PLAYLIST_ID",
										newPlaylist.id);
						broadcaster.sendBroadcast(doneIntent);
					}
					if (shouldSave) {
						savePlaylist(newPlaylist, fileName);
						return;
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
			}
			if ("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid. Otherwise it
				// overwrites this with ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME"));
				return;
			}
			// A cancel intent that reaches the worker does nothing, because onStartCommand has
			// already acted on it.
			if ("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.action.CANCEL"
					.equals(action))
				return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier request. stopSelf leads to onDestroy, which cancels
		// any running loader or expander.
		if ((intent != null)
				&& ("com.prileZa.BestNewRingtones.Audio537563.PlaylistManager.action.CANCEL"
						.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startID);
	}
}
