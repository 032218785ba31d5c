/*
 * Drives AudioCacheService under Robolectric against two local HTTP servers: a StreamServer
 * serving the stub media files, and a small HttpServer whose audio answers stall until the release
 * latch opens. setUp builds and binds the service and registers one receiver. That receiver
 * records cache broadcasts in got, loader and downloader answers in heard, and the notification's
 * progress maximum in progressMax. Robolectric does not run started services itself, so drain()
 * takes each started intent in order and runs the downloader, loader or saver synchronously on the
 * test thread, keeping any other intent in played. Tests then check files, cache items, foreground
 * state and the recorded broadcasts.
 */
package com.Norderia.Fals.Full.Album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import streamserver.StreamServer;

/** The download cache driven with the intents and calls of the screens, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix of every action and extra name; the receiver strips it so recorded entries
     * stay short.
     */
    private static final String P = "com.Norderia.Fals.Full.Album.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the local server's audio handler between its two 1000-byte halves; opened by the
     * cancel test and by tearDown so no handler thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Cache broadcasts as "<last action segment> <FILE extra> [<error message>]", e.g. "SAVED
     * null" when no FILE extra is sent.
     */
    private final List<String> got = new ArrayList<String>();
    /**
     * Started-service intents that drain() does not run itself, such as the autoplay PLAY intent
     * for AudioService.
     */
    private final List<Intent> played = new ArrayList<Intent>();
    /**
     * Loader and downloader broadcasts with P stripped, e.g. "FileDownloader.broadcast.ERROR";
     * only heard once the second filter is registered at the end of setUp.
     */
    private final List<String> heard = new ArrayList<String>();
    private StreamServer streams;
    private HttpServer server;
    private String base, local;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Stays -1 until a PROGRESS broadcast arrives; afterwards holds the maximum of the last posted
     * download notification.
     */
    private int progressMax = -1;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back through getPort for the base URL.
        streams = new StreamServer(new File("stubs/media"), 0, false);
        streams.start();
        base = "http://localhost:" + streams.getPort() + "/media/";
        // StreamServer sends its files at once and text/html only to browsers: a stalled transfer and an
        // HTML answer come from this small server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            boolean html = x.getRequestURI().getPath().endsWith(".html");
            x.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // A fixed length of 2000 makes the client expect both halves, so after the first flush
            // it waits instead of seeing the end of the body.
            x.sendResponseHeaders(200, 2000);
            OutputStream out = x.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            // Only audio answers wait on the latch; an .html request gets all 2000 bytes at once.
            if (!html) try { release.await(); } catch (InterruptedException e) {}
            out.write(new byte[1000]);
            out.close();
        });
        server.start();
        local = "http://localhost:" + server.getAddress().getPort() + "/";
        // The cache needs mounted storage; downloadThatQueuesNothingLeavesNoForegroundNotification
        // unmounts it to get a download that queues nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A null entry is put under this name before each service is built; the reopen test
        // repeats it, so the rebuilt service's marks come from running the loader in drain().
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Takes the instance through the AudioBinder's serviceRef, the way a bound screen reaches
        // it.
        service = (AudioCacheService) ((AudioBinder) controller.get().onBind(new Intent())).serviceRef.get();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        IntentFilter f = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String b : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "SAVED", "ERROR"}) f.addAction(P + "AudioCache.broadcast." + b);
        // An intent's categories must all be in the filter, so senders that add CATEGORY_DEFAULT,
        // like the faked broadcast in downloadEndingAfterTheCacheFileSwitchedStillLeavesTheQueue,
        // still match.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if (i.getAction().endsWith("PROGRESS")) {
                    // The maximum is read from the posted notification under
                    // audio_download_notification rather than from the intent, so the test checks
                    // what the user would see.
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    progressMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                } else if (!i.getAction().startsWith(P + "AudioCache.")) heard.add(i.getAction().substring(P.length()));
                else got.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + " " + i.getStringExtra(P + "extra.FILE")
                        + (i.hasExtra(P + "extra.ERROR_MESSAGE") ? " " + i.getStringExtra(P + "extra.ERROR_MESSAGE") : ""));
            }
        }, f);
        // Loading the cache file starts the loader; drain() runs it before the second filter is
        // registered, so this first load's answers never reach heard.
        service.setCurrentCache("audio_cache.dat");
        drain();
        // What the loader and the downloader answer themselves, heard from here on.
        IntentFilter g = new IntentFilter(P + "FileDownloader.broadcast.ERROR");
        for (String b : new String[] {"LOADED", "FILE_NOT_FOUND", "ERROR"}) g.addAction(P + "AudioCacheLoader.broadcast." + b);
        g.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers the same receiver a second time with another filter, so both sets of actions
        // share the same lists.
        lbm.registerReceiver(receiver, g);
    }

    @After
    public void tearDown() {
        // Opens the latch before stopping the server; a handler still waiting in await would
        // otherwise never finish.
        release.countDown();
        server.stop(0);
        streams.stop();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * With autoplay, the intent carries a PendingIntent that starts AudioService with PLAY and
     * track index 2; drain() records that start in played.
     */
    private Intent download(String url, boolean autoplay) {
        Intent i = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", autoplay);
        if (autoplay) i.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService").putExtra(P + "extra.TRACK_INDEX", 2), 0));
        return i;
    }

    /** Runs every started service in order, as the system would, then delivers the broadcasts. */
    private void drain() {
        // Idling first delivers anything already posted, such as service starts made from
        // main-looper messages.
        shadowOf(Looper.getMainLooper()).idle();
        // After each intent is run the main looper idles again, so broadcasts and any services
        // they start are handled before the next intent is taken.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String cls = i.getComponent().getShortClassName();
            if (cls.endsWith("FileDownloader")) Robolectric.buildIntentService(FileDownloader.class, i).create().get().onHandleIntent(i);
            else if (cls.endsWith("AudioCacheLoader")) Robolectric.buildIntentService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
            else if (cls.endsWith("AudioCacheSaver")) Robolectric.buildIntentService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
            else played.add(i);
        }
    }

    private void downloadAndPlay(String url) {
        // Calls onStartCommand directly with start id 1, then lets drain() run the queued
        // downloader, saver and play intents.
        service.onStartCommand(download(url, true), 0, 1);
        drain();
    }

    @Test
    public void downloadAndPlayFetchesWithProgressMarksCachedPlaysAndSavesTheCacheFile() throws Exception {
        String url = base + "evening_walk.mp3";
        byte[] track = Files.readAllBytes(new File("stubs/media/evening_walk.mp3").toPath());
        downloadAndPlay(url);
        File file = new File(service.getFilePath(url));
        assertTrue(file.getPath().startsWith(CacheSettings.getDirectory()));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        // The notification's maximum must equal the file's full length in bytes.
        assertEquals(track.length, progressMax);
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(P + "audio.action.PLAY", played.get(0).getAction());
        // Once the queue is empty the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The saver's broadcast carries no FILE extra, hence "null".
        assertTrue(got.contains("SAVED null"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").length() > 0);
    }

    @Test
    public void reopenedCacheServesDownloadAndPlayFromTheCachedFile() {
        String url = base + "harbour_bells.mp3";
        downloadAndPlay(url);
        // Simulates a fresh start: the old service is destroyed and the new one, taken without
        // binding, only knows what the loader reads from the saved file.
        controller.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentCache("audio_cache.dat");
        drain();
        assertTrue(service.isInCache(url));
        // Cleared so the count below covers only the second request.
        played.clear();
        downloadAndPlay(url);
        // Served from the cache: the file is already there, yet the track still plays exactly
        // once.
        assertTrue(got.contains("ALREADY_IN_CACHE null"));
        assertEquals(1, played.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsTheRunningFetch() throws Exception {
        String url = local + "slow.mp3";
        // Only queues the FileDownloader intent; nothing runs until it is taken below.
        service.download(url);
        Intent downIntent = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, downIntent).create().get();
        // Unlike drain(), the intent goes through onStartCommand, so the fetch runs off the test
        // thread and can stall while the test continues.
        downloader.onStartCommand(downIntent, 0, 1);
        // Waits up to 10 seconds for the partial file, which exists once the first 1000 bytes
        // arrive and the server holds back the rest.
        for (long end = System.currentTimeMillis() + 10000; !new File(service.getFilePath(url) + ".part").exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(url).state);
        // The cancel reaches the same downloader instance through onStartCommand with start id 2,
        // as the system would deliver it, and the downloader must stop itself.
        service.cancelDownload(url);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        downloader.onDestroy();
        // Releasing the second half lets the blocked read return, so the fetch can notice the
        // cancel and remove its partial file within 10 seconds.
        release.countDown();
        for (long end = System.currentTimeMillis() + 10000; new File(service.getFilePath(url) + ".part").exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        // A cancelled fetch leaves neither the final file nor a cache mark.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isInCache(url));
    }

    @Test
    public void removeFromCacheDeletesTheFileAndTheMark() throws Exception {
        String url = base + "evening_walk.mp3";
        downloadAndPlay(url);
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());
        // Start id 2, since id 1 went to the download above.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url), 0, 2);
        // Idles the main looper every 10 ms, for up to 10 seconds, until the DELETED broadcast is
        // recorded.
        for (long end = System.currentTimeMillis() + 10000; !got.contains("DELETED null") && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        assertTrue(got.contains("DELETED null"));
    }

    @Test
    public void htmlAnswerIsRefusedWithError() {
        String url = local + "page.html";
        // The HTML answer arrives whole, so drain() returns once the downloader has refused it.
        service.onStartCommand(download(url, false), 0, 1);
        drain();
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(service.isInCache(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        // The list prints as "[a, b]", so [^,]* keeps the match inside one entry: an ERROR entry
        // whose message names text/html.
        assertTrue(got.toString(), got.toString().matches(".*ERROR [^,]*text/html.*"));
    }

    @Test
    public void downloadThatQueuesNothingLeavesNoForegroundNotification() {
        // An empty URL queues nothing; the service must not stay in the foreground.
        service.onStartCommand(download("", false), 0, 1);
        assertTrue(shadowOf(service).isForegroundStopped());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        service.onStartCommand(download(base + "evening_walk.mp3", false), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadEndingAfterTheCacheFileSwitchedStillLeavesTheQueue() {
        String url = base + "evening_walk.mp3";
        // Both ways a download can end are checked with a fresh request each time.
        for (String end : new String[] {"ERROR", "CANCELLED"}) {
            service.onStartCommand(download(url, false), 0, 1);
            // Taking the downloader intent here means drain() below runs only the loader for the
            // new cache file, not the fetch.
            Intent downIntent = shadowOf(app).getNextStartedService();
            service.setCurrentCache(end + ".dat");
            drain();
            // Fakes the downloader's end broadcast with the original request's extras, arriving
            // after the cache file has changed.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast." + end)
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtras(downIntent));
            drain();
            assertTrue(end, shadowOf(service).isForegroundStopped());
        }
        // A new request for the same URL must start a new download, showing the ended one no
        // longer holds its place in the queue.
        service.onStartCommand(download(url, false), 0, 2);
        assertEquals(url, shadowOf(app).getNextStartedService().getStringExtra(P + "extra.FROM_URI"));
    }

    /** A cancel goes to onStartCommand and then, queued, to onHandleIntent, as the system does; the rest as drain() does. */
    @Test
    public void cancelIntentsOnlyCancelAndIntentsWithoutExtrasDoNotCrash() {
        // Cancel and bare intents for the loader and the downloader; the bare ones have no action
        // and no extras.
        Intent stopLoad = new Intent(P + "AudioCacheLoader.action.CANCEL", null, app, AudioCacheLoader.class);
        Intent stopAll = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        Intent noLoad = new Intent(app, AudioCacheLoader.class), noDownload = new Intent(app, FileDownloader.class);
        for (Intent i : new Intent[] {stopLoad, new Intent(stopLoad).putExtra(P + "extra.FILENAME", "audio_cache.dat"), noLoad}) {
            AudioCacheLoader loader = Robolectric.buildIntentService(AudioCacheLoader.class, i).create().get();
            // Bare intents skip onStartCommand and go straight to onHandleIntent, as drain() would
            // run them.
            if (i != noLoad) loader.onStartCommand(i, 0, 1);
            loader.onHandleIntent(i);
        }
        for (Intent i : new Intent[] {stopAll, new Intent(stopAll).putExtra(P + "extra.FROM_URI", base + "evening_walk.mp3"), noDownload}) {
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, i).create().get();
            if (i != noDownload) downloader.onStartCommand(i, 0, 1);
            downloader.onHandleIntent(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Across all six intents, exactly one ERROR comes from each of the loader and the
        // downloader, in that order, and nothing else is broadcast.
        assertEquals("[AudioCacheLoader.broadcast.ERROR, FileDownloader.broadcast.ERROR]", heard.toString());
    }
}
