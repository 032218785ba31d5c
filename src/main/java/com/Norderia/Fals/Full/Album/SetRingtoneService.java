/*
 * Each request runs on the IntentService worker thread. It reads the item, the asset folder and
 * the sound type from extras named with PREFIX, then picks the public folder and label for that
 * type. It copies the audio there, replaces any MediaStore row for the same path, inserts a new
 * row and sets it as the system default. An IOException or RuntimeException at any step leads to
 * the ERROR broadcast instead, and either outcome is also shown as a toast.
 */
package com.Norderia.Fals.Full.Album;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it in the
 * MediaStore and makes it the default sound of that type. The outcome comes back as a local
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Every extra and action name is this prefix plus a suffix, such as PREFIX + "AUDIO_ITEM", so
	 * senders and receivers must build the same strings.
	 */
	private static final String PREFIX = "com.Norderia.Fals.Full.Album.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra defaults to TYPE_RINGTONE. Every type other than notification or
		// alarm gets the ringtone label and folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
			: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);

		Intent result;
		String message;
		try {
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
				? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
				? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
			// The result is ignored. If the folder still does not exist, opening the file in copy
			// throws an IOException and the error path runs.
			dir.mkdirs();

			String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
			// When the URI yields no extension, the file is named with .mp3 and its MIME type is
			// looked up for mp3.
			if (extension == null || extension.length() == 0) {
				extension = "mp3";
			}
			String title = item.title != null && item.title.length() > 0 ? item.title : "audio";
			// Characters other than letters, digits, underscore, space, dot and hyphen become
			// underscores. For example, the title "A/B: C" gives "A_B_ C.mp3". Two items with the
			// same title and extension therefore share one file.
			File file = new File(dir, title.replaceAll("[^\\w .-]", "_") + "." + extension);

			// Assets live under the playlist folder, like the player reads them
			InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
			// copy closes both streams, even when reading or writing fails.
			copy(in, file);

			String path = file.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// A sound set before from the same file replaces its old row
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			Uri uri = getContentResolver().insert(table, values);

			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET");
			message = getString(R.string.ringtone_set_ok, typeName);
		}
		catch (IOException | RuntimeException e) {
			// The exception's text travels as ERROR_MESSAGE for any receiver of the broadcast.
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
			message = getString(R.string.ringtone_set_failed, typeName);
		}

		// Both result intents carry the type, so a receiver can tell which sound the outcome
		// belongs to.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.putExtra(PREFIX + "RINGTONE_TYPE", type));

		// The screens' receivers are empty, so the outcome is told here
		final String toast = message;
		// onHandleIntent runs on the worker thread, so the toast is posted to the main looper to
		// be shown.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The nested finally blocks close out before in. The caller's stream is closed even when the
	 * file cannot be opened.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				// Writes only the n bytes that each read returned, until read reports -1 at the
				// end of the stream.
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
	}
}
