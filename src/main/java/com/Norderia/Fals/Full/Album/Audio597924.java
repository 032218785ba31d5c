/*
 * An activity that shows one fixed playlist of audio tracks, lets the user play them through a
 * bound playback service and keeps each row's download and cache state current through a bound
 * cache service. In onCreate the list is built straight from resource arrays, or, when
 * Playlist.isExpandable says so, it is requested from a separate playlist manager service whose
 * results come back as local broadcasts. onStart binds both services and registers three local
 * receivers, and onStop undoes all of that, so playback state, seek position, titles and errors
 * reach the screen only between those two calls. The playlist field is the shared state:
 * receivers, the service connection and syncServicePlaylist replace it, and the adapter, autoplay
 * and the share text read it. Row context menus add ringtone, notification and alarm actions
 * behind a write-settings then storage permission chain, plus sharing, track info dialogs and
 * cache download actions.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Serves as its own click listener for the transport buttons and as the track click and context
 * menu listener that the PlaylistAdapter calls back. That is why the adapter is built with this
 * passed three times in refreshPlaylistAdapter.
 */
public class Audio597924 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the static ParentHelper, which every instance of this screen
        // shares.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes string array resource instead
        // of building them in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio597924_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {return "Audio";}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {return false;}

    @Override
    protected boolean isToolbarEnabled() {return true;}

    private static boolean initialized = true;
    /**
     * Static, so one helper is shared by every instance and survives when the activity is
     * recreated.
     */
    private static AndromoActivity.ParentHelper themeChecker = new AndromoActivity.ParentHelper();

    /**
     * Written only by onToolbarSwatchReady, and only when the swatch it receives is not -1.
     */
    private int toolbarSwatchColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here because onStart, which always follows onCreate, registers every receiver
        // through this manager and onStop unregisters them through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio597924_activity_title);

        // The stub is swapped for the music_controls layout. With NO_ID the inflated root keeps
        // the id its own layout gives it instead of taking the stub's id. If inflation yields
        // nothing, the stub is hidden so it takes no space.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // These button fields are also looked up lazily in updatePlayPauseButtons, so each one is
        // only fetched here while it is still null.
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
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler is used below with no null check, so audio_main has to contain a view with
        // this id.
        playlistView = findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // fallbackTitleId is resolved once. Share text uses it as the fallback name when no track
        // title is available.
        if (fallbackTitleId == -1) {
            fallbackTitleId = AppLabel.getTitleId(this);
        }

        // Becomes true when a track info lookup was running at save time. It then joins
        // showingTrackInfo in choosing the playlist max age below.
        boolean restoredShowingTrackInfo = false;

        // Each key read here has to match the key written in onSaveInstanceState. A renamed key on
        // one side alone silently restores a default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStatusUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) restoredShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back on screen right away, before the service has
            // connected and sent anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for. A value of 0 or more is consumed by
            // refreshPlaylistAdapter or onServiceConnected, whichever first finds the service
            // bound.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

    // When the manager is already loading or expanding, as after a rotation, no second request is
    // sent. Its broadcast will arrive at the receiver registered in onStart. On a fresh start the
    // expandable flag still has to be worked out here, because no saved state supplies it.
    if (Audio597924_PlaylistManager.isLoadingOrExpanding(this)) {
        if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio597924_track_types,
                    R.array.Audio597924_track_files);
            needRefresh = playlistExpandable;
        }
        if (Audio597924_PlaylistManager.isExpanding(this)) {
            Audio597924.this.startRefreshAnimation();
        }
    }
    else {
        // Expandable lists are loaded from the saved JSON file by the manager. Non-expandable
        // lists are built at once from the four parallel resource arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio597924_track_types,
                R.array.Audio597924_track_files);
        if (playlistExpandable) {
            needRefresh = true;

            // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when no track info
            // dialog is shown or being restored. Otherwise it is 0.
            long maxAge = 0;
            if (!showingTrackInfo && !restoredShowingTrackInfo) {
                maxAge = 24 * 60 * 60 * 1000;
            }
            loadPlaylist(maxAge);
        }
        else {
            // The built list carries the asset folder path, the shuffle and repeat modes saved in
            // preferences, and this class name as owner. refreshPlaylistAdapter then shows it
            // right away, because no broadcast will follow.
            Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
            pe.path = "Audio597924/playlist_1038078_245788_597924";
            Playlist.PlaylistExpander builder = pe.addTracks(this, R.array.Audio597924_track_files,
                    R.array.Audio597924_track_titles,
                    R.array.Audio597924_track_descriptions, R.array.Audio597924_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();
            refreshPlaylistAdapter();
        }
    }

        // While this screen is in front, the hardware volume keys change the music stream, not the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBannerAd(this, adLayout);

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The display rotation is stored here. In the code shown this field is only written.
        if(display != null) lastRotation = display.getRotation();

        // -1 is the sentinel for using the theme's toolbar text color instead of a given color.
        applyThemeColors(-1);
    }

    /**
     * Tints the playback controls. Main controls get toolbarColor, and the shuffle and repeat
     * indicators get indicatorColor, which shows them as inactive until updateShuffleIndicator and
     * updateRepeatIndicator retint them by mode. Because -1 is the sentinel, an opaque white
     * override (0xFFFFFFFF is -1 as an int) is treated as no override.
     */
    private void applyThemeColors(int overrideToolbarColor) {
        if(overrideToolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // When the toolbar_theme attribute resolves to 0, toolbarColor keeps its previous
            // value, which is the field's initial value on the first call.
            if(toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, toolbarTheme));
            }
        }
        else toolbarColor = overrideToolbarColor;

        // indicatorColor starts equal to toolbarColor. It is replaced by the theme's secondary
        // text color only when a toolbar theme exists.
        indicatorColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapContext(this, toolbarTheme),
                    toolbarColor);
        }

        ImageView play = findViewById(R.id.play);
        if(play != null) play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = findViewById(R.id.pause);
        if(pause != null) pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView title = findViewById(R.id.track_title);
        if(title != null) title.setTextColor(toolbarColor);

        TextView time = findViewById(R.id.time_current);
        if(time != null) time.setTextColor(toolbarColor);

        ImageView prev = findViewById(R.id.prev);
        if(prev != null) prev.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView next = findViewById(R.id.next);
        if(next != null) next.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat get the secondary color here, the same color their indicator methods
        // use for the off state.
        if(shuffle != null) shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if(repeat != null) repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = findViewById(R.id.time_total);
        if(timeTotal != null) timeTotal.setTextColor(toolbarColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        // -1 means no swatch was found, so the controls background stays as the layout set it.
        if(swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // bodyColor is passed as the override. A bodyColor of -1 falls back to the theme color, as
        // in onCreate.
        applyThemeColors(bodyColor);
    }

    /**
     * Left empty, so the superclass version of this hook is not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is
        // appended.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        final Context context = this;

        // get podcast preferences
        playerType = PodcastPreferences.getPlayerType(context);

        // serviceBinding blocks a second pair of binds between bindService and onServiceConnected.
        // Both flags are cleared in onStop, so each start binds exactly once.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.Norderia.Fals.Full.Album.audio.action.START",
                    null, context, AudioService.class);
            // Player type 0 is sent with the bind intent. The same value is sent with play intents
            // in onClick and for download and play.
            intent.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when their field is null. onStop sets each field back to null
        // after unregistering it, so each start registers a fresh one and none is registered
        // twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Norderia.Fals.Full.Album.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Norderia.Fals.Full.Album.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receives every result of the LOAD, SAVE and EXPAND requests that loadPlaylist,
        // savePlaylist and expandPlaylist send.
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before any service has connected. With audioService still null it shows the idle
        // state (no track, 0:00, seek bar disabled) until onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists depend on the manager. A status of EXPANDED leads to another
        // expand. A status of SAVED reloads the file with the one-day (86,400,000 ms) max age. Any
        // other status does nothing here.
        if(playlistExpandable) {
            AdManager.reloadAds();
            PlaylistStatus status = Audio597924_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and the player state each time the screen leaves the
        // foreground, so refreshPlaylistAdapter can scroll back to that row later.
        savePlaylistState();
        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it to true.
        retainingInstance = false;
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
        // The save is skipped while the manager is already saving or expanding this list, so a
        // second request is not queued on top of one in progress.
        if(playlistExpandable && !Audio597924_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption stops the per-item loop, which checks isCancelled on every
        // pass, and onPostExecute then skips the redraw.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or pending binding is undone here. After it, serviceBound and serviceBinding
        // are both false, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, so the next setTrackTitle and refreshPlaybackUi look them
        // up again. With seekBar null, a progressUpdater run that is already posted does nothing
        // and does not post itself again, which ends the one-second chain.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears startProgressWhenReady, so a spinner is
        // never left pending across a stop.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // An unfinished metadata lookup is cancelled so its callback does not come back to a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Only the reference is dropped. The unbind already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-null trackInfoItem means a lookup was in progress. onCreate treats its return as a
        // reason to keep max age 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the info dialog is showing and its view exists.
        // Otherwise the last stored trackInfoScrollY is written out as it is.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs in the background and reconciles each playlist row's cache record with the files on
     * disk and with what the playback service is doing. It returns true when any record changed,
     * so the list is redrawn. The activity field has to be set before execute, as cacheConnection
     * does. With a bound audio service it also marks the PLAYING, STREAMING, PAUSED and STOPPED
     * states. Without one it checks files only.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio597924 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshListView = false;
            Playlist currentPlaylist = activity.playlist;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                // exists is computed as checkExists && ..., so with the cache setting off every
                // cached entry counts as missing. Cached flags are then cleared and DOWNLOADED
                // entries go back to NONE.
                boolean checkExists = CacheSettings.isCacheEnabled();
                boolean shouldDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    // When the service plays a different list, every row is compared against
                    // AudioItem.empty() instead of the service's current item.
                    boolean audioServiceIsPlayingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioServiceItem = audioServiceIsPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String fromUri = item.uri;
                            boolean isActiveItem = item.isSameTrack(audioServiceItem);
                            if(activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // An entry flagged cached whose file is gone, or whose file name
                                // is null or empty, loses the cached flag, and the list is
                                // redrawn.
                                if(cacheItem.cached) {
                                    boolean exists = checkExists && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if(!exists) {
                                        activity.audioCacheService.setItemCached(fromUri, false);
                                        refreshListView = true;
                                    }
                                }
                                else {
                                    // A DOWNLOADED entry that is not yet flagged cached becomes
                                    // cached when its file exists, or is reset to NONE when it
                                    // does not. Both outcomes redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = checkExists && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            // offline copy in case of streaming
                                            activity.audioCacheService.setItemCached(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        refreshListView = true;
                                    }
                                }
                                // state is read from the cacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Auto download starts only for queued items that are remote and
                                // not live streams. Streams cannot be saved as a file.
                                if (shouldDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!audioServiceIsPlayingThisPlaylist || !isActiveItem) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        refreshListView = true;
                                    }
                                }
                            }
                            // The service's active track in this list is labelled from the
                            // service's current state. A state that is neither playing nor paused
                            // hits continue, which skips the redraw flag for that item.
                            if(audioServiceIsPlayingThisPlaylist && isActiveItem) {
                                if(activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                refreshListView = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only file consistency is checked. Cached items
                    // whose file exists, and items not in the DOWNLOADED state, are skipped with
                    // continue and do not cause a redraw.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String fromUri = item.uri;
                            if(activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if(cacheItem.cached) {
                                    boolean exists = checkExists && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if(!exists) {
                                        activity.audioCacheService.setItemCached(fromUri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else {
                                    if(cacheItem.state !=  CacheItem.CacheState.DOWNLOADED) continue;
                                    boolean exists = checkExists && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if(exists) {
                                        // offline copy in case of streaming
                                        activity.audioCacheService.setItemCached(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshListView = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because this raw AsyncTask passes Object, and onPostExecute casts
            // it back to Boolean.
            return new Boolean(refreshListView);
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // Runs on the main thread. The cast expects doInBackground's Boolean.
            Boolean result = (Boolean)resultObject;
            if(!isCancelled() && result) {
                if(activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * A cancelled task does nothing on the UI thread.
         */
        @Override
        protected final void onCancelled() {}
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and to save it as
     * Audio597924_playlist.json when it is done. The result arrives as PLAYLIST_EXPANDED or ERROR
     * in PlaylistManagerReceiver, and either one stops the spinner started at the end of this
     * method.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio597924_PlaylistManager.class);

        // The empty shell carries path, source, modes and owner. It is put in the manager's shared
        // slot before startService, so it is already in place when the EXPAND request is handled.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio597924/playlist_1038078_245788_597924";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio597924_PlaylistManager.setSharedPlaylist(pe.build());

        // The manager gets resource ids instead of strings. These four arrays must have matching
        // lengths and order, as for addTracks in onCreate.
        intent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio597924_track_files);
        intent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio597924_track_titles);
        intent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio597924_track_descriptions);
        intent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio597924_track_types);
        intent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME",
                "Audio597924_playlist.json");
        intent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        Audio597924.this.startRefreshAnimation();
    }

    /**
     * Requests the saved list with the given max age. PLAYLIST_LOADED adopts the result, and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.action.LOAD",
                null, this, Audio597924_PlaylistManager.class);

        intent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME",
                "Audio597924_playlist.json");
        intent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * The live playlist goes into the manager's shared slot before SAVE is sent, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.action.SAVE",
                    null, Audio597924.this, Audio597924_PlaylistManager.class);
        intent.putExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME",
                "Audio597924_playlist.json");
        Audio597924_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once and is given each new playlist after that, so the RecyclerView
     * keeps a single adapter. Autoplay only runs here when the service is already bound. Otherwise
     * onServiceConnected handles it.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) return;

        if(playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio597924));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own preferences file. listIndex, written by
        // savePlaylistState, defaults to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (Audio597924.this.layoutManager != null) {
                Audio597924.this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit track wins over pendingAutoPlay. It starts only when the service is
            // stopped, or paused on another list. It is then cleared even when it did not play.
            // Example: AutoPlayTrack 2 with the service paused on this same list plays nothing and
            // resets the value to -1.
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared whenever the service is present, whichever branch ran.
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {

        // Negative positions are ignored, so an adapter callback with -1 never reaches playTrack.
        if(position < 0) return;

        this.playTrack(position);

        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's current index, then checks through the adapter that a row exists at that
     * position. The playlist goes to the service with position 0 and no kept position, so the
     * track starts from its beginning, and the play action carries the index.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setKeepPosition(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, Audio597924.this, audioService.getClass());
                intent.putExtra("com.Norderia.Fals.Full.Album.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropped so the next setTrackTitle finds the title view again.
                trackTitleView = null;

                // audioService can still be set while serviceBound is false after
                // onServiceDisconnected. Binding with the same play intent makes
                // onServiceConnected run refreshPlaybackUi, which sets up the seek bar.
                if (!serviceBound) {
                    // bind so the seekbar gets initialized
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // enable seekbar
                    refreshPlaybackUi();
                }

            }
        }
    }

    /**
     * Runs when the bind from onStart or playTrack completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, which is dereferenced here. Later steps
            // check audioService for null before using it.
            audioService = (AudioService) ((AudioBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Resumes the blinking time display when the service is paused on this list. This
            // matches the Paused case in AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if(textBlinker != null) {
                    textBlinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, takes this screen's list. A service
                    // already playing this same list keeps its own instance, and the screen adopts
                    // it, so the current index and shuffle order match what is playing. Any other
                    // list is left alone.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                    }
                    else {
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            playlist = currentPlaylist;
                            audioService.startPosition = 0;
                            audioService.setKeepPosition(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }
                    // A track requested through the intent wins over pendingAutoPlay, and like
                    // autoplay in refreshPlaylistAdapter it never interrupts this list. Both are
                    // cleared once used so a later reconnect does not replay them.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // Both indicators are redrawn from the saved preferences, not from the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. The audioService reference stays, so playTrack can bind
            // again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Set before the sync task starts, because CacheSyncTask reads audioCacheService from
            // the activity.
            audioCacheService = (AudioCacheService) ((AudioBinder)binder).serviceRef.get();
            cacheBound = true;
            // The current cache name is set before this screen's cache file is loaded. The sync
            // task then checks every row against the loaded records.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadCache("Audio597924_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio597924.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the binding. The code shown never assigns this field anything
            // else.
            cacheSubscription = null;
        }
    };

    /**
     * Translates the playback service's broadcasts into UI changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another screen's list, so that
            // playback never changes this screen's title, buttons or seek bar.
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.Norderia.Fals.Full.Album.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.STATE");
                intent.getIntExtra("com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Playing:
                        // Playing re-runs refreshPlaybackUi, which sets max and position and
                        // restarts the one-second progressUpdater, then shows pause and stops any
                        // blinking.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTextBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and blinks the elapsed time.
                        updatePlayPauseButtons(false);
                        if(textBlinker != null) {
                            textBlinker.start();
                        }
                        break;

                    case Stopped:
                        // reset progress display
                        if(seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTextBlink();
                        // After a stop the title is blanked, unless it is already the no-track
                        // text, which stays.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Preparing shows the upcoming track's title and a pause button before
                    // playback starts, with progress reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTextBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, because row appearance depends on playback
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.Norderia.Fals.Full.Album.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until refreshPlaybackUi has found the seek bar.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.Norderia.Fals.Full.Album.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.Norderia.Fals.Full.Album.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text while the service is
                // stopped becomes "" unless the title already reads no-track. Example: "Song A"
                // arriving after Stopped, with the title showing "Song B", blanks the title.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if(audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.Norderia.Fals.Full.Album.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.Norderia.Fals.Full.Album.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A broadcast without a message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.Norderia.Fals.Full.Album.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.Norderia.Fals.Full.Album.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.Norderia.Fals.Full.Album.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Handles the manager's results for LOAD, EXPAND and SAVE requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so the comparison is made
                // against the list the screen showed until now.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved preference modes override whatever modes the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio597924_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the service the new list with its position carried over, before the
                    // adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back to the
                    // file.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                    }
                }
                return;
            }
            // No usable saved list was found, so the list is built from the resource arrays
            // instead.
            if ("com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as LOADED, but without savePlaylist, since expandPlaylist already
            // asked the manager to save after expanding.
            if ("com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio597924_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the shared list is null, so the spinner never stays up after an
                // expand result.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach the status switch. PLAYLIST_SAVED needs no action here.
            if (!"com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Norderia.Fals.Full.Album.Audio597924.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Norderia.Fals.Full.Album.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name. Load and save errors are ignored,
                    // and only a failed expand stops the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Moves the service's current track position onto a freshly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service with no list just receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // At both call sites playlist already refers to newPlaylist, so matches compares
                // the service's list with the new one. A list that matches skips the index work. A
                // different list is left untouched on the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played.
                    // Otherwise that item is found in the new list, first with indexOf and then by
                    // URI. Example: index 3 is stale and the playing item now sits at 5, so
                    // indexOf returns 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found stays -1 and fails isValidIndex, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list carries the service's playback state, which savePlaylistState later
                // writes out by name.
                newPlaylist.playerState = audioService.getState();
            }
            // Position 0 is set every time the list is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private SharedPreferences getActivityPrefs() {
        // A named preferences file, separate from the getPreferences file that holds listIndex.
        // Shuffle and repeat modes live here, so every screen that opens this name sees the same
        // modes.
        return getSharedPreferences("com.Norderia.Fals.Full.Album.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local list, redraws the indicator and stores the
     * mode by name. commit writes to disk synchronously, so getRepeatMode reads the new value at
     * once. An empty or null toast message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getActivityPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local list is reshuffled on SHUFFLE. The service's list is shuffled only when
     * sharesOrderWith reports it does not share this list's order, or when there is no local list.
     * Otherwise the same order would be shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPL = null;
        if(audioService != null) {
            svcPL = audioService.getPlaylist();
        }
        if(svcPL != null)
        {
            svcPL.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null ? !svcPL.sharesOrderWith(this.playlist) : true) {
                    svcPL.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getActivityPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored name, with OFF as the default. Example: nothing stored yields "OFF", which
     * is OFF. valueOf throws for a stored name that is not a constant. The fallback chain below
     * runs only when no preferences object came back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getActivityPrefs();
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern with SEQUENTIAL as the default. The local list's mode and then the service's
     * mode are tried only when preferences are missing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPrefs();
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int index;
            // Saves the first completely visible row, which refreshPlaylistAdapter scrolls back to
            // later.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION: no row is completely visible, for example an empty list. It is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // Save the current data to SharedPreferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The current index can be -1 when nothing is selected. The player state
                        // is stored by its enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        // The share item is forced into the toolbar when enabled and removed from the menu
        // otherwise.
        if (shareActionEnabled) {
            MenuItem item = optionsMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else optionsMenu.removeItem(R.id.share);

        boolean actionBarIntegrated = false;
        // The refresh item only exists for expandable lists. A spinner requested before the menu
        // existed, marked by startProgressWhenReady, starts now that the item can be found.
        if (needRefresh) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                Audio597924.this.startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        // Handed to the base class's three-argument overload with actionBarIntegrated false.
        return super.onCreateOptionsMenu(inflater, optionsMenu, actionBarIntegrated);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        final MenuItem shuffleItem = optionsMenu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the shuffle "on" item, so the sub-menu
                // always matches the stored preference.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleSubMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = optionsMenu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts on the off item, so a mode outside the three cases still checks off.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always shows the no-current-track toast.
                String text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                menuItemHandled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio597924.this, audioService.getClass()));
                }
                menuItemHandled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the expand replaces the list, so
                // refreshPlaylistAdapter can return to it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();

                menuItemHandled = true;
                break;
            }

            // The shuffle items leave menuItemHandled false, so the final return takes the
            // superclass's answer.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat changes are accepted only while a playlist exists. Otherwise the item
                // falls through to the superclass.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuItemHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuItemHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuItemHandled = true;
                }
                break;
            }

            case R.id.share:
                String shareText = "";
                // A prepared service wins: its now-playing text, if not the no-track text, plus
                // the URI when the item allows sharing it. Example: "Song" with URI U becomes
                // listening_to("Song") followed by a space and U. Without a prepared service, the
                // list's current item is used.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if(playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }
                // With nothing to share, the app's own title fills the listening_to text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppLabel.getTitle(this, fallbackTitleId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                menuItemHandled = true;
                break;

            default:
                break;
        }

        return menuItemHandled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // False when the service or the list is missing. Otherwise isSamePlaylist decides, which
        // may receive a null service list.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry, group 6, is only offered for a row with an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // The ringtone entry is hidden on devices without phone service.
                if (hasPhoneService()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Cache entries appear only with a bound cache service and a remote, non-stream item.
            // A cached item offers jump to start (18) and remove (19). An uncached item offers
            // download and play (11) and download (12). Cancel (13) is added while the item is
            // queued or downloading.
            if (item != null && cacheBound && item.isRemote() && !item.type.isStream()) {
                CacheItem cacheItem = audioCacheService.getCacheItem(item.uri);
                if (cacheItem.cached) {
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_jump_to_start);
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_remove_from_cache);
                } else {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;

        // The item id is the row position from onCreateTrackContextMenu. -1 marks an entry that is
        // not for a row.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1:
                // Setting a sound needs write-settings permission first, then storage permission.
                // The group number (1 ringtone, 2 notification, 3 alarm) is carried through the
                // whole chain as the request code.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                // Returns true even when the feature is disabled, so the superclass never sees
                // these groups.
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem foundItem = playlist.getItem(position);
                        if (foundItem != null) {
                            String shareText = buildShareText(foundItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppLabel.getTitle(this, fallbackTitleId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Stores the item and opens progress dialog 3. onPrepareDialog for id 3 then starts
            // the lookup for trackInfoItem.
            case 6:
                if (this.playlist != null) {
                    AudioItem foundItem = playlist.getItem(position);
                    if (foundItem != null) {
                        foundItem.type.isStream();
                        trackInfoItem = foundItem;
                        Audio597924.this.showDialog(3);
                    }
                }
                return true;

            case 11:
                if (this.playlist != null) {
                    AudioItem foundItem = playlist.getItem(position);
                    if(foundItem != null && foundItem.isRemote() && !foundItem.type.isStream()) {
                        // Two separate request codes are drawn because PendingIntents that differ
                        // only in extras are treated as the same one, and with flags 0 an older
                        // one would be reused with its old extras.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = foundItem.title;
                        Intent playIntent = new Intent("com.Norderia.Fals.Full.Album.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio597924_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.TITLE", title);
                        }
                        // The play intent carries a pending LOAD intent for this screen's saved
                        // list, so the service can reload the list itself.
                        Intent loadIntent = Audio597924_PlaylistManager.createLoadIntent(this,
                                "Audio597924_playlist.json");
                        playIntent.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service queues the download directly with the play
                            // intent attached. Otherwise the same request goes to the cache
                            // service as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(foundItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.Norderia.Fals.Full.Album.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", foundItem.uri);
                                downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // Download only: no play intent, and AUTOPLAY is false in the intent fallback.
            case 12:
                if (this.playlist != null) {
                    AudioItem foundItem = playlist.getItem(position);
                    if(foundItem != null && foundItem.isRemote() && !foundItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(foundItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.Norderia.Fals.Full.Album.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", foundItem.uri);
                            downloadIntent.putExtra("com.Norderia.Fals.Full.Album.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancel needs a bound cache service. Without one, nothing happens.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem foundItem = playlist.getItem(position);
                    if(foundItem != null) {
                        audioCacheService.cancelDownload(foundItem.uri);
                    }
                }
                return true;

            case 14:
                playTrack(position);

                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;

            case 15:
                playTrack(position);

                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause applies only when the service is playing this list and this row is its
                // current one.
                if (audioService != null && playlist != null) {
                    boolean audioServiceIsPlayingThisPlaylist =
                            this.playlist.isSamePlaylist(audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(position);
                    if(audioServiceIsPlayingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio597924.this, audioService.getClass()));
                    }
                }
                return true;

            case 17:
                // Stop follows the same rule as pause: this list, and this row as the current one.
                if (audioService != null && playlist != null) {
                    boolean audioServiceIsPlayingThisPlaylist =
                            this.playlist.isSamePlaylist(audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(position);
                    if(audioServiceIsPlayingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio597924.this, audioService.getClass()));
                    }
                }
                return true;

            case 18:
                // The current track is rewound with seekTo(0) and its saved cache position is
                // reset. Any other row has only its saved position reset, which needs the cache
                // service. The list is redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    boolean audioServiceIsPlayingThisPlaylist =
                            this.playlist.isSamePlaylist(audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(position);
                    if(audioServiceIsPlayingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setItemPosition(this.playlist.getUri(position), 0);
                        }
                        update = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setItemPosition(this.playlist.getUri(position), 0);
                        update = true;
                    }
                    if(update) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // The cached file is deleted through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (this.playlist != null) {
                    AudioItem foundItem = playlist.getItem(position);
                    if(foundItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCache(foundItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.Norderia.Fals.Full.Album.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Norderia.Fals.Full.Album.extra.FROM_URI", foundItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the pending action first, because the rationale dialog and
     * onRequestPermissionsResult read the fields later. With storage already granted, the action
     * runs now and the fields are cleared.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        final Context context = this;
        pendingRequestCode = requestCode;
        pendingRequestPosition = position;
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads pendingRequestCode when the button is tapped, so the
                                    // request carries the code set when the dialog was opened.
                                    ActivityCompat.requestPermissions(Audio597924.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or dismissing the rationale drops the pending
                                    // action.
                                    pendingRequestCode = -1;
                                    pendingRequestPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingRequestPosition = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Maps the group code to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            switch (requestCode) {
                case 1: {
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRequestPosition = -1;
        }
    }

    private void showPermissionRationale(String messageText,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which. The cancel listener
        // covers back presses and taps outside the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageText);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as when the request is cancelled, fails the length
                // check, so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending action is cleared after every result, including ones passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }

    /**
     * Opens the system write-settings screen for this app. The pending code and position stay set
     * until onActivityResult sees request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestPosition = position;
        String message = getString(R.string.write_settings_permission_request);

        showPermissionRationale(message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.Norderia.Fals.Full.Album"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingRequestPosition = -1;
                }
            }
        );
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install time, so this always returns true
        // there.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the permission is checked again. If it is now granted
        // and an action is still pending, the storage step follows. Otherwise the pending action
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRequestPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The running metadata lookup, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Non-null while a lookup is running. It is saved as GettingTrackInfo and restored in
     * onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * volatile, so a read from any thread sees the latest write. Saved and restored as
     * LastBad7Html.
     */
    volatile String lastFailedStatusUrl;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * True while the info dialog should show. OK and cancel clear it, and it survives recreation
     * through the saved state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * May be called from a lookup callback, so every UI change is posted to the main-thread
     * handler. The task and item are cleared at once, before the posted work runs.
     */
    void showTrackInfo(AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 removeDialog(3);
                                 // Only a non-null result other than the ShoutcastInfo.none()
                                 // instance is shown as stream details. For a song title "X" on
                                 // item "Radio", the title becomes "Radio", two line separators,
                                 // then "X".
                                 if(info != null && info != ShoutcastInfo.none()) {
                                     String newline = System.getProperty("line.separator");
                                     if(info.getSongTitle().length() > 0) {
                                         trackInfoTitle = item.title +
                                                 newline + newline + info.getSongTitle();
                                     }
                                     else {
                                         trackInfoTitle = item.title;
                                     }
                                     // streamStatus 0 shows offline and any other value shows
                                     // online. Listener counts, peaks, maximum and bitrate each
                                     // follow on their own line.
                                     trackInfoShoutcast = getString(
                                             info.streamStatus != 0 ?
                                                     R.string.metadata_status_online :
                                                     R.string.metadata_status_offline)
                                             + newline + getString(
                                             R.string.metadata_current_listeners,
                                             info.currentListeners, info.uniqueListeners)
                                             + newline + getString(
                                             R.string.metadata_peak_listeners,
                                             info.peakListeners)
                                             + newline + getString(
                                             R.string.metadata_max_listeners,
                                             info.maxListeners)
                                             + newline + getString(
                                             R.string.metadata_bitrate,
                                             info.bitrate);
                                 }
                                 else {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 }
                                 // Artist, album and year are blanked, and the item description
                                 // fills its section, so stream info shows only the title, stream
                                 // details and description.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                                 isNewTrackInfo(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * null never counts as new. Any value different from lastFailedStatusUrl does.
     */
    private boolean isNewTrackInfo(String url) {
        return (url != null && !url.equals(lastFailedStatusUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the lookup and removes
                                // dialog 3, so the next showDialog(3) builds a fresh one.
                                if(trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream details, description) shows its
                // heading, divider and text only when its string is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout has measured the newly set
                            // text. Without the post, scrollTo would run against the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
            }
        }
        else if(id == 3) {
            // Captured in a final local for the callbacks below, since they may run after the
            // trackInfoItem field changes.
            final AudioItem requestedItem = trackInfoItem;
            if (requestedItem != null) {
                // Streams are queried for stream metadata. Other items go through
                // TrackInfoCallback, with a file task for assets and a remote task for anything
                // else.
                if (requestedItem.type.isStream())
                {
                    // A stream whose URI equals lastFailedStatusUrl skips the network query and shows
                    // its title alone.
                    if (isNewTrackInfo(requestedItem.uri)) {
                        trackInfoItem = requestedItem;
                        ShoutcastInfoTask.ResultCallback listener = new ShoutcastResultCallback(this, requestedItem);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{requestedItem.uri});
                        return;
                    }
                    showTrackInfo(requestedItem, ShoutcastInfo.none());
                    return;
                }
                trackInfoItem = requestedItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null trackInfoItem here means the lookup was cancelled or
                                // already finished. That case, like a null result, falls back to
                                // showTrackInfo with the title and description only.
                                if (trackInfoItem != null && info != null) {
                                    removeDialog(3);
                                    String newline = System.getProperty("line.separator");
                                    TrackInfoHelper infoHelper = new TrackInfoHelper();
                                    // The helper builds the title from the info and the item
                                    // title, joined with the platform line separator.
                                    infoHelper.setTrackInfo(info, trackInfoItem.title, newline);
                                    trackInfoTitle = infoHelper.getTrackInfoTitle();
                                    trackInfoArtist = infoHelper.getTrackInfoArtist();
                                    trackInfoAlbum = infoHelper.getTrackInfoAlbum();
                                    trackInfoYear = infoHelper.getTrackInfoYear();
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    showDialog(2);
                                } else {
                                    showTrackInfo(requestedItem, ShoutcastInfo.none());
                                }
                            }

                            public void onMetadataError(String from) {
                                // A reported error shows a dialog with the title only. A null
                                // source falls back to showTrackInfo.
                                if (trackInfoItem != null && from != null) {
                                    removeDialog(3);
                                    trackInfoTitle = trackInfoItem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                } else {
                                    showTrackInfo(requestedItem, ShoutcastInfo.none());
                                }
                            }
                };
                if (requestedItem.isAsset())
                {
                    final FileMetadataTask task = new FileMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String fromUri = requestedItem.uri;
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                        // Until the saved list is loaded, as when a rotation restarts the lookup,
                        // the folder this screen gives its playlist is used.
                        String folder = (playlist != null) ? playlist.folder : "Audio597924/playlist_1038078_245788_597924";
                        if (folder != null && !"".equals(folder)) {
                            fromUri = folder + "/" + fromUri;
                        }
                        // openFd needs the full path inside assets. An IOException falls back to a
                        // title-only dialog, posted to the main thread.
                        AssetFileDescriptor assetFd = getAssets().openFd(fromUri);
                        task.execute(assetFd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                             @Override
                                             public final void run() {
                                                 removeDialog(3);
                                                 trackInfoTitle = requestedItem.title;
                                                 trackInfoArtist = "";
                                                 trackInfoAlbum = "";
                                                 trackInfoYear = "";
                                                 trackInfoShoutcast = "";
                                                 trackInfoDescription = "";
                                                 trackInfoScrollY = 0;
                                                 showingTrackInfo = true;
                                                 showDialog(2);
                                             }
                                         }
                            );
                        }
                    }
                    return;
                }
                RemoteMetadataTask metaTask = new RemoteMetadataTask(listener);
                trackInfoTask = metaTask;
                metaTask.execute(new String[]{requestedItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is closed and the lookup state cleared.
            if (handler != null) {
                handler.post(new Runnable() {
                                 @Override
                                 public final void run() {
                                     removeDialog(3);
                                     trackInfoTask = null;
                                     trackInfoItem = null;
                                     showingTrackInfo = false;
                                 }
                             }
                );
            }
        }
    }

    /**
     * View references found lazily and cached. onStop clears seekBar and trackTitleView so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last title set through setTrackTitle. It is saved as StatusText and compared with the
     * no-track text to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Finds the view on first use. Before the view exists, the call does nothing.
     */
    private void setCurrentTime(String timeString) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String titleString) {
        // statusText is updated even when the title view is missing, so saved state and later
        // comparisons still see the latest text.
        statusText = titleString;
        if(trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before the refresh menu item existed, and saved across
     * recreation as StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable lists. It decides whether the options menu keeps its refresh item.
     */
    private boolean needRefresh;

    private Playlist playlist;

    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheApi cacheSubscription;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * -1 until onCreate resolves the app label once. The share text uses it as a fallback.
     */
    int fallbackTitleId = -1;
    /**
     * Each context menu and share feature is on. The code shown never changes these flags.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBinding marks a bind that has been requested.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean pendingAutoPlay;
    private boolean playlistExpandable;

    /**
     * -1 means no ringtone action is waiting for a permission. Code and position are set and
     * cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestPosition = -1;
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private boolean textBlinkVisible = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible. Example: the first tick
     * with the flag false hides it and sets the flag, so the next tick shows it again. Nothing
     * happens until setCurrentTime has found the view.
     */
    private TextBlinker textBlinker = new TextBlinker(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Stops blinking and leaves the time visible. It is skipped when the time view has not been
     * found yet.
     */
    private void resetTextBlink() {
        if(textBlinker != null && currentTimeView != null) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playerIsPlaying) {
        // Pause is shown only when playing and on this screen's list, so another screen's playback
        // leaves play visible. Exactly one of the two buttons is visible after the call.
        boolean showPause = playerIsPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only a phone type of NONE, as
        // on a device without telephony, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startSetRingtone(int position, int type) {
        String message = null;
        // Requires mounted external storage. Then streams are refused, a ringtone is refused
        // without phone service, and every other case goes to SetRingtoneService with the item,
        // the list folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Norderia.Fals.Full.Album.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Norderia.Fals.Full.Album.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Norderia.Fals.Full.Album.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the name of a sound type for messages. Only the three RingtoneManager types are
     * accepted, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * With a title, builds "title (artist, album, year)" from whichever parts are non-empty, then
     * appends the URI when the item allows sharing it. Example: title "T", artist "A", year "Y"
     * and no album give "T (A, Y)". Without a title, the URI alone is used. The result is always
     * wrapped in the listening_to text.
     */
    private String buildShareText(AudioItem item) {
        String youAreListeningTo = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            youAreListeningTo = item.title;
            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbumTitle = item.album != null && item.album.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;
            if (hasArtist || hasAlbumTitle || hasYear) {
                String albumInfo = youAreListeningTo + " (";
                if (hasArtist) {
                    albumInfo += item.artist;
                    if (hasAlbumTitle) {
                        albumInfo += ", " + item.album;
                    }
                    if (hasYear) {
                        albumInfo += ", " + item.year;
                    }
                } else if (hasAlbumTitle) {
                    albumInfo += item.album;
                    if (hasYear) {
                        albumInfo += ", " + item.year;
                    }
                } else if (hasYear) {
                    albumInfo += item.year;
                }
                albumInfo += ")";
                youAreListeningTo = albumInfo;
            }
            if (item.shouldShareUri()) {
                if (youAreListeningTo.length() > 0) {
                    youAreListeningTo += " ";
                }
                youAreListeningTo += item.uri;
            }
        } else {
            if (item != null && item.uri != null) {
                if (item.uri.length() > 0) {
                    youAreListeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, youAreListeningTo);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play sends the list's current index, or 0 when there is no list. A click before
                // the service connects does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio597924.this, audioService.getClass());
                    intent.putExtra("com.Norderia.Fals.Full.Album.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio597924.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio597924.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // On the playing list, previous and next go through the service. Otherwise only
                // the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio597924.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio597924.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the change is confirmed with
                // a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (getRepeatMode()) {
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

    private int toolbarColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * A single Toast is reused, so quick taps replace its text instead of queueing several toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if(button != null) {
            // SHUFFLE keeps the current drawable tinted with the main color. Every other mode
            // resets the drawable and uses the dimmer indicator color.
            switch(shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            // OFF uses the plain repeat icon in the indicator color, ONE_TRACK the repeat-one icon
            // in the main color, and ALL_TRACKS the plain icon in the main color.
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr
                            .colorPrimary));
                    // This second setColorFilter replaces the first, so ALL_TRACKS ends up tinted
                    // with toolbarColor.
                    repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean retainingInstance;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * If the menu is not built yet, only startProgressWhenReady is set, and onCreateOptionsMenu
     * starts the spinner once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and elapsed time, then posts itself again after 1000 ms while the
     * service is playing. The chain ends once playback stops or seekBar is null, as it is after
     * onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void refreshPlaybackUi() {

        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are active only when the service plays this list. Any other state resets
            // everything to the idle display.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when none is shown yet or it reads
                    // no-track, so a status or error line set earlier is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if(duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // The first progress tick is scheduled only while playing. A paused track
                    // keeps the static position set above.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user seek, and only on this list's playback.
                                // The elapsed time still follows the thumb in both cases.
                                if (fromUser && audioService != null) {
                                    if(isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Shows the no-track text and redraws the list so no row still looks active.
                setTrackTitle(getString(R.string.no_track));
                resetTextBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
