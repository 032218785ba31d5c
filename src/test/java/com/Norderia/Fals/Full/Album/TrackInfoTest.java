/*
 * Tests ShoutcastInfoTask against a StreamServer on a free loopback port, with real client sockets
 * connected as listeners. It also tests FileMetadataTask and RemoteMetadataTask against metadata
 * preset on Robolectric's MediaMetadataRetriever shadow. Both callbacks append what they receive
 * to one results list, and await polls that list while idling the main looper, so results are
 * checked in arrival order.
 */
package com.Norderia.Fals.Full.Album;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Object> results = new ArrayList<>();
    private final List<Socket> listeners = new ArrayList<>();
    private StreamServer server;

    @After
    public void stopServer() throws IOException {
        for (Socket s : listeners) s.close();
        if (server != null) server.stop();
    }

    private final ShoutcastInfoTask.ResultCallback shoutcast = new ShoutcastInfoTask.ResultCallback() {
        public void onResult(ShoutcastInfo info) { results.add(info); }
        public void onError(String url, int code) { results.add(url + " " + code); }
    };
    private final TrackInfoCallback tags = new TrackInfoCallback() {
        public void onTrackInfo(TrackInfo info) { results.add(info); }
    };

    private void await(int count) throws InterruptedException {
        // Polls up to 1000 times at 10 ms (about ten seconds), idling the main looper so posted
        // callbacks run; the count must then match exactly, so surplus results fail too.
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
    }

    /** A server on a free port whose media folder holds one 160 kbps MP3 with an ID3v1 title. */
    private String serve(boolean statusPage) throws IOException {
        File dir = tmp.newFolder("media");
        byte[] mp3 = new byte[4128];
        // Traced through StreamServer.bitrate: 0xfb passes the header masks and selects the first
        // KBPS row, and 0xa0 >> 4 = 10 picks 160 from it.
        mp3[0] = (byte) 0xff; mp3[1] = (byte) 0xfb; mp3[2] = (byte) 0xa0;
        byte[] tag = "TAGNight, & Day".getBytes("ISO-8859-1");
        // title looks for TAG at length - 128, here 4128 - 128 = 4000, then trims the zero padding
        // of the 30 bytes after it to "Night, & Day".
        System.arraycopy(tag, 0, mp3, 4000, tag.length);
        Files.write(new File(dir, "one.mp3").toPath(), mp3);
        server = new StreamServer(dir, 0, statusPage);
        server.maxListeners = 5;
        server.start();
        return "http://localhost:" + server.getPort() + "/stream";
    }

    private void listen() throws IOException {
        Socket s = new Socket("localhost", server.getPort());
        listeners.add(s);
        s.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
        // The server adds the socket to its listeners before writing the first byte, so once read
        // returns, the connection counts in the status figures.
        assertTrue(s.getInputStream().read() >= 0);
    }

    @Test
    public void streamInfoGivesTheServersLiveFiguresAndSong() throws Exception {
        String url = serve(true);
        listen();
        listen();
        new ShoutcastInfoTask(shoutcast).execute(url);
        await(1);
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        // Both listeners share one address: current 2, unique 1, peak 2; status is 1 because a
        // file is served, max 5 as set in serve, bitrate 160.
        assertEquals("1 2 1 2 5 160", info.streamStatus + " " + info.currentListeners + " " + info.uniqueListeners
                + " " + info.peakListeners + " " + info.maxListeners + " " + info.bitrate);
        // The title holds a comma, the status page's field separator, and an &, which the page
        // writes as &amp;.
        assertEquals("Night, & Day", info.getSongTitle());
    }

    @Test
    public void streamInfoFailuresReportTheUrlAndCodeThenNone() throws Exception {
        String url = serve(false);
        new ShoutcastInfoTask(shoutcast).execute(url);
        // With the status page off, /7.html falls through to a 404; each failing lookup yields two
        // results, the error and then ShoutcastInfo.none().
        await(2);
        new ShoutcastInfoTask(shoutcast).execute("not a url");
        await(4);
        assertEquals(Arrays.asList(url + " -1", ShoutcastInfo.none(), "not a url -3", ShoutcastInfo.none()), results);
    }

    @Test
    public void tagsAreReadFromAssetsAndRemoteFilesAndNullOnFailure() throws Exception {
        File file = tmp.newFile("a.mp3");
        Files.write(file.toPath(), new byte[100]);
        final boolean[] closed = {false};
        // The task must close the descriptor (its callers never do). Recorded here rather than done: closing a
        // ParcelFileDescriptor under Robolectric needs --add-opens java.base/java.io on JDK 17.
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100) {
            @Override public void close() { closed[0] = true; }
        };
        // The metadata is keyed on the same descriptor, offset and length as the
        // AssetFileDescriptor given to the task.
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
        // Only the artist is preset for this URL, so the other fields are expected as empty
        // strings, not null.
        String remote = "http://localhost:8765/media/b.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
                METADATA_KEY_ARTIST, "Other");
        // The failure is registered under the plain path while the task receives the file: URL
        // form; a failed read must give a null TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
                new IllegalArgumentException());
        new FileMetadataTask(tags).execute(fd);
        await(1);
        new RemoteMetadataTask(tags).execute(remote);
        await(2);
        new RemoteMetadataTask(tags).execute("file:///sdcard/bad.mp3");
        await(3);
        TrackInfo a = (TrackInfo) results.get(0), b = (TrackInfo) results.get(1);
        assertTrue(closed[0]);
        assertEquals("Song|Band|Album|2001", a.title + "|" + a.artist + "|" + a.album + "|" + a.year);
        assertEquals("|Other||", b.title + "|" + b.artist + "|" + b.album + "|" + b.year);
        assertNull(results.get(2));
    }
}
