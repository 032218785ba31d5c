/*
 * Keeps an in-memory map of cached audio items for one named cache file, and starts separate
 * services to download files, save maps and load maps. It follows their results through local
 * broadcasts and sends its own broadcasts for listeners. The current map lives in cacheMap under
 * currentFileName. The static cacheMaps registry holds maps by file name, so the saver and the
 * loader results can be matched to them. queuedUrls and activeDownloads track running downloads
 * and decide when the foreground notification is dropped and pending changes are saved. onCreate
 * must run first to create the broadcast manager and register the four result receivers, and
 * onDestroy unregisters them before a final save.
 */
package com.Norderia.Fals.Full.Album;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, exposing this instance through AudioBinder, and as a started
 * service that takes actions through onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this same service instance.
		return new AudioBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast manager must exist before any receiver is registered below and before any
		// helper sends a broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Settings are initialised here because enqueueDownload and deleteCache later ask
		// CacheSettings whether storage is available.
		CacheSettings.init(this);

		// Notification Channel

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only from Android O. The id "audio_cache" must match the one used by
		// getNotificationBuilder, and the channel is low importance, hidden on the lock screen,
		// with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initialiser has already built a map. It is replaced only when it is missing or
		// is the EMPTY sentinel, and the status listener is then attached so that each status
		// change stamps changedTime and is rebroadcast.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
		}
		cacheMap.statusListener = statusListener;

		// Downloader

		if (downloaderReceiver == null) {
			// Each receiver is registered only while its field is null, so the same receiver is
			// not registered twice. The four filters match the result actions of the downloader,
			// saver, loader and updater.
			IntentFilter filter = new IntentFilter("com.Norderia.Fals.Full.Album.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.Norderia.Fals.Full.Album.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.Norderia.Fals.Full.Album.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.Norderia.Fals.Full.Album.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.Norderia.Fals.Full.Album.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Saver 

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Norderia.Fals.Full.Album.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.Norderia.Fals.Full.Album.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.Norderia.Fals.Full.Album.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clearing the in-flight save name lets the first startSaving call pass its
				// duplicate guard.
				savingFileName = "";
			}
		}

		// Loader

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Norderia.Fals.Full.Album.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.Norderia.Fals.Full.Album.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.Norderia.Fals.Full.Album.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.Norderia.Fals.Full.Album.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Clearing the in-flight load name likewise lets the first startLoad call pass.
				loadingFileName = "";
			}
		}

		// Updater 

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Norderia.Fals.Full.Album.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.Norderia.Fals.Full.Album.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.Norderia.Fals.Full.Album.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action. START changes nothing beyond keeping the service
		// started, and unknown actions are ignored.
		String action = intent.getAction();

		if (!action.equals("com.Norderia.Fals.Full.Album.AudioCache.action.START")) {

			if (action.equals("com.Norderia.Fals.Full.Album.AudioCache.action.SAVE_CACHE")) {

				String filename = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.FILENAME");

				// A missing or empty FILENAME extra falls back to the current cache file. If both
				// are empty, startSaving drops the request.
				if ((filename == null || filename.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0
				) {
					filename = currentFileName;
				}

				// With ONLY_IF_CHANGED, the save runs only when the last status change is newer
				// than the last save. For example, changedTime 5000 with savedTime 4000 saves,
				// while savedTime 6000 skips it.
				boolean onlyIfChanged = intent.getBooleanExtra(
					"com.Norderia.Fals.Full.Album.extra.ONLY_IF_CHANGED", false
				);

				if (!onlyIfChanged || isChangedSinceSave()) {
					requestSave(filename);
				}
			}
			else if (action.equals("com.Norderia.Fals.Full.Album.AudioCache.action.LOAD_CACHE")) {

				String filename = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.FILENAME");

				if ((filename == null || filename.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0
				) {
					filename = currentFileName;
				}

				// startLoad ignores an empty name, and ignores a name whose load is still in
				// flight.
				startLoad(filename);
			}
			else if (action.equals("com.Norderia.Fals.Full.Album.AudioCache.action.SET_ITEM")) {
				// SET_ITEM is accepted but needs no handling here
			}
			else if (action.equals("com.Norderia.Fals.Full.Album.AudioCache.action.DOWNLOAD")) {

				// The boolean result of enqueueDownload is not used on this path.
				enqueueDownload(
					intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI"),
					intent.getBooleanExtra("com.Norderia.Fals.Full.Album.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY_INTENT")
				);
			}
			else if (action.equals("com.Norderia.Fals.Full.Album.AudioCache.action.DELETE")) {

				// DELETE names the item to delete by its source URI in the FROM_URI extra.
				deleteCache(intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI"));
			}
		}

		// START_NOT_STICKY stops the system from recreating the service with a null intent after
		// it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	private void saveIfChanged() {
		// Saves the current map under the current file name, and only when a status change is
		// newer than the last save.
		if (isChangedSinceSave()) {
			startSaving(currentFileName, cacheMap);
		}
	}

	private void requestSave(String fileName) {
		startSaving(fileName, cacheMap);
	}

	/**
	 * The map is first registered in the static registry under the file name, and only the name
	 * travels in the intent. The saver is started as a foreground service. While a save for the
	 * same name is in flight, a repeat request is dropped. A request for a different name replaces
	 * savingFileName, so the saver receiver then ignores results for the earlier name.
	 */
	private void startSaving(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null) {
			if (!fileName.equals(savingFileName)) {
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(fileName, cacheMap);
				saveIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FILENAME", fileName);
				savingFileName = fileName;
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	/**
	 * The loader is started without MERGE_AND_DELETE. Its LOADED result therefore replaces the map
	 * only if the name is still currentFileName by the time the broadcast arrives.
	 */
	final void startLoad(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFileName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(loadIntent);

				// A load started directly satisfies a deferred load for the same name, which is
				// then cleared.
				if (fileName.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}

	/**
	 * Static, so every service instance shares one registry. The ConcurrentHashMap is created
	 * lazily. Passing a null map removes the entry, and an empty or null name is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();		
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, when the registry has not been created yet, or when no map
	 * is stored under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap map = null;

		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			map = cacheMaps.get(filename);
		}

		return map;
	}

	/**
	 * Starts a merge-and-delete load for an older cache file. The loader receiver then merges the
	 * current map into it, deletes the source file and records the name as not found. Names
	 * already recorded under the "notfound_" key in the "AudioCacheService" preferences are
	 * skipped, as is the current file name.
	 */
	public final void loadCache(String filename) {

		if (filename.length() > 0) {

			boolean notFound = false;

			if (filename.length() > 0) {
				String prefsKey = "notfound_" + filename;
				SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (pref != null) {
					notFound = pref.getBoolean(prefsKey, false);
				}
			}

			if (!notFound && !filename.equals(currentFileName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FILENAME", filename);
				loadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * When no map is registered under the name, an empty map becomes current at once and a load is
	 * started. Its LOADED result comes back to this method, because currentFileName is set to this
	 * name at the end. A registered map gets the listeners reattached, since onDestroy clears
	 * them. With pending, entries collected in the old current map are merged into it.
	 */
	private void switchCache(String filename, boolean pending) {
		AudioCacheMap loadedMap = getCacheMap(filename);

		if (loadedMap == null) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(filename, cacheMap);
			startLoad(filename);
		}
		else {
			loadedMap.deleteListener = mapDeleteListener;
			loadedMap.statusListener = statusListener;

			if (pending && cacheMap != null && loadedMap != cacheMap) {
				loadedMap.merge(cacheMap);
			}

			cacheMap = loadedMap;
		}

		currentFileName = filename;
	}

	/**
	 * Switching to the same name does nothing. When no name was set yet, entries gathered so far
	 * are merged into the new file's map. Otherwise the old map is registered and saved under its
	 * old name before the switch, with no merge. With no current map, the switch happens directly.
	 */
	public final void setCurrentCache(String filename) {

		if (filename.length() > 0) {

			if (cacheMap != null) {

				if (filename.equals(currentFileName)) {
					return;
				}

				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(filename, true);
					return;
				}

				putCacheMap(this.currentFileName, this.cacheMap);
				requestSave(this.currentFileName);
			}

			switchCache(filename, false);
		}
	}

	private boolean isChangedSinceSave() {
		// Both times start at 0, so nothing counts as changed until the first status change.
		return changedTime > savedTime;
	}

	private AudioCacheApi.StatusListener callback;

	/**
	 * Attached to every map that becomes current. It stamps changedTime, which drives
	 * saveIfChanged, and broadcasts STATUS_CHANGE with the state name and URL before passing the
	 * event to the callback field when one is set.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {

		@Override
		public void onStatusChanged(String url, CacheItem.CacheState status) {
			changedTime = System.currentTimeMillis();

			Intent stateIntent = new Intent();
			stateIntent.setAction("com.Norderia.Fals.Full.Album.AudioCache.broadcast.STATUS_CHANGE");
			stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
			stateIntent.putExtra("com.Norderia.Fals.Full.Album.extra.STATUS", status.name());
			stateIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FILE", url);
			AudioCacheService.this.broadcastManager.sendBroadcast(stateIntent);

			if (callback != null) {
				callback.onStatusChanged(url, status);
			}
		}
	};

	/**
	 * The set is created lazily, and adding a URL that is already queued has no effect.
	 */
	private void trackQueued(String url) {
		if (queuedUrls == null) {
			queuedUrls = new ArraySet<String>();
		}
		queuedUrls.add(url);
	}

	final boolean isQueued(String url) {
		// False for a null URL, and false while no download is queued, because the set is then
		// null.
		return queuedUrls != null && url != null && queuedUrls.contains(url);
	}

	public final boolean download(String url) {
		// Shortcut for a download without overwrite or autoplay.
		return this.enqueueDownload(url, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder() {

		// Built once and reused, so each later progress update changes the same ongoing
		// notification rather than creating another one. The channel id must match the one created
		// in onCreate.
		if (notificationBuilder == null) {
				notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(
						android.R.drawable.stat_sys_download
					)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
				;
		}

		return notificationBuilder;
	}

	public final boolean enqueueDownload(
		String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent
	) {

		// A URL already queued counts as success without raising the counter a second time.
		if (isQueued(url)) {
			return true;
		}

		// Set ongoing notification

		Notification notification = getNotificationBuilder()
			.setContentText(
				""
			)
			.build()
		;

		// The counter is raised and the service goes to the foreground before any check runs. Each
		// path that ends up queuing nothing lowers it again. For example, with two downloads
		// running, the count goes 2 to 3 for a cached URL and back to 2, and the notification
		// stays.
		++this.activeDownloads;

		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap != null && url != null && url.length() > 0) {

			// When overwrite is false and the file still exists, no download runs. The item is set
			// to READY, ALREADY_IN_CACHE is broadcast and autoplay fires at once. A cached flag
			// whose file is gone falls through to a fresh download.
			if (!overwrite && cacheMap.isInCache(url)) {
				String path = cacheMap.getFilePath(url);
				File file = new File(path);

				if (file.exists()) {
					cacheMap.setStatus(url, CacheItem.CacheState.READY);

					Intent doneIntent = new Intent();
					doneIntent.setAction("com.Norderia.Fals.Full.Album.AudioCache.broadcast.ALREADY_IN_CACHE");
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					doneIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", url);
					doneIntent.putExtra("com.Norderia.Fals.Full.Album.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(doneIntent);

					if (autoplay && autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException pic) {}
					}
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						stopForeground(true);
					}
					return true;
				}
			}

			// Setting QUEUED goes through the status listener, so the change also marks the map as
			// needing a save. The directory is created if missing, and the target path is read
			// back from the map after it is set.
			if (CacheSettings.isStorageAvailable()) {
				cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);

				File audioDir = new File(cacheMap.getDirectory());
				audioDir.mkdirs();

				String filePath = cacheMap.makeFileName(url);
				cacheMap.setFileName(url, filePath);

				Intent downIntent = new Intent(this, FileDownloader.class);
				downIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", url);
				downIntent.putExtra("com.Norderia.Fals.Full.Album.extra.TO_PATH", cacheMap.getFilePath(url));
				downIntent.putExtra("com.Norderia.Fals.Full.Album.extra.ACCEPT_HEADER", "audio/*");
				downIntent.putExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache file that is current when it is queued. The
				// receiver compares this tag with currentFileName to detect a cache switch that
				// happened during the download.
				downIntent.putExtra("com.Norderia.Fals.Full.Album.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downIntent.putExtra("com.Norderia.Fals.Full.Album.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null) {
					downIntent.putExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				// The downloader is always told not to overwrite. The overwrite argument only
				// decides whether the cached-file shortcut above is skipped.
				downIntent.putExtra("com.Norderia.Fals.Full.Album.extra.OVERWRITE", false);

				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				downIntent.putStringArrayListExtra(
					"com.Norderia.Fals.Full.Album.extra.UNACCEPTABLE_MIME_TYPES",
					mimeTypes
				);

				startService(downIntent);
				// Marked as queued after the start, so repeated requests for the same URL return
				// early until a result broadcast removes it.
				trackQueued(url);

				return true;
			}
		}

		// Nothing was queued, so the count raised above is lowered again.
		if (--activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
		return false;
	}

	public final void cancelDownload(String url) {

		if (cacheMap != null && url != null && url.length() > 0) {

			CacheItem.CacheState st = cacheMap.getStatus(url);

			// Only queued or downloading items are cancelled. The queue entry and counter are
			// released later, when the CANCELLED or ERROR broadcast for the URL arrives.
			if (st == CacheItem.CacheState.QUEUED || st == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.Norderia.Fals.Full.Album.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", url);
				cancelIntent.putExtra("com.Norderia.Fals.Full.Album.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.Norderia.Fals.Full.Album.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true whenever the URL is in the cache, even if the path is empty or the deletion
	 * later fails. It returns false when there is no map, the URL is empty, storage is unavailable
	 * or the item is not cached.
	 */
	public final boolean deleteCache(final String url) {

		if (cacheMap != null && url != null && url.length() > 0 && CacheSettings.isStorageAvailable()) {

			if (cacheMap.isInCache(url)) {

				final String path = cacheMap.getFilePath(url);

				if (path != null && path.length() > 0) {
					File file = new File(path);

					if (file.exists()) {
						// Deletion runs asynchronously. The callback reads the cacheMap field when
						// it runs, so it updates whichever map is current at that moment.
						new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

							@Override
							public void onComplete(boolean success) {
								if (success) {
									cacheMap.setCached(url, false);
									cacheMap.setStatus(url, CacheItem.CacheState.READY);
									broadcastDeleted(url, path);
								}
								else {
									broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
								}
							}

						}).execute(new String[] { path });
					}
					else {
						// The file is already gone, so only the flags are reset, and no DELETED
						// broadcast is sent.
						cacheMap.setCached(url, false);
						cacheMap.setStatus(url, CacheItem.CacheState.READY);
					}
				}

				return true;
			}
		}

		return false;
	}

	public final CacheItem getCacheItem(String url) {
		// After onDestroy sets cacheMap to null, these accessors return an empty item, false or an
		// empty path, and the setters do nothing.
		if (cacheMap != null) { 
			return cacheMap.getItem(url);
		}
		else {
			return CacheItem.empty();
		}
	}

	public final boolean hasItem(String url) {
		if (cacheMap != null) { 
			return cacheMap.hasItem(url);
		}

		return false;
	}

	public final boolean isInCache(String url) {
		if (cacheMap != null) { 
			return cacheMap.isInCache(url);
		}

		return false;
	}

	public final void setItemCached(String url, boolean cached) {
		if (cacheMap != null) { 
			cacheMap.setCached(url, cached);
		}
	}

	public final void setItemPosition(String url, int position) {
		if (cacheMap != null) { 
			cacheMap.setPosition(url, position);
		}
	}

	public final void setItemStatus(String url, CacheItem.CacheState status) {
		if (cacheMap != null) { 
			cacheMap.setStatus(url, status);
		}
	}

	public final String getFilePath(String fileId) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(fileId);
		}

		return "";
	}


	/** Lifecycle **/

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no result changes state during teardown. The save
		// started by saveIfChanged is therefore never confirmed here. saveIfChanged must run
		// before cacheMap is set to null because it saves that map. The listeners are detached
		// because the map can stay in the static registry after this instance is gone.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}


	/**
	 * The broadcast helpers below send on the same local manager, under the CATEGORY_DEFAULT
	 * category that the receivers' filters also use.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent doneIntent = new Intent();
		doneIntent.setAction("com.Norderia.Fals.Full.Album.AudioCache.broadcast.DOWNLOADED");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", fromUri);
		doneIntent.putExtra("com.Norderia.Fals.Full.Album.extra.TO_PATH", toPath);
		
		broadcastManager.sendBroadcast(doneIntent);
	}

	final void broadcastLoaded(String fileName) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.Norderia.Fals.Full.Album.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(loadedIntent);
	}

	final void broadcastCancelled(String fileName) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.Norderia.Fals.Full.Album.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(cancelledIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.Norderia.Fals.Full.Album.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", fromUri);
		deletedIntent.putExtra("com.Norderia.Fals.Full.Album.extra.TO_PATH", toPath);
		
		broadcastManager.sendBroadcast(deletedIntent);
	}

	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.Norderia.Fals.Full.Album.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error carries an empty FILE extra, because no item is known.
		errorIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FILE", "");
		
		broadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.Norderia.Fals.Full.Album.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.Norderia.Fals.Full.Album.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FILE", file);
		
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * isCurrentCache is true when the download was tagged with the cache file that is still
	 * current. The action checks are separate ifs, but one intent has one action, so at most one
	 * block runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentCache = false;
			String cacheFileName = intent.getStringExtra(
				"com.Norderia.Fals.Full.Album.extra.AUDIO_CACHE_FILENAME"
			);

			if (cacheFileName != null && cacheFileName.equals(currentFileName)) {
				isCurrentCache = true;
			}

			if ("com.Norderia.Fals.Full.Album.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String fromUri = intent.getStringExtra(
					"com.Norderia.Fals.Full.Album.extra.FROM_URI"
				);

				// Also accepts downloads tagged for another cache file when the current map
				// already knows the URL.
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasItem(fromUri))) {
					String path = intent.getStringExtra(
						"com.Norderia.Fals.Full.Album.extra.TO_PATH"
					);

					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

					// Re-adds the URL to the queue, which has no effect if it is already there.
					// The counter is not raised on this path.
					trackQueued(fromUri);

					// tell listeners that we're downloading
					Intent downingIntent = new Intent();
					downingIntent.setAction("com.Norderia.Fals.Full.Album.AudioCache.broadcast.DOWNLOADING");
					downingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downingIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", fromUri);
					downingIntent.putExtra("com.Norderia.Fals.Full.Album.extra.TO_PATH", path);

					broadcastManager.sendBroadcast(downingIntent);
				}
			}

			if ("com.Norderia.Fals.Full.Album.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				String fromUri = intent.getStringExtra(
					"com.Norderia.Fals.Full.Album.extra.FROM_URI"
				);

				if (fromUri != null && fromUri.length() > 0) {

					if (isCurrentCache || cacheMap.hasItem(fromUri)) {
						String path = intent.getStringExtra(
							"com.Norderia.Fals.Full.Album.extra.TO_PATH"
						);

						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(
								"com.Norderia.Fals.Full.Album.extra.AUTOPLAY_INTENT"
							);

							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException pic) {}
							}
						}

						// Worked out before the URL is removed from the queue, because isQueued
						// would already be false afterwards.
						boolean doStopForeground = isCurrentCache || isQueued(fromUri);

						if (queuedUrls != null) {
							queuedUrls.remove(fromUri);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}

						broadcastDownloaded(fromUri, path);

						// Only downloads counted by this instance lower the counter. Reaching zero
						// saves pending changes and then removes the foreground notification.
						if (doStopForeground) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// save if changed
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download tagged for a different cache file is written into that file by
					// the AudioCacheSaver service with the SET_DOWNLOADED action. The original
					// extras, including the autoplay ones, are copied across.
					// AudioCacheUpdaterReceiver then handles the result for that key.
					if (!isCurrentCache) {

						String path = intent.getStringExtra(
							"com.Norderia.Fals.Full.Album.extra.TO_PATH"
						);

						// the download belongs to another cache file, let the updater record it there
						if (
							cacheFileName != null && !cacheFileName.isEmpty()
							&& fromUri != null && !fromUri.isEmpty()
							&& path != null && !path.isEmpty()
						) {

							Intent saveIntent = new Intent(
								"com.Norderia.Fals.Full.Album.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheSaver.class
							);

							if (intent != null) {
								saveIntent.putExtras(intent.getExtras());
							}

							saveIntent.putExtra("com.Norderia.Fals.Full.Album.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							saveIntent.putExtra("com.Norderia.Fals.Full.Album.extra.KEY", fromUri);
							saveIntent.putExtra("com.Norderia.Fals.Full.Album.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
						}
					}
				}
			}

			if ("com.Norderia.Fals.Full.Album.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fromUri = intent.getStringExtra(
					"com.Norderia.Fals.Full.Album.extra.FROM_URI"
				);

				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasItem(fromUri))) {
					long progress = 0;
					long total = 0;
	
					progress = intent.getLongExtra("com.Norderia.Fals.Full.Album.extra.PROGRESS_BYTES", 0);
					total = intent.getLongExtra("com.Norderia.Fals.Full.Album.extra.TOTAL_BYTES", 0);
	
					String toPath = intent.getStringExtra(
						"com.Norderia.Fals.Full.Album.extra.TO_PATH"
					);
	
					// Shows only the last path segment. For example, "/music/a/track.mp3" gives
					// "track.mp3". A path with only backslashes is split at the last backslash,
					// and a path with no separator is shown whole.
					String fn = "";
					if (toPath != null) {
						int slashIdx = toPath.lastIndexOf('/');
						if (slashIdx < 0) {
							slashIdx = toPath.lastIndexOf('\\');
						}
						if (slashIdx >= 0) {
							fn = toPath.substring(slashIdx + 1);
						}
						else {
							fn = toPath;
						}
					}
	
					// Uses the same id as startForeground, so each update replaces the foreground
					// notification instead of adding another one.
					Notification notification = getNotificationBuilder()
						.setContentText(fn)
						.setProgress((int) total, (int) progress, false)
						.build();
	
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.Norderia.Fals.Full.Album.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra(
					"com.Norderia.Fals.Full.Album.extra.FROM_URI"
				);

				// A download queued before the current cache file was switched is not in the current
				// map, but its queue entry and count are still dropped.
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasItem(fromUri) || isQueued(fromUri))) {
					// The status is set only when the item is in the current map or the tag
					// matches. The counter is lowered only when this instance counted the
					// download.
					if (isCurrentCache || cacheMap.hasItem(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					}

					if (isCurrentCache || isQueued(fromUri)) {
						if (queuedUrls != null) {
							queuedUrls.remove(fromUri);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// save if changed
							saveIfChanged();
							// stop foreground
							stopForeground(true);
						}
					}
				}
			}

			if ("com.Norderia.Fals.Full.Album.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra(
					"com.Norderia.Fals.Full.Album.extra.FROM_URI"
				);

				// As for CANCELLED, a download queued for another cache file still leaves the queue.
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasItem(fromUri) || isQueued(fromUri))) {
					if (isCurrentCache || cacheMap.hasItem(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
					}
					// A message from the downloader is passed on with the URL. Without one, a
					// generic error is sent.
					String errorMessage = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.Norderia.Fals.Full.Album.AudioCache.broadcast.ERROR"); 
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.Norderia.Fals.Full.Album.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else {
						broadcastError();
					}

					if (isCurrentCache || isQueued(fromUri)) {
						if (queuedUrls != null) {
							queuedUrls.remove(fromUri);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// save if changed
							saveIfChanged();
							// stop foreground
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Only a result for the name in savingFileName is acted on. Each outcome clears that guard and
	 * starts any deferred load. SAVED also stamps savedTime, so isChangedSinceSave stays false
	 * until the next status change.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = "";

			if ("com.Norderia.Fals.Full.Album.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				fileName = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					savedTime = System.currentTimeMillis();
					// Notify listeners that we've saved
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.Norderia.Fals.Full.Album.AudioCache.broadcast.SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(saveIntent);

					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			else if ("com.Norderia.Fals.Full.Album.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			else if ("com.Norderia.Fals.Full.Album.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				fileName = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles results of two kinds of load: merge-and-delete loads started by loadCache, and plain
	 * loads started by startLoad.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = "";

			if ("com.Norderia.Fals.Full.Album.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				fileName = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.Norderia.Fals.Full.Album.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						// Example: with "a" current and loadCache("old") done, the entries of "a"
						// are merged into the map loaded from "old". That map becomes current and
						// is registered under "a". The file "old" is deleted, "notfound_old" is
						// set, and the registry entry for "old" is removed.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							AudioCacheMap loadedMap = getCacheMap(fileName);
							if (loadedMap != null) {
								if (loadedMap != null) {
									loadedMap.deleteListener = mapDeleteListener;
									loadedMap.statusListener = statusListener;
									if (loadedMap != cacheMap && cacheMap != null) {
										loadedMap.merge(cacheMap);
									}
									cacheMap = loadedMap;
									// The merged map is stored under the current name, not the
									// loaded one. If no current name is set, putCacheMap ignores
									// this call.
									putCacheMap(currentFileName, cacheMap);
								}
								// delete the file
								String filePath = "";
								// The source is resolved in the app's private files directory, and
								// its deletion result is not checked.
								File sourceFile = getFileStreamPath(fileName);
								filePath = sourceFile.getAbsolutePath();
								if (sourceFile.exists()) {
									FileDeleteTask deleteTask =
										new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
											@Override
											public void onComplete(boolean success) {
											}
									});
									deleteTask.execute(new String[] { filePath });
								}

								// store in preferences so we don't check again
								markNotFound(AudioCacheService.this, fileName);
								merged = true;
								if (fileName.length() > 0) {
									if (cacheMaps != null) {
										cacheMaps.remove(fileName);
									}
								}
							}
						}

						if (merged) {
							// Stamping the change time makes the next saveIfChanged write the
							// merged map under the current name.
							changedTime = System.currentTimeMillis();
							// notify listeners
							broadcastLoaded(fileName);
						}
						return;
					}
					else if (fileName.equals(currentFileName)) {
						// pending is true so that entries added to the placeholder map while
						// loading are merged into the loaded map.
						switchCache(fileName, true);

						if (fileName.equals(pendingFileName)) {
							pendingFileName = "";
						}

						changedTime = System.currentTimeMillis();
						// notify listeners
						broadcastLoaded(fileName);
						loadingFileName = "";
						return;
					}
					else if (fileName.equals(loadingFileName)) {
						// A load for another name only frees the guard, so it can be requested again.
						loadingFileName = "";
					}
				}
			}
			else if ("com.Norderia.Fals.Full.Album.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					// notify listeners
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
				return;
			}
			else if ("com.Norderia.Fals.Full.Album.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				fileName = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.FILENAME");
				// For merge-and-delete loads, a missing file is recorded so that loadCache never
				// asks for it again, and no error is broadcast.
				if (intent.getBooleanExtra("com.Norderia.Fals.Full.Album.extra.MERGE_AND_DELETE", false)) {
					// store in preferences so we don't check again
					markNotFound(AudioCacheService.this, fileName);
					return;
				}

				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
					return;
				}
			}
			else if ("com.Norderia.Fals.Full.Album.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				fileName = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.FILENAME");
				// Errors from merge-and-delete loads are ignored. Errors from plain loads count
				// only for the load that is in flight.
				if (!intent.getBooleanExtra("com.Norderia.Fals.Full.Album.extra.MERGE_AND_DELETE", false) &&
					fileName != null && fileName.equals(loadingFileName)
				) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}
		}
	}

	/**
	 * Writes the same "notfound_" key that loadCache reads. apply stores the value asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			// store in preferences so we don't check again
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();

				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Receives the outcome of recording a download in a cache file that is not current. A matching
	 * queued key releases its queue entry and counter, just as a direct download does.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key = "";
			String path = "";

			if ("com.Norderia.Fals.Full.Album.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.KEY");
				if (key != null && key.length() > 0) {
					path = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.PATH");

					// Autoplay fires here for downloads forwarded with their original extras,
					// because the downloader receiver does not fire it on that path.
					if (intent.getBooleanExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(
							"com.Norderia.Fals.Full.Album.extra.AUTOPLAY_INTENT"
						);
	
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException pic) {}
						}
					}

					if (isQueued(key)) {
						if (queuedUrls != null) {
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}

						broadcastDownloaded(key, path);

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// save if changed
							saveIfChanged();
							// stop foreground
							stopForeground(true);
						}
					}
					else {
						// A key that is not queued, for example one already released by the
						// downloader receiver, still gets its DOWNLOADED broadcast but leaves the
						// counter alone.
						broadcastDownloaded(key, path);
					}
				}
				return;
			}
			else if ("com.Norderia.Fals.Full.Album.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.KEY");
				if (key != null && key.length() > 0 && isQueued(key)) {
					if (queuedUrls != null) {
						queuedUrls.remove(key);
						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}
					}

					--activeDownloads;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						// save if changed
						saveIfChanged();
						// stop foreground
						stopForeground(true);
					}
				}
				return;
			}
			else if ("com.Norderia.Fals.Full.Album.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.KEY");
				if (key != null && key.length() > 0 && isQueued(key)) {
					
					if (queuedUrls != null) {
						queuedUrls.remove(key);
						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}
					}

					--activeDownloads;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						// save if changed
						saveIfChanged();
						// stop foreground
						stopForeground(true);
					}
				}
				return;
			}
		}
	}

	/**
	 * Reports files deleted by the map itself as DELETED broadcasts, or as an error message that
	 * includes the path.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener =
		new AudioCacheMap.DeleteListener() {
			@Override
			public final void onFileDeleted(
				String url, String filePath, boolean success
			) {

				if (success) {
					broadcastDeleted(url, filePath);
				}
				else {
					broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
				}
			}
	};

	
	/**
	 * Static, so the registry outlives a single service instance and is shared with any other code
	 * that calls putCacheMap or getCacheMap.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * An empty name means no cache file has been chosen yet. setCurrentCache treats this case
	 * specially.
	 */
	private String currentFileName = "";
	/**
	 * A load held back until the save in flight ends. The saver receiver starts it and clears it.
	 */
	private String pendingFileName = "";

	LocalBroadcastManager broadcastManager;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * The name whose save or load is in flight. An empty or null value means none, and other
	 * names' results are ignored.
	 */
	private String savingFileName;
	private String loadingFileName;

	/**
	 * Wall-clock milliseconds. isChangedSinceSave compares the two.
	 */
	private long savedTime;
	private long changedTime;

	/**
	 * Replaced in onCreate only if it is the EMPTY sentinel, and set to null in onDestroy.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * queuedUrls is reset to null when it empties. activeDownloads counts downloads started here
	 * and is clamped at zero after each decrement.
	 */
	private Set<String> queuedUrls;
	private int activeDownloads;
}
