/*
 * Drives one album screen under Robolectric through numbered jobs. Before each test a new Host
 * launches the screen named by screenClass(), and the Host is closed afterwards. Helpers find the
 * screen's resources by its simple name, such as an array named name() + "_track_titles", so each
 * subclass runs every test against its own screen. Rows, buttons, menus and context menus are used
 * as a user would. Results are read from views, toasts, dialogs, started intents, saved files and
 * the player and cache services the Host exposes.
 */
package com.Norderia.Fals.Full.Album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of shared/JOBS.md on one album screen, from the app's start, through what a user sees and does: its views,
 * menu, context menu, dialogs and toasts, and what leaves the screen (intents, files, the service's state).
 * A subclass names the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.ManagedDialogs.class)
public abstract class AlbumScreenTest {
    /**
     * Replaced in job12 to start the app anew.
     */
    private Host host;
    private ActivityController<? extends Activity> screen;
    /**
     * Every helper reads this activity, so it is reassigned after each launch, recreate or reopen.
     */
    private Activity a;

    /**
     * The simple name of this class also prefixes the screen's resource names and its asset
     * folder.
     */
    protected abstract Class<? extends Activity> screenClass();

    @Before
    public void start() throws IOException {
        host = new Host();
        launch();
    }

    @After
    public void stop() {
        host.close();
    }

    private void launch() {
        screen = host.launch(screenClass().getName());
        a = screen.get();
    }

    private String name() { return screenClass().getSimpleName(); }

    /**
     * For kind "titles" this reads the string array name() + "_track_titles" from Host.PKG. When
     * no such array exists, getIdentifier returns 0 and getStringArray throws.
     */
    private String[] array(String kind) {
        return a.getResources().getStringArray(a.getResources().getIdentifier(name() + "_track_" + kind, "array", Host.PKG));
    }

    /**
     * Gives -1 when no row has that type. job10 relies on this for screens without a playlist
     * entry.
     */
    private int rowOf(String type) { return Arrays.asList(array("types")).indexOf(type); }

    private RecyclerView list() { return (RecyclerView) a.findViewById(R.id.recycler); }

    /**
     * Used to compare the list's scroll position before and after rotation.
     */
    private int firstRow() { return ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition(); }

    /** The row as shown, scrolled into view. */
    private View row(int i) {
        // Scrolls first because findViewHolderForAdapterPosition only finds rows that are laid
        // out, and a row far down the list may not be.
        list().scrollToPosition(i);
        host.step();
        return list().findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private String text(int id) { return text(a.getWindow().getDecorView(), id); }

    private boolean shown(int id) { return a.findViewById(id).isShown(); }

    private void click(int id) {
        // Fails on a hidden button, since performClick would work on it anyway.
        assertTrue(shown(id));
        a.findViewById(id).performClick();
        host.idle();
    }

    private void tap(int row) {
        row(row).performClick();
        host.idle();
    }

    private String toast() { return ShadowToast.getTextOfLatestToast(); }

    private Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    /** The options menu as the action bar holds it. */
    private Menu menu() {
        // Idles first so pending work has run before the toolbar's menu is read.
        host.idle();
        return ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
    }

    private void menu(int id) {
        MenuItem item = menu().findItem(id);
        assertTrue(item.isVisible());
        // Goes through onMenuItemSelected with FEATURE_OPTIONS_PANEL, the same entry a real menu
        // choice takes.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        host.idle();
    }

    /** The row's context menu entry with this title, as a long press builds the menu; null if it has none. */
    private MenuItem contextItem(int row, int title) {
        // Builds the menu the way a long press does, then matches items by their title text. The
        // first match wins.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(row).createContextMenu(menu);
        for (int k = 0; k < menu.size(); k++)
            if (menu.getItem(k).getTitle().toString().equals(a.getString(title))) return menu.getItem(k);
        return null;
    }

    /**
     * Does not idle, so tests can act while the chosen work is still pending, as the rotation and
     * cancel tests do.
     */
    private void select(int row, int title) {
        MenuItem item = contextItem(row, title);
        assertNotNull(a.getString(title), item);
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    }

    private void context(int row, int title) {
        select(row, title);
        host.idle();
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms and steps the Host between checks. The test fails when the condition
        // is still false after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            host.step();
        }
    }

    /** A server socket on the port, once the server that had it has let it go. */
    private static ServerSocket listen(int port) throws Exception {
        // Binds to loopback with a backlog of 5. It retries every 20 ms and rethrows after the
        // 101st failed try.
        for (int i = 0; ; i++) try {
            return new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            if (i == 100) throw e;
            Thread.sleep(20);
        }
    }

    /** Tags as the platform's retriever reads them from the source. */
    private String[] tags(int row) throws IOException {
        // Reads the tags straight from the source to compare with what the screen shows. URLs
        // beginning with "http" are read over the network with an empty header map. Asset files
        // are read by descriptor, with offset and length, from the screen's playlist folder.
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        String file = array("files")[row];
        if (file.startsWith("http")) r.setDataSource(file, new java.util.HashMap<String, String>());
        else try (AssetFileDescriptor fd = a.getAssets().openFd(name() + "/playlist_1038078_245788_" + name().substring(5) + "/" + file)) {
            r.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = new String[4];
        for (int k = 0; k < 4; k++) tags[k] = r.extractMetadata(keys[k]);
        return tags;
    }

    @Test
    public void job01_opensFromTheLauncherWithTitleListAndControls() {
        // The action bar title must be the string name() + "_activity_title".
        assertEquals(a.getString(a.getResources().getIdentifier(name() + "_activity_title", "string", Host.PKG)),
                ((AppCompatActivity) a).getSupportActionBar().getTitle().toString());
        String[] titles = array("titles"), descriptions = array("descriptions"), types = array("types");
        // Checks title and description of each row until the first row of type "playlist".
        for (int i = 0; i < types.length && !types[i].equals("playlist"); i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
            assertEquals(descriptions[i], text(row(i), R.id.row_description));
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.seekbar, R.id.time_total, R.id.prev, R.id.play,
                R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            assertTrue(shown(id));
        // Before any track plays, only play is shown and the title reads the no_track string.
        assertFalse(shown(R.id.pause));
        assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void job02_aTappedRowPlaysWithTitleTimesSeekBarAndNotification() {
        // Plays each type in turn, so stream is still playing afterwards. The later time and
        // notification checks are therefore about the stream.
        for (String type : new String[] {"asset", "file", "stream"}) {
            int row = rowOf(type);
            tap(row);
            assertTrue(type, host.audio().isPlaying());
            assertEquals(array("titles")[row], host.audio().getCurrentItem().title);
            assertEquals(array("titles")[row], text(R.id.track_title));
            // A stream reports 1:00:00 and a seek bar maximum of Host.LIVE. Asset and file report
            // 0:03 and Host.LENGTH.
            assertEquals(type.equals("stream") ? "1:00:00" : "0:03", text(R.id.time_total));
            assertEquals(type.equals("stream") ? Host.LIVE : Host.LENGTH, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
            assertTrue(shown(R.id.pause));
            assertFalse(shown(R.id.play));
        }
        host.idleFor(2000);
        // Two seconds into the stream, the time reads 0:02 and the seek bar stands within 100 of
        // 2000.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress(), 100);
        Notification n = shadowOf(host.audio()).getLastForegroundNotification();
        assertFalse(shadowOf(host.audio()).isForegroundStopped());
        assertEquals(array("titles")[rowOf("stream")], n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void job03_pauseAndPlayButtonsWhileTheTimeBlinksPaused() {
        tap(rowOf("asset"));
        host.idleFor(1000);
        click(R.id.pause);
        assertTrue(host.audio().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        Set<Integer> seen = new HashSet<>();
        // Samples the time view four times, 500 ms apart. While paused, both VISIBLE and INVISIBLE
        // must be seen.
        for (int t = 0; t < 4; t++) {
            host.idleFor(500);
            seen.add(a.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);
        int at = host.audio().getCurrentPosition();
        click(R.id.play);
        assertTrue(host.audio().isPlaying());
        // Play resumes within 100 ms of where pause stopped, not from the start.
        assertEquals(at, host.audio().getCurrentPosition(), 100);
        host.idleFor(1000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void job04_nextAndPreviousFollowShuffleAndRepeat() {
        int last = list().getAdapter().getItemCount() - 1;
        tap(0);
        click(R.id.next);
        assertEquals(text(row(1), R.id.row_title), text(R.id.track_title));
        // The first prev goes back to row 0. The second, with repeat off, stays at row 0.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(text(row(0), R.id.row_title), text(R.id.track_title));
        menu(R.id.repeat_mode_all);
        // With repeat all, prev from row 0 wraps to the last row.
        click(R.id.prev);
        assertEquals(text(row(last), R.id.row_title), text(R.id.track_title));
        menu(R.id.shuffle_mode_on);
        Set<String> heard = new HashSet<>();
        // With shuffle on, last + 1 next clicks must play last + 1 distinct titles. So a shuffled
        // round plays each row once, given that titles are distinct.
        for (int i = 0; i <= last; i++) {
            click(R.id.next);
            assertTrue(host.audio().isPlaying());
            heard.add(text(R.id.track_title));
        }
        assertEquals(last + 1, heard.size());
    }

    @Test
    public void job05_theSeekBarMovesPlayback() {
        tap(rowOf("asset"));
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // Touches the middle of the track, between the paddings. Playback must then stand within
        // 100 of Host.LENGTH / 2 and read 0:01.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f, y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.idle();
        int at = host.audio().getCurrentPosition();
        assertTrue(at + "", Math.abs(at - Host.LENGTH / 2) < 100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void job06_menuStopGoToCurrentTrackAndShare() {
        int file = rowOf("file");
        tap(file);
        menu(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must hold both the playing track's title and its file URL.
        assertTrue(text, text.contains(array("titles")[file]) && text.contains(array("files")[file]));
        // A row's context menu shares that row, here row 0, not the playing track.
        context(0, R.string.audio_context_menu_share);
        share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(array("titles")[0]));
        menu(R.id.goto_current_track);
        // goto_current_track is expected to toast no_current_track here.
        assertEquals(a.getString(R.string.no_current_track), toast());
        menu(R.id.stop);
        // Stop ends playback and the foreground state, shows play again and resets the time to
        // 0:00.
        assertTrue(host.audio().isStopped());
        assertTrue(shadowOf(host.audio()).isForegroundStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void job07_shuffleAndRepeatFromMenuAndIndicatorsWithToastsKeptInPreferences() {
        tap(0);
        // The shuffle indicator toggles on, then off, and a toast names each state.
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), toast());
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // From off, the repeat indicator cycles through single, all and back to off, and a toast
        // names each mode.
        for (int toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(a.getString(toast), toast());
        }
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        // Leaving and launching again must show the menu choices checked, so the modes are kept
        // across launches.
        host.home();
        launch();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
    }

    /** The sound of this type is the track's copy in the public folder, registered in the MediaStore. */
    private void assertSoundSet(int type, String folder, String flag) {
        // Follows the default URI for the type to its row in the Host's mediaStore, then checks
        // the copied file on disk.
        ContentValues row = host.mediaStore.rows.get(RingtoneManager.getActualDefaultRingtoneUri(a, type));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), copy.getParentFile());
        assertTrue(copy.length() > 0);
        assertTrue(row.getAsBoolean(flag));
    }

    @Test
    public void job08_ringtoneNotificationAndAlarmThroughThePermissionSteps() {
        // The first sound walks the whole permission path: a write-settings dialog, the system
        // settings page, then the storage permission request.
        context(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) dialog();
        assertEquals(a.getString(R.string.write_settings_permission_request), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        ShadowActivity.IntentForResult page = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals("package:" + Host.PKG, page.intent.getDataString());
        // The user allows it on the settings page and comes back.
        shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.PKG, AppOpsManager.MODE_ALLOWED);
        // The settings page is answered with RESULT_CANCELED while app ops already allow writing.
        // The screen must therefore check the permission itself, not the result code.
        shadowOf(a).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        host.idle();
        ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.idle();
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertEquals(a.getString(R.string.ringtone_set_ok, a.getString(R.string.ringtone)), toast());
        // With both permissions held, the later sounds are set without asking again.
        context(1, R.string.audio_context_menu_notification_sound);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        context(rowOf("file"), R.string.audio_context_menu_alarm_sound);
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void job09_trackInfoShowsTagsOrTheStreamStatusWithAProgressDialogMeanwhile() throws IOException {
        // Entry 0 is unused because the title is checked with contains, not equals.
        int[] ids = {0, R.id.artist_text, R.id.album_text, R.id.year_text};
        for (String type : new String[] {"asset", "file"}) {
            int row = rowOf(type);
            int before = ShadowDialog.getShownDialogs().size();
            context(row, R.string.audio_context_menu_track_info);
            // The progress dialog shown by this call is the first one added since before. By the
            // time the idle ends, it is hidden and the info dialog is showing.
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(before);
            assertEquals(a.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
            assertFalse(progress.isShowing());
            assertTrue(dialog().isShowing());
            String[] tags = tags(row);
            View info = dialog().getWindow().getDecorView();
            assertTrue(text(info, R.id.title_text).contains(tags[0]));
            for (int k = 1; k < 4; k++) assertEquals(tags[k], text(info, ids[k]));
            dialog().dismiss();
        }
        int stream = rowOf("stream");
        context(stream, R.string.audio_context_menu_track_info);
        View info = dialog().getWindow().getDecorView();
        String sep = System.getProperty("line.separator");
        // For a stream, the title view starts with the item title and two line separators, then
        // the stream's own text.
        assertTrue(text(info, R.id.title_text).startsWith(array("titles")[stream] + sep + sep));
        String status = text(info, R.id.shoutcast_text);
        // The Shoutcast status must read online and report a bitrate of 64.
        assertTrue(status, status.startsWith(a.getString(R.string.metadata_status_online)) && status.contains(a.getString(R.string.metadata_bitrate, 64)));
    }

    /** Rewrites a saved file as time or another hand would have left it. */
    private static void edit(File file, String regex, String replacement) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Asserts the pattern is present, so an edit can never silently change nothing.
        assertTrue(text, text.matches("(?s).*" + regex + ".*"));
        Files.write(file.toPath(), text.replaceAll(regex, replacement).getBytes("UTF-8"));
    }

    @Test
    public void job10_refreshExpandsAndSavesAndTheNextStartLoadsTheSavedPlaylist() throws IOException {
        MenuItem refresh = menu().findItem(R.id.refresh);
        int entry = rowOf("playlist");
        if (entry < 0) {
            // A screen without a playlist entry must not offer refresh.
            assertTrue(refresh == null || !refresh.isVisible());
            return;
        }
        // Nothing was saved before this first start: the manager expanded the list (the entry's .m3u names one stream) and saved it.
        String title = array("titles")[entry];
        assertEquals(title, text(row(entry), R.id.row_title));
        File saved = a.getFileStreamPath(name() + "_playlist.json");
        // Deleting the saved list, then refreshing, must write it again with the same expanded
        // row.
        assertTrue(saved.delete());
        menu(R.id.refresh);
        assertTrue(saved.exists());
        assertEquals(title, text(row(entry), R.id.row_title));
        // The next start loads the saved list while it is fresh, and expands anew once it is a day old.
        host.home();
        // A title changed only in the file shows up after relaunch, which proves the list came
        // from the file.
        edit(saved, "\"title\":\"" + title + "\"", "\"title\":\"Saved\"");
        launch();
        assertEquals("Saved", text(row(entry), R.id.row_title));
        host.home();
        // A timestamp of 0 makes the saved list old, so the next start expands again and the
        // original title returns.
        edit(saved, "\"timestamp\":\\d+", "\"timestamp\":0");
        launch();
        assertEquals(title, text(row(entry), R.id.row_title));
    }

    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void job11_rotationKeepsListPositionTrackInfoDialogAndPlayerState() {
        int file = rowOf("file"), last = list().getAdapter().getItemCount() - 1;
        tap(file);
        context(last, R.string.audio_context_menu_track_info);
        String title = text(dialog().getWindow().getDecorView(), R.id.title_text);
        int first = firstRow();
        // Opening the last row's context menu scrolled the list, so a kept position is not
        // trivially 0.
        assertTrue(first > 0);
        RuntimeEnvironment.setQualifiers("+land");
        screen.recreate();
        a = screen.get();
        host.idle();
        assertEquals(first, firstRow());
        assertTrue(dialog().isShowing());
        assertEquals(title, text(dialog().getWindow().getDecorView(), R.id.title_text));
        assertTrue(host.audio().isPlaying());
        assertEquals(array("titles")[file], text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void job11_aRotationLeavesTheTrackThatTheStartIntentPlays() {
        int asset = rowOf("asset");
        // Starts the screen with the AutoPlayTrack extra set to the asset's row.
        screen = host.open(new Intent(a, screenClass()).putExtra("AutoPlayTrack", asset));
        a = screen.get();
        assertEquals(array("titles")[asset], host.audio().getCurrentItem().title);
        host.idleFor(1000);
        screen.recreate();
        host.idle();
        assertTrue(host.audio().isPlaying());
        // A position of at least 1000 after recreate shows the track kept playing and was not
        // started again.
        assertTrue(host.audio().getCurrentPosition() >= 1000);
    }

    @Test
    public void job11_aRotationWhileAssetTagsAreReadShowsThemBeforeTheListIsLoadedAgain() throws Exception {
        int asset = rowOf("asset");
        // The tag reader is still busy with an earlier read while the screen turns.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        try {
            select(asset, R.string.audio_context_menu_track_info);
            screen.recreate();
            a = screen.get();
        } finally {
            // Released in finally so the executor is not left blocked if the rotation throws.
            busy.countDown();
        }
        host.idle();
        assertTrue(dialog().isShowing());
        assertTrue(text(dialog().getWindow().getDecorView(), R.id.title_text).contains(tags(asset)[0]));
    }

    @Test
    public void job12_offlineCopiesThroughTheCacheServiceWithAProgressNotification() throws Exception {
        int file = rowOf("file");
        String url = array("files")[file];
        // The expected bytes are read from stubs/media, under the last path segment of the track's
        // URL.
        byte[] track = Files.readAllBytes(new File("stubs/media", url.substring(url.lastIndexOf('/') + 1)).toPath());
        context(file, R.string.audio_context_menu_download);
        assertTrue(host.cache().isInCache(url));
        assertArrayEquals(track, Files.readAllBytes(new File(host.cache().getFilePath(url)).toPath()));
        // The cache map is written to audio_cache.dat, and a new Host after it checks that the map
        // is loaded again.
        assertTrue(a.getFileStreamPath("audio_cache.dat").length() > 0);
        // The next start of the app loads the saved cache map.
        host.home();
        host.close();
        host = new Host();
        launch();
        assertTrue(host.cache().isInCache(url));
        context(file, R.string.audio_context_menu_remove_from_cache);
        assertFalse(host.cache().isInCache(url));
        assertFalse(new File(host.cache().getFilePath(url)).exists());
        context(file, R.string.audio_context_menu_download_and_play);
        assertTrue(host.cache().isInCache(url));
        assertTrue(host.audio().isPlaying());
        // Download-and-play must play the cached copy, not the stream.
        assertFalse(host.audio().isStreaming());
        assertEquals(array("titles")[file], text(R.id.track_title));
        menu(R.id.stop);
        context(file, R.string.audio_context_menu_remove_from_cache);
        // A download that is still running is cancelled: the server holds the transfer halfway.
        host.server.stop();
        // Listens on port 8765 once the Host's server has released it, so the next download
        // connects here.
        try (ServerSocket held = listen(8765)) {
            select(file, R.string.audio_context_menu_download);
            host.step();
            Socket s = held.accept();
            OutputStream out = s.getOutputStream();
            // Announces the whole track's length but sends only 1000 bytes, so the transfer stays
            // open halfway.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + track.length + "\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(track, 0, 1000);
            out.flush();
            NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
            // Waits until the download notification's progress maximum equals the track length.
            // This shows the service has read the headers and is downloading.
            until(() -> shadowOf(nm).getNotification(R.id.audio_download_notification) != null
                    && shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX) == track.length);
            // The socket is closed only after cancel, so the download cannot end on its own first.
            select(file, R.string.audio_context_menu_cancel_download);
            host.step();
            s.close();
            host.idle();
        }
        assertFalse(host.cache().isInCache(url));
        assertFalse(new File(host.cache().getFilePath(url)).exists());
        // After cancelling, no file or cache entry is left, and the row offers download again.
        assertNotNull(contextItem(file, R.string.audio_context_menu_download));
    }

    @Test
    public void job13_theNotificationReopensTheScreen() throws Exception {
        int file = rowOf("file");
        tap(file);
        Notification n = shadowOf(host.audio()).getLastForegroundNotification();
        host.home();
        // Sending the notification's content intent must open the same screen class, showing the
        // playing track and the pause button.
        n.contentIntent.send();
        screen = host.open(shadowOf(a.getApplication()).getNextStartedActivity());
        a = screen.get();
        assertEquals(screenClass(), a.getClass());
        assertEquals(array("titles")[file], text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }
}
