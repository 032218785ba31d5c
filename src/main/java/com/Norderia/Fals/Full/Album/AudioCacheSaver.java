package com.Norderia.Fals.Full.Album;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.os.CancellationSignal;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes a registered cache map to its file, answering AudioCacheSaver broadcasts. With the
 * AudioCacheUpdater SET_DOWNLOADED action it first marks a download in the map of another cache
 * file, loading that file when it is not registered, and answers AudioCacheUpdater broadcasts.
 * Both are started as foreground services.
 */
public class AudioCacheSaver extends IntentService {

	private static final String PREFIX = "com.Norderia.Fals.Full.Album.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		Intent reply;
		if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
			reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + (setDownloaded(intent) ? "SAVED" : "ERROR"));
			reply.putExtras(intent.getExtras());
		}
		else {
			String name = intent.getStringExtra(PREFIX + "extra.FILENAME");
			AudioCacheMap map = AudioCacheService.getCacheMap(name);
			boolean saved = false;
			try {
				if (map != null) {
					map.save(this, name);
					saved = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
			reply.putExtra(PREFIX + "extra.FILENAME", name);
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		stopForeground(true);
	}

	private boolean setDownloaded(Intent intent) {
		String name = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(name);
			if (map == null) {
				map = new AudioCacheMap(null);
				try {
					map.load(this, name, new CancellationSignal());
				} catch (FileNotFoundException e) {
					// a first download for this file starts its map
				}
				AudioCacheService.putCacheMap(name, map);
			}
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.setFileName(key, intent.getStringExtra(PREFIX + "extra.PATH"));
			map.save(this, name);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
