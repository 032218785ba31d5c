/*
 * IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by local broadcast. Clients send LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent
 * runs the first three one at a time, and CANCEL takes effect in onStartCommand so it can reach
 * work already running. Each step records a PlaylistStatus in shared preferences, which getStatus
 * and the is… helpers read from any context. The static loadedPlaylist ties the steps together:
 * LOAD fills it, EXPAND reads it and replaces it with the expanded result, and SAVE writes it out.
 */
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

public class Audio597895_PlaylistManager extends IntentService
{

  // Actions
  private static final String ACTION_LOAD = "com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.action.CANCEL";

  // Broadcasts
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_BROADCAST_ERROR = "com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.ERROR";

  // Extras
  private static final String EXTRA_FILENAME = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME";
  /**
   * Read only by LOAD. A value of zero or less turns off the staleness check in loadPlaylist.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.STATUS";
  /**
   * This and the next three extras are string-array resource ids read by EXPAND, each defaulting
   * to 0 when absent.
   */
  private static final String EXTRA_FILES_RES_ID = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Ignored when the FILENAME extra is an empty string. With a null filename the flag still
   * counts, and savePlaylist then reports ERROR_SAVING.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Status preferences
  private static final String PREFS_NAME = "com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  // Default maximum age of a loaded playlist file (one day)
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  // Cancelling
  private volatile boolean      cancelled;

  // Current status
  private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;

  // Playlist file
  private volatile Playlist.PlaylistFile       playlistFile;

  // Playlist expander
  private volatile Playlist.PlaylistExpander   playlistExpander;

  // Local broadcast manager for sending results
  private LocalBroadcastManager  broadcastManager;

  // Loaded playlist
  private static Playlist             loadedPlaylist;

  public Audio597895_PlaylistManager()
  {
      super("Audio597895_PlaylistManager");
  }

  // Playlist member functions

  static void setLoadedPlaylist(Playlist playlist)
  {
    // Static, so the playlist outlives any one service instance and is shared with every caller of
    // these accessors.
    loadedPlaylist = playlist;
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here, so every broadcast sent by this class depends on onCreate having run.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Saving is left running so a write in progress is not cut short. The expander is cancelled
   * whatever the status is.
   */
  @Override
  public void onDestroy()
  {
    // Abort loading or expanding, but not saving
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistFile != null)
        if (playlistFile.isPending() || playlistFile.isRunning())
          playlistFile.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
    }
    if (playlistExpander != null)
      if (playlistExpander.isPending() || playlistExpander.isRunning())
        playlistExpander.cancel();

    super.onDestroy();
  }

  /**
   * CANCEL is acted on here, on the main thread, because onHandleIntent would see it only after
   * the current job ended. Every intent is then passed on and queued, and in onHandleIntent the
   * CANCEL branch does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // The flag is only ever set to true, so it stays set for the rest of this instance's life.
        cancelled = true;

        if (playlistFile != null)
          playlistFile.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;

        if (playlistExpander != null)
          playlistExpander.cancel();

        // Terminate the service
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Each branch sets its starting status first, so getStatus shows the work in progress.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Load a playlist
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the max age is one day. createLoadIntent always passes 0.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        // Abort if filename is null or blank
        if ((filename == null) || "".equals(filename))
        {
          // A null or empty filename fails at once. A null filename is left out of the error
          // broadcast.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Attempt to load the playlist
        Playlist playlist = loadPlaylist(filename, maxAge);

        // Abort if the user cancelled the operation
        if (cancelled ||
            ((playlistFile != null) && playlistFile.isCancelled()) ||
            ((playlistExpander != null) && playlistExpander.isCancelled()))
        {
          // Checked only after loadPlaylist returns, so a cancel that arrives after a good read
          // still ends here, with the playlist dropped.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // If the file load was successful
        if (playlist != null)
        {
          // Broadcast the PLAYLIST_LOADED intent
          if (playlist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set the loaded playlist in the service
            loadedPlaylist = playlist;

            // Receivers get only the filename and id. The playlist itself is reached through the
            // static loadedPlaylist set just above.
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          // Broadcast the PLAYLIST_NOT_LOADED intent
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries NOT_FOUND, STALE or ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        // Expand the playlist contained in the already loaded (by the service) Playlist object
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND works on whatever LOAD, an earlier EXPAND or setLoadedPlaylist left here.
        final Playlist playlist = loadedPlaylist;

        // Abort if no playlist has been loaded
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        final String playlistId = playlist.id;
        // All four ids must name string arrays. They are read below and passed to expand in this
        // order: files, titles, descriptions, track types.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filenameAfterExpand = intent.getStringExtra(EXTRA_FILENAME);
        // Example: a FILENAME of "" gives false whatever the flag holds, while "list.m3u" with the
        // flag true saves after expanding.
        final boolean saveAfterExpansion = ("".equals(filenameAfterExpand)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expandedPlaylist = null;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else
        {
          // Get playlist contents and expand them into the playlist
          if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Kept in a field rather than a local so that onDestroy and a CANCEL in
              // onStartCommand can cancel it from the main thread.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (playlistExpander != null)
              {
                // Carries the source, owner, shuffle and repeat over to the expander.
                playlistExpander.source = playlist.source;
                playlistExpander.ownerClassName = playlist.ownerClassName;
                playlistExpander.shuffleMode = playlist.shuffleMode;
                playlistExpander.repeatMode = playlist.repeatMode;

                String[] filenames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }
        }

        // Abort if the user cancelled the operation
        if ((playlistExpander != null) && playlistExpander.isCancelled())
        {
          // Checked after expanding, so a cancel during the work discards the result even when
          // build returned a playlist.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        // If the expansion was successful
        if (expandedPlaylist != null)
        {
          // EXPANDED is stored before AudioService and the receivers are told, so status queries
          // made from them already see it.
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService gets the expanded playlist; loadedPlaylist is replaced only afterwards.
          AudioService.onPlaylistExpanded(expandedPlaylist);

          // Broadcast the PLAYLIST_EXPANDED intent
          if (expandedPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set the loaded playlist in the service
            loadedPlaylist = expandedPlaylist;

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          // If necessary, save the playlist
          if (saveAfterExpansion)
            savePlaylist(expandedPlaylist, filenameAfterExpand);
        }
        else
        {
          // A null result, for example when getResources returned null, ends here with the
          // original playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Saves whatever loadedPlaylist holds now. If nothing is loaded, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(loadedPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }
 

  // Playlist member functions

  private Playlist loadPlaylist(String filename, long maxAge)
  {
    // Returns a playlist only for a fresh load that neither failed nor was cancelled; otherwise
    // returns null, with the status set to NOT_FOUND, STALE or ERROR_LOADING.
    Playlist playlist = null;
    // Stored in the field before loading, so a CANCEL can mark it while the load is under way.
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        // A cancelled load returns null and leaves the status unchanged.
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
        {
          long age = now - playlistFile.timestamp;
          // Example with maxAge 86400000: a file stamped 3600000 ms ago is fresh, while one
          // 90000000 ms old is STALE, and so is a future timestamp, whose age is negative. A
          // maxAge of 0 or less accepts any age.
          if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
          {
            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Called as soon as the playlist is built, before onHandleIntent checks for
            // cancellation or broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (playlistFile.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException fnfe)
      {
        // This catch comes before IOException, its superclass, so a missing file is told apart
        // from other read errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Writes the playlist through a PlaylistFile built from it, ending in SAVED and a PLAYLIST_SAVED
   * broadcast. A null playlist, a null or empty filename, or an IOException falls through to
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // Save the playlist to a playlist file
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // As the current file task, it is spared by onDestroy while the status is SAVING, but a
      // CANCEL in onStartCommand still sets its state to CANCELLED.
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile != null)
      {
        try
        {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          // Broadcast the PLAYLIST_SAVED intent
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field feeds broadcastError, and the preference copy is what the static getStatus reads.
   */
  private void setStatus(PlaylistStatus status)
  {
    // Remember the status and persist it in the shared preferences
    this.status = status;

    // commit writes synchronously, so the status is stored before this returns.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing is stored. The value persists after the service stops, so it
   * gives the last status set rather than whether work is running now, and valueOf throws
   * IllegalArgumentException for a name matching no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(KEY_STATUS))
    {
      String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }


  // Intent creation

  static Intent createLoadIntent(Context context, String filename)
  {
    // Create a new Intent to load the playlist file in the background
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio597895_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // With a max age of 0, loadPlaylist accepts a file of any age, so a load from this intent
    // never ends STALE.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * The status extra comes from the field, so setStatus must be called first for the broadcast to
   * carry the right cause.
   */
  private void broadcastError(String filename, String playlistId)
  {
    // Broadcast Error
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Every ACTION_ and ACTION_BROADCAST_ string starts with this prefix, but the EXTRA_ keys do
   * not, since they lack the Audio597895 segment.
   */
  public static String getActionPrefix()
  {
    return "com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.";
  }
}
