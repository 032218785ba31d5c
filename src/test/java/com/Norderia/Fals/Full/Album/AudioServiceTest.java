/*
 * Drives AudioService under Robolectric with the intents the app's screens send, then checks the
 * broadcasts, state and notification that come back. setUp gives every source in a five-track
 * playlist a known length, creates and binds the service with a START intent, hands it the
 * playlist, and records each local broadcast in one shared list. The helpers deliver actions as
 * start commands and run the main looper, so queued callbacks finish before a test asserts. Tests
 * clear the list right before the step they check, so the order of clear, action and idle matters.
 */
package com.Norderia.Fals.Full.Album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The service driven as the screens drive it: bound with START, given a playlist, started with actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The receiver strips B from each broadcast name. FILE with "?2" and "?3" appended gives three
     * distinct remote sources, each registered on its own with the shadow player.
     */
    private static final String A = "com.Norderia.Fals.Full.Album.audio.action.", B = "com.Norderia.Fals.Full.Album.broadcast.",
            X = "com.Norderia.Fals.Full.Album.extra.", FILE = "http://localhost:8765/media/harbour_bells.mp3",
            STREAM = "http://localhost:8765/stream", FOLDER = "Audio597895/playlist_1038078_245788_597895";
    /**
     * Milliseconds given to every registered source. Tests compare getDuration with it and idle
     * for LENGTH + 1 to carry playback past a track's end.
     */
    private static final int LENGTH = 5000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order. STATE_CHANGED is kept as its STATE extra (for example
     * "Playing"), ERROR as "ERROR " plus its message, and any other by its name after B.
     */
    private final List<String> got = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // An asset plays from a descriptor, which Robolectric names by object: the test names it by its offset instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The service's asset descriptor becomes "asset@" plus this start offset through the
        // transform above, so registering that same string gives the asset track its length. The
        // second MediaInfo argument, 0, is a preparation delay of zero.
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/track1.ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        afd.close();
        for (String url : new String[] {FILE, STREAM, FILE + "?2", FILE + "?3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // Types line up with the URIs: index 0 is the asset, 1, 3 and 4 are files, and 2 is the
        // stream. Descriptions are left empty.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(FOLDER, "Album");
        // The notification's content intent must open this class (checked in
        // playReachesPlayingForAssetFileAndStream).
        e.ownerClassName = "com.Norderia.Fals.Full.Album.Audio597895";
        playlist = e.expand(new String[] {"track1.ogg", FILE, STREAM, FILE + "?2", FILE + "?3"},
                new String[] {"First Light", "Harbour Bells", "Live", "Two", "Three"}, new String[0],
                new String[] {"asset", "file", "stream", "file", "file"}).build();

        IntentFilter f = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            f.addAction(B + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String b = i.getAction().substring(B.length());
                got.add(b.equals("STATE_CHANGED") ? i.getStringExtra(X + "STATE")
                        : b.equals("ERROR") ? "ERROR " + i.getStringExtra(X + "ERROR_MESSAGE") : b);
            }
        }, f);

        // onBind returns an AudioBinder whose serviceRef leads to the created instance. The tests
        // then call that instance directly while start commands go through the controller.
        Intent start = new Intent(A + "START", null, app, AudioService.class).putExtra(X + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((AudioBinder) controller.get().onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setKeepPosition(false);
    }

    private void send(String action) {
        // Every command uses start id 1. The looper idle lets posted player callbacks and
        // broadcast deliveries run before the caller asserts.
        controller.withIntent(new Intent(action, null, app, AudioService.class)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        controller.withIntent(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", index).putExtra(X + "PLAYER_TYPE", 0)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playReachesPlayingForAssetFileAndStream() {
        // Each play emits the same four entries in order. isStreaming is true for the file and the
        // stream (i > 0) but false for the asset. After the loop track 2 is current, so its title
        // "Live" is the now-playing text.
        for (int i = 0; i < 3; i++) {
            got.clear();
            play(i);
            assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Playing"), got);
            assertTrue(service.isPlaying());
            assertSame(playlist.getItem(i), service.getCurrentItem());
            assertEquals(i > 0, service.isStreaming());
            assertEquals(LENGTH, service.getDuration());
        }
        assertEquals("Live", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        // The last foreground notification belongs to the most recent track. Its saved
        // PendingIntent shows which screen a tap would open.
        Notification n = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.Norderia.Fals.Full.Album.Audio597895", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void downloadedFilePlaysFromTheCache() {
        // FILE is mapped to a local copy and marked cached, while the remote URL is made to throw.
        // Playback can only succeed, unstreamed, if the service takes the cached path. The map is
        // static, so it is cleared again at the end for later tests.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName(FILE, "/cache/harbour_bells.mp3");
        cache.setCached(FILE, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/harbour_bells.mp3"), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILE), new IOException("offline"));
        play(1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        play(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        got.clear();
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        assertTrue(position >= 2000);

        // Playing the paused index again yields only "Paused" then "Playing", with no
        // TRACK_CHANGED or Preparing. So the track resumes at the saved position rather than being
        // prepared anew.
        play(1);
        assertEquals(Arrays.asList("Paused", "Playing"), got);
        assertEquals(position, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        // Index 4 is the last track. With ALL_TRACKS, next wraps to 0 and previous wraps back to
        // 4.
        play(4);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getNextAction());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        send(service.getPreviousAction());
        assertSame(playlist.getItem(4), service.getCurrentItem());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Starting from index 4, four nexts under shuffle must reach 0, 1, 2 and 3, each once, for
        // the set check to pass. The service must also follow the playlist's own current item at
        // each step.
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            send(service.getNextAction());
            assertTrue(service.isPlaying());
            assertSame(playlist.getCurrentItem(), service.getCurrentItem());
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), seen);
        send(service.getPreviousAction());
        assertSame(playlist.getCurrentItem(), service.getCurrentItem());
    }

    @Test
    public void completionAdvancesAndStopsAfterTheLastTrack() {
        play(3);
        // Track 3 runs to its end and playback moves on to 4. A second full length ends the last
        // track with repeat off, which sends only "Stopped" and leaves the index at 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 1));
        assertSame(playlist.getItem(4), service.getCurrentItem());
        assertTrue(service.isPlaying());

        got.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 1));
        assertEquals(Arrays.asList("Stopped"), got);
        assertTrue(service.isStopped());
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void playAfterDownloadLoadsItsPlaylistFirst() {
        // With no playlist, PLAY carries the playlist id and a PendingIntent that starts the
        // manager with action "load". The service fires it and stays stopped until
        // onPlaylistLoaded hands the playlist over. Only then does track 1 start.
        service.setPlaylist(null);
        Intent load = new Intent("load", null, app, Audio597895_PlaylistManager.class);
        controller.withIntent(new Intent(A + "PLAY", null, app, AudioService.class).putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", playlist.id)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0))).startCommand(0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingSourceStopsThenReportsError() {
        // The source throws when set, so the service reports Preparing, then Stopped, then an
        // ERROR carrying the error_playing_audio text, and is left unprepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILE), new IOException("unreachable"));
        play(1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Stopped",
                "ERROR " + app.getString(R.string.error_playing_audio)), got);
        assertFalse(service.isPrepared());
    }
}
