package com.Norderia.Fals.Full.Album;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.os.CancellationSignal;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

	private volatile CancellationSignal	cancellation;

	private LocalBroadcastManager broadcaster;


	// Instance methods -- service lifecycle

	public AudioCacheLoader() {

		super("AudioCacheLoader");
	}

    public void onCreate() {

    	super.onCreate();

    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {

    	// Cancels a cache map load still running on the worker thread. The field is cleared so the
    	// signal is not cancelled twice.
    	if (cancellation != null) {
    		
    		cancellation.cancel();
    		cancellation = null;
    	}
    	
    	super.onDestroy();
    }

	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();
			
			if (action != null) {
				
				// Handled before queueing, so it cancels only the load in progress. Each later
				// load gets a new signal and is not affected.
				if ("com.Norderia.Fals.Full.Album.AudioCacheLoader.action.CANCEL".equals(action)) {

					if (cancellation != null) cancellation.cancel();
					
					stopSelf();
				}
			}
		}
		
		// The CANCEL intent is queued as well, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	// Instance methods -- runs on worker thread

    @Override
    protected void onHandleIntent(Intent intent) {
		
		if ("com.Norderia.Fals.Full.Album.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) return;

		String filename = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.FILENAME");
    	
		// A null or empty filename skips loading and falls through to the ERROR broadcast.
		if (filename != null && filename.length() > 0) {
			
			// The cache map loading can be cancelled. The worker keeps its own reference, since
			// onDestroy clears the field on the main thread.
			CancellationSignal signal = new CancellationSignal();
			cancellation = signal;
			
			try {
				// Load the cache map
				AudioCacheMap map = new AudioCacheMap(null);
				if (map != null) map.load(this, filename, signal);

				// if cancelled, broadcast cancelled status
				if (signal.isCanceled()) {
		
					Intent response = new Intent();
					response.setAction("com.Norderia.Fals.Full.Album.AudioCacheLoader.broadcast.CANCELLED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Echo all the extras from the input intent
					if (intent != null) response.putExtras(intent.getExtras());
					
					// Put after the echoed extras, so this filename overrides any FILENAME value
					// copied from the input.
					response.putExtra("com.Norderia.Fals.Full.Album.extra.FILENAME", filename);
		
					// Broadcast the cancelled status
					broadcaster.sendBroadcast(response);
				}
				
				// Otherwise, broadcast successful loading
				else {
					
			    	// Save the loaded map
					if (map != null) AudioCacheService.putCacheMap(filename, map);

					Intent response = new Intent();
					response.setAction("com.Norderia.Fals.Full.Album.AudioCacheLoader.broadcast.LOADED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Echo all the extras from the input intent
					if (intent != null) response.putExtras(intent.getExtras());
					
					// No additional info is needed to broadcast the successful result
		
					// Broadcast the successful result
					broadcaster.sendBroadcast(response);
				}
				// Skips the ERROR broadcast at the end; an IOException falls through to it.
				return;
			}
			catch (FileNotFoundException ex) {
				
				Intent response = new Intent();
				response.setAction("com.Norderia.Fals.Full.Album.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				response.addCategory(Intent.CATEGORY_DEFAULT);
				
				// To convey the problem, just echo all the extras from the input intent
				if (intent != null) response.putExtras(intent.getExtras());
				
				// No additional info is needed to broadcast the failure result
				
				// Broadcast a failure result
				broadcaster.sendBroadcast(response);
				return;
			}			
			catch (IOException ex) {
				
				ex.printStackTrace();
			}
		}
		
		// Otherwise, broadcast a failure result
		Intent response = new Intent();
		response.setAction("com.Norderia.Fals.Full.Album.AudioCacheLoader.broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		
		// To convey the problem, just echo all the extras from the input intent, if it has any
		if (intent != null) response.putExtras(intent);
		
		// No additional info is needed to broadcast the failure result
		
		// Broadcast the failure result
		broadcaster.sendBroadcast(response);
    }
}
