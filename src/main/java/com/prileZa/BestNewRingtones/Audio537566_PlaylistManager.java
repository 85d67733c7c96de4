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

/**
 * An {@link IntentService} that loads, expands and saves the shared playlist
 * on its worker thread and reports the results through local broadcasts.
 * The status of the last operation is kept in shared preferences.
 */
public class Audio537566_PlaylistManager extends IntentService 
{
	private static final String ACTION_PREFIX = "com.prileZa.BestNewRingtones.Audio537566.";
	private static final String EXTRA_PREFIX = "com.prileZa.BestNewRingtones.";
	
	/**
	 * Replaced by each successful load or expansion and read as the base of the next expansion; it
	 * is static, so it outlives this service instance.
	 */
	private static Playlist sharedPlaylist;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile. Nothing shown resets it to false.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	public Audio537566_PlaylistManager() 
	{
		super("Audio537566_PlaylistManager");
	}	

	/**
	 * Builds a LOAD request that accepts the cached file at any age.
	 */
	static Intent loadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio537566_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Zero turns the age check off, because loadPlaylist checks only when maxAge > 0. Leaving
		// the extra out would apply the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	/**
     * Attempts to load the playlist from a local file if it exists & is valid
     */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) 
	{
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
				
		if (playlistFile != null)
		{
			try 
			{
				// The time is taken before the load, so the age is measured from when loading
				// began.
				long now = System.currentTimeMillis();
				playlistFile.read(this, playlistFilename);
				// A failed read sets ERROR_LOADING. A cancelled one returns null without changing
				// the status, and onHandleIntent then sets CANCELLED_LOADING.
				if (playlistFile.isFailed())
					setStatus(LoadStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.isFailed())
					return null;
				long age = now - playlistFile.savedAtMillis;
				// A negative age means the file's timestamp is later than now, and it is treated
				// as stale. For example, with maxAge 86400000 and age 90000000, the file is stale.
				if (maxAge > 0L && (age < 0L || age > maxAge))
				{
					setStatus(LoadStatus.STALE);
					return null;
				}
				playlist = playlistFile.getPlaylist(this);
				setStatus(LoadStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ex)
			{
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}	
	
    static LoadStatus readStatus(ContextWrapper context)
    {
    	LoadStatus status = LoadStatus.UNKNOWN;
    	
    	// Must match the preferences name used in setStatus, or readStatus will always return
    	// UNKNOWN.
    	SharedPreferences settings= context.getSharedPreferences(ACTION_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
    	if (settings != null && settings.contains("STATUS"))
    	{
    		// valueOf throws IllegalArgumentException if the stored name is no longer a LoadStatus
    		// constant. Renaming a constant affects statuses already saved.
    		status = LoadStatus.valueOf(
    				settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }	
    
    /**
     * Returns the prefix shared by the names of this service's actions and broadcasts
     */
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX + "PlaylistManager.";
    }
    
	
	static Playlist 	   	getSharedPlaylist()	 { return sharedPlaylist; }		
	static void				setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }
	
	
	/**
     * Saves the playlist to a local file
     */       
	private void savePlaylist(Playlist playlist, String filename) 
	{	
		Intent broadcastIntent;
		
		// A null playlist or a null or empty filename skips to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// onDestroy checks for SAVING so that it does not mark the file cancelled during a
			// save.
			setStatus(LoadStatus.SAVING);				
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;

			try 
			{
				playlistFile.write(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				
				return;
			}	
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// Reached on invalid arguments or when save throws IOException.
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	   
    private void setStatus(LoadStatus status)
    {
    	this.status = status;
    	SharedPreferences settings= getSharedPreferences(ACTION_PREFIX + "PlaylistManager", MODE_PRIVATE);
    	if (settings != null)
    	{
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null)
    		{
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
    
    
    private void broadcastError(String filename, String playlistId)
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current in-memory status, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);    	
    }
    
   
    static boolean isExpanding(ContextWrapper context)
    {
    	return (readStatus(context) == LoadStatus.EXPANDING);
    }
    
    /**
     * Returns true iff the last recorded status shows a playlist 
     * load or expansion in progress
     */
    static boolean isLoading(ContextWrapper context)
    {    
    	LoadStatus status = readStatus(context);
    	return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}
    
    /**
     * Returns true iff the last recorded status shows a playlist 
     * save or expansion in progress
     */
    static boolean isSaving(ContextWrapper context)
    {    
    	LoadStatus status = readStatus(context);
    	// EXPANDING counts as saving because an expansion can end in a save.
    	return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}
      
    
    /**
     * Action that requests loading the playlist from a local file. 
     * On completion the service broadcasts PLAYLIST_LOADED when a playlist 
     * was loaded, PLAYLIST_NOT_LOADED when none was, or ERROR when the 
     * request was invalid or cancelled.
     */ 
    public static final String ACTION_LOAD = 
  			ACTION_PREFIX+ "PlaylistManager.action.LOAD";
    
    /**
     * Extra parameter holding the filename of the playlist file that the 
     * service should load or save
     */    
    public static final String EXTRA_FILENAME = 
    		EXTRA_PREFIX+ "PlaylistManager.extra.FILENAME";
    
    
    /**
     * Extra parameter to be supplied along with the ACTION_LOAD intent by 
     * which the client can pass the maximum age in milliseconds that a 
     * cached file may have for the service to use it; if this value is 
     * less than 1 the age of the cached file is not checked.
     */    
    public static final String EXTRA_MAX_AGE_MILLISECS = 
    		EXTRA_PREFIX+ "PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    
    
    /**
     * Broadcast that the playlist has been loaded without error.
     */ 
    public static final String BROADCAST_PLAYLIST_LOADED = 
  			ACTION_PREFIX+ "PlaylistManager.broadcast.PLAYLIST_LOADED";
       
    
    
    /**
     * Broadcast that the playlist load attempt failed.
     */ 
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
  			ACTION_PREFIX+ "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";        

    
    
    /**
     * Action that requests the expansion of the current version of the 
     * application Playlist instance  
     */ 
    public static final String ACTION_EXPAND = 
  			ACTION_PREFIX+ "PlaylistManager.action.EXPAND";    
    
    /**
     * Action that requests that the current version of the application
     * Playlist be saved to a local file
     */
    public static final String ACTION_SAVE = 
  			ACTION_PREFIX+ "PlaylistManager.action.SAVE";
    
    /**
     * Action that requests that the current playlist load, expansion
     * or save be cancelled
     */
    public static final String ACTION_CANCEL = 
  			ACTION_PREFIX+ "PlaylistManager.action.CANCEL";    
    
    /**
     * Broadcast that the playlist has been saved
     * to a local file without error.
     */ 
    public static final String BROADCAST_PLAYLIST_SAVED = 
  			ACTION_PREFIX+ "PlaylistManager.broadcast.PLAYLIST_SAVED";          
    
        
    /**
     * Broadcast that the playlist has been expanded without error.
     */ 
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
  			ACTION_PREFIX+ "PlaylistManager.broadcast.PLAYLIST_EXPANDED";        

    
    
    /**
     * Broadcast that a playlist other error occurred.
     */ 
    public static final String BROADCAST_ERROR = 
  			ACTION_PREFIX+ "PlaylistManager.broadcast.ERROR";

    
    /**
     * Extra parameter holding the name of the current LoadStatus
     */
    public static final String EXTRA_STATUS = 
    		EXTRA_PREFIX+ "PlaylistManager.extra.STATUS";

    
    public static final String EXTRA_PLAYLIST_ID = 
    		EXTRA_PREFIX+ "PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Extra parameters of the ACTION_EXPAND intent holding the ids of the 
     * string array resources used to expand the playlist
     */
    public static final String EXTRA_FILES_RES_ID = 
    		EXTRA_PREFIX+ "PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID = 
    		EXTRA_PREFIX+ "PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		EXTRA_PREFIX+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		EXTRA_PREFIX+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Extra parameter of the ACTION_EXPAND intent that requests saving the 
     * expanded playlist under EXTRA_FILENAME
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		EXTRA_PREFIX+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    
	@Override
	public void onCreate() 
	{
		super.onCreate();
	    broadcaster = LocalBroadcastManager.getInstance(this);       
	}

	
	@Override
	public void onDestroy () 
	{
		// A file that is being saved is left alone. Only a load or save that is still marked in
		// progress is flagged CANCELLED.
		if (status != LoadStatus.SAVING)
		{
			if (playlistFile != null)
			{
				if (playlistFile.isStarted() || playlistFile.isInProgress())
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED; 
			}
		}
		if (expander != null)
		{
			if (expander.isStarted() || expander.isInProgress())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * onHandleIntent runs one intent at a time on the worker thread. Handling cancel here, on the
	 * main thread, lets it reach the job already running instead of waiting behind it. The intent
	 * is still passed on and later reaches the empty CANCEL branch.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {    	
        if (intent != null)
        { 
        	String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action))
        	{
        		cancelled = true;
        		if (playlistFile != null)
        			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED; 
        		if (expander != null)
        			expander.cancel();
        		// Stopping leads to onDestroy, which also cancels a running or pending expander.
        		stopSelf();
        	}
        }

        return super.onStartCommand(intent, flags, startId);
    }	
	

	@Override
	protected void onHandleIntent(Intent intent) 
	{				
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
											DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{										
					Playlist playlist = loadPlaylist(filename, maxAge);
					// loadPlaylist returns null when cancelled, so cancellation is checked first.
					// This reports CANCELLED_LOADING through ERROR rather than
					// PLAYLIST_NOT_LOADED.
					if (cancelled || 
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so receivers read
							// the new one.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);		
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(LoadStatus.EXPANDING);					
				// Takes a snapshot so the whole expansion works on a single base playlist.
				final Playlist basePlaylist = sharedPlaylist;
				Playlist expandedPlaylist = null;
				if (basePlaylist != null)
				{
					String errorPlaylistId = basePlaylist.id;
					
					// An id of 0 makes getStringArray throw Resources.NotFoundException, so all
					// four resource ids are required.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String newFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still passes through,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(newFilename) ? 
							false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
						
					if (cancelled)
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);							
						return;
					}
					else 
					{
						if (basePlaylist != null)
						{
							final Resources resources = getResources();							
							if (resources !=  null)
							{							
								expander = new Playlist.PlaylistExpander(
											basePlaylist.id, basePlaylist.title); 
								if (expander != null)
								{
									String[] filenames = 
											resources.getStringArray(filesResId);
									String[] titles = 
											resources.getStringArray(titlesResId);
									String[] descriptions = 
											resources.getStringArray(descriptionsResId);
									String[] trackTypes = 
											resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the base playlist's metadata.
									// Only the tracks are added.
									expander.description = basePlaylist.description;
									expander.ownerClassName = basePlaylist.ownerClassName;
									expander.version = basePlaylist.version;
									expander.category = basePlaylist.category;
									expander.language = basePlaylist.language;
									expandedPlaylist = expander.addTracks(filenames, titles, 
															descriptions, trackTypes).build();
								}
							}
						}						
					}
					// Cancellation takes precedence over a built result, so a cancelled expansion
					// is never published.
					if (expander != null && expander.isCancelled())
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);							
					}
					else if (expandedPlaylist != null)
					{
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED see
							// the expanded playlist.
							sharedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// The status moves on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING, and a separate broadcast follows.
							savePlaylist(expandedPlaylist, newFilename);
						}
					}
					else
					{
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, errorPlaylistId);						
					}
				}					
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);						
				}
			}
            else if (ACTION_SAVE.equals(action)) 
    		{
    			// savePlaylist sets SAVING again when its arguments are valid. This earlier call
    			// covers the invalid case too.
    			setStatus(LoadStatus.SAVING);          
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(sharedPlaylist, filename);
            }         
			else if (ACTION_CANCEL.equals(action)) 
    		{
    			// cancellation is handled in onStartCommand
            }        			
		}
	}
	

}
