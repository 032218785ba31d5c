package com.Norderia.Fals.Full.Album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The managers' jobs, started with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String X = "com.Norderia.Fals.Full.Album.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<Intent>();

    private String listen(String nnn) {
        String prefix = "com.Norderia.Fals.Full.Album.Audio" + nnn + ".PlaylistManager.";
        IntentFilter f = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            f.addAction(prefix + "broadcast." + b);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { got.add(i); }
        }, f);
        return prefix;
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private Intent load(String prefix, Class<?> cls, String filename) {
        return new Intent(prefix + "action.LOAD", null, app, cls).putExtra(X + "FILENAME", filename).putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
    }

    private void write(String filename, String text) throws Exception {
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
        Audio597895_PlaylistManager.setLoadedPlaylist(p);
        Robolectric.buildIntentService(Audio597895_PlaylistManager.class, save).create().get().onHandleIntent(save);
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
        assertEquals(PlaylistStatus.FRESH, Audio597895_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadRejectsMissingStaleAndBrokenFiles() throws Exception {
        String prefix = listen("597914");
        write("old.json", "{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L) + ",\"id\":\"x\",\"source\":\"AUTOMATIC\","
                + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"items\":[]}");
        write("bad.json", "{\"timestamp\":");
        for (String name : new String[] {"none.json", "old.json", "bad.json"}) {
            Intent load = load(prefix, Audio597914_PlaylistManager.class, name);
            Robolectric.buildIntentService(Audio597914_PlaylistManager.class, load).create().get().onHandleIntent(load);
        }
        idle();

        String[] expected = {"NOT_FOUND", "STALE", "LOADING"};
        for (int i = 0; i < 3; i++) {
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", got.get(i).getAction());
            assertEquals(expected[i], got.get(i).getStringExtra(X + "STATUS"));
        }
    }
}
