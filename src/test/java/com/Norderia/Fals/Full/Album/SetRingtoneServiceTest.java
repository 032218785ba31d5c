/*
 * Runs the ringtone service once each for the ringtone, notification and alarm types, using the
 * same asset track. Each run must write the audio into that type's public folder and store a
 * MediaStore row that points at the file, has the type's flag set and is the type's default. The
 * runs must also produce exactly three RINGTONE_SET broadcasts and no ERROR.
 */
package com.Norderia.Fals.Full.Album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's broadcast actions and intent extra keys; the receiver strips
     * it, so results read as short action names.
     */
    private static final String P = "com.Norderia.Fals.Full.Album.SetRingtoneService.";

    @Test
    public void setsEachTypeFromAnAsset() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers Host.MediaStore28 under the MediaStore authority, so inserts land in its rows
        // map, which is later looked up by the type's default ringtone URI.
        Host.MediaStore28 mediaStore = Robolectric.setupContentProvider(Host.MediaStore28.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final List<String> got = new ArrayList<String>();
        IntentFilter f = new IntentFilter(P + "RINGTONE_SET");
        f.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { got.add(i.getAction().substring(P.length())); }
        }, f);
        AudioItem item = new AudioItem("track1.ogg", "First Light", "", AudioItem.TrackType.ASSET);
        // The three arrays are index-aligned: types[t] goes with public directory dirs[t] and
        // MediaStore flag column flags[t].
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

        for (int t = 0; t < 3; t++) {
            Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                    .putExtra(P + "AUDIO_FOLDER", "Audio597895/playlist_1038078_245788_597895").putExtra(P + "RINGTONE_TYPE", types[t]);
            // onHandleIntent is called directly on the created service, so the work runs on the
            // test thread; idling the main looper then delivers the local broadcasts it sent.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();

            // The copy is named from the item's title plus the .ogg extension, not from the asset
            // name track1.ogg.
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[t]), "First Light.ogg");
            assertTrue(file.length() > 0);
            ContentValues row = mediaStore.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, types[t]));
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(flags[t]));
        }
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), got);
    }
}
