/*
 * Loads an audio cache map from the file named in the request on the service's worker thread and
 * reports the outcome to local receivers as a loaded, cancelled, file-not-found or error
 * broadcast. A load that finishes uncancelled is handed to AudioCacheService under its filename
 * before the loaded broadcast goes out. Cancellation comes from the main thread: onStartCommand,
 * on a cancel action, and onDestroy both signal the token of the load in progress, which
 * onHandleIntent checks once the load returns.
 */
package com.prileZa.BestNewRingtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService 
{	
	public static final String EXTRA_FILENAME = 
			"com.prileZa.BestNewRingtones.extra.FILENAME";
	public static final String ACTION_CANCEL = 
			"com.prileZa.BestNewRingtones.AudioCacheLoader.action.CANCEL";
	public static final String BROADCAST_CANCELLED = 
			"com.prileZa.BestNewRingtones.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_LOADED = 
			"com.prileZa.BestNewRingtones.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = 
			"com.prileZa.BestNewRingtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = 
			"com.prileZa.BestNewRingtones.AudioCacheLoader.broadcast.ERROR";
	
	/**
	 * Token of the current load, set on the worker thread in onHandleIntent and signalled from the
	 * main thread by onStartCommand and onDestroy.
	 */
	private Cancellable cancelToken;
	private LocalBroadcastManager broadcastManager;
	
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}	
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);       
	}
	
	
	@Override
	public void onDestroy () 
	{
		// Signals any load still running when the service is torn down, then drops the token.
		if (cancelToken != null)
		{
			cancelToken.cancel();
			cancelToken = null;
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		Intent broadcastIntent;
		
		// A missing or empty filename fails at once, and the request's extras are copied into the
		// error broadcast so receivers can match it to their request.
		if (filename == null || filename.length() <= 0 ) 
		{
			broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent.getExtras() != null)
				broadcastIntent.putExtras(intent.getExtras());
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		else try
		{
			// Each request gets its own token, so a cancel affects only the load in progress. The
			// local copy stays readable after onDestroy clears the field.
			Cancellable token = cancelToken = new CancelSignal();
			AudioCacheMap map = new AudioCacheMap(null);
			map.load(this, filename, token);
			// Checked before putCache, so the map from a cancelled load is never handed to
			// AudioCacheService.
			if (token.isCancelled())
			{
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_CANCELLED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					broadcastIntent.putExtras(intent.getExtras());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else
			{
				// Stored before the loaded broadcast is sent, so receivers that react to it can
				// already find the map.
				AudioCacheService.putCache(filename, map);
				
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					broadcastIntent.putExtras(intent.getExtras());
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		catch (FileNotFoundException ex) 
		{
			broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_FILE_NOT_FOUND);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				broadcastIntent.putExtras(intent.getExtras());
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException ex) 
		{
			ex.printStackTrace();
			broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				broadcastIntent.putExtras(intent.getExtras());
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		
	}
	
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {    	
        if (intent != null)
        { 
        	String action = intent.getAction();
        	if (action != null)
        	{
				if (action.equals(ACTION_CANCEL))
				{			    	
					if (cancelToken != null)
						cancelToken.cancel();
				    stopSelf ();
				}
        	}
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
