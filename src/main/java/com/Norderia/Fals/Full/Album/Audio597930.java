/*
 * Shows a list of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService by sending it intents and sharing Playlist
 * objects with it. The playlist is either built straight from resource arrays or obtained from
 * Audio597930_PlaylistManager, a background service that loads a saved JSON file or expands the
 * track list and reports back through local broadcasts. onStart binds the player and cache
 * services and registers the broadcast receivers, and onStop undoes each of these steps, so the
 * two must stay paired. Player broadcasts keep the seek bar, time views and title current.
 * Context-menu group ids select per-track actions such as setting a ringtone after permission
 * prompts, sharing, showing a track-info dialog and managing cached downloads.
 */
package com.Norderia.Fals.Full.Album;

import android.annotation.TargetApi;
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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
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
 * The activity passes itself to PlaylistAdapter as the context, the track click listener and the
 * context-menu listener, so row taps arrive in onTrackSelected and long presses in
 * onCreateTrackContextMenu.
 */
public class Audio597930 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * A single static helper is shared by every instance of the activity. isParentReachable
     * queries it with the key "material".
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * True when the resource arrays describe tracks that need expanding. onCreate uses it to
     * choose between building the playlist directly and asking the manager service. onStop uses it
     * to decide whether to save the playlist file, and onRestart uses it to reload. It is carried
     * across recreation in the saved bundle.
     */
    private boolean playlistExpandable = false;
    /**
     * The playlist shown in the list. It stays null until it is built in onCreate or delivered by
     * the manager. When the player already holds the same list, onServiceConnected replaces it
     * with the player's instance so both sides share one object.
     */
    private Playlist playlist = null;
    /**
     * When true, the next refreshAdapter or service connection starts track 0 if the player is
     * idle. onCreate resets it to false, and both consumers clear it once they act on it.
     */
    private boolean pendingPlaylistLoad = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the app title id has not been resolved yet. onCreate fills it in, and the share
     * actions use it to build their generic fallback text.
     */
    int fallbackTitleId = -1;

    private MenuItem refreshItem = null;
    /**
     * Records that expansion progress should be shown while the refresh menu item does not exist
     * yet. onCreateOptionsMenu replays the request once the item is created.
     */
    private boolean refreshPending = false;
    /**
     * Decides whether the options menu keeps the refresh item. onCreate sets it for expandable
     * playlists, and it survives recreation through the bundle key "NeedRefreshAction".
     */
    private boolean needRefresh;

    private Audio597930.PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheApi cacheListener;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A pending sound request. -1 means none. The values 1, 2 and 3 stand for ringtone,
     * notification and alarm, matching both the context-menu group ids and the permission request
     * codes that onRequestPermissionsResult switches on.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Created when the cache service connects and cancelled in onStop, so a finished
     * reconciliation does not touch an activity that has stopped.
     */
    private Audio597930.CacheStateTask cacheStateTask;

    /**
     * Created lazily and then reused by showToast. A new message replaces the text of the one
     * toast instead of queuing another.
     */
    private Toast toast = null;

    private AudioService audioService;
    private Audio597930.AudioServiceReceiver audioServiceReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from bindService until onStop.
     */
    private boolean serviceBinding = false;
    /**
     * Initial control colors. applyToolbarColors overwrites both from the toolbar theme or the
     * swatch before the indicators read them.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Set in onServiceConnected. onStop and playTrack check it, together with serviceBinding, to
     * avoid binding twice or unbinding when nothing is bound.
     */
    private boolean serviceBound = false;
    private LocalBroadcastManager localBroadcastManager;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    /**
     * The visibility the next blink tick applies to the current-time view. Each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so the runnables that the metadata
     * callbacks post here run on the UI thread, where the dialogs can be changed.
     */
    private final Handler handler = new Handler();

    private Audio597930.SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The display rotation recorded during onCreate.
     */
    private int previousRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. refreshAdapter or
     * onServiceConnected uses it at most once and then resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause, marking a
     * stop caused by a configuration change rather than by the user leaving.
     */
    private boolean retainingConfig;

    public Audio597930() {
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether a parent screen can be reached from this one.
        return Audio597930.parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        // The parent class names come from a string-array resource rather than from code.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // This is a list screen, not a detail screen.
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio597930_activity_title);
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
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must exist before onStart registers the receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio597930_activity_title);

        // Inflate the music controls, if present
        ViewStub sectionStub = this.findViewById(R.id.music_controls);
        // The controls stub may be missing from the layout. If inflation produces no view, the
        // stub is hidden so it takes no space.
        if(sectionStub != null) {
            sectionStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the stub does not assign a new id, so the inflated root keeps the id from
            // its own layout.
            sectionStub.setInflatedId(View.NO_ID);
            // ViewStub.inflate returns the inflated root view, so a null result means nothing was
            // added.
            if(sectionStub.inflate() == null) {
                sectionStub.setVisibility(View.GONE);
            }
        }
        // Player Control Buttons
        if(this.playButton == null) {
            // Each button is looked up only when its field is still empty, and each click listener
            // is attached only when the view exists. This lets the layout leave out any control.
            playButton = this.findViewById(R.id.play);
        }
        if(playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Setup list of tracks
        this.recyclerView = this.findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so the view can skip relayout when
        // the adapter's data changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Keeps an id that was already resolved instead of looking it up again.
        if(this.fallbackTitleId == -1) {
            this.fallbackTitleId = AppLabel.getTitleId(this);
        }

        // Check whether we were in the middle of getting info for a track or
        // were showing an info dialog
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote. The keys here must match the ones used there,
        // or the state quietly falls back to defaults.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = this.showingTrackInfo;
            this.lastFailedStatusUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a metadata fetch was under way, so the playlist load
            // below treats the screen as busy with track info even if no dialog was showing.
            if(this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Shows the restored status text in the title view at once, so the text is visible
            // before the service reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Restores the refresh-menu flags, so a progress indicator requested before the
            // rotation is shown again when the new menu is built.
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If we were passed instructions to play a particular track, remember it
        Intent startIntent = this.getIntent();
        if(startIntent != null) {
            // -1 when the extra is missing. refreshAdapter or onServiceConnected later uses this
            // index once.
            this.autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Starts with no automatic playback of track 0. Only an explicit pending load would
        // request that.
        this.pendingPlaylistLoad = false;

        // Setup the playlist
        if(!Audio597930_PlaylistManager.isLoadingOrExpanding(this)) {
            // Reached only when the manager is not already loading or expanding. If it is busy,
            // its later broadcast delivers the playlist and no second request is sent.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio597930_track_types, R.array.Audio597930_track_files);

            // Check whether expanding is required and available
            if(this.playlistExpandable) {
                // Tries the saved playlist file first. The maximum age is 86400000 ms, which is 24
                // hours, unless a track-info dialog was showing or being fetched, in which case 0
                // is passed instead.
                this.needRefresh = true;

                // Check if there's a saved version we can load
                this.loadPlaylistFile(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the title, file, description
                // and type arrays, so the list can be shown right away without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio597930/playlist_1038078_245788_597930";
                // Create a playlist from track list (without expanding)
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio597930_track_files,
                        R.array.Audio597930_track_titles, R.array.Audio597930_track_descriptions,
                        R.array.Audio597930_track_types);
                // Applies the stored shuffle and repeat modes and the owner class name before
                // build(), so the built playlist starts with the user's settings.
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();

                // The playlist is ready here, so the adapter is created immediately instead of
                // waiting for a broadcast.
                this.playlist = trackExpander.build();

                // Show our playlist
                this.refreshAdapter();
            }
        } else {
            // If we're expanding without an old saved state, make sure our
            // state is set accordingly
            if(savedInstanceState == null) {
                // Without saved state these flags were never restored, so they are recomputed from
                // the resource arrays while the manager is busy.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio597930_track_types, R.array.Audio597930_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // Show expanding icon
            if(Audio597930_PlaylistManager.isExpanding(this)) {
                // Shows progress only while expanding. A plain load in progress gets no indicator.
                this.showRefreshItem();
            }
        }
        // Routes the hardware volume keys on this screen to the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load a banner ad
        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        // The banner ad goes into the content ad container. onDelayedAdLoad repeats the same call.
        AdManager.loadBannerAd(this, adLayout);

        // Records the current rotation when the display is available.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null){
            previousRotation = display.getRotation();
        }

        // Make sure we set control colors
        applyToolbarColors(-1);
    }

    /**
     * Colors the transport controls and time labels. A foregroundColor of -1 means the color is
     * taken from the toolbar theme, if one is set; any other value is used as given. Because -1 is
     * also the int value of opaque white (0xFFFFFFFF), passing white takes the theme path.
     */
    private void applyToolbarColors(int foregroundColor) {
        // If neither the theme nor the argument supplies a color, accentColor keeps its previous
        // value.
        if(foregroundColor == -1) {
            // Use the toolbar theme's foreground color
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0){
                accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, toolbarTheme));
            }
        } else {
            accentColor = foregroundColor;
        }

        // Set button colors
        secondaryColor = accentColor;
        // The secondary color starts equal to the accent, and the theme may derive a muted variant
        // from it. The indicators use it for their off states, and updateRepeatIndicator and
        // updateShuffleIndicator read the value stored here.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapContext(this, toolbarTheme), accentColor);
        }

        // Play, pause, title, current time, previous, next and total time take the accent color.
        ImageView playButton = this.findViewById(R.id.play);
        if(playButton != null){
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = this.findViewById(R.id.pause);
        if(pauseButton != null){
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set status text color
        TextView trackTitle = this.findViewById(R.id.track_title);
        if(trackTitle != null){
            trackTitle.setTextColor(accentColor);
        }
        TextView timeView = this.findViewById(R.id.time_current);
        if(timeView != null){
            timeView.setTextColor(accentColor);
        }

        // Set next and prev button color
        ImageView prevButton = this.findViewById(R.id.prev);
        if(prevButton != null){
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = this.findViewById(R.id.next);
        if(nextButton != null){
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat take the secondary color here. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent color when their mode is on.
        ImageView shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null){
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null){
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set total time color
        TextView totalTime = this.findViewById(R.id.time_total);
        if(totalTime != null){
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int foregroundColor) {
        // A primaryColor of -1 leaves the controls background unchanged. In either case the
        // foreground colors are reapplied from foregroundColor.
        if(primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControlsSection = this.findViewById(R.id.music_controls);
            if(musicControlsSection != null){
                musicControlsSection.setBackgroundColor(this.toolbarColor);
            }
        }
        // Passing -1 here falls back to the theme colors in applyToolbarColors.
        applyToolbarColors(foregroundColor);
    }

    /**
     * Returns "audio_event", the lower-cased type name followed by "_event".
     */
    private static String getEventPrefix(){
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart reads the player type, binds the services if needed, registers the three
        // receivers and then refreshes the player UI. Until the service connects, that refresh
        // finds no service and shows the idle state.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Create connection to player
        if(!this.serviceBound && !this.serviceBinding) {
            // Marked before binding so a repeated onStart cannot bind a second time. The player
            // and cache services are bound together under this one flag, which is why onStop
            // unbinds both of them.
            this.serviceBinding = true;

            Intent bindIntent = new Intent("com.Norderia.Fals.Full.Album.audio.action.START", null, this, AudioService.class);
            // The player type extra is fixed at 0 in every intent this activity sends to the
            // service.
            bindIntent.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache binding delivers to cacheConnection, which loads the cache data and starts
            // CacheStateTask.
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive audio broadcasts
        if(this.audioServiceReceiver == null) {
            // Registered only when the field is null. onStop unregisters the receiver and clears
            // the field, so each start registers it exactly once.
            IntentFilter intentFilter = new IntentFilter("com.Norderia.Fals.Full.Album.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio597930.AudioServiceReceiver();
            // Both the registration here and the unregistration in onStop go through the same
            // LocalBroadcastManager, so only broadcasts from inside this app arrive.
            if(this.audioServiceReceiver != null){
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive messages from the ringtone service
        if(this.setRingtoneReceiver == null) {
            // The ringtone service reports either success or an error.
            IntentFilter intentFilter = new IntentFilter("com.Norderia.Fals.Full.Album.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio597930.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null){
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        // Register to receive messages from playlist manager
        if(this.playlistManagerReceiver == null){
            // The playlist manager reports loaded, not loaded, saved, expanded or an error. Every
            // playlist result after startup reaches the activity through this receiver.
            IntentFilter intentFilter = new IntentFilter("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio597930.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null){
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Update service state
        this.updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check state of playlist
        if(this.playlistExpandable) {
            // Coming back from the background re-syncs with the manager. EXPANDED expands again,
            // SAVED reloads the file with the 24-hour maximum age, and any other status does
            // nothing.
            AdManager.reloadAds();

            // Expand the playlist again or reload the saved one
            PlaylistStatus playlistStatus = Audio597930_PlaylistManager.getStatus(this);
            // The manager keeps a status across activity instances, so it can report what happened
            // while the screen was stopped.
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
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
    protected void onPause() {
        super.onPause();

        // Stores the scroll position and player state in the activity's preferences.
        // refreshAdapter reads the position back.
        this.savePlaylistState();

        // Flag that we didn't expect rotation to occur
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBannerAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If needed, save the playlist
        if(this.playlistExpandable && !Audio597930_PlaylistManager.isSavingOrExpanding(this)) {
            // The manager is not asked to save while it is already saving or expanding. Expansion
            // writes the file itself because expandPlaylist passes SAVE_AFTER_EXPANDING.
            this.savePlaylistFile();
        }

        // The task is cancelled with interruption allowed, and the field is cleared so the next
        // cache connection starts a fresh task.
        if(this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }

        // Unbinds both connections under the shared flags. This also covers a bind that was
        // started in playTrack but has not connected yet.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // Each receiver is unregistered and its field cleared, which lets onStart register it
        // again.
        if(audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Release view references
        this.trackTitleView = null;

        // The seek bar reference is dropped, so progressUpdater stops rescheduling itself and
        // updatePlayerUi looks the view up again on the next start.
        this.seekBar = null;

        // Get rid of indeterminate progress indicator
        this.hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // A metadata fetch still running would post to a destroyed activity, so it is cancelled
        // here.
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;

        // Releases the player reference. serviceBound was already cleared when onStop unbound.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag that our activity will rotate to a new configuration
        retainingConfig = true;

        // Marks the coming stop as a configuration change while still returning what the
        // superclass retains.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save metadata download if applicable
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // Stored even when null, so a restored activity does not keep a stale value for
        // lastFailedStatusUrl.
        outState.putString("LastBad7Html", this.lastFailedStatusUrl);

        // Save track info if relevant
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the last stored value is written.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Save playlist state, if relevant
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        // These flags let the recreated activity rebuild its menu and playlist path without asking
        // the manager again.
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // Save other state
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the manager's EXPAND action. A playlist shell with path, source, modes and owner is
     * handed over through a static field, and the track resources go as intent extras. The manager
     * replies with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Launch playlist manager and tell it to expand our playlist
        Intent expanderIntent = new Intent("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio597930_PlaylistManager.class);

        // Package extras
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Path and owner match the values onCreate uses for the non-expandable list, so both kinds
        // of list identify the same playlist.
        expander.path = "Audio597930/playlist_1038078_245788_597930";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // setCurrentPlaylist is called before startService so the manager finds the shell when it
        // handles the intent.
        Audio597930_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids are passed rather than contents, and the manager reads the arrays itself.
        expanderIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597930_track_files);
        expanderIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597930_track_titles);
        expanderIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597930_track_descriptions);
        expanderIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597930_track_types);
        expanderIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", "Audio597930_playlist.json");
        // Asks the manager to write Audio597930_playlist.json after expanding. This is why the
        // PLAYLIST_EXPANDED handler does not save again.
        expanderIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service and update UI
        this.startService(expanderIntent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        this.showRefreshItem();
    }

    /**
     * Shows the current playlist in the list and restores the saved scroll position. If the player
     * is connected, it may also start playback, either for a requested auto-play track or for a
     * pending load.
     */
    void refreshAdapter() {
        // In onCreate the view is set before any call here, so this check only matters for calls
        // after the view is gone.
        if(this.recyclerView == null) {
            return;
        }

        // Add the playlist to the track list.
        // Check if our adapter already exists
        if(this.recyclerView.getAdapter() == null) {
            // Create a new adapter
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio597930));
        } else {
            // Update playlist for adapter, which also updates the view
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            // Reuses the existing adapter and swaps its playlist, which keeps the list's view
            // state instead of recreating the rows.
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore list position, if relevant
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        // Scrolls to the position savePlaylistState wrote under "listIndex", defaulting to 0.
        if(settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // If player is running, start the appropriate track playing
        if(this.playlist != null && this.audioService != null) {
            // An auto-play request wins over a pending load. It plays only if the player is
            // stopped, or paused on a different playlist. For example, a player paused on this
            // same list has isCurrent true, so it is left alone and the user's paused track is
            // kept.
            if(this.autoPlayTrackIndex >= 0){
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // isCurrent compares this list with the one the player holds, through
                // Playlist.isSamePlaylist.
                if(this.audioService.isStopped()
                        || (this.audioService.isPaused() && !isCurrent)) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                // Cleared whether or not a track started, so the request is honoured at most once.
                this.autoPlayTrackIndex = -1;
            } else {
                // With no auto-play and no pending load there is nothing to start. Returning here
                // leaves pendingPlaylistLoad unchanged.
                if(!this.pendingPlaylistLoad) {
                    return;
                }
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if(this.audioService.isStopped()
                        || (this.audioService.isPaused() && !isCurrent)) {
                    this.playTrack(0);
                }
            }
            // Cleared whenever the player is connected and the playlist exists, including after an
            // auto-play.
            this.pendingPlaylistLoad = false;
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indices from the adapter are ignored.
        if(index < 0) {
            return;
        }
        this.playTrack(index);
        Audio597930.getEventPrefix();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in the local playlist, gives the playlist to the player and sends a play
     * intent with the index. If the player is not bound yet, it binds with that same intent, and
     * onServiceConnected refreshes the UI.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            // The local selection is updated even when the service is missing, so the list still
            // highlights the tapped row.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Playback is sent only when the adapter has an item at the index and the service is
        // connected.
        if((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // Start position 0 with keep-position off makes the track start from the beginning
            // rather than from any remembered position.
            this.audioService.startPosition = 0;
            this.audioService.setKeepPosition(false);

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Clearing the cached title view makes updatePlayerUi load the new now-playing text,
            // because its title check treats a null view as needing a refresh.
            this.trackTitleView = null;

            // Bind to the service if we aren't connected yet
            if(!this.serviceBound) {
                // Marked as binding so onStart does not bind again and onStop unbinds it.
                this.serviceBinding = true;
                this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // When already bound, the UI is updated immediately instead of waiting for a
            // connection callback.
            this.updatePlayerUi();
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE". The list position is kept separately in getPreferences.
     */
    private SharedPreferences getStatePreferences() {
        return this.getSharedPreferences("com.Norderia.Fals.Full.Album.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF when unset. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences currentState = this.getStatePreferences();
        Playlist.RepeatMode repeatMode = null;
        if(currentState != null) {
            String repeatModeString = currentState.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Whenever preferences are available this gives a non-null mode, so the fallbacks
            // below run only when getSharedPreferences returns null.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        // The fallback order is the local playlist, then the player, then OFF.
        if(repeatMode == null) {
            if(this.playlist != null){
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null){
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the same fallback order as
     * getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences currentState = getStatePreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if(currentState != null) {
            String shuffleModeString = currentState.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if(shuffleMode == null){
            if(this.playlist != null){
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null){
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the scroll position together with the playlist's player state name and current index
     * into the activity's own preferences.
     */
    private void savePlaylistState() {
        // Convert current list position to index
        if(this.layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list or a row
            // taller than the view.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // Falls back to the top so refreshAdapter is never asked to scroll to -1.
            if(listIndex == -1) {
                listIndex = 0;
            }

            // Save list position and player state
            SharedPreferences currentState = this.getPreferences(Context.MODE_PRIVATE);
            // The player state and current track are written only when a playlist exists. The list
            // position is written in any case.
            if(currentState != null) {
                SharedPreferences.Editor prefsEditor = currentState.edit();
                if(prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu and adjusts the share and refresh items before handing the menu to
     * the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Setup the menu
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide share action if relevant
        if(!this.showShareAction) {
            // When sharing is off the share item is removed entirely rather than hidden.
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // Hide refresh action if relevant
        if(this.needRefresh) {
            // The item reference is kept so showRefreshItem and hideRefreshItem can expand and
            // collapse its action view later.
            this.refreshItem = menu.findItem(R.id.refresh);
            // Replays a progress request that arrived before the menu existed.
            if(this.refreshPending) {
                this.showRefreshItem();
            }
        } else {
            // Without refresh support the reference is dropped, and later show calls only set
            // refreshPending.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select proper repeat and shuffle modes in the menu
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if(shuffleModeMenu != null) {
                Playlist.ShuffleMode curMode = this.getShuffleMode();
                // SEQUENTIAL checks the off item. Any other shuffle mode checks the on item.
                int itemId = curMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem modeItem = shuffleModeMenu.findItem(itemId);
                if(modeItem != null){
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if(repeatModeMenu != null) {
                Playlist.RepeatMode curMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Maps ALL_TRACKS to repeat_mode_all and ONE_TRACK to repeat_mode_single. OFF, and
                // any other value, leaves repeat_mode_off as the checked item.
                switch(curMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem modeItem = repeatModeMenu.findItem(itemId);
                if(modeItem != null){
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items are handled only when a playlist exists. The shuffle cases change the mode
        // but leave handled false, so those items are also passed to the superclass.
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.repeat_mode_all:
                // setRepeatMode receives a null message, so no toast is shown for menu choices.
                // The on-screen toggles pass a message.
                if(this.playlist != null){
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(this.playlist != null){
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(this.playlist != null){
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                // setShuffleMode also reshuffles the local list, and possibly the player's list,
                // when SHUFFLE is chosen.
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                // This option only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                // Stop goes to the service as an intent, and the resulting state broadcast updates
                // the controls.
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                // When the player is prepared, the now-playing text is used and the track URI is
                // appended when the item allows it. The "no track" placeholder text is never
                // shared as a title.
                if(this.audioService != null && this.audioService.isPrepared()) {
                    // Build sharing text
                    String activeTrack = this.audioService.getNowPlayingText();
                    if(activeTrack != null && activeTrack.length() > 0) {
                        // Compared with the placeholder string so that "listening to" is not
                        // paired with the no-track message.
                        if(!activeTrack.equals(this.getString(R.string.no_track))) {
                            shareText = this.getString(R.string.listening_to, activeTrack);
                        }
                    }
                    AudioItem activeTrackItem = this.audioService.getCurrentItem();
                    if(activeTrackItem != null) {
                        // The URI follows the text after one space, or stands alone when there was
                        // no text.
                        if(activeTrackItem.shouldShareUri()) {
                            if(shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += activeTrackItem.uri;
                        }
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a prepared player, the selected track in the local list is described
                    // instead.
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                }

                // Fallback to a generic string
                if(shareText.length() == 0) {
                    // Generic fallback, for example when nothing is selected and the player is not
                    // prepared.
                    shareText = this.getString(R.string.listening_to, AppLabel.getTitle(this, this.fallbackTitleId));
                }

                // Send the intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);

                handled = true;
                break;

            case R.id.refresh:
                // Force latest playlist
                this.savePlaylistState();
                // The position is saved first so the refreshed list can scroll back to it, then
                // expansion starts with progress shown.
                expandPlaylist();

                Audio597930.getEventPrefix();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if(handled) {
            return handled;
        }

        // If we didn't handle the item, pass it up to the parent
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the player is connected and holds the same playlist as this screen according to
     * isSamePlaylist. Broadcasts and controls use this to ignore playback of other lists.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds a context menu in which the group id names the action and the item id carries the
     * track index, the pair onContextItemSelected decodes. Entries are added only for valid
     * indices and for features that are enabled.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An invalid index or a missing playlist produces an empty menu.
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem curItem = this.playlist.getItem(index);
            if(curItem != null) {
                menu.setHeaderTitle(curItem.title);
                // Group 6 opens the track-info dialog. It is offered only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone setting also needs telephony, checked by isPhoneCapable.
            if(this.ringtoneEnabled && this.isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Cache entries apply only to remote, non-stream tracks while the cache service is
            // bound.
            if(curItem != null && curItem.isRemote() && !curItem.type.isStream() && this.audioCacheService != null) {
                CacheItem cacheItem = this.audioCacheService.getCacheItem(curItem.uri);
                // An uncached track offers download-and-play and download-only. If it is also
                // queued or downloading, cancel is offered too, so all three can appear.
                if(!cacheItem.cached) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                // Cancel is offered while the item is queued or downloading.
                if(cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                if(cacheItem.cached) {
                    menu.add(18, index, 0, R.string.audio_context_menu_jump_to_start);
                    menu.add(19, index, 0, R.string.audio_context_menu_remove_from_cache);
                }
            }
        }
    }

    /**
     * Decodes the group and item ids that onCreateTrackContextMenu set and runs the chosen track
     * action. Groups it does not know are passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle menu events
        int menuGroup = item.getGroupId();
        int trackIndex = item.getItemId();
        // An item id of -1 does not name a track, so the item is passed to the superclass.
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action and the item id is the track index.
        // onCreateTrackContextMenu adds groups 1–4 and 6, and 11–13, 18 and 19 for remote tracks
        // while the cache service is bound.
        switch(menuGroup) {
            case 1:
                // Ringtone
                if(this.ringtoneEnabled) {
                    // With settings access already granted, the flow goes straight to the
                    // storage-permission step. Otherwise the system's "modify settings" screen is
                    // opened first, and onActivityResult continues from there.
                    if(this.canWriteSettings()) {
                        this.requestWriteAndSetRingtone(1, trackIndex);
                    } else {
                        this.requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                break;

            case 2:
                // Notification sound
                if(this.notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestWriteAndSetRingtone(2, trackIndex);
                    } else {
                        this.requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if(this.alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestWriteAndSetRingtone(3, trackIndex);
                    } else {
                        this.requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
                break;

            case 4:
                // Send social sharing intent
                if(this.shareEnabled) {
                    // The intent stays null when the playlist or item is missing, so only a toast
                    // is shown in those cases.
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem curItem = this.playlist.getItem(trackIndex);
                        if(curItem != null) {
                            String shareText = this.buildShareText(curItem);

                            // Fallback to a generic string
                            if(shareText.length() == 0) {
                                // Same generic fallback as the options-menu share.
                                shareText = this.getString(R.string.listening_to, AppLabel.getTitle(this, this.fallbackTitleId));
                            }

                            // Create the sharing intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                // Track info
                if(this.playlist != null) {
                    // The item is stored in pendingItem and dialog 3 is shown. onPrepareDialog for
                    // id 3 then starts the metadata fetch for that item.
                    AudioItem infoItem = this.playlist.getItem(trackIndex);
                    if(infoItem != null) {
                        infoItem.type.isStream();
                        // The item must be set before showDialog, because onPrepareDialog reads
                        // it.
                        this.pendingItem = infoItem;
                        // Dialog 3 is the indeterminate progress dialog built in onCreateDialog.
                        this.showDialog(3);
                    }
                }
                break;

            case 11:
                // Download the track and play it when done
                if(this.playlist != null) {
                    AudioItem curItem = this.playlist.getItem(trackIndex);
                    // Only remote, non-stream tracks can be downloaded. Anything else is ignored
                    // without a message.
                    if(curItem != null && curItem.isRemote() && !curItem.type.isStream()) {
                        // Every PendingIntent gets its own request code. Android treats two
                        // PendingIntents with equal intents and the same code as one and would
                        // reuse the first one's extras.
                        int requestCode = RequestCodeGenerator.next();
                        String title = curItem.title;
                        Intent playIntent = new Intent("com.Norderia.Fals.Full.Album.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0);
                        if(this.playlist != null) {
                            // The playlist id, manager prefix and a playlist-load PendingIntent
                            // let the service rebuild the playlist when the download completes,
                            // even if this activity is gone.
                            playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        // The optional title extra is added only when the title is non-empty.
                        playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYLIST_MANAGER_PREFIX", Audio597930_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.TITLE", title);
                        }
                        // The load intent is wrapped in its own PendingIntent with a fresh request
                        // code, for the reason given above.
                        Intent loadIntent = Audio597930_PlaylistManager.createLoadIntent(this, "Audio597930_playlist.json");
                        playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        // The play intent is fired by the cache service after the download
                        // finishes, which is what gives the "play when done" behavior.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent != null) {
                            if(this.audioCacheService != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // the same request is sent as a DOWNLOAD intent, which also starts
                                // the service.
                                this.audioCacheService.enqueueDownload(curItem.uri, false, true, autoplayIntent);
                            } else {
                                // The unbound path carries the URI, the autoplay flag and the
                                // autoplay PendingIntent as extras.
                                Intent downloadIntent = new Intent("com.Norderia.Fals.Full.Album.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", curItem.uri);
                                downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            Audio597930.getEventPrefix();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track
                if(this.playlist != null) {
                    AudioItem curItem = this.playlist.getItem(trackIndex);
                    if(curItem != null && curItem.isRemote() && !curItem.type.isStream()) {
                        if(this.audioCacheService != null) {
                            // Download-only uses download() when bound, or an intent with AUTOPLAY
                            // false when not.
                            this.audioCacheService.download(curItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.Norderia.Fals.Full.Album.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", curItem.uri);
                            downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem curItem = this.playlist.getItem(trackIndex);
                    if(curItem != null) {
                        // Cancel requires the bound service. There is no intent fallback for it.
                        this.audioCacheService.cancelDownload(curItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the track through the normal playTrack path.
                this.playTrack(trackIndex);
                Audio597930.getEventPrefix();
                this.getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause the track if it's the current one
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the player holds.
                    this.audioService.startPosition = 0;
                    this.audioService.setKeepPosition(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;

            case 17:
                // Stop the track if it's the current one
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setKeepPosition(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;

            case 18:
                // Rewind the track to its start
                if(this.audioService != null && this.playlist != null) {
                    // Rewinds the current track in the player, or, for another track, only resets
                    // its remembered cache position. The list is redrawn when either path runs,
                    // because rows may show the position.
                    boolean positionChanged = false;
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setKeepPosition(false);
                        // Seeking to 0 and clearing keep-position together make the live track
                        // restart from the beginning.
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setItemPosition(this.playlist.getUri(trackIndex), 0);
                        }
                        positionChanged = true;
                    } else if(this.audioCacheService != null) {
                        // For a track that is not playing, only the stored position changes, and
                        // only while the cache service is bound.
                        this.audioCacheService.setItemPosition(this.playlist.getUri(trackIndex), 0);
                        positionChanged = true;
                    }
                    if(positionChanged) {
                        // A full redraw is used because the adapter offers no per-row update here.
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if(this.playlist != null) {
                    AudioItem curItem = this.playlist.getItem(trackIndex);
                    if(curItem != null) {
                        if(this.audioCacheService != null) {
                            // Deletion falls back to a DELETE intent when the cache service is not
                            // bound.
                            this.audioCacheService.deleteCache(curItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.Norderia.Fals.Full.Album.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", curItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups, such as items from other menus, go to the superclass.
                return super.onContextItemSelected(item);
        }

        // Known groups report the item as handled even when their preconditions failed and nothing
        // happened.
        return true;
    }

    /**
     * Remembers the request and makes sure the storage permission is held before setting the
     * sound. The permission request code is the type itself, 1 to 3, so onRequestPermissionsResult
     * can resume with the right sound kind.
     */
    private void requestWriteAndSetRingtone(int type, final int trackIndex) {
        // Stored first because the permission callbacks arrive later and read these fields rather
        // than the arguments.
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;

        // When the permission is missing, a rationale dialog is shown if the system says one is
        // due. Otherwise the request goes out directly. When the permission is held, the sound is
        // set at once.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Explain to the user why we need to write to the phone's storage
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show modal prompt to explain why we need the permission
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with the stored type as request code.
                                // Cancel, or any other button, drops the pending request.
                                switch(which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Prompt for required permissions
                                        ActivityCompat.requestPermissions(Audio597930.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Clear pending set request
                                        pendingPermissionType = -1;
                                        // Clearing both fields keeps onActivityResult from
                                        // resuming a request the user declined.
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear pending set request
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Prompt for required permissions
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Set ringtone
            switch(type) {
                // Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
                // types. Any other value sets nothing.
                case 1:
                    this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending set request
            this.pendingPermissionType = -1;
            // The request is completed here, so the pending state is cleared.
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click handler that tells them apart by the which argument. Dismissing
     * the dialog by back or outside touch goes to cancelHandler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // Builds and shows the dialog in one chain, without keeping a reference to it.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Completes a storage-permission request started in requestWriteAndSetRingtone. The request
     * codes 1 to 3 name the sound kind.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty result array occurs when the request is interrupted and is treated as
                // denied.
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set ringtone
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set notification sound
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set alarm sound
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other request codes go to the superclass, but the pending sound request is still
                // cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending set request
        this.pendingPermissionType = -1;
        // Cleared in every case, granted or not.
        this.pendingTrackIndex = -1;
    }

    /**
     * Explains why system-settings access is needed and, on OK, opens the system "modify system
     * settings" screen for this package. onActivityResult picks up request code 50 and continues.
     */
    private void requestWriteSettingsThenSet(int type, final int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;

        // Prompt for request
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // The pending request stays set while the settings screen is open,
                            // because onActivityResult needs it.
                            case Dialog.BUTTON_POSITIVE:
                                // Go to the "Modify system settings" screen
                                Intent requestIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI names this app, so the settings screen opens
                                // on its own entry.
                                requestIntent.setData(Uri.parse("package:com.Norderia.Fals.Full.Album"));
                                // Request code 50 is the value onActivityResult checks.
                                startActivityForResult(requestIntent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Clear pending set request
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending set request
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so access counts as
     * granted.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23, which is why the annotation and the version
        // check go together.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise the file is
     * checked at the path the service builds from the name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background task that reconciles the cache service's records with the files on disk and, when
     * a player is connected, with the player's current state. It then redraws the list if anything
     * changed.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute. cacheConnection sets it right after creating the task.
         */
        Audio597930 activity;

        /**
         * A cancelled task redraws nothing.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean saying whether any record changed.
            Boolean cacheStateChanged = (Boolean) result;
            // Skips the redraw after cancellation, when nothing changed, or once the list view is
            // gone.
            if(!this.isCancelled() && cacheStateChanged && this.activity.recyclerView != null) {
                // Update adapter to reflect changes
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] arguments) {
            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            Playlist currentPlaylist = this.activity.playlist;
            boolean cacheStateChanged = false;

            // Synchronize download state data with actual downloads and items
            // queued for caching
            if(currentPlaylist != null && this.activity.audioCacheService != null){
                // The two cache settings are read once, so one run applies consistent rules to
                // every item.
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoCachingEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a player, records are checked and also aligned with playback state. Without
                // one, only the files are verified.
                if(this.activity.audioService != null) {
                    // Favor the current item if it's set and in the current playlist
                    boolean playlistIsCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the player holds another playlist, items are compared against
                    // AudioItem.empty(), and the player-state block further down is skipped.
                    AudioItem currentItem = playlistIsCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int curSize = this.activity.playlist.size();
                    // The loop checks cancellation on each item, so onStop can end it early.
                    for(int i = 0; i < curSize && !this.isCancelled(); ++i) {
                        AudioItem curItem = this.activity.playlist.getItem(i);
                        if(curItem != null) {
                            String cacheId = curItem.uri;
                            // isCurrentItem is true only for the item the player is on. The
                            // player-state block below needs both this and playlistIsCurrent.
                            boolean isCurrentItem = curItem.isSameTrack(currentItem);

                            // Items that the cache service does not know are skipped by the file
                            // checks.
                            if(this.activity.audioCacheService.hasItem(cacheId)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(cacheId);
                                // Verify that cached files exist
                                if(cacheItem.cached) {
                                    // A cached record is downgraded when caching is off or its
                                    // file is gone. For example, with caching disabled and the
                                    // file still present, the record is still marked uncached.
                                    if(!(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemCached(cacheId, false);
                                        cacheStateChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state that is not flagged cached
                                    // is promoted to cached if its file exists, or reset to NONE
                                    // otherwise. Both outcomes count as a change.
                                    if(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemCached(cacheId, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.NONE);
                                    }
                                    cacheStateChanged = true;
                                }

                                CacheItem.CacheState itemCacheState = cacheItem.state;
                                // With auto-download on, queued items are downloaded again, but
                                // only remote, non-stream ones.
                                if(autoCachingEnabled && itemCacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume downloading queued items
                                    if(curItem.isRemote() && !curItem.type.isStream()) {
                                        // The download call does not mark cacheStateChanged.
                                        // Download progress reaches the list through other paths.
                                        this.activity.audioCacheService.download(curItem.uri);
                                    }
                                } else if((itemCacheState == CacheItem.CacheState.PLAYING
                                        || itemCacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !isCurrentItem)) {
                                    // Mark the item stopped if the player has been
                                    // shut down or the item is no longer current
                                    this.activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.STOPPED);
                                    // A record still marked playing or streaming is set to STOPPED
                                    // when the player holds another list or is on another item.
                                    cacheStateChanged = true;
                                }
                            }

                            // Reflect the player's state for the current item
                            if(playlistIsCurrent && isCurrentItem) {
                                // The current item's record follows the player: streaming or
                                // playing while playing, paused while paused. In any other player
                                // state the record is left as it is.
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheStateChanged = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.PAUSED);
                                    cacheStateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only verify the cached files
                    int curSize = this.activity.playlist.size();
                    // Same file verification as above, without queue resumption or player state.
                    for(int i = 0; i < curSize && !this.isCancelled(); ++i) {
                        AudioItem curItem = this.activity.playlist.getItem(i);
                        if(curItem != null) {
                            String cacheId = curItem.uri;

                            if(this.activity.audioCacheService.hasItem(cacheId)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(cacheId);
                                // Verify that cached files exist
                                if(cacheItem.cached) {
                                    if(!(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemCached(cacheId, false);
                                        cacheStateChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemCached(cacheId, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.NONE);
                                    }
                                    cacheStateChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            // Boxed explicitly, because the raw AsyncTask returns Object.
            return new Boolean(cacheStateChanged);
        }
    }

    /**
     * The running metadata fetch. It is cancelled by onDestroy and by the progress dialog's
     * cancel.
     */
    MetadataTask metadataTask;
    /**
     * True while the info dialog should be shown. It is saved in the bundle, and the dialog's OK
     * button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is reset to 0 for each new fetch and restored when
     * the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's text fields are filled by the fetch callbacks and saved across recreation,
     * so the dialog can be rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Its presence after recreation marks a fetch in
     * progress.
     */
    AudioItem pendingItem;
    /**
     * Declared volatile, so a write from any thread is seen by the next read. isNewMetadataUrl
     * compares against it, and it is saved under "LastBad7Html".
     */
    volatile String lastFailedStatusUrl;
    /**
     * Root view of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its scroll
     * offset.
     */
    private View trackInfoView;

    /**
     * Receives the result of a stream-status lookup, clears the fetch state and, on the UI thread,
     * fills the info fields and shows dialog 2. The progress dialog is removed first.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo curInfo) {
        this.metadataTask = null;
        this.pendingItem = null;

        // The dialog work is posted through handler because this method can be reached from a
        // callback that is not on the UI thread.
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the cached progress dialog, so the next showDialog(3)
                    // builds a fresh one.
                    removeDialog(3);

                    // ShoutcastInfo.none() is compared by reference, as a sentinel meaning that no
                    // status was obtained.
                    if(curInfo != null && curInfo != ShoutcastInfo.none()) {
                        String eol = System.getProperty("line.separator");

                        // A known song title is placed after two line separators. For example,
                        // item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
                        if(curInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + curInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero streamStatus shows as online.
                        trackInfoShoutcast = getString(curInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The remaining lines list current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        trackInfoShoutcast += eol +
                                getString(R.string.metadata_current_listeners, curInfo.currentListeners, curInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, curInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, curInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, curInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream lookups provide no artist, album or year, so those sections are
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show it!
                    showingTrackInfo = true;
                    // Dialog 2 is filled by onPrepareDialog from the fields set above.
                    showDialog(2);

                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastFailedStatusUrl. A null URL therefore
     * never starts a stream fetch.
     */
    private boolean isNewMetadataUrl(String url){
        return url != null && !url.equals(this.lastFailedStatusUrl);
    }

    /**
     * Builds the activity-managed dialogs: 2 is the track-info dialog and 3 the indeterminate
     * progress dialog. The activity caches each dialog until removeDialog and calls
     * onPrepareDialog before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Other ids go to the superclass.
        switch(id) {
            case 2:
                // Build the metadata info dialog
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // The info view is kept in a field because onPrepareDialog and onSaveInstanceState
                // look up views inside it.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or cancelling clears the flag, so a later save
                                // does not record the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                // Show indeterminate progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                // The dialog shows only a spinner and a message. The fetch itself is started in
                // onPrepareDialog.
                dialog = progressDialog;

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and clears the pending item. Without a running task
                // the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            // Removed so the next show builds a new dialog rather than reusing
                            // this one.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each show of a managed dialog. For id 2 it copies the stored info into the view.
     * For id 3 it starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // Fills the view only while the flag says the info dialog is meant to be showing.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView trackInfoTitle = this.trackInfoView.findViewById(R.id.title_text);
                    if(trackInfoTitle != null) {
                        // An empty or missing title shows the "no title" string instead.
                        if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            trackInfoTitle.setText(this.trackInfoTitle);
                        } else {
                            trackInfoTitle.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View trackInfoArtistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtist = this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows the same rule: a non-empty value shows its heading,
                    // divider and text, and an empty or null value hides all three.
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoArtist != null) {
                            trackInfoArtist.setText(this.trackInfoArtist);
                            trackInfoArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if(trackInfoArtist != null) {
                            trackInfoArtist.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbum = this.trackInfoView.findViewById(R.id.album_text);
                    // Album section, using the same show-or-hide rule.
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoAlbum != null) {
                            trackInfoAlbum.setText(this.trackInfoAlbum);
                            trackInfoAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if(trackInfoAlbum != null) {
                            trackInfoAlbum.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYear = this.trackInfoView.findViewById(R.id.year_text);
                    // Year section, using the same show-or-hide rule.
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoYear != null) {
                            trackInfoYear.setText(this.trackInfoYear);
                            trackInfoYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if(trackInfoYear != null) {
                            trackInfoYear.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcast = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    // Stream-status section, which only stream lookups fill.
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoShoutcast != null) {
                            trackInfoShoutcast.setText(this.trackInfoShoutcast);
                            trackInfoShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if(trackInfoShoutcast != null) {
                            trackInfoShoutcast.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDesc = this.trackInfoView.findViewById(R.id.description_text);
                    // The description section also restores the saved scroll position.
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(trackInfoDescHeading != null) {
                            trackInfoDescHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoDescLine != null) {
                            trackInfoDescLine.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoDesc != null) {
                            trackInfoDesc.setText(this.trackInfoDescription);
                            trackInfoDesc.setVisibility(View.VISIBLE);

                            // Restore any saved scroll position
                            final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout. Before layout the
                            // content has no height and scrollTo could not reach the offset.
                            if(scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reads the field when the runnable runs, so it uses the
                                        // value restored in onCreate or reset by the last fetch.
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(trackInfoDescHeading != null) {
                            trackInfoDescHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoDescLine != null) {
                            trackInfoDescLine.setVisibility(View.GONE);
                        }
                        if(trackInfoDesc != null) {
                            trackInfoDesc.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // Start fetching info for the pending track
                final AudioItem item = this.pendingItem;
                // Streams get a status lookup. Local assets and remote files get a metadata read.
                // A null item only shows an error toast.
                if(item != null) {
                    // A stream URL equal to lastFailedStatusUrl skips the network request and
                    // shows the basic info through loadTrackInfo.
                    if(item.type.isStream()) {
                        // Use SHOUTcast download system to get metadata
                        if(this.isNewMetadataUrl(item.uri)) {
                            // Kept while the task runs, so a rotation saves it and the fetch
                            // counts as in progress.
                            this.pendingItem = item;
                            // The listener receives the item, so the result can be shown for the
                            // right track.
                            ShoutcastInfoTask.ResultCallback listener = new Audio597930ShoutcastListener(this, item);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            this.metadataTask = shoutcastTask;
                            // The task receives the stream URL as its only argument.
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            // Same URL as lastFailedStatusUrl: no network request is made, only the
                            // basic info is shown.
                            Audio597930.this.loadTrackInfo(item, ShoutcastInfo.none());
                        }
                    } else {
                        // Get media metadata
                        this.pendingItem = item;
                        // One callback serves both the asset path and the remote path. It clears
                        // the fetch state and posts the dialog switch to the UI thread.
                        TrackInfoCallback metadataListener =
                                new TrackInfoCallback() {
                                    @Override
                                    public void onTrackInfo(final TrackInfo metadata) {
                                        // Cleared on the calling thread before posting, so a
                                        // rotation in between does not save a finished fetch as
                                        // pending.
                                        metadataTask = null;
                                        pendingItem = null;

                                        // Switches dialogs on the thread that owns handler.
                                        if(handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);

                                                    if(metadata != null) {
                                                        String eol = System.getProperty("line.separator");
                                                        // As with streams, a found title goes after two line
                                                        // separators, following the item's own title.
                                                        if(metadata.title.length() > 0) {
                                                            trackInfoTitle = item.title + eol + eol + metadata.title;
                                                        } else {
                                                            trackInfoTitle = item.title;
                                                        }
                                                        trackInfoArtist = metadata.artist;
                                                        trackInfoAlbum = metadata.album;
                                                        trackInfoYear = metadata.year;
                                                    } else {
                                                        trackInfoTitle = item.title;
                                                        trackInfoArtist = "";
                                                        trackInfoAlbum = "";
                                                        trackInfoYear = "";
                                                    }
                                                    // File metadata has no stream status, so that
                                                    // section is hidden.
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;

                                                    // Show it!
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                        }
                                    }
                                };
                        // Assets are read through a file descriptor from AssetManager. Other URIs
                        // are read remotely.
                        if(item.isAsset()) {
                            // Get metadata from a local file
                            FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                            this.metadataTask = fileTask;

                            try {
                                // Get the audio track metadata
                                String path = item.uri;
                                // A non-empty playlist folder is prefixed to the asset path. For
                                // example, folder "music" and uri "a.mp3" give "music/a.mp3".
                                String folder = this.playlist.folder;
                                // Both null and the empty string mean the asset sits at the root.
                                if(folder != null && !"".equals(folder)){
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, which the catch below handles.
                                AssetFileDescriptor fdAudio = getAssets().openFd(path);
                                fileTask.execute(new AssetFileDescriptor[]{fdAudio});
                            } catch(IOException e) {
                                // Cleanup and go to main thread to report error
                                e.printStackTrace();
                                // On failure the fetch state is cleared, and the progress dialog
                                // is swapped for an error toast on the UI thread.
                                this.metadataTask = null;
                                this.pendingItem = null;

                                if(this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio597930.this, R.string.error_could_not_get_metadata, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Get metadata from a remote file
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                            // Remote files are read by URL.
                            this.metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // A null pendingItem, for example after the fetch state was cleared, removes
                    // the progress dialog and shows an error.
                    if(this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio597930.this, R.string.error_could_not_get_metadata, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * When the player connects, this stores the service, refreshes the UI, reconciles the two
     * playlists and then carries out any auto-play or pending load. The shared playlist object is
     * set up here.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef.get() may yield null. The checks below, and updatePlayerUi,
            // allow for that.
            audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A player paused on this list makes the time view blink at once, matching the Paused
            // broadcast.
            if(audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if(playlist != null && audioService != null) {
                // Compare the player's playlist with this playlist
                Playlist lastQueued = audioService.getPlaylist();
                // A player with no playlist, or an empty one, adopts this screen's list so the
                // play button works without a track tap.
                if(lastQueued == null || lastQueued.size() == 0) {
                    // Setup default playlist
                    audioService.setPlaylist(playlist);
                    // Start position 0 with keep-position off, as in playTrack.
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                } else {
                    // Keep our playlist in sync with the player's one
                    if(playlist.isSamePlaylist(lastQueued)) {
                        // For the same playlist, the player's instance replaces the local one, so
                        // the current index and shuffle order are shared and the adapter shows the
                        // player's state.
                        playlist = lastQueued;
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        // The adapter is updated directly, without refreshAdapter, so the scroll
                        // position is not reset.
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(audioAdapter != null){
                            audioAdapter.setPlaylist(lastQueued);
                        }
                    }
                }

                // Play track if autoplay was requested, only from a stopped player or one paused
                // on another list, as in refreshAdapter
                if(autoPlayTrackIndex >= 0) {
                    // The conditions match refreshAdapter: play only a stopped player or one
                    // paused on another list.
                    if(audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Both flags are cleared, so neither an auto-play nor a pending load runs a
                    // second time.
                    autoPlayTrackIndex = -1;
                    pendingPlaylistLoad = false;
                } else if(pendingPlaylistLoad) {
                    // Without an auto-play, a pending load starts the first track.
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }
            // Runs even without a playlist, so the shuffle and repeat icons match the stored
            // modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, selects the shared cache file, loads this screen's cache data and then starts
     * CacheStateTask to reconcile it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The same binder type and serviceRef field are used as for the player.
            audioCacheService = (AudioCacheService)((AudioBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // The current cache is set before loadCache, so the task below sees the loaded
            // records.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadCache("Audio597930_cache.dat");
            // A new task is created on every connection, and onStop cancels the previous one.
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio597930.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Also drops the cache listener reference.
            cacheListener = null;
        }
    };

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Most actions go to the
     * player as intents, and the resulting broadcasts update the UI.
     */
    @Override
    public void onClick(View clickView) {
        if(clickView == null){
            return;
        }

        int viewId = clickView.getId();

        // Play hands over the local playlist and plays its current index, or 0 without a playlist.
        // Unlike playTrack, it does not clear keep-position.
        if(viewId == R.id.play) {
            if(this.audioService != null){
                // Setup audio service
                this.audioService.setPlaylist(this.playlist);
                // Start position 0 is set before the intent is sent, so the service reads it when
                // it handles the play action.
                this.audioService.startPosition = 0;

                // Start playing
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // A current index of -1 is passed through as given.
                playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);

                Audio597930.getEventPrefix();
                this.getActivityTitleForAnalytics();
            }
        } else if(viewId == R.id.pause) {
            if(this.audioService != null){
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(pauseIntent);
            }
        } else if(viewId == R.id.stop) {
            if(this.audioService != null){
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
        } else if(viewId == R.id.prev) {
            // While the player is on this list, previous goes to the service. Otherwise only the
            // local selection moves and the list is redrawn.
            if(this.isPlayingPlaylist()) {
                Intent prevIntent =
                    new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(prevIntent);
            } else if(this.playlist != null){
                // Select the previous track in the UI
                this.playlist.previous();

                // Update the UI
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(viewId == R.id.next) {
            // Same split as previous: the service advances its own list, or the local list
            // advances as a manual step.
            if(this.isPlayingPlaylist()) {
                Intent nextIntent =
                    new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(nextIntent);
            } else if(this.playlist != null){
                // Manually select next track
                this.playlist.next(Playlist.AdvanceTrigger.MANUAL);

                // Update the UI
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(viewId == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // A two-state toggle. SEQUENTIAL turns shuffle on, and any other mode turns it
                // off, with a toast each way.
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if(viewId == R.id.indicator_repeat) {
            // Toggle repeat mode
            Playlist.RepeatMode curMode = this.getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch(curMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shows expansion progress by expanding the refresh item's action view. Without the item, the
     * request is stored in refreshPending for onCreateOptionsMenu.
     */
    void showRefreshItem() {
        if(this.refreshItem != null){
            MenuItemCompat.expandActionView(this.refreshItem);
            // Cleared because the request has been carried out.
            this.refreshPending = false;
        } else{
            this.refreshPending = true;
        }
    }

    /**
     * Collapses the progress view if the item exists, and in any case drops a stored request.
     */
    private void hideRefreshItem() {
        if(this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        // Cleared even without an item, so a later menu build does not show stale progress.
        this.refreshPending = false;
    }

    /**
     * Rebuilds the seek bar, times, title and play/pause state from the player. When the player is
     * absent or on another list, it shows the idle state and returns early.
     */
    private void updatePlayerUi() {
        // Restore any info about the currently-playing track
        this.seekBar = this.findViewById(R.id.seekbar);
        // The seek bar is looked up again on each call because onStop clears the field.
        if(this.seekBar != null){
            // If the service is inactive, disable the seekbar
            if(this.audioService == null || !this.isPlayingPlaylist()){
                // Idle state: seek bar disabled at 0, play button shown, times "0:00", "no track"
                // title, blinking stopped, list redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // From here on the player is connected and holds this list.
            this.seekBar.setEnabled(true);

            // Update seekbar position based on audio service's playback
            // position
            if(this.audioService.isPrepared()) {
                // The seek bar is scaled to the track duration, so its progress values match the
                // player's positions.
                int totalTime = this.audioService.getDuration();
                this.seekBar.setMax(totalTime);

                // The title is replaced from the player only when the view was reset, no status
                // exists or the status is still "no track". An error text or other status already
                // shown is kept.
                if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int curTime = this.audioService.getCurrentPosition();
                // -1 from the player means the position is unknown, which is shown as 0.
                if(curTime != -1){
                    this.seekBar.setProgress(curTime);
                    this.setCurrentTime(TimeFormatter.format(curTime));
                } else{
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                // The duration is read again for the label, and -1 shows "0:00".
                totalTime = this.audioService.getDuration();
                if(totalTime != -1){
                    this.setTotalTime(TimeFormatter.format(totalTime));
                } else{
                    this.setTotalTime("0:00");
                }

                // Starts the one-second progress loop only while playing.
                if(this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else{
                this.seekBar.setProgress(0);
            }

            // Enable seek events
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the player holds this list. The time
                    // label follows the drag in either case.
                    if(fromUser && audioService != null) {
                        if(isPlayingPlaylist())
                            audioService.seekTo(progress);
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

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Starts blinking the current-time view through blinkHelper.
     */
    private void startBlink(){
        if(this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Redraws both indicators from the stored modes rather than from the player.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Hands a new playlist to the player while trying to keep the player's current track selected.
     * It returns early, without changing the player, if the player holds an unrelated list. It
     * also copies the player's state into the new list.
     */
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = this.audioService.getPlaylist();
            // When the player has no playlist, the new list is set without any index mapping.
            if(playerPlaylist != null) {
                Playlist.syncState();
                // When the player's list matches the screen's list object, the new list is set
                // without remapping its index.
                if(!playerPlaylist.matches(this.playlist)) {
                    // A player busy with another playlist is left untouched.
                    if(!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the player's current track in the new playlist
                    int index = playerPlaylist.getCurrentIndex();
                    // The player's index is kept only if it still points at the player's current
                    // item. Otherwise the item is looked up in the new list, first as an item and
                    // then by URI. For example, a current track that moved from index 3 to 5 is
                    // found at 5.
                    if(index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                // The URI lookup is the fallback when item equality fails.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // If the track is not found, the new list keeps its own index.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state, such as paused or playing, so the UI reads it from
                // the playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Start position 0 is set after the playlist, as the other hand-offs do.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Asks the manager to load Audio597930_playlist.json, accepting a file no older than maxAge.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent playlistLoader = new Intent("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.action.LOAD", null, this, Audio597930_PlaylistManager.class);
        playlistLoader.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", "Audio597930_playlist.json");
        // The age limit is passed in milliseconds, for example 86400000 for one day.
        playlistLoader.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(playlistLoader);
    }

    /**
     * Saves the current playlist to Audio597930_playlist.json through the manager in the
     * background.
     */
    private void savePlaylistFile() {
        // Save playlist state in a background service
        Intent saveIntent = new Intent("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.action.SAVE", null, this, Audio597930_PlaylistManager.class);
        saveIntent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", "Audio597930_playlist.json");
        // The playlist is handed over through the static field before the SAVE intent is sent, so
        // the service saves this object.
        Audio597930_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Shows either play or pause, never both, and looks the buttons up again if their fields are
     * still empty.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // A pause request is downgraded to play when the player is on another list, so this screen
        // does not show pause for foreign playback.
        showPause = showPause && this.isPlayingPlaylist();

        // Alternate play and pause buttons based on their relevancy
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored while the player is
     * not on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs before the action is examined, so foreign playback never changes the
            // title, time or buttons here.
            if(!isPlayingPlaylist())
                return;

            if("com.Norderia.Fals.Full.Album.broadcast.STATE_CHANGED".equals(action)) {
                // Track changed state
                String curState = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.STATE");
                intent.getIntExtra("com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Enum.valueOf throws for a
                // null or unknown name.
                switch(AudioService.PlaybackState.valueOf(curState)) {
                    case Preparing:
                        if(audioService != null){
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows pause and resets blinking and the position, so
                        // the controls respond before audio starts.
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been released, so it is looked up again before it
                        // is reset.
                        if(seekBar == null){
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // After stopping, a real title is blanked, while the "no track" text is
                        // left in place.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing reloads the full UI, which also restarts the one-second progress
                        // loop.
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and starts the blinking time view.
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Redraw current track if relevant
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws the list so the current-row highlight follows the state change.
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.Norderia.Fals.Full.Album.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null){
                    // Positions from the service are in the same units as the seek bar maximum set
                    // from the duration.
                    int seekPos = intent.getIntExtra("com.Norderia.Fals.Full.Album.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if("com.Norderia.Fals.Full.Album.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show track title
                String trackText = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes "no track". A stopped player blanks any real
                // title.
                if(trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Keeps "no track" when it is already shown, and blanks everything else while
                    // stopped.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackText = "";
                }
                setTrackTitle(trackText);
            } else if("com.Norderia.Fals.Full.Album.broadcast.ERROR".equals(action)) {
                // Error text replaces the title. A missing message changes nothing.
                String errorText = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.ERROR_MESSAGE");
                if(errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Moves the seek bar and time label to the player's position, then reschedules itself one
     * second later while the player is still playing. The chain ends when playback stops or the
     * seek bar reference is cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null){
                if(seekBar != null) {
                    int curTime = audioService.getCurrentPosition();
                    // -1 means the position is unknown, and the label then shows "0:00".
                    if(curTime != -1){
                        seekBar.setProgress(curTime);

                        setCurrentTime(TimeFormatter.format(curTime));
                    } else{
                        seekBar.setProgress(curTime);

                        setCurrentTime("0:00");
                    }

                    // Rescheduled from the seek bar, so the loop runs on the UI thread.
                    if(audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies manager results. A loaded or expanded playlist replaces the local one, keeps the
     * stored modes, is synced to the player and shown. A missing file triggers expansion.
     * Expansion errors hide the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the player should follow the loaded playlist
                boolean playerUsesPlaylist = true;
                // Decided against the old list before it is replaced. No player means false, a
                // player without a list means true, and a player on a different list means false.
                if(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playerUsesPlaylist = false;
                }

                // Restore repeat and shuffle states before loading from existing playlist
                Playlist.RepeatMode curRepeat = getRepeatMode();
                // The modes are read from preferences before the swap, because getRepeatMode and
                // getShuffleMode would fall back to the new list's values only when preferences
                // are unavailable.
                Playlist.ShuffleMode curShuffle = getShuffleMode();

                // Load playlist from file and set ourselves as the owner
                Playlist existingPlaylist = Audio597930_PlaylistManager.getCurrentPlaylist();
                if(existingPlaylist != null){
                    // The loaded list is put in place with the user's stored modes, overriding
                    // whatever the file held.
                    playlist = existingPlaylist;
                    playlist.repeatMode = curRepeat;
                    playlist.shuffleMode = curShuffle;
                    // Hands the list to the player, keeping its current track when the player was
                    // on an earlier copy of this list.
                    syncPlayerPlaylist(playlist);

                    // Force client UI list to update from loaded playlist
                    refreshAdapter();
                    updateModeIndicators();

                    // Writes the list back right after loading, with the reapplied modes.
                    savePlaylistFile();

                    // Set player playlist if it's playing ours
                    if(playerUsesPlaylist){
                        // Sets the list again for a player on this list or with no list, and
                        // resets the start position.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update UI
                    updatePlayerUi();

                    // Restores the paused blink, as onServiceConnected does.
                    if(audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if("com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the player should follow the expanded playlist
                boolean playerUsesPlaylist = true;
                // Same player check as for LOADED, made before replacing the list.
                if(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playerUsesPlaylist = false;
                }

                // Restore repeat and shuffle states before loading from existing playlist
                Playlist.RepeatMode curRepeat = getRepeatMode();
                Playlist.ShuffleMode curShuffle = getShuffleMode();

                // Load playlist from expander and set ourselves as the owner
                Playlist existingPlaylist = Audio597930_PlaylistManager.getCurrentPlaylist();
                if(existingPlaylist != null){
                    // Same replacement as for LOADED, but without saving, because expandPlaylist
                    // asked the manager to save after expanding.
                    playlist = existingPlaylist;
                    playlist.repeatMode = curRepeat;
                    playlist.shuffleMode = curShuffle;
                    syncPlayerPlaylist(playlist);

                    // Refresh track list to show latest tracks
                    refreshAdapter();
                    updateModeIndicators();

                    if(playerUsesPlaylist){
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even if the manager had no playlist, so the progress indicator does not
                // stay up.
                hideRefreshItem();
            } else if(!"com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Norderia.Fals.Full.Album.Audio597930.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED falls through without action. Errors are handled only when a
                // STATUS extra is present.
                String playlistStatus = intent.getStringExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.STATUS");
                if(playlistStatus != null) {
                    // The extra must name a PlaylistStatus constant. Only ERROR_EXPANDING changes
                    // the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(!"com.Norderia.Fals.Full.Album.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Norderia.Fals.Full.Album.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Devices that report no phone type cannot take a ringtone. A missing TelephonyManager counts
     * as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Any phone type other than PHONE_TYPE_NONE counts as capable.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks storage, playlist, index, track type and phone support in that order, showing a
     * specific toast for the first failure. It then asks SetRingtoneService to apply the track as
     * the given RingtoneManager type.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        // Make sure external storage is available for setting a custom file
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get selected audio item
            if(this.playlist != null) {
                // Invalid indices, such as -1 left by a cleared pending request, produce the
                // "could not get item" toast.
                AudioItem selectedItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if(selectedItem != null) {
                    if(!selectedItem.type.isStream()) {
                        // Notification and alarm sounds need no telephony. Only the ringtone type
                        // is refused on devices without a phone.
                        if(this.isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Request that the ringtone service set the sound
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item and playlist folder go to the service, so it can locate
                            // asset files under the folder.
                            intent.putExtra("com.Norderia.Fals.Full.Album.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.Norderia.Fals.Full.Album.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.Norderia.Fals.Full.Album.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // A live stream has no file to copy, so it cannot become a sound.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else{
            // The storage check comes first, so even an invalid index reports missing storage when
            // storage is unmounted.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name for a RingtoneManager type used in the toasts.
     */
    private String getSoundTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                // Callers in this class pass only the three types above.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (artist, album, year) uri", dropping empty parts. For example, title
     * "Song", artist "Band" and year "1999" with a shareable URL give "Song (Band, 1999) <uri>".
     * The result is wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        // An item without a title falls back to its URI. An item with neither yields an empty part
        // inside the listening_to text.
        String shareText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                // Add the track details
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists, so no empty "()"
                // is produced.
                if(hasArtist || hasAlbum || hasYear) {
                    // Start with title
                    title += " (";
                    if(hasArtist){
                        // Start with artist
                        title += artist;
                        if(hasAlbum) {
                            title += ", " + album;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasAlbum) {
                        // Start with album
                        title += album;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasYear) {
                        // Finish with year only
                        title += year;
                    }

                    title += ")";
                }

                // Whether to share the URI is decided by the item itself.
                if(item.shouldShareUri()) {
                    // Show track and its address
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                shareText = title;
            } else {
                // Show track filename
                String trackFilename = item.uri;
                // Only a non-empty URI is used.
                if(trackFilename != null && trackFilename.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        // Every path, including a null item, goes through the listening_to format.
        shareText = this.getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Each label setter looks its view up once and caches it. A missing view makes the call do
     * nothing.
     */
    private void setTotalTime(String timeStr){
        if(this.totalTimeView == null){
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if(this.totalTimeView != null){
            this.totalTimeView.setText(timeStr);
        }
    }

    /**
     * Also used by the progress loop and seek callbacks.
     */
    private void setCurrentTime(String timeStr){
        if(this.currentTimeView == null){
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null){
            this.currentTimeView.setText(timeStr);
        }
    }

    /**
     * Stores the text even when the view is missing, because statusText is saved in the bundle and
     * compared against "no track" elsewhere.
     */
    private void setTrackTitle(String title){
        // Assigned first, so later checks see the new status even if no view exists.
        this.statusText = title;

        if(this.trackTitleView == null){
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null){
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Empty or null text is ignored. Otherwise the one shared toast gets the new text and is
     * shown.
     */
    private void showToast(String text){
        if(text == null || text.length() == 0){
            return;
        }

        // Created with empty text and reused afterwards.
        if(this.toast == null){
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(this.toast != null){
            this.toast.setText(text);
            this.toast.show();
        }
    }

    /**
     * Applies a repeat mode to the player and the local list, updates the icon, stores the mode in
     * preferences and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg){
        // The player is updated first so playback follows the new mode at once.
        if(this.audioService != null){
            this.audioService.setRepeatMode(repeatMode);
        }
        if(this.playlist != null){
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        // Save current state
        SharedPreferences currentState = this.getStatePreferences();
        if(currentState != null){
            SharedPreferences.Editor stateEdit = currentState.edit();
            if(stateEdit != null){
                // Stored by constant name, which getRepeatMode reads back with valueOf.
                stateEdit.putString("REPEAT_MODE", repeatMode.name());
                stateEdit.commit();
            }
        }

        if(msg != null && msg.length() > 0){
            showToast(msg);
        }
    }

    /**
     * The repeat icon reflects the mode. OFF uses the plain icon in the secondary color, ONE_TRACK
     * uses the single-repeat icon in the accent color, and ALL_TRACKS uses the plain icon in the
     * accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode){
        ImageView repeatImage = this.findViewById(R.id.indicator_repeat);
        if(repeatImage == null){
            return;
        }

        // Any other mode is drawn like OFF.
        switch(mode){
            case OFF: {
                repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            // The single-repeat icon tells ONE_TRACK apart from ALL_TRACKS, since both use the
            // accent color.
            case ONE_TRACK: {
                repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ALL_TRACKS: {
                repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default:{
                repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the shuffle mode on the local list and the player's list, reshuffling where needed,
     * then updates the icon, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg){
        // Turning shuffle on reshuffles the local list. Turning it off only changes the mode
        // field.
        if(this.playlist != null){
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // Check if we're playing our playlist
        Playlist trackPlaylist = null;
        // The player's list is changed even when it is not this screen's list.
        if(this.audioService != null) {
            trackPlaylist = this.audioService.getPlaylist();
        }
        if(trackPlaylist != null){
            trackPlaylist.shuffleMode = shuffleMode;

            // The player's list is reshuffled unless sharesOrderWith says it shares its order with
            // the local list, which was already shuffled above. Without a local list, it is always
            // reshuffled.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !trackPlaylist.sharesOrderWith(this.playlist) : true) ) {
                // Drop current shuffle path
                trackPlaylist.shuffle();
            }
        }

        // The icon is updated after both lists have changed.
        this.updateShuffleIndicator(shuffleMode);

        // Save current state
        SharedPreferences currentState = this.getStatePreferences();
        if(currentState != null){
            SharedPreferences.Editor stateEdit = currentState.edit();
            if(stateEdit != null){
                // Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
                stateEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                stateEdit.commit();
            }
        }

        if(msg != null && msg.length() > 0){
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL, and any other value, resets the shuffle icon in the secondary color. SHUFFLE
     * only changes the tint to the accent color and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode){
        ImageButton shuffleImage = this.findViewById(R.id.indicator_shuffle);
        if(shuffleImage == null){
            return;
        }

        switch(mode){
            case SEQUENTIAL: {
                shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            // No drawable is set here, so the icon set by the layout or an earlier reset stays.
            case SHUFFLE: {
                shuffleImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default:{
                shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    // Toggles the current time view while blinking
    private Runnable blinkRunnable = new Runnable() {
        // Does nothing once the view reference is gone.
        @Override
        public void run() {
            if( currentTimeView != null )
            {
                if( blinkVisible )
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipped after applying, so consecutive ticks alternate between shown and hidden.
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * TextBlinker is given the toggle runnable, and startBlink and resetBlink control it.
     */
    private TextBlinker blinkHelper = new TextBlinker(blinkRunnable);

    /**
     * Stops blinking and leaves the time visible, so a pause blink never leaves the time hidden.
     * If the time view has not been found yet, nothing is stopped.
     */
    void resetBlink() {
        // Both must exist. The view is found lazily by setCurrentTime.
        if( this.blinkHelper != null && currentTimeView != null) {
            this.blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Continues a ringtone request after the system settings screen opened with request code 50.
     * If access was granted and a request is pending, the storage-permission step runs next.
     * Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only code 50 is handled here. All results, this one included, are still passed to the
        // superclass below.
        if( requestCode == 50 )
        {
            if( this.canWriteSettings() )
            {
                // Both fields must still be set. A request cleared by a dialog cancel does not
                // resume.
                if(this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestWriteAndSetRingtone(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else
            {
                // Without settings access the pending request is abandoned.
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        // The superclass receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
