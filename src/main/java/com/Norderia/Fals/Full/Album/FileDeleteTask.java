/*
 * Deletes the given paths on a background thread and hands the combined result to an optional
 * callback on the main thread.
 */
package com.Norderia.Fals.Full.Album;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; success when every file is gone afterwards.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onComplete(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// The &= operator still evaluates every path after a failure. A path that is already
			// absent counts as success, so an empty list of paths gives true.
			success &= !file.exists() || file.delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onComplete(success);
		}
	}
}
