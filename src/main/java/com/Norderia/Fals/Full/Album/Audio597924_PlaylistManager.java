/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The current playlist sits in a static field:
 * a successful load or expand replaces it, and a save writes it to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can check progress through the static helpers without a reference to the service. A CANCEL
 * intent is acted on in onStartCommand on the main thread, where it marks the in-flight file task
 * and expander cancelled while onHandleIntent is still busy.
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

public class Audio597924_PlaylistManager extends IntentService {

    /**
     * File task of the current load or save, replaced on each call; volatile because
     * onStartCommand and onDestroy read it from the main thread while the worker thread runs.
     */
    private volatile Playlist.PlaylistFile storage = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent; checked after a load finishes and before an expand starts.
     */
    private volatile boolean cancelled = false;
    /**
     * Last status passed to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Every broadcast goes through this local manager, so results stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager = null;

    //----------------------------------------------------------------------------------------------

    private static Playlist sharedPlaylist = null;

    /**
     * Static, so the playlist outlives each service instance; a SAVE request writes whatever this
     * holds at that moment.
     */
    static void setSharedPlaylist (Playlist playlist) { sharedPlaylist = playlist; }
    static Playlist getSharedPlaylist () { return sharedPlaylist; }

    //----------------------------------------------------------------------------------------------

    public Audio597924_PlaylistManager () {
        // The name is given to the IntentService worker thread.
        super("Audio597924_PlaylistManager");
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate () {
        super.onCreate();
        // Must exist before any intent is handled, since every result and error path sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {

        // A save in progress is left to finish so the file is written; a pending or running load
        // is marked cancelled instead.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;

        if ((null != expander) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running task rather than waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (storage != null)
                storage.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        // The CANCEL intent is still queued here, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onHandleIntent (Intent intent) {

        if (intent != null) {

            Playlist playlist = null;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, i.e. 24 hours; createLoadIntent passes 0, which turns
                // the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // broadcastError adds the filename only when it is non-null, so a missing name
                // sends no filename extra but an empty one sends "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just before a cancel is dropped and reported as CANCELLED_LOADING.
                    if (cancelled
                    || (storage != null && storage.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (null != playlist) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending so receivers that call getSharedPlaylist get
                            // the new playlist.
                            sharedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    } else {
                        // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and
                        // EXTRA_STATUS carries that reason to receivers.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist; without one there is nothing to expand,
                // so it ends as ERROR_EXPANDING.
                final Playlist oldPlaylist = sharedPlaylist;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    final String oldPlaylistId = oldPlaylist.id;

                    // A missing extra leaves id 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because !"".equals(null) is true;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = false
                            || (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion began ends the request here, with no
                    // expander created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        playlist = null;
                        return;

                    } else if (oldPlaylist != null) {

                        final Resources res = this.getResources();

                        if (res != null) {
                            // Stored in the field so a CANCEL handled on the main thread can stop
                            // it mid-expand.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesArrayId);
                                final String[] titles = res.getStringArray(titlesArrayId);
                                final String[] descriptions = res.getStringArray(descriptionsArrayId);
                                final String[] trackTypes = res.getStringArray(trackTypesArrayId);
                                // The expanded playlist keeps the old playlist's source, owner,
                                // shuffle and repeat modes.
                                expander.source = oldPlaylist.source;
                                expander.ownerClassName = oldPlaylist.ownerClassName;
                                expander.shuffleMode = oldPlaylist.shuffleMode;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();

                            } else playlist = null;

                        } else playlist = null;
                    }

                    // Checked first so a cancelled expansion is reported even if build returned a
                    // playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before sharedPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            sharedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the expanded broadcast, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist; if it is null or the filename is missing,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // not handled in onHandleIntent,
                // handled in onStartCommand
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    //
    // > do not call from main thread
    //

    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark this load cancelled.
        storage = new Playlist.PlaylistFile();

        if (storage != null) {

            try {
                // Time is taken before loading, so the time spent reading the file does not add to
                // the age.
                final long nowMillisecs = System.currentTimeMillis();
                storage.load(this, filename);

                // A cancel sets no status here: onHandleIntent sends the cancel error. A failed
                // load is ERROR_LOADING, sent with NOT_LOADED.
                if (storage.isCancelled() || storage.hasFailed()) {
                    // - cancelled or error
                    if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long ageMillisecs = nowMillisecs - storage.timestamp;

                    // With the 24-hour default, a file stamped 25 hours ago has age 90000000 >
                    // 86400000 and is STALE; a future timestamp gives a negative age and is also
                    // STALE; a max age of 0 or less accepts any age.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent replaces sharedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to get
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    //----------------------------------------------------------------------------------------------
    //
    // > do not call from main thread
    //

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null
        && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Status is SAVING at this point, so onDestroy leaves this file task running.
            storage = new Playlist.PlaylistFile(playlist);

            if (storage == null)
                return;

            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error reporting below, which runs for a null playlist,
                // a null or empty filename, or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    //----------------------------------------------------------------------------------------------

    private void setStatus(PlaylistStatus _status) {
        // The field serves this instance's broadcasts; the preference lets getStatus work from any
        // context.
        status = _status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, _status.name());
                // commit writes synchronously, which is acceptable here since setStatus runs on
                // the worker thread; a getStatus call made afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException for
     * a stored name that is not a PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        final String DEFAULT = PlaylistStatus.UNKNOWN.name();
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, DEFAULT));
        }

        return status;
    }

    //----------------------------------------------------------------------------------------------

    static boolean isExpanding(ContextWrapper context) { return (getStatus(context) == PlaylistStatus.EXPANDING); }

    /**
     * Reads the persisted status, so it reports the last step of any service instance, not only a
     * running one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //----------------------------------------------------------------------------------------------

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio597924_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //----------------------------------------------------------------------------------------------

    static final String PREFS_NAME = "com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    static final String ACTION_LOAD   = "com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE   = "com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME                 = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID             = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID            = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID       = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS        = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                   = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID              = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.PLAYLIST_ID";

    static final String BROADCAST_PLAYLIST_LOADED          = "com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED      = "com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED           = "com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED        = "com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR                    = "com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.ERROR";

    /**
     * Matches the action and broadcast names above, but not the extra keys, which use a different
     * prefix.
     */
    public static String getActionPrefix() { return "com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager."; }

    /**
     * Every error carries the current status name; the filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------

}
