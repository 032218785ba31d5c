package com.Norderia.Fals.Full.Album;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where downloaded tracks are kept: the app's external music folder, or a private folder when
 * there is no external storage.
 */
public final class CacheSettings {

	private static String directory = "";
	private static boolean external;

	public static void init(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		external = dir != null;
		directory = (external ? dir : new File(context.getFilesDir(), "audio")).getPath();
	}

	public static String getDirectory() {
		return directory;
	}

	public static boolean isStorageAvailable() {
		return !external || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
