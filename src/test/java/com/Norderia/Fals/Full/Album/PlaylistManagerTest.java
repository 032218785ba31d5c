/*
 * Runs the per-screen playlist managers' SAVE, LOAD, EXPAND and CANCEL jobs. Each job is started
 * by calling onHandleIntent directly on a created IntentService, so it runs on the calling thread.
 * The tests check the local broadcasts a job sends and the static playlist it leaves behind.
 * listen registers a receiver for one screen's prefix and returns that prefix, which load and
 * expand use to build action names. Static playlist setters act as the screen's hand-over and are
 * called before a job runs. LocalBroadcastManager delivers through the main looper, so tests idle
 * it before reading got.
 */
package com.Norderia.Fals.Full.Album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import streamserver.StreamServer;

/** The managers' jobs, started with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every manager shares this extra-key prefix, while action and broadcast names carry the
     * screen's number.
     */
    private static final String X = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Whole intents are kept so tests can read STATUS and PLAYLIST_ID extras as well as the
     * action.
     */
    private final List<Intent> got = new ArrayList<Intent>();
    /**
     * Built by expand and passed to the manager's static setter before EXPAND runs.
     */
    private Playlist shell;

    private String listen(String nnn) {
        // For example, "597895" gives a prefix ending in "Audio597895.PlaylistManager.", and
        // "broadcast." plus a name is appended below.
        String prefix = "com.Norderia.Fals.Full.Album.Audio" + nnn + ".PlaylistManager.";
        IntentFilter f = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            f.addAction(prefix + "broadcast." + b);
        // A broadcast matches only if the filter holds every category the intent carries. Adding
        // DEFAULT lets broadcasts that carry it through.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { got.add(i); }
        }, f);
        return prefix;
    }

    /**
     * LocalBroadcastManager posts deliveries to the main looper, so got stays empty until this
     * runs.
     */
    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private Intent load(String prefix, Class<?> cls, String filename) {
        // The maximum age of 86400000 ms is one day. loadRejectsMissingStaleAndBrokenFiles writes
        // a file stamped two days back to fall outside it.
        return new Intent(prefix + "action.LOAD", null, app, cls).putExtra(X + "FILENAME", filename).putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
    }

    /** The shell a screen hands over before EXPAND, and the EXPAND intent with the screen's four arrays. */
    private Intent expand(String nnn, Class<?> cls, String prefix) {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
        pe.path = "Audio" + nnn + "/playlist_1038078_245788_" + nnn;
        pe.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        pe.ownerClassName = "com.Norderia.Fals.Full.Album.Audio" + nnn;
        // The expanded playlist must keep this shell's id as its folder, and keep its owner class
        // and shuffle mode (checked after EXPAND).
        shell = pe.build();
        Intent i = new Intent(prefix + "action.EXPAND", null, app, cls).putExtra(X + "FILENAME", "Audio" + nnn + "_playlist.json")
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // Each key maps to an array resource name. For example, TRACK_TYPES drops "TRACK_" and
        // lowercases to give "Audio597895_track_types", and FILES gives "Audio597895_track_files".
        // getIdentifier returns 0 when no such array exists.
        for (String a : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
            i.putExtra(X + a + "_RES_ID", app.getResources().getIdentifier("Audio" + nnn + "_track_" + a.replace("TRACK_", "").toLowerCase(), "array", app.getPackageName()));
        return i;
    }

    /** Keeps the playlist AudioService is told of after an EXPAND. */
    @Implements(AudioService.class)
    public static class ExpandedSpy {
        /**
         * Static, so it holds whichever playlist the last manager to run passed on.
         */
        static Playlist last;

        /**
         * While this shadow is active it replaces AudioService.onPlaylistExpanded, so the expanded
         * playlist is recorded and never reaches the real service.
         */
        @Implementation
        protected static void onPlaylistExpanded(Playlist p) { last = p; }
    }

    private void write(String filename, String text) throws Exception {
        // Writes into the app's private files directory, the same place getFileStreamPath looks
        // when a test checks for a saved file.
        OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void loadAnswersWithTheSavedPlaylist() {
        String prefix = listen("597895");
        Playlist p = new Playlist.PlaylistExpander("Audio597895/playlist_1038078_245788_597895", null)
                .expand(new String[] {"track1.ogg", "http://localhost:8765/stream"}, new String[] {"One", "Radio"},
                        new String[] {"first", "live"}, new String[] {"asset", "stream"}).build();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        Intent save = new Intent(prefix + "action.SAVE", null, app, Audio597895_PlaylistManager.class).putExtra(X + "FILENAME", "Audio597895_playlist.json");
        // SAVE writes whatever playlist the manager holds statically, so p is handed over first.
        Audio597895_PlaylistManager.setLoadedPlaylist(p);
        Robolectric.buildIntentService(Audio597895_PlaylistManager.class, save).create().get().onHandleIntent(save);
        // Cleared so the playlist checked after LOAD can only have come from reading the file.
        Audio597895_PlaylistManager.setLoadedPlaylist(null);
        Intent load = load(prefix, Audio597895_PlaylistManager.class, "Audio597895_playlist.json");
        Robolectric.buildIntentService(Audio597895_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();

        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", got.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", got.get(1).getAction());
        assertEquals(p.id, got.get(1).getStringExtra(X + "PLAYLIST_ID"));
        Playlist q = Audio597895_PlaylistManager.getLoadedPlaylist();
        assertEquals(2, q.size());
        assertTrue(q.getItem(0).isSameTrack(p.getItem(0)) && q.getItem(1).isSameTrack(p.getItem(1)));
        assertEquals("live", q.getItem(1).description);
        assertEquals(p.folder, q.folder);
        assertEquals(1, q.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        // A successful LOAD leaves the manager's status at FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio597895_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadRejectsMissingStaleAndBrokenFiles() throws Exception {
        String prefix = listen("597914");
        // Valid JSON with a timestamp two days old, one day past the one-day maximum, so LOAD
        // reports STALE. bad.json is cut off mid-object and cannot be parsed.
        write("old.json", "{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L) + ",\"id\":\"x\",\"source\":\"AUTOMATIC\","
                + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"items\":[]}");
        write("bad.json", "{\"timestamp\":");
        // none.json is never written, so it gives NOT_FOUND. Jobs run one after another on this
        // thread, so the broadcasts queue in the same order as expected.
        for (String name : new String[] {"none.json", "old.json", "bad.json"}) {
            Intent load = load(prefix, Audio597914_PlaylistManager.class, name);
            Robolectric.buildIntentService(Audio597914_PlaylistManager.class, load).create().get().onHandleIntent(load);
        }
        String p895 = listen("597895");
        // The same broken file through another screen's manager must answer on that manager's own
        // prefix and set that manager's status.
        Intent bad = load(p895, Audio597895_PlaylistManager.class, "bad.json");
        Robolectric.buildIntentService(Audio597895_PlaylistManager.class, bad).create().get().onHandleIntent(bad);
        idle();

        String[] expected = {"NOT_FOUND", "STALE", "ERROR_LOADING"};
        for (int i = 0; i < 3; i++) {
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", got.get(i).getAction());
            assertEquals(expected[i], got.get(i).getStringExtra(X + "STATUS"));
        }
        assertEquals(p895 + "broadcast.PLAYLIST_NOT_LOADED", got.get(3).getAction());
        assertEquals("ERROR_LOADING", got.get(3).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio597895_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandBuildsTheScreensTracksFetchesThePlaylistAndSaves() throws Exception {
        String prefix = listen("597895");
        Intent expand = expand("597895", Audio597895_PlaylistManager.class, prefix);
        Audio597895_PlaylistManager.setLoadedPlaylist(shell);
        // EXPAND fetches over HTTP on port 8765, the port the album's remote URLs use, so the
        // server runs for the whole job and is stopped even if the job throws.
        StreamServer server = new StreamServer(new File("stubs/media"), 8765, true);
        server.start();
        try {
            Robolectric.buildIntentService(Audio597895_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        } finally {
            server.stop();
        }
        idle();

        // EXPANDED comes before SAVED because SAVE_AFTER_EXPANDING makes the same job write the
        // file after expanding.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        assertTrue(app.getFileStreamPath("Audio597895_playlist.json").exists());
        Playlist p = Audio597895_PlaylistManager.getLoadedPlaylist();
        assertEquals(5, p.size());
        assertEquals("track1.ogg", p.getUri(0));
        // Item 0 is an asset, item 2 a remote file that is not a stream, and item 3 a stream.
        assertTrue(p.getItem(0).isAsset() && p.getItem(2).isRemote() && !p.getItem(2).type.isStream() && p.getItem(3).type.isStream());
        assertEquals("http://localhost:8765/stream", p.getUri(4));
        assertEquals("Radio Playlist", p.getItem(4).title);
        assertTrue(p.getItem(4).type.isStream());
        assertEquals(shell.id, p.folder);
        assertEquals(shell.ownerClassName, p.ownerClassName);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
    }

    @Test
    @Config(shadows = ExpandedSpy.class)
    public void expandTellsTheServiceOfTheExpandedPlaylist() {
        Intent e = expand("597895", Audio597895_PlaylistManager.class, listen("597895"));
        Audio597895_PlaylistManager.setLoadedPlaylist(shell);
        Robolectric.buildIntentService(Audio597895_PlaylistManager.class, e).create().get().onHandleIntent(e);
        // Each manager keeps its result under differently named static accessors: Loaded for
        // 597895, Current for 597907, 597914 and 597930, and Shared for 597924. Each must pass
        // that same object to onPlaylistExpanded.
        assertSame(Audio597895_PlaylistManager.getLoadedPlaylist(), ExpandedSpy.last);
        e = expand("597907", Audio597907_PlaylistManager.class, listen("597907"));
        Audio597907_PlaylistManager.setCurrentPlaylist(shell);
        Robolectric.buildIntentService(Audio597907_PlaylistManager.class, e).create().get().onHandleIntent(e);
        assertSame(Audio597907_PlaylistManager.getCurrentPlaylist(), ExpandedSpy.last);
        e = expand("597914", Audio597914_PlaylistManager.class, listen("597914"));
        Audio597914_PlaylistManager.setCurrentPlaylist(shell);
        Robolectric.buildIntentService(Audio597914_PlaylistManager.class, e).create().get().onHandleIntent(e);
        assertSame(Audio597914_PlaylistManager.getCurrentPlaylist(), ExpandedSpy.last);
        e = expand("597924", Audio597924_PlaylistManager.class, listen("597924"));
        Audio597924_PlaylistManager.setSharedPlaylist(shell);
        Robolectric.buildIntentService(Audio597924_PlaylistManager.class, e).create().get().onHandleIntent(e);
        assertSame(Audio597924_PlaylistManager.getSharedPlaylist(), ExpandedSpy.last);
        e = expand("597930", Audio597930_PlaylistManager.class, listen("597930"));
        Audio597930_PlaylistManager.setCurrentPlaylist(shell);
        Robolectric.buildIntentService(Audio597930_PlaylistManager.class, e).create().get().onHandleIntent(e);
        assertSame(Audio597930_PlaylistManager.getCurrentPlaylist(), ExpandedSpy.last);
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        String prefix = listen("597924");
        final Intent expand = expand("597924", Audio597924_PlaylistManager.class, prefix);
        Audio597924_PlaylistManager.setSharedPlaylist(shell);
        final Audio597924_PlaylistManager manager = Robolectric.buildIntentService(Audio597924_PlaylistManager.class, expand).create().get();
        // Takes the place of the stream server and holds the .m3u fetch open until CANCEL has come.
        ServerSocket server = new ServerSocket(8765);
        // EXPAND runs on its own thread because it blocks on the fetch. accept returns only once
        // that fetch has connected.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() { manager.onHandleIntent(expand); }
        });
        worker.start();
        Socket fetch = server.accept();
        // CANCEL arrives as a second start command, with start id 2, while the fetch is still held
        // open. Only after that is the connection closed, letting the job end.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, Audio597924_PlaylistManager.class), 0, 2);
        fetch.close();
        server.close();
        worker.join();
        idle();

        // The job sends a single ERROR with CANCELLED_EXPANDING and nothing else. No file is
        // written, even though the intent asked to save after expanding.
        assertEquals(1, got.size());
        assertEquals(prefix + "broadcast.ERROR", got.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", got.get(0).getStringExtra(X + "STATUS"));
        assertFalse(app.getFileStreamPath("Audio597924_playlist.json").exists());
    }
}
