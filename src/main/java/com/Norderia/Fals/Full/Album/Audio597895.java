/*
 * Runs the audio playlist screen. It builds the playlist from resource arrays, or gets it from a
 * playlist manager service, and shows it in a RecyclerView. Play, pause, skip, seek, shuffle and
 * repeat commands go to a bound AudioService through start-service intents. onStart binds the
 * player and cache services and registers three local broadcast receivers; onStop may save the
 * playlist, then cancels the cache sync, unbinds and unregisters, so callbacks must cope with
 * either service being null. Manager broadcasts hand back loaded or expanded playlists, which are
 * synced with the service and repainted. A track's context menu offers a track info dialog, sound
 * settings behind permission steps, sharing and cache downloads.
 */
package com.Norderia.Fals.Full.Album;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener and the adapter's track click and context menu
 * listener, so refreshPlaylistView passes this three times when it creates the adapter.
 */
public class Audio597895 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; onRestoreInstanceState
     * reads none of them itself.
     */
    private static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    /**
     * This key holds the parcelable AudioItem whose info was being fetched, not a flag; when it is
     * present, onCreate counts a fetch as running.
     */
    private static final String STATE_TRACK_INFO_TASK_ACTIVE = "GettingTrackInfo";
    private static final String STATE_LAST_FAILED_STATUS_URL = "LastBad7Html";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Ids of the two managed dialogs. Showing the progress dialog starts a metadata fetch in
     * onPrepareDialog, and the details dialog displays the result stored in the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO_DETAILS = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Shared starting value for the four context menu switches below; because it is static, every
     * instance of the screen starts from the same value.
     */
    private static boolean sDefaultEnabled = true;
    /**
     * One helper shared by all instances of the screen, used only by isParentReachable.
     */
    private static AndromoActivity.ParentHelper sParentHelper = new AndromoActivity.ParentHelper();

    /**
     * String id of the app title that share messages fall back to when no track text can be built.
     */
    int fallbackTitleId = -1;
    private int toolbarSwatchColor;

    /**
     * Which sound slot (1 ringtone, 2 notification, 3 alarm) and which track wait on a permission
     * step. Both return to -1 whenever a request is granted, refused or cancelled.
     */
    private int pendingPermissionType = -1;

    private int pendingTrackIndex = -1;

    /**
     * Replaced in every onStart with the value from PodcastPreferences; STREAM only until the
     * first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist behind the list. Whole instances get swapped in: the service's own copy on
     * connect, or the manager's loaded copy on a broadcast. A reference held across those events
     * can therefore go stale.
     */
    private Playlist playlist;
    /**
     * One toast is reused, so a new shuffle or repeat message replaces the text of the one already
     * showing instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Assigned in onServiceConnected from the binder; uses check it for null, since it stays null
     * until the first connection.
     */
    private AudioService audioService;

    /**
     * lightTint colors the main controls and any shuffle or repeat indicator that is on; darkTint
     * colors indicators that are off. applyToolbarTint recomputes both whenever the theme or
     * swatch changes.
     */
    private int lightTint = 0xDFFFFFFF;
    private int darkTint = 0xDFFFFFFF;

    /**
     * serviceBinding covers the gap between bindService and onServiceConnected. Together with
     * serviceBound it stops onStart and playTrackAt from binding the player twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Takes the return value of bindService, so a bind the system refused is tried again on the
     * next onStart.
     */
    private boolean cacheBound;

    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheListener;

    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so there is at most one live registration of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Switches for the ringtone, notification, alarm and share entries of a track's context menu;
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = sDefaultEnabled;
    private boolean notificationMenuEnabled = sDefaultEnabled;
    private boolean alarmMenuEnabled = sDefaultEnabled;
    private boolean shareMenuEnabled = sDefaultEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar instead of pinning
     * it there.
     */
    private boolean shareMenuShown = true;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the details dialog should show track info. It is saved across recreation so
     * onPrepareDialog refills a restored dialog, and closing the dialog clears it.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last stream whose status page (/7.html) failed. Only a different URL starts a new
     * stream-info fetch.
     */
    volatile String lastFailedStatusUrl;

    /**
     * Non-null while a metadata fetch is running. It is saved in the bundle, so when a restored
     * progress dialog is prepared again, onPrepareDialog can start the fetch for the same item.
     */
    AudioItem pendingItem;
    /**
     * The running metadata or stream status task, kept so the progress dialog's cancel handler and
     * onDestroy can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * refreshPending means a spinner was asked for before the refresh menu item existed.
     * needRefresh keeps that item in the menu. playlistExpandable means the playlist comes from
     * the manager service rather than being built in onCreate.
     */
    private boolean refreshPending;
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * Auto-play requests: autoPlayIndex names a track, pendingAutoPlay asks for track 0. Both wait
     * until the playlist and the service exist, and -1 or false means no request.
     */
    private boolean pendingAutoPlay;

    private int autoPlayIndex = -1;
    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * The toolbar refresh item. It is null before the menu is built and after the item is removed,
     * which is why showRefreshSpinner falls back to refreshPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created during field initialisation on the UI thread, so runnables posted from metadata
     * callbacks run on the main thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Last text put in the title view. It is saved across recreation and compared with the
     * no_track string to tell the placeholder from a real title or error text.
     */
    private String statusText;

    /**
     * Contents of the details dialog, filled by showTrackInfo and saved across recreation.
     * onPrepareDialog hides each section whose field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details dialog. It is captured in onSaveInstanceState and reapplied
     * by a post after layout.
     */
    int trackInfoScrollY;

    /**
     * Root view of the details dialog, inflated in onCreateDialog; null until that dialog has been
     * created once.
     */
    private View trackInfoView;

    /**
     * Cache sync started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Cached button lookups. updatePlayPauseButtons looks each one up again while it is still
     * null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    /**
     * trackTitleView and seekBar are set to null in onStop, and trackTitleView also after a track
     * starts, so the next use finds the view again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Phase of the pause blink: the next tick shows the current time when true and hides it when
     * false, then flips the flag.
     */
    private boolean timeBlinkVisible = false;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentHelper.isReachable(this, "material");
    }

    /**
     * Always returns the lowercase "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager has to exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio597895_activity_title);

        // The stub is replaced by the music controls layout. NO_ID lets the inflated root keep its
        // own id, which onToolbarSwatchReady relies on when it looks up music_controls as a
        // LinearLayout.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Listeners are attached only to buttons that exist in this layout; the buttons may
        // already be cached from an earlier lookup.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;
        imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Unlike the controls, the list view is used without a null check, so the layout must
        // contain a recycler view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));

        // -1 marks the fallback title id (the string id of the app's label) as not yet looked up.
        if (fallbackTitleId == -1) {
            fallbackTitleId = AppLabel.getTitleId(this);
        }

        // Get state set by previous activity instance
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote. Missing keys read as false, null or 0, which is
        // how an absent scroll offset or an idle fetch is recognised.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING);
            lastFailedStatusUrl = savedInstanceState.getString(STATE_LAST_FAILED_STATUS_URL);

            // A saved item means a fetch was running; gettingTrackInfo then forces a fresh
            // playlist load below.
            pendingItem = savedInstanceState.getParcelable(STATE_TRACK_INFO_TASK_ACTIVE);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved title goes back on screen at once rather than waiting for the service to
            // connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Track to start automatically, if requested
        Intent intent = getIntent();
        // AutoPlayTrack names a track to start; -1 means none. onServiceConnected or
        // refreshPlaylistView consumes it, whichever first has both the playlist and the service.
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Continue setup
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, nothing is built here; the playlist
        // arrives later through its broadcast.
        if (!Audio597895_PlaylistManager.isLoadingOrExpanding(this)) {
            // The assignment records expandability. Expandable playlists come from a saved file or
            // an expansion, the others are built directly from the resource arrays.
            if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio597895_track_types, R.array.Audio597895_track_files)) {
                needRefresh = true;

                // Maximum age of the saved playlist: one day, or 0 while track info is shown or being fetched
                long maxAge = 24 * 60 * 60 * 1000;
                // Example: with no dialog involved, maxAge is 24*60*60*1000 = 86,400,000 ms; with
                // the track info shown or being fetched it is 0.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }

                // Asynchronous: the manager's PLAYLIST_LOADED reply adopts the file, and
                // PLAYLIST_NOT_LOADED makes the receiver start an expansion instead.
                loadPlaylist(maxAge);
            }
            else {
                // Create the playlist from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same folder path appears in requestPlaylistExpand and as the asset folder
                // fallback in onPrepareDialog; the three places must agree.
                builder.path = "Audio597895/playlist_1038078_245788_597895";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(
                        this,
                        R.array.Audio597895_track_files,
                        R.array.Audio597895_track_titles,
                        R.array.Audio597895_track_descriptions,
                        R.array.Audio597895_track_types
                );
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the saved preferences, so the list keeps the user's shuffle and
                // repeat choice across restarts.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // Attaches the adapter; any auto-play request waits here if the service is not
                // bound yet.
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start computes these flags; a restored instance already read them from
            // the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio597895_track_types, R.array.Audio597895_track_files);
            }
            // An expansion is in progress: the spinner request is recorded until the options menu
            // exists.
            if (Audio597895_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBannerAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTint for the theme's toolbar text color, since no swatch color is
        // known yet.
        applyToolbarTint(-1);
    }

    /**
     * Takes lightTint from the swatch color, or from the toolbar theme's text color when given -1.
     * darkTint becomes the theme's secondary text color for that tint, or lightTint itself without
     * a toolbar theme. Since -1 is also opaque white (0xFFFFFFFF), a white swatch color is handled
     * as "use the theme".
     */
    private void applyToolbarTint(int pendingSwatchTint) {
        if (pendingSwatchTint == -1) {
            int r = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (r != 0) {
                lightTint = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, r));
            }
        }
        else {
            lightTint = pendingSwatchTint;
        }

        // Prepare dark variant
        darkTint = lightTint;
        int r = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (r != 0) {
            darkTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapContext(this, r), lightTint);
        }

        // Play, pause, previous, next and both time labels get lightTint. Shuffle and repeat start
        // with darkTint until updateShuffleIcon and updateRepeatIcon choose a tint for each mode.
        ImageView iv;

        iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(lightTint);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(lightTint);
        }

        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(darkTint, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(darkTint, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(lightTint);
        }
    }

    /**
     * Called when the swatch colors are known. A primary color of -1 leaves the controls
     * background alone, and the button color goes to applyToolbarTint, where -1 again means the
     * theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchButtonColor) {
        if (swatchPrimaryColor != -1) {
            toolbarSwatchColor = swatchPrimaryColor;
            // Finds the inflated controls by the id kept from the stub in onCreate; a layout
            // without it simply gets no background.
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTint(swatchButtonColor);
    }

    /**
     * Reads the player type, binds both services and registers the three receivers, each behind a
     * guard so a repeated onStart does nothing twice. Then it refreshes the controls from whatever
     * state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before the bind, so a second onStart during the connection does
        // not bind again. onStop clears it even if the connection never arrived.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.Norderia.Fals.Full.Album.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // A failed bind leaves cacheBound false, so onStop skips the unbind and the next onStart
        // tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.Norderia.Fals.Full.Album.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Player service broadcasts: state, now-playing text, position, track change and error,
        // all handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Norderia.Fals.Full.Album.broadcast.STATE_CHANGED");
            filter.addAction("com.Norderia.Fals.Full.Album.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Norderia.Fals.Full.Album.broadcast.POSITION_CHANGED");
            filter.addAction("com.Norderia.Fals.Full.Album.broadcast.TRACK_CHANGED");
            filter.addAction("com.Norderia.Fals.Full.Album.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Norderia.Fals.Full.Album.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Norderia.Fals.Full.Album.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error, all handled
        // by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This often runs before the service connects, and then resets the controls to the
        // no_track state; onServiceConnected calls it again once the service is known.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from stopped, an expandable playlist is refreshed. An EXPANDED status starts a new
        // expansion and save, a SAVED status reloads the file with a one-day limit, and any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.reloadAds();

            PlaylistStatus status = Audio597895_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand and save the playlist
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list position, player state and current track in the activity's private
        // preferences before the screen can be killed.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding; requestPlaylistExpand asks it
        // to save after expanding anyway.
        if (playlistExpandable && !Audio597895_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling makes the sync loop stop at its next isCancelled check and keeps
        // onPostExecute from repainting.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding that is done or still pending is undone, which clears both flags, but
        // audioService itself is cleared only in onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // The three receivers are unregistered and nulled, so the next onStart registers fresh
        // ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forces these views to be looked up again the next time they are used.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears refreshPending, so a rebuilt menu does not show it
        // again unless another request comes in.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch and drops the service reference; the binding itself was
        // already undone in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation as a configuration change; the flag is cleared in the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch runs, so a missing key tells onCreate that no
        // fetch was active.
        if (pendingItem != null) {
            outState.putParcelable(STATE_TRACK_INFO_TASK_ACTIVE, pendingItem);
        }
        outState.putString(STATE_LAST_FAILED_STATUS_URL, lastFailedStatusUrl);

        outState.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);
        // The scroll offset is read from the live view only while the details dialog shows.
        // Otherwise the key is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY = scrollView.getScrollY());
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to expand the track arrays into a playlist and save it afterwards. The
     * template carries only the folder, the modes and the owner class, with no tracks added. The
     * answer comes as PLAYLIST_EXPANDED or an ERROR_EXPANDING status, and the spinner shows until
     * then.
     */
    private void requestPlaylistExpand() {
        // Initiate playlist expansion
        Intent expandIntent = new Intent("com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio597895_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio597895/playlist_1038078_245788_597895";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The template goes into the manager's shared slot, the same slot the receivers read with
        // getLoadedPlaylist.
        Audio597895_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597895_track_files);
        expandIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597895_track_titles);
        expandIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597895_track_descriptions);
        expandIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597895_track_types);
        expandIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", "Audio597895_playlist.json");
        // Save-after-expanding is why onStop does not queue its own save while an expansion runs.
        expandIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshSpinner();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row and, once both playlist and
     * service exist, consumes any auto-play request. A missing list view makes it do nothing.
     */
    private void refreshPlaylistView() {
        // If the recycler view hasn't been initialized, don't initialize the adapter
        if (recyclerView == null) {
            return;
        }

        // Attach adapter
        if (recyclerView.getAdapter() == null) {
            // The activity acts as click, track click and context menu listener for the rows.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio597895));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last viewed index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved row is the first fully visible position recorded by savePlaybackState; 0
            // when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playback if requested by autoPlayIndex or pendingAutoPlay
        if (playlist != null && audioService != null) {
            // A track is started only when the service is stopped, or paused on a different
            // playlist. Example: service paused on this list at track 3 with AutoPlayTrack 5
            // leaves track 3 alone, but the request is still cleared.
            if (autoPlayIndex >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (pendingAutoPlay) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(0);
                }
            }

            // Cleared only inside this block, so without a service the request survives until
            // onServiceConnected.
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from a stale row, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in the playlist. If the adapter has an item at that index and the
     * service is known, the service gets this playlist and the play action with the index.
     * Otherwise nothing starts, though the playlist's current index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Obtain the audio item if possible, or null otherwise
        AudioItem item = null;
        // The adapter is null until refreshPlaylistView has run, and then no item is found and
        // nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        // The playlist is handed over before the intent is sent, so the service resolves the track
        // index against this list.
        if (item != null && audioService != null) {
            // Hand the current playlist to the service before starting it
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setKeepPosition(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.Norderia.Fals.Full.Album.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // When the service is known but not bound, the same play intent is used to bind, and
            // the flag keeps onStart from binding again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the activity's own
     * preferences that hold list position and current track.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.Norderia.Fals.Full.Album.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the icon, saves it, and shows the toast
     * only for non-empty text; the options menu passes null, so it shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode already reads the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the shown playlist and on the service's playlist. Choosing SHUFFLE
     * reshuffles both, then refreshes the icon, saves the mode and shows any toast text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service's playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled unless the shown playlist is null or
                // sharesOrderWith reports a shared order, in which case shuffling the shown list
                // above covers it.
                if (playlist == null ? true : !servicePlaylist.sharesOrderWith(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIcon(mode);

        // Save the mode to preferences
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the saved name, defaulting to OFF. Enum.valueOf never returns null and throws on a
     * name that is no constant, so the fallbacks below run only when no preferences object comes
     * back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Retrieve from preferences if available
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // If nothing was retrieved, get it from the playlist
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Retrieve from preferences if available
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If nothing was retrieved, get it from the playlist
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when no row is fully visible, as with an
            // empty list. The player state and current index are stored only when a playlist
            // exists.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // With needRefresh the refresh item stays and is cached for the spinner, and a spinner
        // requested before the menu existed is shown now. Otherwise the item is removed and the
        // cache cleared.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;
        SubMenu sm;

        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            sm = mi.getSubMenu();
            if (sm != null) {
                // Run each time the menu opens, this checks the submenu entries that match the
                // saved modes; any shuffle mode other than SEQUENTIAL checks the on entry.
                mi = sm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            sm = mi.getSubMenu();
            if (sm != null) {
                int groupItemId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS check their own entries; every other mode leaves the
                // off entry checked.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        groupItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        groupItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = sm.findItem(groupItemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean consumed = false;
        int id = mi.getItemId();
        // Repeat entries count as handled only when a playlist exists. Shuffle entries change the
        // mode but leave consumed false, so the base class also sees them.
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Saves the list position, then expands the playlist again from the resources; the
            // spinner runs until the expansion broadcast or an expansion error.
            case R.id.refresh:
                savePlaybackState();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The share text comes from the service while it has a track, otherwise from the
            // playlist's current item. With neither, the fallback title fills the message.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    // Example: the service's title "Song" with an item whose uri may be shared
                    // gives listening_to("Song") followed by a space and the uri. A title equal to
                    // no_track is skipped, leaving only the uri.
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.shouldShareUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText returns text already wrapped in listening_to, so this
                    // branch never wraps it again.
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabel.getTitle(this, fallbackTitleId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                consumed = true;
                break;
            default:
                break;
        }

        return consumed ? true : super.onOptionsItemSelected(mi);
    }

    /**
     * True only when the service holds the same playlist as the one shown. The receivers, the
     * transport buttons and the seek bar act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Builds the menu for a long-pressed row. The group id names the action and the item id
        // carries the track index, which onContextItemSelected reads back. An invalid index gets
        // an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs phone service as well as its switch; hasPhoneService counts
            // a missing telephony service as present.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // Cache entries (groups 11-13, 18, 19) for remote tracks that are not live streams.
            if (item != null && audioCacheService != null && item.isRemote() && !item.type.isStream()) {
                // The cache state is read separately from isInCache: a cached track offers
                // jump-to-start and removal, an uncached one offers downloads, and a queued or
                // downloading one also offers cancel.
                CacheItem.CacheState cacheState = audioCacheService.getCacheItem(item.uri).state;
                if (audioCacheService.isInCache(item.uri)) {
                    menu.add(18, index, 0, R.string.audio_context_menu_jump_to_start);
                    menu.add(19, index, 0, R.string.audio_context_menu_remove_from_cache);
                }
                else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built. Every known group returns
        // true even when a guard skips its action; unknown groups go to the base class.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        Intent sendIntent;

        switch (item.getGroupId()) {
            case 1: // Ringtone
                // On Android M and later, the three sound entries first need write settings access
                // and then storage permission. The slot number and track index travel with the
                // request through both steps.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // Notification Sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // Alarm Sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // Share as Text
                if (shareMenuEnabled) {
                    sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppLabel.getTitle(this, fallbackTitleId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Showing the progress dialog makes onPrepareDialog start the fetch for pendingItem.
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case 11: // Download and Play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
                        // Separate request codes keep this play-after-download PendingIntent and
                        // the load PendingIntent from matching each other or older ones built from
                        // equal intents.
                        int downloadRequestCode = RequestCodeGenerator.next();

                        Playlist p = playlist;
                        String songTitle = audioItem.title;

                        // Intent that plays the item once the download is ready
                        Intent playAfterDownload = new Intent("com.Norderia.Fals.Full.Album.audio.action.PLAY", null, this, AudioService.class);
                        // The index, playlist id and manager prefix travel with the intent, so the
                        // service can find this playlist again after the download, even after the
                        // activity is gone.
                        playAfterDownload.putExtra("com.Norderia.Fals.Full.Album.extra.TRACK_INDEX", position);
                        playAfterDownload.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playAfterDownload.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYLIST_ID", p.id);
                        }
                        playAfterDownload.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYLIST_MANAGER_PREFIX", Audio597895_PlaylistManager.getActionPrefix());
                        if (songTitle != null && !songTitle.isEmpty()) {
                            playAfterDownload.putExtra("com.Norderia.Fals.Full.Album.extra.TITLE", songTitle);
                        }

                        // Intent that reloads the playlist when the download completes
                        Intent loadIntent = Audio597895_PlaylistManager.createLoadIntent(this, "Audio597895_playlist.json");
                        playAfterDownload.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playAfterDownloadIntent =
                                PendingIntent.getService(this, downloadRequestCode, playAfterDownload, 0);

                        // With the cache service bound, the download is queued directly. Otherwise
                        // a DOWNLOAD intent starts the cache service and carries the same
                        // play-after-download intent.
                        if (playAfterDownloadIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playAfterDownloadIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.Norderia.Fals.Full.Album.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
                        // A plain download goes through the same two paths without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.Norderia.Fals.Full.Album.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13: // Cancel Download
                // Cancelling needs the bound cache service; there is no intent path for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14: // Play
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18: // Jump to start
                // For the track playing now, the player seeks to 0 and the cached position is
                // reset too. For any other track only the cached position is reset, which needs
                // the cache service. The rows repaint when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Remove from Cache
                // Removal uses the bound cache service when there is one, and otherwise a DELETE
                // intent to the cache service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.Norderia.Fals.Full.Album.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the pending slot and track, then asks for storage permission, after an explanation
     * dialog when the system says one should be shown. If permission is already granted, the sound
     * is applied at once. The slot number also serves as the permission request code that
     * onRequestPermissionsResult maps back to a sound type.
     */
    private void requestStoragePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the request before asking again
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter, so this button
                                        // acts on whatever slot is pending at click time.
                                        ActivityCompat.requestPermissions(Audio597895.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        }
        else {
            // Permission is already granted
            switch (permissionType) {
                case 1:
                    applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener that switches on the button; back or an outside touch goes
     * to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound slots, and a grant applies the sound to
        // pendingTrackIndex. Pending state is cleared afterwards in every case, including a
        // denial, an empty result and other codes.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        // Explains the need, then opens the system's write settings screen for this package with
        // request code 50. onActivityResult continues with the storage step if access was given.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Norderia.Fals.Full.Album"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so that step is skipped.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // The tag callback is done with the fetch, so onSaveInstanceState no longer records one.
    void stopFetchingTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Called with a fetch result from a task callback, possibly off the main thread. The fetch
        // state is cleared at once, and the dialog work is posted to the main thread. Artist,
        // album and year are always blanked, so those sections stay hidden.
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide the progress spinner if visible
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Append shoutcast information if available
                    if (info != null && info != ShoutcastInfo.none()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is added below the item title after a blank line.
                        // Example: item "Radio One" with song "Tune" gives "Radio One", an empty
                        // line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A streamStatus of 0 reads as offline and any other value as online;
                        // listener counts and bitrate follow, one per line.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result starts the dialog at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog fills the dialog from the fields set just above.
                    showDialog(DIALOG_TRACK_INFO_DETAILS);

                    differsFromFailedStatusUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null lastFailedStatusUrl differs from any non-null URL, and a null URL never counts as
     * differing.
     */
    private boolean differsFromFailedStatusUrl(String url) {
        return url != null && !url.equals(lastFailedStatusUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs only when a dialog id is shown for the first time or after removeDialog.
        // onPrepareDialog refreshes the content on every show.
        switch (id) {
            case DIALOG_TRACK_INFO_DETAILS:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the text
                // views and the scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not bring the details dialog back with stale text.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back during a fetch cancels the task and drops the dialog, so the next
                        // showDialog builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_DETAILS:
                // Each section (heading, divider line and text) is hidden when its field is null
                // or empty, and shown with the text otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set title
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set artist
                    View artistH = trackInfoView.findViewById(R.id.artist_heading);
                    View artistL = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistH != null) {
                            artistH.setVisibility(View.GONE);
                        }
                        if (artistL != null) {
                            artistL.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (artistH != null) {
                            artistH.setVisibility(View.VISIBLE);
                        }
                        if (artistL != null) {
                            artistL.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set album
                    View albumH = trackInfoView.findViewById(R.id.album_heading);
                    View albumL = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumH != null) {
                            albumH.setVisibility(View.GONE);
                        }
                        if (albumL != null) {
                            albumL.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (albumH != null) {
                            albumH.setVisibility(View.VISIBLE);
                        }
                        if (albumL != null) {
                            albumL.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to previous position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll happens after the text has been laid out; the
                            // offset is reapplied only when a description is shown.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem audioItem = pendingItem;
                // With no pending item, as when a restored dialog has nothing to fetch, the dialog
                // is removed on a later main-loop pass instead of during preparation.
                if (audioItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                else if (audioItem.type.isStream()) {
                    // A live stream whose URL equals lastFailedStatusUrl skips the network fetch and
                    // shows the info without stream data.
                    if (differsFromFailedStatusUrl(audioItem.uri)) {
                        // Hold a reference to the item in case it changes or is removed from the list
                        pendingItem = audioItem;
                        // A stream status task runs on the stream's uri, and the listener gets
                        // this activity and the item.
                        ShoutcastInfoTask.ResultCallback callback = new Audio597895ShoutcastListener(this, audioItem);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, ShoutcastInfo.none());
                    }
                }
                else {
                    // Hold a reference to the item in case it changes or is removed from the list
                    pendingItem = audioItem;

                    // Non-stream items read their tags either from a bundled asset file or from
                    // the remote uri, through the same callback.
                    TrackInfoCallback callback = new Audio597895TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        metadataTask = task;
                        try {
                            // Asset path, prefixed with the playlist folder if there is one
                            String path = audioItem.uri;
                            // A non-empty folder is put in front of the asset path. For example,
                            // folder "music" and uri "a.mp3" give "music/a.mp3".
                            // Until the saved list is loaded, as when a rotation restarts the fetch,
                            // the folder this screen gives its playlist is used.
                            String folder = (playlist != null) ? playlist.folder : "Audio597895/playlist_1038078_245788_597895";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // openFd throws an IOException when the asset cannot be opened as a
                            // file descriptor, for example when it is stored compressed; the catch
                            // then shows the info without tags.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            // Posted, so the dialog is swapped only after onPrepareDialog has
                            // returned.
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, ShoutcastInfo.none());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write settings screen, whose grant is read back with canWriteSettings
        // rather than from the result code. If access is now allowed and a request is still
        // pending, the storage step follows; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Hands the loaded playlist to the service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist loaded) {
        // Does nothing without a service or a loaded list. When the service has no playlist, the
        // loaded one is simply handed over.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service's list still matches the shown one, its current track is left
                // alone. Otherwise the loaded list must be the same playlist as the service's, or
                // nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    // The service's own current index is tried first. If it is -1 or points at
                    // another item than the one playing, the playing item is found in the loaded
                    // list, first by value and then by uri. An index that is not valid there
                    // leaves the loaded current index unchanged.
                    int adoptIndex = servicePlaylist.getCurrentIndex();
                    if (adoptIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(adoptIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Try finding the item by value first, followed by URI
                            adoptIndex = loaded.indexOf(item);
                            if (adoptIndex == -1) {
                                adoptIndex = loaded.indexOfUri(item.uri);
                            }
                        }
                        else {
                            adoptIndex = -1;
                        }
                    }

                    if (loaded.isValidIndex(adoptIndex)) {
                        loaded.setCurrentIndex(adoptIndex);
                    }
                }
                // The service's playback state is copied onto the loaded list, so the rows show
                // the right state.
                loaded.playerState = audioService.getState();
            }

            // The service switches to the loaded instance and restarts its position at 0.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so this screen's controls follow only
            // its own list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.Norderia.Fals.Full.Album.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.STATE");

                intent.getIntExtra("com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is null or names no PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and resets time and bar to zero while the
                    // track loads; passing true shows pause if this playlist is the one playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop a real title is blanked, but the no_track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi reads duration and position and restarts the once-a-second
                    // progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused starts the time blink; every other state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows repaint after every state change, so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Norderia.Fals.Full.Album.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position drives both the bar and the time label, formatted by
                // TimeFormatter.
                if (seekBar != null) {
                    int seconds = intent.getIntExtra("com.Norderia.Fals.Full.Album.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seconds);
                    setCurrentTime(TimeFormatter.format(seconds));
                }
            }
            else if ("com.Norderia.Fals.Full.Album.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is on
                // screen, new text is replaced by an empty title, as in the Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.Norderia.Fals.Full.Album.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.Norderia.Fals.Full.Album.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old shown one, so it should follow the new list.
                boolean synced = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current modes for the newly loaded playlist
                Playlist.RepeatMode repeatModeBackup = getRepeatMode();
                Playlist.ShuffleMode shuffleModeBackup = getShuffleMode();

                Playlist loadedPlaylist = Audio597895_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModeBackup;
                    playlist.shuffleMode = shuffleModeBackup;

                    // The modes just restored from preferences go with the loaded list into the
                    // sync.
                    syncServicePlaylist(playlist);

                    // Repaint the list with the loaded playlist
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back at once, which stores the modes just
                    // applied.
                    savePlaylist();

                    // Hands the new list to a service that followed the old one, even where
                    // syncServicePlaylist returned early.
                    if (synced) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A player paused on this playlist gets the time blink back, which
                    // updatePlaybackUi does not start.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: an expansion from the resources follows, and it saves when
                // done.
                requestPlaylistExpand();
            }
            else if ("com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean synced = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatModeBackup = getRepeatMode();
                Playlist.ShuffleMode shuffleModeBackup = getShuffleMode();

                Playlist loadedPlaylist = Audio597895_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModeBackup;
                    playlist.shuffleMode = shuffleModeBackup;

                    syncServicePlaylist(playlist);

                    // Repaint the list with the loaded playlist
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (synced) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshSpinner();
            }
            else if ("com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is no PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Norderia.Fals.Full.Album.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.Norderia.Fals.Full.Album.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * A missing telephony manager counts as phone service, so only a device that reports
     * PHONE_TYPE_NONE is treated as having none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr == null ? true : (tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Once external storage is mounted, hands the track, the playlist folder and the sound type to
     * SetRingtoneService. A live stream cannot be used, and a ringtone needs phone service; each
     * failure shows a toast, some naming the sound type.
     */
    private void applySound(final int position, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean hasPhoneService = hasPhoneService();
                        // Notification and alarm sounds are allowed without phone service.
                        if (hasPhoneService || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Norderia.Fals.Full.Album.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.Norderia.Fals.Full.Album.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Norderia.Fals.Full.Album.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Only ringtone, notification and alarm are
     * accepted; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "Title (Artist, Album, Year)" from the parts present, adds the uri when the item
     * allows sharing it, and wraps the result in listening_to. Without a title only the uri is
     * used, and a null item or one with neither gives listening_to with an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // Format: "Title (Artist, Album, Year)"
                if (hasArtist || hasAlbum || hasYear) {
                    // Example: title "Song", no artist, album "LP" and year "1999" give "Song (LP,
                    // 1999)"; a title alone gives "Song" without brackets.
                    nowPlayingText = trackTitle + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + trackArtist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + trackAlbum;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText = nowPlayingText + trackYear;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                else {
                    nowPlayingText = trackTitle;
                }

                // Optionally append the media address
                if (audioItem.shouldShareUri()) {
                    // The uri follows after a space, so "Song (LP)" with a shareable item ends as
                    // "Song (LP) " plus the uri.
                    nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : "") + audioItem.uri;
                }
            }
            else {
                // Show the media address since no title is available
                String address = audioItem.uri;
                if (address != null && address.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Copies the player position to the bar and the time label, then posts itself again after 1000
     * ms while the service reports playing. It stops once playback stops or seekBar is set to
     * null, and a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play gives the service this playlist and starts at the playlist's current index, or
            // at 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Norderia.Fals.Full.Album.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it handles previous and next itself.
                // Otherwise only the list's current index moves and the rows repaint, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                // Not playing this playlist: move the selection manually
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                // Not playing this playlist: move the selection manually
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from off to one track, then to all tracks, then back to off, with
                // a toast for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service from the binder and refreshes the controls first. A non-empty
            // service playlist that is the same as the shown one replaces the shown instance, so
            // both share index and state. A null or empty one receives the shown list, and a
            // different non-empty one is left untouched.
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            serviceBound = true;

            // Once the service is bound, request an update to the UI
            updatePlaybackUi();

            // A player paused on this playlist gets the time blink back.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the playlist held by the service
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist yet; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                }

                // An auto-play request is consumed here. If the service connects before the
                // playlist exists, the request waits for refreshPlaylistView. As there, a service
                // playing or paused on this playlist is left alone.
                if (autoPlayIndex >= 0) {
                    // The same rule as in refreshPlaylistView: only a stopped service, or one
                    // paused on another list, is started.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    // Unlike the index request, this starts track 0 without checking the service
                    // state.
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Asks the manager to load the saved playlist file with maxAge in milliseconds. The receiver
     * handles the loaded and not-loaded replies.
     */
    private void loadPlaylist(final long maxAge) {
        Intent loadIntent = new Intent("com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.action.LOAD", null, this, Audio597895_PlaylistManager.class);
        loadIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", "Audio597895_playlist.json");
        loadIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Puts the shown playlist in the manager's shared slot before asking it to save to the
     * playlist file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.Norderia.Fals.Full.Album.Audio597895.PlaylistManager.action.SAVE", null, this, Audio597895_PlaylistManager.class);
        saveIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", "Audio597895_playlist.json");
        Audio597895_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void showRefreshSpinner() {
        // Expands the refresh item's action view when the menu exists and clears the request.
        // Otherwise the request is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
            return;
        }
        // Menu not created yet; show the spinner once it is
        refreshPending = true;
    }

    private void hideRefreshSpinner() {
        // Collapses the action view if there is one and drops any deferred request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void updatePlayPauseButtons(boolean playerIsPlaying) {
        // Pause shows only when the player is playing and this playlist is the one being played;
        // otherwise play shows. When both buttons exist, exactly one is visible.
        boolean playing = playerIsPlaying && isPlayingCurrentPlaylist();

        // Toggle the visibility of the play / pause buttons as appropriate
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and lights it with lightTint; SEQUENTIAL and any
        // other mode reset the drawable and dim it with darkTint.
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(darkTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(darkTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one drawable, while the other modes use the plain repeat
        // drawable. ONE_TRACK and ALL_TRACKS end lit with lightTint, and OFF is dimmed.
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(darkTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(darkTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Blinks the current time while playback is paused
    private TextBlinker timeBlinker = new TextBlinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label's visibility; before the label has been looked up,
            // the ticks change nothing.
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it is saved and restored with the
        // instance.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTimeBlink() {
        // Acts only once the time label has been looked up. The label is forced visible, so a
        // blink stopped mid-cycle does not leave it hidden.
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE); // Make sure the time is visible
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void updatePlaybackUi() {
        // Looks the bar up again, then either mirrors the service, when it plays this playlist, or
        // resets everything to the idle no_track state. A layout without a seek bar gets no update
        // at all.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            // Duration, title and position are read only once the player is prepared; before that
            // the bar stays at 0.
            if (audioService.isPrepared()) {
                // Set the maximum duration
                seekBar.setMax(audioService.getDuration());

                // Set the current artist and title
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // A title already on screen is kept unless it is the placeholder, so error
                    // text or stream text set by the receiver is not overwritten.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                // Keep the seekbar updating while the player is active
                if (audioService.isPlaying()) {
                    // Each call that finds the player playing posts another progress update.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // Attach listeners
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A new listener is set on each refresh. Only user drags seek, and only on
                    // this playlist, but the time label follows the drag in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            // No service; reset seek bar
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio597895_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the cache service from the binder, selects the cache files, then starts a sync
            // of the item states; onStop cancels that sync.
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadCache("Audio597895_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio597895.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * False for a null or empty name or without the cache service; otherwise checks that the file
     * exists at the service's path.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background thread reaches the activity's playlist and services
         * through it.
         */
        Audio597895 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean offline = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // For another playlist every item is compared with an empty item, so none
                    // counts as playing.
                    boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = owner.playlist.size();
                    // The loop ends early once the task is cancelled, as onStop does.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = owner.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameTrack(playingItem);

                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(offline && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (offline && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto download picks up queued remote tracks that are not live
                                // streams.
                                if (autodownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isPlayingItem)) {
                                    // PLAYING or STREAMING left on an item that is not playing on
                                    // this playlist becomes STOPPED.
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Reflect the player state on the item that is playing
                            if (isPlayingPlaylist && isPlayingItem) {
                                // Runs whether or not the cache knew the item: playing maps to
                                // STREAMING or PLAYING, paused to PAUSED, and other states leave
                                // it alone.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player only the cached and DOWNLOADED checks run, and every
                    // entry that reaches the end of the loop body counts as a change.
                    int trackCount = owner.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = owner.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (offline && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offline && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Repaints the list only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
