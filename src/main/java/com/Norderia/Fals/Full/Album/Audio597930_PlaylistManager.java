package com.Norderia.Fals.Full.Album;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The <code>Audio597930_PlaylistManager</code> service loads, expands and saves playlists 
 * on a worker thread and then broadcasts the result.
 * 
 * The service does not put the playlist into the broadcast <b>Intent</b>s. Rather, the service 
 * stores the playlist so that all recipients of the broadcast may retrieve it with a local 
 * invocation.
 */
public class Audio597930_PlaylistManager extends IntentService {

	/**
	 * All action strings handled by this service begin with this prefix, which getActionPrefix()
	 * exposes to callers.
	 */
	private static final String ACTION_PREFIX = 
			"com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.";


	private LocalBroadcastManager broadcaster = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy() reads it on the main thread.
	 * The broadcast helpers also report its name.
	 */
	private volatile PlaylistStatus 	status = PlaylistStatus.UNKNOWN;

	private volatile boolean			cancelled;
	private volatile Playlist.PlaylistFile 		playlistFile;
	private volatile Playlist.PlaylistExpander 	expander;

	
	// The playlist shared with the receivers of the broadcasts
	private static Playlist currentPlaylist = null;
	
	/**
	 * Static, so a broadcast receiver can read the playlist directly. It must be set before the
	 * matching broadcast is sent.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}


	// Instance methods -- service lifecycle

	public Audio597930_PlaylistManager() {
		
		super("Audio597930_PlaylistManager");
	}

    public void onCreate() {

    	super.onCreate();

    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING playlistFile is not cancelled, so a save in progress runs to completion
     * after the service is destroyed.
     */
    public void onDestroy() {

    	// Cancel a saving or loading operation
    	if (status != PlaylistStatus.SAVING 
    	&& 	playlistFile != null 
    	&& (playlistFile.isPending() || playlistFile.isRunning())) {
    		
			playlistFile.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
		}

    	// Cancel an expanding operation
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

    	super.onDestroy();
    }

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy with an earlier intent.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			if ("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.action.CANCEL".equals(action)) {

				cancelled = true;
				
				// Cancel a saving or loading operation
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
				}
				 
				// Cancel an expanding operation
				if (expander != null) expander.cancel();

				stopSelf();
			}
		}

		// Passing every intent to super queues it for onHandleIntent(); CANCEL arrives there too
		// and is ignored.
		return super.onStartCommand(intent, flags, startId);
	}


	// Instance methods -- runs on worker thread
	
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.action.LOAD".equals(action)) {

    			// Set the processing status indicator for broadcasting
    			setStatus(PlaylistStatus.LOADING);

    			// When MAX_AGE_MILLISECS is absent, the limit is 86,400,000 ms (24 h). A value of
    			// 0 or less disables the staleness check, and createLoadIntent() passes 0.
    			final String filename = intent.getStringExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME");
    			// The default maximum age is one day
    			long maxAge = 
    					intent.getLongExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.MAX_AGE_MILLISECS"
    							, 86400000L);

				// Check if the filename is invalid
				if (filename == null || "".equals(filename)) {

					// Set the processing error status indicator for broadcasting
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
    			
				// loadPlaylist() sets the outcome status itself. A null result becomes a
				// PLAYLIST_NOT_LOADED broadcast carrying that status.
				Playlist playlist = loadPlaylist(filename, maxAge);
			
				// Check if loading or expansion of the playlist was cancelled
				if (cancelled 
				|| (playlistFile != null && playlistFile.isCancelled()) 
				|| (expander != null && expander.isCancelled())) {

					// Set the processing status indicator for broadcasting
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Broadcast the loaded playlist or the failure to load it
				broadcastLoad(playlist, filename);
    		}

    		else if ("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.action.EXPAND".equals(action)) {

    			// Set the processing status indicator for broadcasting
    			setStatus(PlaylistStatus.EXPANDING);

				// Expand the playlist that is current when the expansion starts
				Playlist playlist = currentPlaylist;
				if (playlist == null) {

					// Set the processing error status indicator for broadcasting
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;

				int filesRid = intent.getIntExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesRid = intent.getIntExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsRid = intent.getIntExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesRid = intent.getIntExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving. A null filename with the flag set still
				// reaches savePlaylist(), which reports ERROR_SAVING.
				boolean toSave = !"".equals(filename) 
						&& intent.getBooleanExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Check if loading and expanding were cancelled just before starting expansion
					Playlist expandedPlaylist = null;
				if (cancelled) {

					// Set the processing status indicator for broadcasting
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				
				else if (playlist != null) {

					Resources res = getResources();
					if (res != null) {
						
						// Kept in a field so onStartCommand() and onDestroy() can cancel the
						// running expansion from the main thread.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
	    			
		    				// Read the string arrays for files, titles, descriptions and track types
							String[] files = res.getStringArray(filesRid);
							String[] titles = res.getStringArray(titlesRid);
							String[] descriptions = res.getStringArray(descriptionsRid);
							String[] types = res.getStringArray(typesRid);

							// Copy the source, owner and modes of the playlist to the expander
							expander.source = playlist.source;
							expander.ownerClassName = playlist.ownerClassName;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
								
							// Generate the expanded playlist from the current playlist
							expandedPlaylist = 
								expander.expand(files, titles, descriptions, types)
									.build();
						}
					}
				}
				
				// Check if expansion was cancelled
				if (expander != null && expander.isCancelled()) {

					// Set the processing status indicator for broadcasting
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				else {
						// Check if playlist expansion was successful
						if (expandedPlaylist != null) {
	
							// Set the processing status indicator for broadcasting
							setStatus(PlaylistStatus.EXPANDED);
	
							// AudioService is notified with the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							// Broadcast the expanded playlist
							broadcastExpand(expandedPlaylist);
	
							// Saving comes after the broadcast, so receivers get the expanded
							// playlist first. The save then replaces the EXPANDED status with
							// SAVING and then SAVED or ERROR_SAVING.
							if (toSave) savePlaylist(expandedPlaylist, filename);
						}
	
						// Otherwise, expansion failed
						else {
	    	
							// Set the processing error status indicator for broadcasting
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
    		}

    		else if ("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.action.SAVE".equals(action)) {

    			// Set the processing status indicator for broadcasting
    			setStatus(PlaylistStatus.SAVING);

    			// Saves whatever playlist is current at this moment. With no current playlist,
    			// this reports ERROR_SAVING.
    			savePlaylist(currentPlaylist
    					, intent.getStringExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME"));
    		}

    		else if ("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.action.CANCEL".equals(action)) {

    			;	// Action performed in onStartCommand()
    		}
    	}
    }

    
    /**
     * Loads a playlist from an existing file.
     * @param playlistFilename the name of the file to load
     * @param maxAgeMillisec the maximum age which the file may have before loading is abandoned
     * @return the loaded <i>Playlist</i> or null
     */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisec) {
		
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			
			try {
				// The time is taken before load(), so the time spent reading the file does not
				// count towards the file's age.
				long currTime = System.currentTimeMillis();
				
				playlistFile.load(this, playlistFilename);
					
					// A cancelled load returns null without changing the status; a failed one sets
					// ERROR_LOADING for the NOT_LOADED broadcast.
					if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
						
						// Example: with maxAge 86,400,000 and a file saved 90,000,000 ms ago, the
						// age exceeds the limit, the status becomes STALE and null is returned. A
						// timestamp in the future gives a negative age and is also STALE.
						long agePlaylist = currTime - playlistFile.timestamp;
							
						// If a limit for the maximum age is specified, test whether we have a "stale" save file
						if (maxAgeMillisec > 0L && (agePlaylist < 0L || agePlaylist > maxAgeMillisec)) {
								
							// Set the file age indicator for broadcasting
							setStatus(PlaylistStatus.STALE);
						}
						
						else {
							playlist = playlistFile.toPlaylist(this);
							
							// Set the status indicator for broadcasting
							setStatus(PlaylistStatus.FRESH);
		
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
	        catch (FileNotFoundException ex) {

	    		// Set the status indicator for broadcasting
	    		setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException ex) {
	    		ex.printStackTrace();

	    		// Set the processing error status indicator for broadcasting
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		// Check if the filename is invalid
		if ((playlist == null) || (filename == null) || "".equals(filename)) {

			// Set the processing error status indicator for broadcasting
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set the processing status indicator for broadcasting
		setStatus(PlaylistStatus.SAVING);
		
		// The playlistFile field is replaced by one wrapping this playlist, so a CANCEL now targets
		// the save.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) return;
		
		try {
			// SAVED is broadcast only when save() returns without throwing; an IOException falls
			// through to ERROR_SAVING.
			playlistFile.save(this, filename);
			
			// Set the processing status indicator for broadcasting
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast the successful save (no playlist is broadcast)
			Intent response = new Intent();
			response.setAction("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.PLAYLIST_SAVED");
			response.addCategory(Intent.CATEGORY_DEFAULT);
			response.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(response);
			return;
        }
        catch (IOException ex) {
    		ex.printStackTrace();
        }
        
		// Set the processing error status indicator for broadcasting
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the indicator for the process status stored in the preferences, which
	 * never contains values other than those named by {@link PlaylistStatus} enum.
	 */
	private void setStatus(final PlaylistStatus processStatus) {

		// The field is updated first for the broadcasts in this service. The preference lets other
		// components query the status through getStatus().
		status = processStatus;

		SharedPreferences prefs = 
				getSharedPreferences("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager", Context.MODE_PRIVATE);
			if (prefs != null) {
			
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
			
					editor.putString("STATUS", processStatus.name());
					// commit() writes synchronously on the worker thread, so the stored status is
					// in place before the broadcast that follows.
					editor.commit();
				}
			}
		}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = 
			contextWrapper.getSharedPreferences("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager", Context.MODE_PRIVATE);
		// UNKNOWN is returned until a status has been stored.
		if (prefs != null && prefs.contains("STATUS")) {

			// valueOf() throws IllegalArgumentException for a name outside the enum. Renaming or
			// removing a PlaylistStatus constant breaks statuses that were stored before.
			status = 
				PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Determines whether the process status is set to indicate expanding.
	 * @param contextWrapper may be a <b>Context</b> or <b>Service</b>.
	 * @return <code>true</code> if the process status in the preferences is set to indicate expanding, otherwise <code>false</code>
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
		}
	
	/**
	 * Determines whether the process status is set to indicate loading or expanding.
	 * @param contextWrapper may be a <b>Context</b> or <b>Service</b>.
	 * @return <code>true</code> if the process status in the preferences is set to indicate loading or expanding, 
	 * otherwise <code>false</code>
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}
	
	/**
	 * Determines whether the process status is set to indicate saving or expanding.
	 * @param contextWrapper may be a <b>Context</b> or <b>Service</b>.
	 * @return <code>true</code> if the process status in the preferences is set to indicate saving or expanding, 
	 * otherwise <code>false</code>
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}
	
	static Intent createLoadIntent(Context context, String filename) {
		
		// A max age of 0 makes the load accept a save file of any age.
		Intent intent = new Intent("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.action.LOAD", null, context, Audio597930_PlaylistManager.class)
				.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", filename)
				.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}
	
	private void broadcastLoad(Playlist loadedPlaylist, String filename) {
		
		if (loadedPlaylist != null) {

			Intent response = new Intent();
			response.setAction("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.PLAYLIST_LOADED");
			response.addCategory(Intent.CATEGORY_DEFAULT);
	
			// The loaded playlist is not put into the response <i>Intent</i>. Instead a receiver 
			// of the broadcast retrieves the playlist from this service with a local invocation.
			Audio597930_PlaylistManager.setCurrentPlaylist(loadedPlaylist);

			response.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", filename);
			response.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
			
			// Broadcast the successful load
			broadcaster.sendBroadcast(response);
		}
		
		// Otherwise, the loading operation failed
		else {
			Intent response = new Intent();
			response.setAction("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			response.addCategory(Intent.CATEGORY_DEFAULT);

			// Report the reason for failure
			response.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.STATUS", status.name());

			response.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", filename);
			
			// Broadcast the failure result
			broadcaster.sendBroadcast(response);
		}
	}
	
	private void broadcastExpand(Playlist expandedPlaylist) {

		// A null playlist sends no broadcast at all.
		if (expandedPlaylist != null) {
			Intent response = new Intent();
			response.setAction("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			response.addCategory(Intent.CATEGORY_DEFAULT);
	
			// The expanded playlist is not put into the response <i>Intent</i>. Instead a receiver 
			// of the broadcast retrieves the playlist from this service with a local invocation.
			Audio597930_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
				
			response.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);	// playlist id
				
			// Broadcast the successful expand result
			broadcaster.sendBroadcast(response);
		}
	}
	
	/**
	 * STATUS is the last value passed to setStatus(). FILENAME and PLAYLIST_ID are added only when
	 * they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent response = new Intent();
		response.setAction("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
				
		// Report the reason for failure
		response.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			response.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			response.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		// Broadcast the failure result
		broadcaster.sendBroadcast(response);
}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	}
