package com.Norderia.Fals.Full.Album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import streamserver.StreamServer;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part under Robolectric, as Android joins the app: launches screens with their launcher intent, binds
 * and starts the services (IntentServices on their own worker threads), waits for background work, serves the album's
 * remote tracks with the stand-in server and gives the media shadows each source's length and tags.
 */
public class Host implements AutoCloseable {
    static final String PKG = "com.Norderia.Fals.Full.Album", SERVER = "http://localhost:8765/";
    static final int LENGTH = 3000, LIVE = 3600000;
    static final List<String> BOUND = Arrays.asList(AudioService.class.getName(), AudioCacheService.class.getName());
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final StreamServer server = new StreamServer(new File("stubs/media"), 8765, true);
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final MediaStore28 mediaStore;
    private int startId;
    private ActivityController<? extends Activity> front;

    /** The device's MediaStore as the app's target API 28 has it: rows are inserted by their DATA path. */
    public static class MediaStore28 extends ContentProvider {
        final Map<Uri, ContentValues> rows = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return rows.values().removeIf(v -> a[0].equals(v.get(s.split("=")[0]))) ? 1 : 0; }
        @Override public Uri insert(Uri u, ContentValues v) {
            Uri row = ContentUris.withAppendedId(u, rows.size() + 1);
            rows.put(row, v);
            return row;
        }
    }

    /** Activity's own managed dialogs (removeDialog dismisses, a recreated screen gets them back), not Robolectric's. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject Activity real;

        @Implementation protected void showDialog(int id) { reflector(Direct.class, real).showDialog(id); }
        @Implementation protected boolean showDialog(int id, Bundle args) { return reflector(Direct.class, real).showDialog(id, args); }
        @Implementation protected void dismissDialog(int id) { reflector(Direct.class, real).dismissDialog(id); }
        @Implementation protected void removeDialog(int id) { reflector(Direct.class, real).removeDialog(id); }

        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct void showDialog(int id);
            @org.robolectric.util.reflector.Direct boolean showDialog(int id, Bundle args);
            @org.robolectric.util.reflector.Direct void dismissDialog(int id);
            @org.robolectric.util.reflector.Direct void removeDialog(int id);
        }
    }

    Host() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh install: system settings are not writable until the user allows it on the settings page.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PKG, AppOpsManager.MODE_DEFAULT);
        mediaStore = Robolectric.setupContentProvider(MediaStore28.class, MediaStore.AUTHORITY);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String path : app.getAssets().list(""))
            if (path.endsWith(".ogg")) {
                try (InputStream in = app.getAssets().open(path); AssetFileDescriptor fd = app.getAssets().openFd(path)) {
                    register(DataSource.toDataSource("asset@" + fd.getStartOffset()), LENGTH, in.readAllBytes());
                }
            }
        for (File f : new File("stubs/media").listFiles())
            register(DataSource.toDataSource(SERVER + "media/" + f.getName()), LENGTH, Files.readAllBytes(f.toPath()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "stream"), new ShadowMediaPlayer.MediaInfo(LIVE, 0));

        // bindService reaches the one running instance of each bound service, whatever action its intent names.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        AudioService audio = (AudioService) service(AudioService.class.getName()).get();
        IBinder binder = audio.onBind(null);
        for (String a : new String[] {null, PKG + ".audio.action.START", audio.getPlayAction(), audio.getPauseAction(),
                audio.getStopAction(), audio.getNextAction(), audio.getPreviousAction()})
            bindTo(new Intent(a, null, app, AudioService.class), binder);
        binder = service(AudioCacheService.class.getName()).get().onBind(null);
        for (String a : new String[] {null, PKG + ".AudioCache.action.START"}) bindTo(new Intent(a, null, app, AudioCacheService.class), binder);
        server.start();
    }

    private void bindTo(Intent intent, IBinder binder) {
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** The running instance of a service, created on first use as the system creates it. */
    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> service(String name) {
        return services.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(n)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError("no service " + n);
            }
        });
    }

    AudioService audio() { return (AudioService) service(AudioService.class.getName()).get(); }

    AudioCacheService cache() { return (AudioCacheService) service(AudioCacheService.class.getName()).get(); }

    List<ResolveInfo> launcherEntries() {
        return app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG), 0);
    }

    /** Opens a screen as the launcher does, through its MAIN/LAUNCHER entry in the manifest. */
    ActivityController<? extends Activity> launch(String screen) {
        for (ResolveInfo r : launcherEntries())
            if (r.activityInfo.name.equals(screen))
                return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(PKG, screen)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        throw new AssertionError(screen + " has no launcher entry");
    }

    /** Starts the activity an intent names; the screen in front goes to the background. */
    @SuppressWarnings("unchecked")
    ActivityController<? extends Activity> open(Intent intent) {
        home();
        try {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            idle();
            return front = c;
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no activity " + intent.getComponent());
        }
    }

    /** The Home key: the screen in front is paused and stopped. */
    void home() {
        if (front != null) {
            front.pause().stop();
            front = null;
            idle();
        }
    }

    /** One turn of the main thread: its due messages, then onStartCommand of each service started meanwhile. */
    boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        // Files the app plays from disk (its downloaded copies) are sources like any other.
        File[] copies = new File(CacheSettings.getDirectory()).listFiles();
        for (File f : copies != null ? copies : new File[0])
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        boolean started = false;
        // Robolectric lists bindService's intents among the started ones: one without an action binds, it is no command.
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; started = true)
            if (i.getAction() != null || !BOUND.contains(i.getComponent().getClassName()))
                service(i.getComponent().getClassName()).withIntent(i).startCommand(0, ++startId);
        return started;
    }

    /** Turns the main thread until it, the IntentServices' worker threads and the AsyncTasks are all quiet. */
    void idle() {
        try {
            for (int round = 0; round < 100; round++) {
                boolean started = step();
                for (Looper l : ShadowLooper.getAllLoopers())
                    if (l.getThread().isAlive() && l.getThread().getName().startsWith("IntentService[")) shadowOf(l).idle();
                FutureTask<Void> done = new FutureTask<>(() -> { }, null);
                AsyncTask.SERIAL_EXECUTOR.execute(done);
                done.get(30, TimeUnit.SECONDS);
                if (!started && shadowOf(Looper.getMainLooper()).isIdle()) return;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets time pass on the main thread in small steps, the rest kept quiet meanwhile. */
    void idleFor(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(100, ms - t)));
            idle();
        }
    }

    @Override
    public void close() {
        server.stop();
    }

    private static final String[] NAMES = {"TITLE", "ARTIST", "ALBUM", "DATE"};
    private static final int[] KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};

    /** A source the player and the tag reader know: its length, and the tags the file carries (Vorbis comments or ID3v1). */
    private static void register(DataSource ds, int length, byte[] d) {
        ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(length, 0));
        String text = new String(d, StandardCharsets.ISO_8859_1);
        String[] tags = new String[4];
        int v = text.indexOf("\3vorbis"), t = d.length - 128;
        if (v >= 0) {
            int p = v + 7 + 4 + le(d, v + 7), n = le(d, p);
            for (p += 4; n-- > 0; p += 4 + le(d, p)) {
                String[] kv = new String(d, p + 4, le(d, p), StandardCharsets.UTF_8).split("=", 2);
                int k = Arrays.asList(NAMES).indexOf(kv[0].toUpperCase());
                if (k >= 0) tags[k] = kv[1].trim();
            }
        } else if (t >= 0 && text.startsWith("TAG", t)) {
            for (int k = 0, p = t + 3; k < 4; p += 30, k++) tags[k] = text.substring(p, p + (k < 3 ? 30 : 4)).replace('\0', ' ').trim();
        }
        for (int k = 0; k < 4; k++) if (tags[k] != null) ShadowMediaMetadataRetriever.addMetadata(ds, KEYS[k], tags[k]);
    }

    private static int le(byte[] d, int p) {
        return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff) << 16 | (d[p + 3] & 0xff) << 24;
    }
}
