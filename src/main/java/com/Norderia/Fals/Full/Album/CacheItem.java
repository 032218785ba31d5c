package com.Norderia.Fals.Full.Album;

/**
 * The cache record of one remote track, with the resume position the screens keep.
 */
public class CacheItem {

	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public volatile boolean cached;
	public volatile CacheState state = CacheState.NONE;
	public volatile String fileName = "";
	public volatile int position;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
