/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier in onStartCommand on the main thread. Each request
 * records a status in both a field and shared preferences, so other components can poll it through
 * the static getStatus helpers. Each request ends with a local broadcast that reports either
 * success or an error. A loaded or expanded playlist goes into a static field, and the expand and
 * save actions read that field as their input, so they depend on an earlier load, expand or
 * setCurrentPlaylist call having filled it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio597914_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any single service instance and is shared by every request; it is
     * written on the worker thread after a successful load or expand, and through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible across threads. Once set, later load and expand
     * requests on this instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Each load or save replaces this with a fresh file task, so a cancel request or onDestroy
     * reaches whichever task is in flight.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * Replaced on each expand request so cancellation can reach the expansion while it runs.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the last value passed to setStatus; onDestroy and broadcastError read it without
     * going to shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio597914_PlaylistManager()
    {
        super("Audio597914_PlaylistManager");
    }

    /**
     * Lets other code supply the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A file task is marked cancelled only when the status is not SAVING, so a pending or
        // running load is stopped but a save underway is not touched.
        if (status != PlaylistStatus.SAVING &&
           (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))) {
            playlistStore.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
        }

        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Allow the current operation to be cancelled.
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel can reach the
            // task that onHandleIntent is running now instead of waiting behind it.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) playlistStore.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                this.stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent has no branch for ACTION_CANCEL
        // and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default max age is 86,400,000 ms. createLoadIntent passes 0,
                // which turns off the age check in loadPlaylist.
                long msMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // 24 hours
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename gets no EXTRA_FILENAME in the error broadcast; an empty one
                    // is sent as is.
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, msMaxAge);
                    // Cancellation is checked after loading returns and takes priority, so a
                    // playlist that was read while a cancel arrived is dropped and currentPlaylist
                    // stays unchanged.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                                     (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS carries the reason loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field so that a change made elsewhere during
                // expansion does not affect this run.
                Playlist passedInPlaylist = currentPlaylist;
                if (passedInPlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = passedInPlaylist.id;
                    // Each of the four ids defaults to 0 when its extra is absent, so callers must
                    // supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Both a filename other than "" and the save flag are required. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean autoSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, passedInPlaylist.id);
                        return;
                    } else
                    if (passedInPlaylist == null) { /* do nothing */ } else {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander is stored in the field before expanding, so a cancel or
                            // onDestroy during expand() can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(passedInPlaylist.id, passedInPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The new playlist keeps the old id and name through the
                                // constructor and takes its source, owner class, shuffle mode and
                                // repeat mode from the existing playlist; the tracks come from the
                                // four arrays.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.source = passedInPlaylist.source;
                                expander.ownerClassName = passedInPlaylist.ownerClassName;
                                expander.shuffleMode = passedInPlaylist.shuffleMode;
                                expander.repeatMode = passedInPlaylist.repeatMode;
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // If the expander was cancelled while it ran, its result is dropped:
                    // AudioService is not notified and currentPlaylist is left as it was.
                    if (playlistExpander!=null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist changes and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the broadcast, so the
                        // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (autoSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the file was read, was not cancelled and is not older than
     * msMaxAge; otherwise it returns null, and the status set here explains why.
     */
    private Playlist loadPlaylist(String filename, long msMaxAge) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore!=null) try {
            // Taken before the load, so time spent reading the file is not counted in the age.
            final long msNow = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // A cancelled task leaves the status at LOADING; onHandleIntent then sees isCancelled
            // and reports CANCELLED_LOADING.
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                long msAge = msNow - playlistStore.timestamp;
                // Negative age (timestamp later than now) counts as stale too. Example: maxAge
                // 86,400,000 and age 90,000,000 gives STALE; the playlist stays null.
                if (msMaxAge > 0 && (msAge < 0 || msAge > msMaxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation and stores it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * The success path broadcasts PLAYLIST_SAVED and returns. Null or empty arguments and an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the file task is stored, so onDestroy sees SAVING and leaves
            // the task alone.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore == null) return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first, so a following broadcastError reports this value.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (settings!=null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. setStatus is the only writer in this class
     * and stores enum names, which valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREF_KEY)) {
            return PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio597914_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // This must be 0L rather than 0, because getLongExtra reads only long extras. Zero turns
        // off the staleness check, so any file that is read successfully is loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status first; the filename and
     * id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Request and broadcast actions share this prefix, while extras use EXTRA_PREFIX, which
     * differs from it.
     */
    private static final String ACTION_PREFIX                   = "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager.";
    private static final String EXTRA_PREFIX                    = "com.Norderia.Fals.Full.Album.PlaylistManager.";
    private static final String ACTION_LOAD                     = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND                   = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE                     = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL                   = ACTION_PREFIX + "action.CANCEL";
    public static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION  = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST_ACTION           = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                    = EXTRA_PREFIX + "extra.STATUS";
    /**
     * ACTION_PREFIX minus its trailing dot:
     * "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager".
     */
    public  static final String SHARED_PREFS                    = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    /**
     * The key under which setStatus stores the status name and getStatus reads it back.
     */
    public  static final String STATUS_PREF_KEY                 = "STATUS";

    /**
     * Returns the prefix shared by every request and broadcast action, trailing dot included.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
