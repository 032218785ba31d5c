/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as an in-process local broadcast. onHandleIntent dispatches on the LOAD, EXPAND and SAVE
 * actions. LOAD goes through loadPlaylist. EXPAND builds a new playlist from four string-array
 * resources with Playlist.PlaylistExpander and can then chain into savePlaylist. Successful loads
 * and expansions replace the static current playlist, which EXPAND and SAVE read. Each status
 * change goes through setStatus, which also persists it to private SharedPreferences so the static
 * helpers can read it from other components. CANCEL is handled on the main thread in
 * onStartCommand by flagging the in-flight file task and expander held in volatile fields.
 */
package com.Norderia.Fals.Full.Album;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio597907_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and null until a LOAD or EXPAND succeeds. It is set before the
     * matching broadcast is sent, so receivers can read it straight away.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile. It
     * holds the last value passed to setStatus, and broadcastError copies its name into the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(final Playlist p)            { currentPlaylist = p; }
    static Playlist getCurrentPlaylist()                        { return currentPlaylist; }

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so each broadcast
     * in this class has an instance to send through.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster = null;

    public Audio597907_PlaylistManager()
    {
        // Used to name the worker thread, important only for debugging.
        super("Audio597907_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, playlistFile is left alone so an ongoing write is not flagged cancelled. The
        // expander is cancelled in every status.
        if( status != PlaylistStatus.SAVING )
            if( playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()) ) playlistFile.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
        // Cancelling the expander lets the in-flight EXPAND report CANCELLED_EXPANDING rather than
        // a result.
        if( expander != null && (expander.isPending() || expander.isRunning()) ) expander.cancel();
        super.onDestroy();
    }

    /**
     * Set only by CANCEL and never reset within this instance. LOAD checks it after loading, and
     * EXPAND checks it before building anything.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced by each load and save so CANCEL or onDestroy can reach the task that is currently
     * running. It is volatile because the main thread reads what the worker thread assigns.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // onStartCommand runs on the main thread, so CANCEL takes effect at once instead of
        // waiting behind work already queued for onHandleIntent.
        if( intent != null )
        {
            final String action = intent.getAction();
            if( "com.Norderia.Fals.Full.Album.Audio597907.PlaylistManager.action.CANCEL".equals(action) )
            {
                cancelled = true;
                if( playlistFile != null ) playlistFile.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
                if( expander != null ) expander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent. CANCEL matches none
        // of its branches there, so it does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            if( "com.Norderia.Fals.Full.Album.Audio597907.PlaylistManager.action.LOAD".equals(action) )
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME");
                // The 24-hour default applies only when the extra is absent. createLoadIntent
                // passes 0, which makes loadPlaylist skip the age check.
                final long maxAgeMSec = intent.getLongExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);    // Default to 24 hours (60 * 60 * 24 * 1000)
                if( filename == null || "".equals(filename) )
                { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return; }
                final Playlist p = loadPlaylist(filename, maxAgeMSec);
                // Cancellation is checked after loadPlaylist returns, so a cancelled run reports
                // CANCELLED_LOADING even if a playlist was produced.
                if( cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()) )
                { setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null); return; }
                if( p != null )
                {
                    if( p != null )
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.Norderia.Fals.Full.Album.Audio597907.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(p);
                        broadcastIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Norderia.Fals.Full.Album.Audio597907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if( "com.Norderia.Fals.Full.Album.Audio597907.PlaylistManager.action.EXPAND".equals(action) )
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if( playlist == null )
                { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return; }
                String playlistID = null;
                if( playlist != null ) playlistID = playlist.id;
                final int filesResourceID = intent.getIntExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResourceID = intent.getIntExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResourceID = intent.getIntExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResourceID = intent.getIntExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                Playlist expandedPlaylist = null;
                final String filename = intent.getStringExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME");
                // The flag is true when the extra is true and the filename is not the empty
                // string. A null filename passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if( cancelled )
                { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlist.id); return; }
                else if( playlist != null )
                {
                    final Resources res = getResources();
                    if( res != null )
                    {
                        // The expander is stored in the field before expand runs so CANCEL or
                        // onDestroy can cancel it midway.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if( expander != null )
                        {
                            final String[] files = res.getStringArray(filesResourceID);
                            final String[] titles = res.getStringArray(titlesResourceID);
                            final String[] descriptions = res.getStringArray(descriptionsResourceID);
                            final String[] trackTypes = res.getStringArray(trackTypesResourceID);
                            // The expanded playlist keeps the current one's source, owner, shuffle
                            // and repeat modes. Only the tracks come from the resource arrays.
                            expander.source = playlist.source;
                            expander.ownerClassName = playlist.ownerClassName;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander takes precedence over any playlist it may still have
                // returned.
                if( expander != null && expander.isCancelled() )
                { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistID); }
                else if( expandedPlaylist != null )
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before the current playlist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if( expandedPlaylist != null )
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.Norderia.Fals.Full.Album.Audio597907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread after the EXPANDED broadcast. Status
                    // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if( saveAfterExpanding ) savePlaylist(expandedPlaylist, filename);
                }
                else
                { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistID); }
            }
            else if( "com.Norderia.Fals.Full.Album.Audio597907.PlaylistManager.action.SAVE".equals(action) )
            {
                setStatus(PlaylistStatus.SAVING);
                final Playlist p = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME");
                // A null current playlist or a null or empty filename ends in ERROR_SAVING through
                // the guard in savePlaylist.
                savePlaylist(p, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded without cancellation or failure and passes the
     * age check, otherwise null. On null, status is STALE, NOT_FOUND or ERROR_LOADING, or stays
     * LOADING when the file task was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMS)
    {
        Playlist p = null;
        // Kept in a field so CANCEL or onDestroy can flag it while load() runs.
        playlistFile = new Playlist.PlaylistFile();
        if( playlistFile != null )
        {
            try
            {
                // The time is taken before load, so time spent reading is not counted toward the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if( !playlistFile.isCancelled() && !playlistFile.hasFailed() )
                {
                    final long fileAgeMS = now - playlistFile.timestamp;
                    // With maxAgeMS 86400000 and a timestamp 90000000 ms before now, fileAgeMS is
                    // 90000000, which exceeds the limit, so the result is STALE. A timestamp in
                    // the future gives a negative age, which is also STALE. A maxAgeMS of 0 or
                    // less accepts any age.
                    if( maxAgeMS > 0L && (fileAgeMS < 0 || fileAgeMS > maxAgeMS) ) setStatus(PlaylistStatus.STALE);
                    else
                    {
                        p = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sets it as
                        // current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
                else if( playlistFile.hasFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch(final FileNotFoundException e)    { setStatus(PlaylistStatus.NOT_FOUND); }
            catch(final IOException e)              { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }
        return p;
    }

    private void savePlaylist(final Playlist p, final String filename)
    {
        // Invalid input is reported as ERROR_SAVING with an ERROR broadcast and never reaches the
        // file task.
        if( p == null || filename == null || "".equals(filename) ) { setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); return; }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets CANCEL flag the save. onDestroy leaves it alone while status is
        // SAVING.
        playlistFile = new Playlist.PlaylistFile(p);
        if( playlistFile != null ) try
        {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.Norderia.Fals.Full.Album.Audio597907.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcastIntent);
        }
        catch(final IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); return; }
    }

    /**
     * Status is stored in the field and then committed synchronously, so getStatus called from
     * another component sees it as soon as this returns. Every caller runs on the worker thread.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences("com.Norderia.Fals.Full.Album.Audio597907.PlaylistManager", Context.MODE_PRIVATE);
        if( prefs != null )
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if( prefsEditor != null )
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(final ContextWrapper ctxt)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctxt.getSharedPreferences("com.Norderia.Fals.Full.Album.Audio597907.PlaylistManager", Context.MODE_PRIVATE);
        // The result is UNKNOWN until the service has persisted a status at least once.
        if( prefs != null && prefs.contains("STATUS") ) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(final ContextWrapper ctxt)
    {
        final PlaylistStatus status = getStatus(ctxt);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctxt)
    {
        final PlaylistStatus status = getStatus(ctxt);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctxt)
    {
        final PlaylistStatus status = getStatus(ctxt);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 disables the staleness
     * check, so any readable file loads as FRESH.
     */
    static Intent createLoadIntent(final Context ctxt, final String filename)
    {
        final Intent loadIntent = new Intent("com.Norderia.Fals.Full.Album.Audio597907.PlaylistManager.action.LOAD", null, ctxt, Audio597907_PlaylistManager.class);
        loadIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * The STATUS extra is read from the field, so callers set the status before calling this.
     * FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistID)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Norderia.Fals.Full.Album.Audio597907.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.STATUS", status.name());
        if( filename != null ) broadcastIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", filename);
        if( playlistID != null ) broadcastIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * This prefix matches the action and broadcast names used here. The extra keys use a different
     * prefix.
     */
    public static String getActionPrefix()     { return "com.Norderia.Fals.Full.Album.Audio597907.PlaylistManager."; }
}
