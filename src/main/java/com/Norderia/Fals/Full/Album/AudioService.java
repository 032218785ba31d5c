/*
 * Plays one playlist at a time with MediaPlayer. Screens bind to the service to read its state and
 * start it with the play, pause, stop, next and previous actions. Each track is prepared
 * asynchronously and started from onPrepared, and completion asks the playlist's next() for what
 * follows. Every state change is copied onto the playlist and announced as a local broadcast, and
 * the service holds the foreground only while playing. A static instance lets a playlist loader's
 * worker thread hand over a loaded playlist, which is then applied on the main looper.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * A bound and started service that plays one playlist at a time. The screens bind it, hand it
 * their playlist and start it with the play, pause, stop, next and previous actions; it answers
 * with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
		AudioManager.OnAudioFocusChangeListener {

	/**
	 * Preparing runs from prepareAsync until onPrepared. Only Playing and Paused count as
	 * prepared.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.Norderia.Fals.Full.Album.audio.action.";
	private static final String BROADCAST = "com.Norderia.Fals.Full.Album.broadcast.";
	private static final String EXTRA = "com.Norderia.Fals.Full.Album.extra.";
	private static final String CHANNEL = "audio_player";
	/** The download cache that every screen makes current */
	private static final String CACHE_FILE = "audio_cache.dat";

	/** Where the next prepared track starts, in ms. */
	public int startPosition;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder built around this service instance.
		return new AudioBinder<AudioService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The lock is not reference counted, so the single release in releasePlayer frees it
		// however many streaming tracks acquired it.
		wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
			.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
		wifiLock.setReferenceCounted(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				CHANNEL,
				getString(R.string.audio_player_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}

		// Published for onPlaylistLoaded, which runs on another thread. onDestroy clears it only
		// if no newer instance has replaced it.
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing. START_NOT_STICKY means the system does
		// not recreate a killed service.
		String action = intent != null ? intent.getAction() : null;

		if (getPlayAction().equals(action)) {
			play(intent);
		}
		else if (getPauseAction().equals(action)) {
			pause();
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getNextAction().equals(action)) {
			Playlist p = playlist;
			// next() and previous() move the playlist's current index themselves. With no
			// playlist, -1 makes playTrack report the no-playlist error.
			playTrack(p != null ? p.next(Playlist.AdvanceTrigger.MANUAL) : -1);
		}
		else if (getPreviousAction().equals(action)) {
			Playlist p = playlist;
			playTrack(p != null ? p.previous() : -1);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		// Drops any pending onPlaylistLoaded runnable, so it cannot start a track on a destroyed
		// service.
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		setNoisyReceiver(false);
		audioManager.abandonAudioFocus(this);
		super.onDestroy();
	}

	/** Called on a playlist manager's worker thread; acts only on a download-and-play waiting for this playlist. */
	static void onPlaylistLoaded(final Playlist p) {
		final AudioService service = instance;
		if (service != null && p != null) {
			// The handover runs on the main looper, where the player and the pending fields are
			// used. A playlist whose id differs from the pending one is ignored.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (p.id != null && p.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.setPlaylist(p);
						service.playTrack(service.pendingIndex);
					}
				}
			});
		}
	}

	static void onPlaylistExpanded(Playlist p) {}

	/** Actions */

	public String getPlayAction() { return ACTION + "PLAY"; }

	public String getPauseAction() { return ACTION + "PAUSE"; }

	public String getStopAction() { return ACTION + "STOP"; }

	public String getNextAction() { return ACTION + "NEXT"; }

	public String getPreviousAction() { return ACTION + "PREVIOUS"; }

	/**
	 * A play intent with a PLAYLIST_ID that is not the current playlist comes from a finished
	 * download: the playlist is loaded first and the track plays from onPlaylistLoaded.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		Playlist p = playlist;

		// Loading starts only when the intent carries both an id and a load intent, and that id is
		// not the current playlist's. Otherwise the index applies to the current playlist.
		if (id != null && loadIntent != null && (p == null || !id.equals(p.id))) {
			pendingPlaylistId = id;
			pendingIndex = index;
			try {
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e) {
				// A cancelled load intent leaves nothing pending, so a later unrelated load cannot
				// start playback.
				pendingPlaylistId = null;
			}
			return;
		}

		playTrack(index);
	}

	private void playTrack(int index) {
		Playlist p = playlist;
		// An index out of range reports an error and leaves the player untouched. This includes
		// the -1 default of a play intent without TRACK_INDEX.
		if (p == null || !p.isValidIndex(index)) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}

		p.setCurrentIndex(index);
		AudioItem item = p.getItem(index);

		// The Play button sends the current index again: a paused track resumes where it was.
		if (state == PlaybackState.Paused && player != null && AudioItem.areSame(item, currentItem)) {
			start();
			return;
		}

		// Any other request tears down the old player and clears a pending pause, so a pause asked
		// for during an earlier preparation does not carry over.
		releasePlayer();
		pauseWhenPrepared = false;
		currentItem = item;
		// A remote file that the download cache holds plays from its local copy
		AudioCacheMap cache = item.type == AudioItem.TrackType.FILE ? AudioCacheService.getCacheMap(CACHE_FILE) : null;
		// Only FILE tracks consult the cache registered as audio_cache.dat. A cached remote URI
		// plays from its local path, so streaming turns false and no Wi-Fi lock is taken.
		String source = cache != null && cache.isInCache(item.uri) ? cache.getFilePath(item.uri) : item.uri;
		streaming = URLUtil.isNetworkUrl(source);
		// TRACK_CHANGED and the new text go out before preparation, so screens update even if
		// preparing fails.
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
			.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		setState(PlaybackState.Preparing);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);

		try {
			if (item.isAsset()) {
				// Asset path, prefixed with the playlist folder if there is one
				String path = p.folder != null && !"".equals(p.folder) ? p.folder + "/" + item.uri : item.uri;
				// The asset is opened as a descriptor with an offset and length inside the app
				// package. The descriptor is closed once the player has been given it.
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else {
				if (streaming) {
					wifiLock.acquire();
				}
				player.setDataSource(source);
			}
			// Playback continues from onPrepared or onError. An IOException thrown before this
			// point stops playback with the playback error instead.
			player.prepareAsync();
		}
		catch (IOException e) {
			fail();
		}
	}

	/**
	 * Focus is requested on every start, including resuming a paused track and regaining focus.
	 */
	private void start() {
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {
		// An explicit pause cancels any resume that a transient focus loss had scheduled. For a
		// transient loss, onAudioFocusChange sets the flag again after calling this.
		resumeOnFocusGain = false;
		if (state == PlaybackState.Playing && player != null) {
			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (state == PlaybackState.Preparing) {
			// The pause button is shown while preparing; the track pauses once it is ready.
			pauseWhenPrepared = true;
		}
	}

	/** The playlist and its index are kept, so the screens still know which playlist was played. */
	private void stop() {
		// stopSelf ends the started service. A bound screen keeps it alive, and the playlist stays
		// attached.
		releasePlayer();
		setState(PlaybackState.Stopped);
		audioManager.abandonAudioFocus(this);
		stopSelf();
	}

	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		sendError(getString(R.string.error_playing_audio));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// The Wi-Fi lock is tied to the player's lifetime: every release of the player also
		// releases the lock.
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Playlist p = playlist;
		if (p != null) {
			p.playerState = newState;
		}

		// Playing holds the foreground with the notification. Paused leaves the foreground but
		// keeps the notification, Stopped removes it, and Preparing changes neither.
		if (newState == PlaybackState.Playing) {
			startForeground(R.id.audio_player_notification, buildNotification());
		}
		else if (newState != PlaybackState.Preparing) {
			stopForeground(newState == PlaybackState.Stopped);
		}
		// The noisy receiver listens only while playing, so unplugging headphones pauses a playing
		// track and never touches a paused or stopped one.
		setNoisyReceiver(newState == PlaybackState.Playing);

		broadcastManager.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
			.putExtra(EXTRA + "STATE", newState.name())
			.putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private void sendError(String message) {
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	/** Tapping the notification reopens the screen that owns the playlist. */
	private Notification buildNotification() {
		Playlist p = playlist;
		Intent open = new Intent().putExtra("fromNotification", true);
		if (p != null && p.ownerClassName != null) {
			open.setClassName(this, p.ownerClassName);
		}
		return new NotificationCompat.Builder(this, CHANNEL)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getNowPlayingText())
			.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
			.addAction(android.R.drawable.ic_media_pause, getString(R.string.menu_stop),
				PendingIntent.getService(this, 0, new Intent(getStopAction(), null, this, AudioService.class), 0))
			.setOngoing(true)
			.build();
	}

	private void setNoisyReceiver(boolean register) {
		// noisyRegistered prevents registering the receiver twice and unregistering one that was
		// never registered, which Android rejects with an exception.
		if (register && !noisyRegistered) {
			registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		else if (!register && noisyRegistered) {
			unregisterReceiver(noisyReceiver);
		}
		noisyRegistered = register;
	}

	/** Player callbacks */

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Applies a position stored by seekTo before preparation. The completed seek then
		// broadcasts POSITION_CHANGED.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		// For example, with keepPosition false, seekTo(30000) before preparing starts this track
		// at 30 s and the next one at 0. With keepPosition true, every later track also starts at
		// 30 s.
		if (!keepPosition) {
			startPosition = 0;
		}
		// A pause asked for during preparation leaves the track prepared but not started. Play
		// then resumes it through playTrack's paused branch.
		if (pauseWhenPrepared) {
			pauseWhenPrepared = false;
			setState(PlaybackState.Paused);
		}
		else {
			start();
		}
	}

	/** Advances by repeat and shuffle; nothing next stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Playlist p = playlist;
		// With ONE_TRACK, the automatic trigger returns the same index and playTrack prepares that
		// track again. A result of -1 stops the service.
		int next = p != null ? p.next(Playlist.AdvanceTrigger.AUTOMATIC) : -1;
		if (next < 0) {
			stop();
		}
		else {
			playTrack(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards and the playlist does not advance.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
			.putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
				pause();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Captured before pause() clears resumeOnFocusGain, so only a track that was
				// actually playing resumes when focus returns.
				boolean wasPlaying = state == PlaybackState.Playing;
				pause();
				resumeOnFocusGain = wasPlaying;
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (player != null) {
					// Ducking lowers both channels to 20% volume. AUDIOFOCUS_GAIN restores full
					// volume.
					player.setVolume(0.2f, 0.2f);
				}
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				if (player != null) {
					player.setVolume(1f, 1f);
					if (resumeOnFocusGain && state == PlaybackState.Paused) {
						start();
					}
				}
				resumeOnFocusGain = false;
				break;
			default:
				break;
		}
	}

	/** State, read by the screens (some off the main thread, so only fields are read) */

	public Playlist getPlaylist() { return playlist; }

	/**
	 * The new playlist takes the service's current state at once, so screens reading its
	 * playerState see whether something is playing.
	 */
	public void setPlaylist(Playlist p) {
		playlist = p;
		if (p != null) {
			p.playerState = state;
		}
	}

	public AudioItem getCurrentItem() { return currentItem; }

	public PlaybackState getState() { return state; }

	public boolean isPrepared() { return state == PlaybackState.Playing || state == PlaybackState.Paused; }

	public boolean isPlaying() { return state == PlaybackState.Playing; }

	public boolean isPaused() { return state == PlaybackState.Paused; }

	public boolean isStopped() { return state == PlaybackState.Stopped; }

	public boolean isStreaming() { return streaming; }

	/** With false, startPosition goes back to 0 once a track has started from it. */
	public void setKeepPosition(boolean keep) { keepPosition = keep; }

	public String getNowPlayingText() {
		AudioItem item = currentItem;
		if (item == null) {
			return "";
		}
		// A null or empty title falls back on the URI. With no current item the text is "".
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	/**
	 * -1 means nothing is prepared, either while preparing or after stopping.
	 */
	public int getCurrentPosition() { return isPrepared() && player != null ? player.getCurrentPosition() : -1; }

	public int getDuration() { return isPrepared() && player != null ? player.getDuration() : -1; }

	/** Before a track is prepared the position is kept for it; POSITION_CHANGED follows a completed seek. */
	public void seekTo(int ms) {
		// Before preparation the position is stored and applied by the next onPrepared.
		if (isPrepared() && player != null) {
			player.seekTo(ms);
		}
		else {
			startPosition = ms;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist p = playlist;
		return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist p = playlist;
		if (p != null) {
			p.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist p = playlist;
		return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pause();
		}
	};

	/**
	 * Volatile because onPlaylistLoaded reads it from a worker thread.
	 */
	private static volatile AudioService instance;

	/**
	 * Runnables posted through this handler from other threads run on the main thread, where the
	 * player is driven.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;
	private WifiManager.WifiLock wifiLock;
	private MediaPlayer player;

	/**
	 * These four fields are volatile because screens read them off the main thread through the
	 * getters.
	 */
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile boolean streaming;

	private boolean keepPosition;
	private boolean pauseWhenPrepared;
	private boolean resumeOnFocusGain;
	private boolean noisyRegistered;
	/**
	 * The id and track index of a play request waiting for onPlaylistLoaded. A null id means
	 * nothing is waiting.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
}
