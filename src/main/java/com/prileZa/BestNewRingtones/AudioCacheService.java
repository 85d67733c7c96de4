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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Centralized audio cache and downloader

public class AudioCacheService extends Service implements AudioCacheControl {
	private static Map<String, AudioCacheMap> cacheMaps; // Map of filename->cache

	/**
	 * A null cache removes the entry, and a null or empty filename is ignored. The map is static
	 * and created on first use, so it outlives any one service instance.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (cache != null)
					cacheMaps.put(filename, cache);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty or unknown name, or before the first putCache.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			result = cacheMaps.get(filename);
		return result;
	}


	private String currentFilename = "";
	private long lastSaveTime;
	/** When the running save started: SAVED moves lastSaveTime to it. */
	private long saveStartTime;
	private long lastChangeTime;
	private int activeCount; // Number of downloads in progress
	private Set<String> pendingKeys; // in-progress keys
	private NotificationManager notificationManager;
	private android.support.v4.app.NotificationCompat.Builder notificationBuilder; // Notification builder

	android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;
	private String saverFilename;

	private AudioCacheLoaderReceiver loaderReceiver;
	private String loaderFilename;

	private String nextFilename = "";

	private AudioCacheUpdaterReceiver updaterReceiver;


	/**
	 * Records a cache file that was merged away or not found; mergeAndDelete reads the same
	 * notfound_ key. apply() writes in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService",
					MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}


	/**
	 * Handles FileDownloader broadcasts. AUDIO_CACHE_FILENAME, set by download, tells whether an
	 * event belongs to the current cache file or to one switched away from since.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// File cache filename sent in intent extra identifies which cache
			// the downloader was started for.
			String intentFilename=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.AUDIO_CACHE_FILENAME");
			// Is this from the currently loaded cache?
			boolean isCurrentCache=intentFilename!=null&&
					intentFilename.equals(currentFilename);

			// Mark an item as actively downloading
			if ("com.prileZa.BestNewRingtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FROM_URI");
				boolean valid=
						fromUri!=null&&fromUri.length()>0; // extra file URI valid?
				// Accepted when the event came from the current cache file or names a key the
				// current map already holds. markInProgress lets the later DOWNLOADED, CANCELLED
				// or ERROR event for this key pass isQueued.
				if (valid&&(isCurrentCache||cache.hasEntry(fromUri))) { // including cached item?
					String toPath=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.TO_PATH");
					cache.setStatus(fromUri,CacheItem.Status.DOWNLOADING);
					markInProgress(fromUri);
					Intent broadcast=new Intent();
					broadcast.setAction("com.prileZa.BestNewRingtones.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.prileZa.BestNewRingtones.extra.FROM_URI",fromUri);
					broadcast.putExtra("com.prileZa.BestNewRingtones.extra.TO_PATH",toPath);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}


			// A download has completed
			if ("com.prileZa.BestNewRingtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				boolean counted=false; // Set when this download was counted in activeCount
				String fromUri=
						intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FROM_URI");
				boolean valid=fromUri!=null&&fromUri.length()>0;
				if (valid) {
					if (isCurrentCache||cache.hasEntry(fromUri)) { // including cached items
						String toPath=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.TO_PATH");
						cache.setCached(fromUri,true);
						cache.setStatus(fromUri,CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY",false)) {
							PendingIntent autoplayIntent=intent.getParcelableExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY_INTENT");
							if (autoplayIntent!=null)
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Autoplay intent no longer valid
								}
						}
						// See if we need to deal with concurrent downloads
						// Stop foreground service at end of all downloads
						if (isCurrentCache||isQueued(fromUri))
							counted=true; // Download was counted, decrement below
						// counted is decided above, before the key leaves pendingKeys,
						// because isQueued reads that set and would report false once the key is
						// removed.
						if (pendingKeys!=null) {
							pendingKeys.remove(fromUri);
							if (pendingKeys.isEmpty())
								pendingKeys=null;
						}

						broadcastDownloaded(fromUri,toPath);

						// Clients get the DOWNLOADED broadcast before the count drops, so they
						// hear of the file before any final save and stopForeground run.
						if (counted) {
							activeCount--;
							// activeCount is clamped at zero so completions that were never
							// counted cannot drive it negative. Reaching zero saves the map once
							// and takes the service out of the foreground, removing the
							// notification.
							if (activeCount<=0) {
								activeCount=0;
								saveIfChanged(); // Save after all downloads are complete
								stopForeground(true);
							}
						}
					}

					// This check is separate from the one above. A download started for another
					// cache file is handed to AudioCacheUpdater even when the same key is also in
					// the current map, so the file it came from records it too.
					if (!isCurrentCache) { // Item in a different cache
						String toPath=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.TO_PATH");
						boolean canUpdate=intentFilename!=null&&!intentFilename.isEmpty()&&
								fromUri!=null&&!fromUri.isEmpty()&&
								toPath!=null&&!toPath.isEmpty();
						if (canUpdate) {
							Intent updateIntent = new Intent(
									"com.prileZa.BestNewRingtones.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									AudioCacheService.this.getApplicationContext(),
									AudioCacheUpdater.class);
							// The downloader's extras are copied first and the three below are set
							// afterwards, so they win over any copied extra with the same name.
							if (intent != null)
								updateIntent.putExtras(intent.getExtras());

							updateIntent.putExtra(
									"com.prileZa.BestNewRingtones.extra.AUDIO_CACHE_FILENAME",
									intentFilename);
							updateIntent.putExtra(
									"com.prileZa.BestNewRingtones.extra.KEY",
									fromUri);
							updateIntent.putExtra(
									"com.prileZa.BestNewRingtones.extra.PATH",
									toPath);

							// On Android O and later, a service started this way must call
							// startForeground shortly after starting.
							ContextCompat.startForegroundService(
									AudioCacheService.this,
									updateIntent);
						}
					}
				}
				return;
			}


			// Update the status indicator with download progress
			if ("com.prileZa.BestNewRingtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri=
						intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FROM_URI");
				boolean valid=fromUri!=null&&fromUri.length()>0;
				if (valid&&(isCurrentCache||cache.hasEntry(fromUri))) { // including cached items
					long progress=intent.getLongExtra("com.prileZa.BestNewRingtones.extra.PROGRESS_BYTES",0);
					long total=intent.getLongExtra("com.prileZa.BestNewRingtones.extra.TOTAL_BYTES",0);

					String toPath=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.TO_PATH");
					String name="";
					if (toPath!=null)
						name=baseName(toPath);
					Notification notification=getNotificationBuilder()
							.setContentText(name)
							.setProgress((int)total,(int)progress,false)
							.build();
					// Uses the same id as startForeground in download, so this updates the
					// foreground notification rather than posting a second one.
					notificationManager.notify(
							R.id.audio_download_notification,
							notification);
				}
				return;
			}


			// Download cancelled
			if ("com.prileZa.BestNewRingtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri=
						intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FROM_URI");
				boolean valid=fromUri!=null&&fromUri.length()>0;
				if (valid&&(isCurrentCache||cache.hasEntry(fromUri))) { // including cached items
					cache.setStatus(fromUri,CacheItem.Status.CANCELLED);
					// Only downloads tracked by this service, from the current cache or still in
					// pendingKeys, decrement activeCount. Others only get their status set.
					if (isCurrentCache||isQueued(fromUri)) {
						if (pendingKeys!=null) {
							pendingKeys.remove(fromUri);
							if (pendingKeys.isEmpty())
								pendingKeys=null;
						}
						activeCount--;
						if (activeCount<=0) {
							activeCount=0;
							saveIfChanged(); // Save after all downloaders stop
							stopForeground(true);
						}
					}
				}
				return;
			}


			// Download error
			if ("com.prileZa.BestNewRingtones.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri=
						intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FROM_URI");
				boolean valid=fromUri!=null&&fromUri.length()>0;
				if (valid&&(isCurrentCache||cache.hasEntry(fromUri))) { // including cached items
					cache.setStatus(fromUri,CacheItem.Status.ERROR);
					String errorMessage = intent.getStringExtra("com.prileZa.BestNewRingtones.extra.ERROR_MESSAGE");
					if (errorMessage!=null&&errorMessage.length()>0) {
						Intent broadcast=new Intent();
						broadcast.setAction("com.prileZa.BestNewRingtones.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.prileZa.BestNewRingtones.extra.ERROR_MESSAGE",errorMessage);
						broadcast.putExtra("com.prileZa.BestNewRingtones.extra.FILE",fromUri);
						localBroadcastManager.sendBroadcast(broadcast);
					} else
						broadcastError();
					if (isCurrentCache||isQueued(fromUri)) {
						if (pendingKeys!=null) {
							pendingKeys.remove(fromUri);
							if (pendingKeys.isEmpty())
								pendingKeys=null;
						}
						activeCount--;
						if (activeCount<=0) {
							activeCount=0;
							saveIfChanged(); // Save after all downloaders stop
							stopForeground(true);
						}
					}
				}
			}
		}
	} // end class FileDownloaderReceiver


	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Save cache complete, update last save time
			if ("com.prileZa.BestNewRingtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FILENAME");
				// Broadcasts for any other file are ignored, so only the save this service started
				// moves lastSaveTime.
				if (filename!=null&&filename.equals(saverFilename)) {
					lastSaveTime=saveStartTime;

					Intent broadcast=new Intent();
					broadcast.setAction("com.prileZa.BestNewRingtones.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.prileZa.BestNewRingtones.extra.FILENAME",filename);
					localBroadcastManager.sendBroadcast(broadcast);

					// Clearing saverFilename lets startSaver accept the same file again, since it
					// refuses a name equal to this field.
					saverFilename="";

					// Is another load pending?
					if (nextFilename!=null&&nextFilename.length()>0) {
						loadFile(nextFilename);
						nextFilename="";
					}
				}
				return;
			}


			// Cancelled save cache
			if ("com.prileZa.BestNewRingtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FILENAME");
				if (filename!=null&&filename.equals(saverFilename)) {
					broadcastCancelled(filename);
					saverFilename="";

					// Is another load pending?
					if (nextFilename!=null&&nextFilename.length()>0) {
						loadFile(nextFilename);
						nextFilename="";
					}
				}
				return;
			}


			// Error saving cache
			if ("com.prileZa.BestNewRingtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FILENAME");
				if (filename!=null&&filename.equals(saverFilename)) {
					broadcastError();
					saverFilename="";

					// Try to load pending file if one is queued
					if (nextFilename!=null&&nextFilename.length()>0) {
						loadFile(nextFilename);
						nextFilename="";
					}
				}
			}
		}
	} // end class AudioCacheSaverReceiver


	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// File has been successfully loaded, update the broadcast
			if ("com.prileZa.BestNewRingtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FILENAME");
				boolean isFile=filename!=null&&filename.length()>0;
				if (isFile) {
					boolean mergeAndDelete=
							intent.getBooleanExtra(
									"com.prileZa.BestNewRingtones.extra.MERGE_AND_DELETE",
									false);

					// A merge load never becomes the current file. mergeCache folds it in, and
					// loaderFilename is left untouched.
					if (mergeAndDelete) {
						boolean valid = mergeCache(filename);
						if (valid) {
							lastChangeTime=System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						return;
					}

					// Loads that finish for a file that is no longer current are dropped here.
					if (filename.equals(currentFilename)) {
						// merge=true keeps entries the current map gained while the load ran, when
						// the map found for the file is a different object.
						switchToFile(filename, true);

						// If a load was queued for the same file, clear it
						if (filename.equals(nextFilename))
							nextFilename = "";

						lastChangeTime=System.currentTimeMillis();
						broadcastLoaded(filename);
						loaderFilename = "";
					} else if (filename.equals(loaderFilename))
						loaderFilename = ""; // a load that ends after a switch away frees the name too
				}
				return;
			}


			// Load cancelled, clear load in progress if its the same file
			if ("com.prileZa.BestNewRingtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FILENAME");
				if (filename!=null&&filename.equals(loaderFilename)) {
					broadcastCancelled(filename);
					loaderFilename = "";
				}
				return;
			}


			// File did not exist on disk (maybe not created yet)
			if ("com.prileZa.BestNewRingtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FILENAME");
				boolean mergeAndDelete=
						intent.getBooleanExtra(
								"com.prileZa.BestNewRingtones.extra.MERGE_AND_DELETE",
								false);

				// A missing file in merge mode is recorded in preferences, so mergeAndDelete skips
				// that name from then on.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this,filename);
					return;
				}

				if (filename!=null&&filename.equals(loaderFilename)) {
					broadcastError();
					loaderFilename = ""; // Consider loading complete
				}

				return;
			}


			// Error loading file, possibly IO or incorrect file format.
			if ("com.prileZa.BestNewRingtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FILENAME");
				boolean mergeAndDelete=
						intent.getBooleanExtra(
								"com.prileZa.BestNewRingtones.extra.MERGE_AND_DELETE",
								false);
				// Errors in merge mode are not recorded, so a later mergeAndDelete for the same
				// name tries again.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loaderFilename)) {
						broadcastError();
						loaderFilename = ""; // Consider loading complete
					}
				}
			}
		}
	} // end class AudioCacheLoaderReceiver


	/**
	 * Handles replies from AudioCacheUpdater for downloads that finished after a switch to another
	 * cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Saved cache file update
			if ("com.prileZa.BestNewRingtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Because the DOWNLOADED handler already removed a counted key from pendingKeys,
				// the isQueued check below keeps the same download from releasing its activeCount
				// slot twice.
				String key=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.KEY");
				boolean valid=key!=null&&key.length()>0;
				if (valid) {
					String path=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.PATH");
					if (intent.getBooleanExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY",false)) {
						PendingIntent autoplayIntent=intent.getParcelableExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY_INTENT");
						if (autoplayIntent!=null)
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Autoplay intent no longer valid
							}
					}

					// See if we need to deal with concurrent downloads
					// Stop foreground service at end of all downloads
					if (isQueued(key)) {
						// Remove the key from in progress & decrement activeCount
						if (pendingKeys!=null) {
							pendingKeys.remove(key);
							if (pendingKeys.isEmpty())
								pendingKeys=null;
						}
						broadcastDownloaded(key,path);
						activeCount--;
						if (activeCount<=0) {
							activeCount=0;
							saveIfChanged(); // Save after all downloads are complete
							stopForeground(true);
						}
					} else
						broadcastDownloaded(key,path);
				}
				return;
			}

			// Cancelled cache update
			if ("com.prileZa.BestNewRingtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.KEY");
				boolean valid=key!=null&&key.length()>0;
				if (valid) {
					if (isQueued(key)) {
						// Remove the key from in progress and decrement activeCount
						if (pendingKeys!=null) {
							pendingKeys.remove(key);
							if (pendingKeys.isEmpty())
								pendingKeys=null;
						}
						activeCount--;
						if (activeCount<=0) {
							activeCount=0;
							saveIfChanged(); // Save after all downloads are complete
							stopForeground(true);
						}
					}
				}
				return;
			}

			// Error during cache update
			if ("com.prileZa.BestNewRingtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.KEY");
				boolean valid=key!=null&&key.length()>0;
				if (valid&&isQueued(key)) {
					// Remove the key from in progress and decrement activeCount
					if (pendingKeys!=null) {
						pendingKeys.remove(key);
						if (pendingKeys.isEmpty())
							pendingKeys=null;
					}
					activeCount--;
					if (activeCount<=0) {
						activeCount=0;
						saveIfChanged(); // Save after all downloads are complete
						stopForeground(true);
					}
				}
			}
		}
	} // end class AudioCacheUpdaterReceiver


	/**
	 * Channel id audio_cache must match the channel created in onCreate. The builder is cached and
	 * reused, so content text and progress set by one caller carry into the next build until
	 * replaced.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder==null)
			notificationBuilder=new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(),"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(android.app.Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}


	/**
	 * Returns the text after the last '/', or after the last '\\' when there is no '/'. A path
	 * with no separator is returned whole and null gives "". Example: "/data/cache/tone.mp3" gives
	 * "tone.mp3".
	 */
	private static String baseName(String pathName) {
		String result="";
		if (pathName==null)
			return result;
		result=pathName;
		int slashPos=result.lastIndexOf('/');
		if (slashPos<0)
			slashPos=pathName.lastIndexOf('\\');
		if (slashPos>=0)
			result=result.substring(slashPos+1);
		return result;
	}


	/**
	 * Reports each eviction from the map: DELETED when its file was removed, otherwise an ERROR
	 * naming the file.
	 */
	private AudioCacheMap.EvictionListener mapListener=new AudioCacheMap.EvictionListener() {
		public void onEvicted(String key,String filename,boolean deleted) {
			if (deleted)
				broadcastDeleted(key,filename);
			else
				broadcastErrorMessage(key,
						getString(R.string.unable_to_delete_file,filename));
		}
	};

	AudioCacheMap cache=new AudioCacheMap(mapListener);

	/**
	 * Every status change stamps lastChangeTime. That makes hasUnsavedChanges true, so the next
	 * saveIfChanged writes the map.
	 */
	private StatusListener cacheListener=new StatusListener() {
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime=System.currentTimeMillis();

			Intent broadcast=new Intent();
			broadcast.setAction("com.prileZa.BestNewRingtones.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.prileZa.BestNewRingtones.extra.STATUS",status.name());
			broadcast.putExtra("com.prileZa.BestNewRingtones.extra.FILE",key);
			localBroadcastManager.sendBroadcast(broadcast);

			if (listener!=null)
				listener.onStatusChanged(key,status);
		}
	};


	// Tell clients that a download has finished
	final void broadcastDownloaded(String fromUri,String toPath) {
		Intent broadcast=new Intent();
		broadcast.setAction("com.prileZa.BestNewRingtones.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.prileZa.BestNewRingtones.extra.FROM_URI",fromUri);
		broadcast.putExtra("com.prileZa.BestNewRingtones.extra.TO_PATH",toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}


	// Tell clients that a cached file has been deleted
	final void broadcastDeleted(String fromUri,String toPath) {
		Intent broadcast=new Intent();
		broadcast.setAction("com.prileZa.BestNewRingtones.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.prileZa.BestNewRingtones.extra.FROM_URI",fromUri);
		broadcast.putExtra("com.prileZa.BestNewRingtones.extra.TO_PATH",toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}


	// Tell clients that a cache file save or load has been cancelled
	final void broadcastCancelled(String filename) {
		Intent broadcast=new Intent();
		broadcast.setAction("com.prileZa.BestNewRingtones.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.prileZa.BestNewRingtones.extra.FILENAME",filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}


	// Tell clients that a cache file has been loaded
	final void broadcastLoaded(String filename) {
		Intent broadcast=new Intent();
		broadcast.setAction("com.prileZa.BestNewRingtones.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.prileZa.BestNewRingtones.extra.FILENAME",filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}


	// Broadcast a generic error not involving a specific file
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.prileZa.BestNewRingtones.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.prileZa.BestNewRingtones.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcast);
	}


	// Broadcast an error message for a specific file
	final void broadcastErrorMessage(String file,String message) {
		Intent broadcast=new Intent();
		broadcast.setAction("com.prileZa.BestNewRingtones.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.prileZa.BestNewRingtones.extra.ERROR_MESSAGE",message);
		broadcast.putExtra("com.prileZa.BestNewRingtones.extra.FILE", file);
		localBroadcastManager.sendBroadcast(broadcast);
	}


	/**
	 * Compares wall-clock stamps. A status change at 1000 ms after a save at 900 ms counts as
	 * unsaved. lastSaveTime only moves when the saver reports SAVED for saverFilename, and then to
	 * the time that save started, so changes made while it ran stay unsaved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime>lastSaveTime;
	}


	// Save specified cache asynchronously
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}


	// Load the specified cache in the background to merge it into the current one,
	// then delete its file.
	public final void mergeAndDelete(String filename) {
		// filename must not be null; an empty name does nothing.
		if (filename.length()>0) {
			boolean notfound = false;
			if (filename.length()>0) {
				SharedPreferences prefs=getSharedPreferences(
						"AudioCacheService",
						MODE_PRIVATE);
				// The notfound_ flag is set by mergeCache after a merge, or when a merge load
				// found no file.
				if (prefs!=null)
					notfound=prefs.getBoolean("notfound_"+filename,false);
			}
			// Skip caches already merged and deleted, and the current cache
			if (!notfound&&!filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.prileZa.BestNewRingtones.extra.FILENAME", filename);
				intent.putExtra("com.prileZa.BestNewRingtones.extra.MERGE_AND_DELETE", true);
				// AudioCacheLoaderReceiver treats replies carrying MERGE_AND_DELETE as merges, not
				// as file switches.
				startService(intent);
			}
		}
	}


	/**
	 * Returns true only when filename names a different cache already held in cacheMaps. That map
	 * becomes the current one: it takes this service's listeners, absorbs the current entries and
	 * is registered under currentFilename. Its own name is then removed from memory and marked
	 * notfound_, and its file is deleted.
	 */
	private boolean mergeCache(String filename) {
		boolean valid=filename!=null&&filename.length()>0&&
				!filename.equals(currentFilename);
		if (valid) {
			AudioCacheMap sourceMap = getCache(filename);
			valid = sourceMap != null;
			if (valid) {
				AudioCacheMap targetMap=sourceMap; // Original map
				if (targetMap!=null) { // Copy listeners into it
					targetMap.evictionListener=mapListener;
					targetMap.statusListener=cacheListener;
					if (targetMap!=cache&&cache!=null)
						targetMap.mergeFrom(cache);
					cache=targetMap;
					// Registered under currentFilename before the source name is removed below.
					// filename always differs from currentFilename here, so that removal cannot
					// drop the current map.
					putCache(currentFilename,cache);
				}
				// Now delete the file, its items are in the current cache
				File file=getFileStreamPath(filename);
				String path=file.getAbsolutePath();
				// Deletion runs in the background and its result is ignored. The notfound_ mark
				// below is written either way.
				if (file.exists())
					new FileDeleteTask(
							new FileDeleteTask.DeleteResultListener() {
								public void onResult(boolean success) {
								}
							}
					)
							.execute(path);
				// Mark the cache as deleted in preferences
				markNotFound(this,filename);
				// Drop the merged cache from memory
				if (filename!=null&&
						filename.length()>0&&cacheMaps!=null)
					cacheMaps.remove(filename);
			} // end merge copied
		} // end valid filename to merge into current
		return valid;
	}


	// Start an asynchronous AudioCacheSaver to save the cache
	private void startSaver(String filename,AudioCacheMap cache) {
		// A save of the file already being saved is skipped, so at most one saver per filename is
		// outstanding. saverFilename is set before starting so the receiver can match the reply.
		if (filename!=null&&filename.length()>0&&cache!=null&&
				!filename.equals(saverFilename)) {

			Intent intent=new Intent(this,AudioCacheSaver.class);

			// The saver picks the cache up from the static map
			putCache(filename,cache);

			intent.putExtra("com.prileZa.BestNewRingtones.extra.FILENAME",filename);
			saverFilename=filename;
			saveStartTime=System.currentTimeMillis();

			ContextCompat.startForegroundService(this,intent);
		}
	}


	// Start an asynchronous AudioCacheLoader to load the cache
	final void loadFile(String filename) {
		// Same rule as startSaver: a second load of the file already loading is ignored until the
		// loader replies.
		boolean valid=filename!=null&&filename.length()>0&&
				!filename.equals(loaderFilename);
		if (valid) {
			Intent intent=new Intent(this,AudioCacheLoader.class);
			intent.putExtra("com.prileZa.BestNewRingtones.extra.FILENAME",filename);
			loaderFilename=filename;
			startService(intent);

			// If this filename was queued to load next, the load has now begun
			if (filename.equals(nextFilename))
				nextFilename="";
		}
	}


	/**
	 * If the file's map is not in memory, an empty map is registered under its name and becomes
	 * current at once while the loader fills it. Otherwise the stored map is reused with this
	 * service's listeners, and merge=true copies the outgoing map's entries into it.
	 */
	private void switchToFile(String filename,boolean merge) {
		// See if cache is already in memory
		AudioCacheMap targetMap=getCache(filename);
		if (targetMap==null) {
			cache = new AudioCacheMap(mapListener);
			cache.statusListener = cacheListener;
			// Save the new cache map in memory
			putCache(filename, cache);
			// Load a new one
			loadFile(filename);
		} else { // File loaded, restore it
			targetMap.evictionListener=mapListener;
			targetMap.statusListener=cacheListener;
			if (merge&&cache!=null&&targetMap!=cache)
				targetMap.mergeFrom(cache); // Don't miss anything
			cache=targetMap;
		}
		// currentFilename changes even while the load is still running, so the LOADED reply for
		// the new name is accepted.
		currentFilename=filename;
	}


	/**
	 * filename must not be null. Switching away from a named file first stores and saves the
	 * outgoing map, then switches without merging so its entries do not carry into the new file.
	 * Starting from an unnamed file merges the entries in.
	 */
	public final void setCurrentFile(String filename) {
		boolean valid=filename.length()>0;
		if (valid) {
			if (cache!=null) {
				boolean changed=!filename.equals(currentFilename);
				if (changed) {
					boolean mergeNeeded = currentFilename != null && currentFilename.length() > 0;
					if (!mergeNeeded)
						switchToFile(filename, true);
					else {
						// Put this cache in memory then start a background saver
						putCache(currentFilename, cache);
						saveCache(currentFilename);
						switchToFile(filename, false);
					}
				}
			} else
				switchToFile(filename,false);
		}
	}


	// Save this file only if the map actually changed
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			// Since hasUnsavedChanges returns true,
			// currentFilename has data we need to save to disk
			startSaver(currentFilename,cache);
		}
	}


	/**
	 * A null pendingKeys means nothing is pending. markInProgress creates the set on first use,
	 * and the receivers null it again when it empties.
	 */
	final boolean isQueued(String key) {
		return pendingKeys!=null&&key!=null&&pendingKeys.contains(key);
	}


	private void markInProgress(String key) {
		if (pendingKeys==null)
			pendingKeys=new ArraySet<>();
		pendingKeys.add(key);
	}


	// Start the downloader service to retrieve the item.
	// Return true if the file is downloading or in cache, false if download will not start
	public final boolean enqueueDownload(String key) {
		return download(key,false,false,null);
	}


	/**
	 * Returns true at once for a key already in pendingKeys, without counting it again. Only a
	 * download started raises activeCount and puts the service in the foreground. It returns true
	 * only for a file already present (sending autoplayIntent when autoplay is asked) or a download
	 * started, and false for an empty key, no cache or no connection. OVERWRITE passes to the
	 * downloader, which then fetches the file again.
	 */
	public final boolean download(String key,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent) {
		if (isQueued(key))
			return true;
		boolean valid=cache!=null&&key!=null&&key.length()>0;
		if (valid) {
			// Already in cache list?
			if (!overwrite&&cache.isCachedFile(key)) {
				String toPath=cache.getPath(key);
				File file=new File(toPath);
				// READY and ALREADY_IN_CACHE are sent only when the recorded file still exists.
				if (file.exists()) {
					cache.setStatus(key,CacheItem.Status.READY);
					// Tell clients the file is already in the cache
					Intent broadcast=new Intent();
					broadcast.setAction("com.prileZa.BestNewRingtones.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.prileZa.BestNewRingtones.extra.FROM_URI",key);
					broadcast.putExtra("com.prileZa.BestNewRingtones.extra.TO_PATH",toPath);
					localBroadcastManager.sendBroadcast(broadcast);
					if (autoplay&&autoplayIntent!=null)
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// Autoplay intent no longer valid
						}
					return true;
				}
				// If file cached but was unavailable, fall through
				// and try to download a new local copy
			}
			if (ConnectivityUtil.isConnected()) {
				Notification notification=getNotificationBuilder()
						.setContentText("")
						.build();
				activeCount++;
				// Uses the same id that PROGRESS updates and stopForeground removes.
				startForeground(R.id.audio_download_notification,notification);
				cache.setStatus(key,CacheItem.Status.QUEUED);

				// Make sure the cache directory exists
				File directory=new File(cache.cacheDirectory());
				directory.mkdirs();

				// The temp path is recorded on the item before the downloader starts, so TO_PATH
				// and the item's path agree.
				String toPath=cache.getTempPath(key);
				cache.setPath(key,toPath);

				// Launch FileDownloader service
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.prileZa.BestNewRingtones.extra.FROM_URI", key);
				intent.putExtra("com.prileZa.BestNewRingtones.extra.TO_PATH", cache.getPath(key));
				intent.putExtra("com.prileZa.BestNewRingtones.extra.ACCEPT_HEADER", "audio/*");

				// Play the file once it is downloaded
				intent.putExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY", autoplay);

				// Current filename at the time of download request
				// Downloads may complete after a switch to a different file and we need
				// to know where the download request came from
				//
				// FileDownloader passes these values back in its broadcasts
				intent.putExtra("com.prileZa.BestNewRingtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.prileZa.BestNewRingtones.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
					intent.putExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY_INTENT", autoplayIntent);

				// Should we overwrite previous destination file?
				intent.putExtra("com.prileZa.BestNewRingtones.extra.OVERWRITE", overwrite);

				// Reject HTML pages served in place of audio
				ArrayList<String> list = new ArrayList<>();
				list.add("text/html");
				intent.putStringArrayListExtra("com.prileZa.BestNewRingtones.extra.UNACCEPTABLE_MIME_TYPES", list);

				startService(intent);
				// Marked only when a download was actually started, so isQueued stays false for
				// refused keys.
				markInProgress(key);
				return true;
			}
		}
		return false;
	}


	// Ask the downloader to cancel a queued or running download
	public final void cancelDownload(String key) {
		if (cache!=null&&key!=null&&key.length()>0) {
			CacheItem.Status status=cache.getStatus(key);
			// Only QUEUED or DOWNLOADING items are sent to the downloader. Its CANCELLED broadcast
			// then sets the status and releases the activeCount slot.
			if (status==CacheItem.Status.QUEUED||status==CacheItem.Status.DOWNLOADING) {
				Intent intent=new Intent(
						"com.prileZa.BestNewRingtones.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class);
				intent.putExtra("com.prileZa.BestNewRingtones.extra.FROM_URI", key);
				intent.putExtra("com.prileZa.BestNewRingtones.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.prileZa.BestNewRingtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}


	/**
	 * Returns true when deletion was started or a stale flag corrected, not whether the file is
	 * gone. The asynchronous result arrives as DELETED or ERROR. Requires a connection.
	 */
	public final boolean deleteCachedFile(String key) {
		boolean valid=cache!=null&&key!=null&&key.length()>0&&
				ConnectivityUtil.isConnected()&&
				cache.isCachedFile(key);
		if (valid) {
			String filename=cache.getPath(key);
			if (filename!=null&&filename.length()>0) {
				File file=new File(filename);
				if (file.exists()) {
					new FileDeleteTask(
							new FileDeleteTask.DeleteResultListener() {
								public void onResult(boolean success) {
									if (success) {
										cache.setCached(key, false);
										cache.setStatus(key, CacheItem.Status.READY);
										broadcastDeleted(key, filename);
									} else
										broadcastErrorMessage(key,
												getString(R.string.unable_to_delete_file,filename));
								}
							}
					).execute(filename);

				} else { // Doesn't exist, correct flag
					// The file is already missing, so the flags are reset with no DELETED
					// broadcast.
					cache.setCached(key,false);
					cache.setStatus(key,CacheItem.Status.READY);
				}
			}
		}
		return valid;
	}


	// Getters
	public final CacheItem getItem(String key) {
		return cache!=null?cache.getItem(key):CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String key) {
		return cache!=null?cache.hasEntry(key):false;
	}

	@Override
	public final boolean isCached(String key) {
		return cache!=null?cache.isCachedFile(key):false;
	}

	@Override
	public final String getPath(String key) {
		return cache!=null?cache.getPath(key):"";
	}

	// Setters
	public final void setStatus(String key,CacheItem.Status status) {
		if (cache!=null)
			cache.setStatus(key,status);
	}

	@Override
	public final void setCachedFlag(String key, boolean cached) {
		if (cache!=null)
			cache.setCached(key,cached);
	}

	@Override
	public final void setProgress(String key, int progress) {
		if (cache!=null)
			cache.setProgress(key,progress);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}


	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds instead of onBind.
		return true; // Call onRebind
	}


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityUtil.context = getApplicationContext();
		AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();

		notificationManager=(NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O on. The id must match getNotificationBuilder.
		if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
			NotificationChannel channel=new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Don't display on lock screen, don't show badge, light, vibrate
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The shared EMPTY map is replaced so this service never writes into it.
		if (cache==null||cache==AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(mapListener);
		cache.statusListener=cacheListener;

		if (downloaderReceiver==null) {
			IntentFilter downloaderFilter = new IntentFilter("com.prileZa.BestNewRingtones.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.prileZa.BestNewRingtones.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.prileZa.BestNewRingtones.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.prileZa.BestNewRingtones.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.prileZa.BestNewRingtones.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver==null) {
			IntentFilter saverFilter = new IntentFilter("com.prileZa.BestNewRingtones.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.prileZa.BestNewRingtones.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.prileZa.BestNewRingtones.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// saverFilename and loaderFilename start empty so the first save or load of any
				// file is accepted.
				saverFilename = "";
			}
		}

		if (loaderReceiver==null) {
			IntentFilter loaderFilter = new IntentFilter("com.prileZa.BestNewRingtones.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.prileZa.BestNewRingtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.prileZa.BestNewRingtones.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.prileZa.BestNewRingtones.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loaderFilename = "";
			}
		}

		if (updaterReceiver==null) {
			IntentFilter updaterFilter = new IntentFilter("com.prileZa.BestNewRingtones.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.prileZa.BestNewRingtones.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.prileZa.BestNewRingtones.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver!=null)
				localBroadcastManager.registerReceiver(updaterReceiver,updaterFilter);
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean valid;
		String action = intent.getAction();


		// action must not be null. Every path returns START_NOT_STICKY, so the system does not
		// restart the service with a null intent after killing it.
		valid = action.equals("com.prileZa.BestNewRingtones.AudioCache.action.START");
		if (valid)
			return START_NOT_STICKY; // Nothing to do, the service is running

		valid = action.equals("com.prileZa.BestNewRingtones.AudioCache.action.SAVE_CACHE");
		if (valid) {
			String filename=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FILENAME");
			// An empty FILENAME falls back to the current file. If that is empty too, startSaver
			// ignores the request.
			if ((filename==null||filename.length()==0)&&
					currentFilename!=null&&currentFilename.length()>0)
				filename=currentFilename; // Save to the current cache file
			boolean onlyIfChanged=intent.getBooleanExtra("com.prileZa.BestNewRingtones.extra.ONLY_IF_CHANGED",false);
			// ONLY_IF_CHANGED skips the save when no status has changed since the last SAVED.
			if (!onlyIfChanged||hasUnsavedChanges())
				saveCache(filename);
			return START_NOT_STICKY;
		}


		valid = action.equals("com.prileZa.BestNewRingtones.AudioCache.action.LOAD_CACHE");
		if (valid) {
			String filename=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FILENAME");
			if ((filename==null||filename.length()==0)&&
					currentFilename!=null&&currentFilename.length()>0)
				filename=currentFilename; // Load current file
			loadFile(filename);
			return START_NOT_STICKY;
		}


		valid = action.equals("com.prileZa.BestNewRingtones.AudioCache.action.SET_ITEM");
		if (valid)
			return START_NOT_STICKY; // Nothing to set


		valid = action.equals("com.prileZa.BestNewRingtones.AudioCache.action.DOWNLOAD");
		if (valid) {
			String key=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FROM_URI");
			boolean overwrite=intent.getBooleanExtra("com.prileZa.BestNewRingtones.extra.OVERWRITE",false);
			boolean autoplay=intent.getBooleanExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY",false);
			PendingIntent autoplayIntent=intent.getParcelableExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY_INTENT");
			download(key,overwrite,autoplay,autoplayIntent);
			return START_NOT_STICKY;
		}


		valid = action.equals("com.prileZa.BestNewRingtones.AudioCache.action.DELETE");
		if (valid) {
			String key=intent.getStringExtra("com.prileZa.BestNewRingtones.extra.FROM_URI");
			deleteCachedFile(key);
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}


	@Override
	public void onDestroy() {
		// Receivers go first, so replies arriving during shutdown no longer reach this instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver!=null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFilename = "";
		}

		if (loaderReceiver!=null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFilename = "";
		}

		if (updaterReceiver!=null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save before clearing listeners
		saveIfChanged();
		if (cache!=null) {
			cache.statusListener=null;
			cache.evictionListener=null;
		}
		// The saver started above takes the map from cacheMaps, so dropping this reference does
		// not affect it.
		cache=null;

		super.onDestroy();
	}

	private AudioCacheControl.StatusListener listener;
}
