package com.Norderia.Fals.Full.Album;

/**
 * What the cache service offers its listeners: a status change of a cached track, keyed by URL.
 */
public interface AudioCacheApi {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
