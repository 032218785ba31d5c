/*
 * Keeps per-URL cache records in a concurrent map. Any setter creates a record on first write, and
 * reads of unknown keys get an empty record. Each setter changes the record and then reports the
 * record's current state to statusListener. load reads records from a private app file and can
 * stop early on a cancellation signal. save writes a snapshot to a temporary file and renames it
 * over the target.
 */
package com.Norderia.Fals.Full.Album;

import android.content.Context;
import android.support.v4.os.CancellationSignal;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records keyed by track URL. Every change is reported to statusListener. The map is
 * kept in a private file: magic, version, count, then per item key, file name, flag, state, position.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onFileDeleted(String key, String filePath, boolean success);
	}

	/**
	 * A shared instance with no delete listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * save writes this first and load checks it first, so a file that starts with any other int is
	 * rejected.
	 */
	private static final int MAGIC = 0x41434D31;
	private static final int VERSION = 1;

	/**
	 * Concurrent, so that putIfAbsent in item() leaves one record per key even when writers run in
	 * parallel.
	 */
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheApi.StatusListener statusListener;
	DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * Never returns null: a null or unknown key gets CacheItem.empty(), which is not added to the
	 * map.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public boolean isInCache(String key) {
		return getItem(key).cached;
	}

	public CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	public void setStatus(String key, CacheItem.CacheState state) {
		item(key).state = state;
		changed(key);
	}

	public void setCached(String key, boolean cached) {
		item(key).cached = cached;
		changed(key);
	}

	public void setPosition(String key, int position) {
		item(key).position = position;
		changed(key);
	}

	public void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
		changed(key);
	}

	/**
	 * Get-or-create: if two threads race, putIfAbsent keeps the first record and the other thread
	 * takes it up, so no write lands on a record outside the map.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			CacheItem old = items.putIfAbsent(key, item = new CacheItem());
			if (old != null) item = old;
		}
		return item;
	}

	private void changed(String key) {
		// The field is read once into a local, so a concurrent change cannot turn it null between
		// the check and the call.
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, items.get(key).state);
	}

	/** A stable bare name for the URL's file: the MD5 of the URL plus the URL's extension. */
	public String makeFileName(String url) {
		String name;
		try {
			// %032x pads the 128-bit digest to 32 hex digits, so a digest that starts with zero
			// bytes still gives 32 characters.
			name = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))));
		} catch (NoSuchAlgorithmException | IOException e) {
			// If MD5 or UTF-8 is unavailable, the name is the hex of String.hashCode(), at most 8
			// digits.
			name = Integer.toHexString(url.hashCode());
		}
		String ext = MimeTypeMap.getFileExtensionFromUrl(url);
		return ext != null && ext.length() > 0 ? name + "." + ext : name;
	}

	public String getDirectory() {
		return CacheSettings.getDirectory();
	}

	/** The path of a key's file, or of a file name; names that are not absolute are in getDirectory(). */
	public String getFilePath(String keyOrName) {
		// A known key resolves to its stored file name; any other argument is used as a name
		// itself.
		CacheItem item = keyOrName != null ? items.get(keyOrName) : null;
		String name = item != null ? item.fileName : keyOrName;
		if (name == null || name.length() == 0) return "";
		// For example, "a.mp3" becomes getDirectory()/a.mp3.
		return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
	}

	/** Takes in all of other's items; other's win on the same key. */
	public void merge(AudioCacheMap other) {
		// Puts other's CacheItem objects into this map as they are and sends no status change.
		items.putAll(other.items);
	}

	public void load(Context context, String fileName, CancellationSignal signal) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			if (in.readInt() != MAGIC || in.readInt() != VERSION) throw new IOException("Not a cache file: " + fileName);
			// Cancellation stops before the next record. Records already read stay in the map, and
			// the rest of the file is not read.
			for (int n = in.readInt(); n > 0 && (signal == null || !signal.isCanceled()); n--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.cached = in.readBoolean();
				String state = in.readUTF();
				// A state name that matches no constant leaves the state as new CacheItem() set
				// it.
				for (CacheItem.CacheState s : CacheItem.CacheState.values()) {
					if (s.name().equals(state)) item.state = s;
				}
				item.position = in.readInt();
				// Overwrites any entry with the same key. load neither clears the map first nor
				// notifies the listener.
				items.put(key, item);
			}
		} finally {
			in.close();
		}
	}

	public void save(Context context, String fileName) throws IOException {
		String tmp = fileName + ".tmp";
		// A copy, so the count written matches the records written even if the map changes during
		// the write.
		Map<String, CacheItem> snapshot = new HashMap<>(items);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tmp, Context.MODE_PRIVATE)));
		try {
			out.writeInt(MAGIC);
			out.writeInt(VERSION);
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.cached);
				out.writeUTF(item.state.name());
				out.writeInt(item.position);
			}
		} finally {
			out.close();
		}
		// The existing file is replaced only after the whole temporary file is written. If the
		// rename fails, an IOException is thrown.
		if (!context.getFileStreamPath(tmp).renameTo(context.getFileStreamPath(fileName))) {
			throw new IOException("Unable to write " + fileName);
		}
	}
}
