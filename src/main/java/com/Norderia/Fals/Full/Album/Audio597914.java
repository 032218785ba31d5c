/*
 * Drives one audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and turns button taps, menu choices and list taps into started-service
 * intents for a bound AudioService. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers, and onStop saves, unbinds and unregisters them again. Service
 * broadcasts come back through AudioServiceReceiver into the seek bar, time labels, title and
 * play/pause buttons, while PlaylistManagerReceiver swaps in playlists that
 * Audio597914_PlaylistManager has loaded or expanded, handed over through that manager's static
 * current playlist. A CacheSyncTask reconciles each track's cache record with files on disk after
 * the cache service connects, and the per-track context menu adds downloads, sound setting behind
 * permission prompts, sharing and a track info dialog filled by metadata tasks.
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
 * Serves as click listener for the control buttons and as both PlaylistAdapter callbacks;
 * refreshPlaylistAdapter passes this activity three times when it builds the adapter, so taps on a
 * row reach onTrackSelected and long presses reach onCreateTrackContextMenu.
 */
public class Audio597914 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    // Context menu groups
    private static final int CONTEXTMENU_RINGTONE = 1;
    /**
     * Each group value is added as the menu group in onCreateTrackContextMenu while the item id
     * carries the track index, so onContextItemSelected switches on the group and reads the track
     * from getItemId. The RINGTONE, NOTIFICATION and ALARM values are also used as permission
     * request codes by setRingtoneWithPermission, and onRequestPermissionsResult routes on them,
     * passing any other code to the superclass.
     */
    private static final int CONTEXTMENU_NOTIFICATION = 2;
    private static final int CONTEXTMENU_ALARM = 3;
    private static final int CONTEXTMENU_SHARE = 4;
    private static final int CONTEXTMENU_METADATA = 6;
    private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_DOWNLOAD = 12;
    private static final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_PLAY = 14;
    private static final int CONTEXTMENU_RESUME = 15;
    private static final int CONTEXTMENU_PAUSE = 16;
    private static final int CONTEXTMENU_STOP = 17;
    private static final int CONTEXTMENU_RESET = 18;
    private static final int CONTEXTMENU_DELETE = 19;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Passed to showDialog and matched in onCreateDialog and onPrepareDialog. The load dialog is
     * an indeterminate spinner while metadata is fetched; each fetch path removes it before
     * showing TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_LOAD_DIALOG = 3;

    // Inner class representing a receiver that gets notified when a ringtone has been set or failed to be set.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // This method is called when the BroadcastReceiver is receiving an Intent broadcast.
        @Override
        public void onReceive( Context context, Intent intent ) {
            // Neither outcome needs further handling
            String actionName = intent.getAction();
            if ( !"com.Norderia.Fals.Full.Album.SetRingtoneService.RINGTONE_SET".equals( actionName ) ) {
                "com.Norderia.Fals.Full.Album.SetRingtoneService.ERROR".equals( actionName );
            }
        }
    }

    /**
     * Mirrors the audio service's local broadcasts in the controls. It is registered in onStart
     * and unregistered in onStop, and every broadcast is dropped unless isPlaylistActive holds, so
     * a service busy with another screen's playlist never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String actionName = intent.getAction();
            if ( !isPlaylistActive() ) {
                return;
            }

            if ( "com.Norderia.Fals.Full.Album.broadcast.STATE_CHANGED".equals( actionName ) ) {
                String state = intent.getStringExtra( "com.Norderia.Fals.Full.Album.extra.STATE" );
                intent.getIntExtra( "com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0 );
                // valueOf throws IllegalArgumentException when the STATE extra names no
                // PlaybackState constant, and NullPointerException when the extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( state );
                switch ( playbackState ) {
                    // A new track is starting, so the title comes from the service, the pause
                    // button is shown and the position display is reset to zero before any
                    // POSITION_CHANGED broadcast arrives for it.
                    case Preparing:
                        // Set the track title
                        if ( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        updatePlayPauseButtons( true );
                        stopBlinking();

                        // Reset the seek bar and the current time display
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;
                    // The blinking current time marks a paused track; the Preparing, Playing and
                    // Stopped cases each call stopBlinking to end it and leave the label visible.
                    case Paused:
                        updatePlayPauseButtons( false );
                        if ( blinkTimer != null ) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing: {
                        // updatePlaybackUi re-reads duration and position from the service and
                        // restarts the once-a-second progressUpdater while the service reports
                        // playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;
                    }
                    case Stopped:
                        // Reset the seek bar
                        if ( seekBar == null ) {
                            // onStop sets seekBar to null, so a Stopped broadcast arriving before
                            // any other refresh looks the bar up again before resetting it.
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );

                        updatePlayPauseButtons( false );
                        stopBlinking();

                        // The title is cleared only when it shows something other than the
                        // no-track string, so the no-track text survives a Stopped broadcast.
                        if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) ) {
                            setTrackTitle( "" );
                        }
                        break;
                    default:
                        break;
                }

                // Update to show when a new track is playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.Norderia.Fals.Full.Album.broadcast.POSITION_CHANGED".equals( actionName ) ) {
                if ( seekBar != null ) {
                    // The position defaults to 0 when the extra is missing. It feeds both the seek
                    // bar progress and, through TimeFormatter.format, the current time label;
                    // updatePlaybackUi sets the bar maximum from getDuration, so both share the
                    // service's units.
                    int seekPosition = intent.getIntExtra( "com.Norderia.Fals.Full.Album.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTime( TimeFormatter.format( seekPosition ) );
                }
            } else if ( "com.Norderia.Fals.Full.Album.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( actionName ) ) {
                String nowPlayingText = intent.getStringExtra( "com.Norderia.Fals.Full.Album.extra.NOW_PLAYING_TEXT" );
                // A missing or empty text shows the no-track string. While the service is stopped,
                // any other text becomes an empty title unless the no-track string is already
                // displayed or statusText is null, matching the rule in the Stopped case above.
                if ( ( nowPlayingText == null ) || ( nowPlayingText.length() == 0 ) ) {
                    nowPlayingText = getString( R.string.no_track );
                } else if ( audioService != null ) {
                    if ( audioService.getState() == AudioService.PlaybackState.Stopped ) {
                        if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) ) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle( nowPlayingText );
            } else if ( "com.Norderia.Fals.Full.Album.broadcast.TRACK_CHANGED".equals( actionName ) ) {
                // The track change itself needs no handling here
            } else if ( "com.Norderia.Fals.Full.Album.broadcast.ERROR".equals( actionName ) ) {
                // An ERROR broadcast with a message puts that message in the title line; one
                // without a message changes nothing.
                String error = intent.getStringExtra( "com.Norderia.Fals.Full.Album.extra.ERROR_MESSAGE" );
                if ( error != null ) {
                    setTrackTitle( error );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Handles results from Audio597914_PlaylistManager. The playlist itself arrives through the
     * manager's static getCurrentPlaylist, not in the intent. LOADED and EXPANDED adopt it while
     * keeping the shuffle and repeat modes stored in preferences, NOT_LOADED falls back to
     * expandPlaylist, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String actionName = intent.getAction();
            if ( "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( actionName ) ) {
                // Save the playback state if the audio service is the one that is playing the
                // playlist to be loaded
                boolean savePlaybackState = true;
                // savePlaybackState ends true only when a service exists and its playlist is null
                // or isSamePlaylist as the screen's old playlist. It has to be worked out before
                // the playlist field is replaced below, because the comparison uses the old value.
                if ( audioService == null ) {
                    savePlaybackState = false;
                } else {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ( ( currentPlaylist != null ) && !currentPlaylist.isSamePlaylist( playlist ) ) {
                        savePlaybackState = false;
                    }
                }

                // Restore the saved playlist configuration into the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null result from the manager leaves the screen's playlist as it was and skips
                // the rest of this branch.
                Playlist sp = Audio597914_PlaylistManager.getCurrentPlaylist();
                if ( sp != null ) {
                    playlist = sp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist runs after the playlist field has been replaced, so
                    // its matches check compares the service's playlist with the loaded playlist
                    // itself.
                    updateServicePlaylist( playlist );

                    refreshPlaylistAdapter();
                    updateShuffleIndicator( getPlaylistMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    // The loaded path saves the adopted playlist back through the manager; the
                    // expanded path below does not call savePlaylist, since expandPlaylist already
                    // asks the manager to save after expanding.
                    savePlaylist();
                    // audioService cannot be null here, because savePlaybackState was set false
                    // whenever it was.
                    if ( savePlaybackState ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    // Make sure the metadata for the now playing track is set
                    updatePlaybackUi();
                    if ( audioService != null ) {
                        if ( isPlaylistActive() ) {
                            // A paused track restarts the current-time blink here, the same way
                            // onServiceConnected does, since the adapter refresh and
                            // updatePlaybackUi above do not start it.
                            if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                                if ( blinkTimer != null ) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ( "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( actionName ) ) {
                // Get a freshly-expanded playlist if one could not be loaded
                expandPlaylist();
            } else if ( "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( actionName ) )  {
                // Save the playback state if the audio service is the one that is playing the
                // playlist to be refreshed
                boolean savePlaybackState = true;
                if ( audioService == null ) {
                    savePlaybackState = false;
                } else {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ( ( currentPlaylist != null ) && !currentPlaylist.isSamePlaylist( playlist ) ) {
                        savePlaybackState = false;
                    }
                }

                // Restore the saved playlist configuration into the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist sp = Audio597914_PlaylistManager.getCurrentPlaylist();
                if ( sp != null ) {
                    playlist = sp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist( playlist );

                    refreshPlaylistAdapter();
                    updateShuffleIndicator( getPlaylistMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    if ( savePlaybackState ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh animation
                stopRefreshAnimation();
            } else if ( "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( actionName ) ) {
            } else if ( "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager.broadcast.ERROR".equals( actionName ) )  {
                // The status extra is parsed with valueOf, which throws for a name that is no
                // PlaylistStatus constant. Only an expansion failure needs action: it ends the
                // refresh animation that expandPlaylist started; load and save failures are
                // ignored.
                String status = intent.getStringExtra( "com.Norderia.Fals.Full.Album.PlaylistManager.extra.STATUS" );
                if ( status != null ) {
                    PlaylistStatus ps = PlaylistStatus.valueOf( status );
                    switch ( ps ) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    // Hands a newly loaded playlist to the audio service, keeping its current track where possible
    private void updateServicePlaylist( Playlist loadedPlaylist ) {
        // Without a service or a loaded playlist nothing happens. If the service has no playlist,
        // the loaded one is handed over as is. Otherwise the sync and matching below run first,
        // and a loaded playlist that neither matches nor isSamePlaylist with the service's returns
        // early and leaves the service untouched.
        if ( ( audioService != null ) && ( loadedPlaylist != null ) ) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if ( audioServicePlaylist != null ) {
                // syncState is static and takes no argument, so it is not given either of the
                // playlists compared below.
                Playlist.syncState();

                // See if the loaded playlist has the current track from the audio service's playlist
                if ( !audioServicePlaylist.matches( playlist ) ) {
                    if ( !audioServicePlaylist.isSamePlaylist( loadedPlaylist ) ) {
                        return;
                    }
                    // The service playlist's own index is kept when it points at the item the
                    // service is playing. Otherwise the current item is looked up in the loaded
                    // playlist with indexOf and then by uri; an item found at position 3 gives
                    // trackIndex 3, and one found neither way, or a null current item, gives -1.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if ( ( trackIndex == -1 ) || !AudioItem.areSame( audioServicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            trackIndex = loadedPlaylist.indexOf( currentItem );
                            if ( trackIndex == -1 ) {
                                trackIndex = loadedPlaylist.indexOfUri( currentItem.uri );
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // If the current track exists in the loaded playlist, make it the current track
                    if ( loadedPlaylist.isValidIndex( trackIndex ) ) {
                        // isValidIndex filters out -1 and any index past the loaded playlist's
                        // end, so in those cases the loaded playlist keeps the current index it
                        // came with.
                        loadedPlaylist.setCurrentIndex( trackIndex );
                    }
                }

                // Keep the current playback state in the loaded playlist
                loadedPlaylist.playerState = audioService.getState();
            }

            // Refresh the audio service's playlist
            audioService.setPlaylist( loadedPlaylist );
            // Every setPlaylist call in this class is followed by resetting startPosition to 0.
            audioService.startPosition = 0;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than code.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the static parentHelper shared by every instance, with the
        // tag "material".
        return parentHelper.isReachable( this, "material" );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio597914_activity_title );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // onCreate looks up play, pause, prev, next, the shuffle and repeat indicators, recycler
        // and contentAdLayout in this layout, and recyclerView is used without a null check
        // afterwards.
        setContentView( R.layout.audio_main );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio597914_activity_title );

        // Get the user interface views now that the layout has been set
        ViewStub musicControlsStub = (ViewStub)findViewById( R.id.music_controls );
        // The control bar is inflated from a stub; if inflate returns null the stub is hidden so
        // an empty placeholder takes no space.
        if ( musicControlsStub != null ) {
            musicControlsStub.setLayoutResource( R.layout.music_controls );
            // View.NO_ID leaves the inflated root with the id given in its own
            // layout.
            musicControlsStub.setInflatedId( View.NO_ID );
            View v = musicControlsStub.inflate();
            if ( v == null ) {
                musicControlsStub.setVisibility( View.GONE );
            }
        }

        // Buttons may already be cached, so each is looked up only while null; the activity itself
        // is the listener, and onClick tells the buttons apart by view id.
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }
        ImageButton ib = (ImageButton)findViewById( R.id.prev );
        if ( ib != null ) {
            ib.setOnClickListener( this );
        }
        ib = (ImageButton)findViewById( R.id.next );
        if ( ib != null ) {
            ib.setOnClickListener( this );
        }
        ib = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( ib != null ) {
            ib.setOnClickListener( this );
        }
        ib = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( ib != null ) {
            ib.setOnClickListener( this );
        }
        // Later code calls recyclerView.getAdapter without checking recyclerView, so this id must
        // exist in the layout.
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        // setHasFixedSize declares that adapter changes never change the RecyclerView's own size,
        // so it can skip re-measuring itself when items are updated.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager( layoutManager );

        // -1 marks a title id not yet resolved. It is resolved once and then used by the
        // share text fallbacks.
        if ( fallbackTitleId == -1 ) {
            fallbackTitleId = AppLabel.getTitleId( this );
        }

        // Initialize variables from the saved instance state, if any
        boolean needRestoreTrackInfoDialog = false;
        // Fields are read back under the keys written by onSaveInstanceState. Either
        // ShowingTrackInfo or a stored GettingTrackInfo item marks the track info dialog as
        // needing restore, and that flag changes the age passed to loadPlaylist below.
        if ( savedInstanceState != null ) {
            needRestoreTrackInfoDialog = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = needRestoreTrackInfoDialog;
            // Restoring lastFailedStatusUrl keeps isNewMetadata's answer for the same stream uri
            // across recreation.
            lastFailedStatusUrl = savedInstanceState.getString( "LastBad7Html" );
            trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( trackInfoItem != null ) {
                needRestoreTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                // setTrackTitle both shows the text and writes it back into statusText.
                setTrackTitle( statusText );
            }
            progressStartPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // Initialize variables from the intent, if any
        Intent intent = getIntent();
        if ( intent != null ) {
            // Get the track index, if any
            autoPlayIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        playFirstPending = false;

        // Build the playlist, or let the playlist manager load it
        if ( !Audio597914_PlaylistManager.isLoadingOrExpanding( this ) ) {
            // isExpandable looks at the track type and file arrays, and its answer chooses between
            // loading through the playlist manager and building the playlist in place.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio597914_track_types, R.array.Audio597914_track_files );
            if ( playlistExpandable ) {
                refreshNeeded = true;
                // A fresh start passes 86400000 ms, which is 24 hours, as maxAge; restoring the
                // track info dialog passes 0. refreshNeeded keeps the refresh item in the options
                // menu.
                loadPlaylist( ( !showingTrackInfo && !needRestoreTrackInfoDialog ) ? 86400000L : 0L );
            } else {
                // Get the playlist configuration from the onboard array of tracks
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
                // expandPlaylist gives its template the same path, source, modes and owner class
                // name, so both routes describe this playlist alike.
                builder.path = "Audio597914/playlist_1038078_245788_597914";
                // addTracks takes the file, title, description and type arrays and returns the
                // expander whose source, modes and owner are set next.
                Playlist.PlaylistExpander trackBuilder = builder.addTracks( this, R.array.Audio597914_track_files, R.array.Audio597914_track_titles, R.array.Audio597914_track_descriptions, R.array.Audio597914_track_types );
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // Without the manager no broadcast will deliver the playlist, so the adapter is
                // filled right away.
                refreshPlaylistAdapter();
            }
        } else {
            // Restore the playlist state if the playlist manager is already working
            if ( savedInstanceState == null ) {
                // While the manager is already busy its broadcast will deliver the playlist later;
                // a fresh start recomputes the expandable flags, whereas a restored bundle already
                // supplied them.
                refreshNeeded = playlistExpandable = Playlist.isExpandable( this, R.array.Audio597914_track_types, R.array.Audio597914_track_files );
            }

            // Restart refresh animation if still working
            if ( Audio597914_PlaylistManager.isExpanding( this ) ) {
                // If the options menu does not exist yet, startRefreshAnimation only records the
                // request and onCreateOptionsMenu starts the animation.
                startRefreshAnimation();
            }
        }

        // Use the music streaming volume control
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Set up the ad banner
        LinearLayout linearLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
        // The banner is placed in contentAdLayout; onDelayedAdLoad loads one into the same layout
        // again.
        AdManager.loadBannerAd( this, linearLayout );

        // Get the rotation of the screen
        Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme; onToolbarSwatchReady
        // later reapplies them with the swatch's text color.
        applyToolbarColors( -1 );
    }

    // A color of -1 takes the text color of the toolbar theme
    private void applyToolbarColors( int color ) {
        // activeColor keeps its previous value when the toolbar theme attribute resolves to 0.
        // inactiveColor starts equal to activeColor and, when a theme exists, becomes the theme's
        // secondary text color derived from activeColor. Play, pause, prev, next and the title and
        // time labels get activeColor; the shuffle and repeat indicators start dim and are
        // recolored by their update methods.
        if ( color == -1 ) {
            int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if ( themeResId != 0 ) {
                activeColor = ThemeUtils.getTextColor( ThemeUtils.wrapContext( this, themeResId ) );
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( themeResId != 0 ) {
            inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.wrapContext( this, themeResId ), activeColor );
        }

        ImageView imageView = (ImageView)findViewById( R.id.play );
        if ( imageView != null ) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the filter color.
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView)findViewById( R.id.pause );
        if ( imageView != null ) {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        TextView textView = (TextView)findViewById( R.id.track_title );
        if ( textView != null ) {
            textView.setTextColor( activeColor );
        }

        textView = (TextView)findViewById( R.id.time_current );
        if ( textView != null ) {
            textView.setTextColor( activeColor );
        }

        imageView = (ImageView)findViewById( R.id.prev );
        if ( imageView != null ) {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView)findViewById( R.id.next );
        if ( imageView != null ) {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( imageView != null ) {
            imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView)findViewById( R.id.indicator_repeat );
        if ( imageView != null ) {
            imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        textView = (TextView)findViewById( R.id.time_total );
        if ( textView != null ) {
            textView.setTextColor( activeColor );
        }
    }

    @Override
    protected void onToolbarSwatchReady( int swatchColor, int textColor ) {
        // A swatch of -1 leaves the control bar background unchanged but still passes textColor
        // on; a textColor of -1 then falls back to the toolbar theme inside applyToolbarColors.
        if ( swatchColor != -1 ) {
            controlsBackgroundColor = swatchColor;

            LinearLayout ll = (LinearLayout)findViewById( R.id.music_controls );
            if ( ll != null ) {
                ll.setBackgroundColor( controlsBackgroundColor );
            }
        }

        applyToolbarColors( textColor );
    }

    // Event name used by the event tracker
    private static String getEventName() {
        // Lower-casing "Audio" gives the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Always call the superclass method first
        super.onStart();
        playerType = PodcastPreferences.getPlayerType( this );

        // Bind to the music service if it is not currently bound
        if ( !audioServiceBound && !audioServiceBinding ) {
            audioServiceBinding = true;
            // The START action and a player type of 0 travel with the bind intent, and
            // BIND_AUTO_CREATE creates the service if it is not running. The cache service is
            // bound in the same step under the same flags, so it has no guard of its own.
            Intent intent = new Intent( "com.Norderia.Fals.Full.Album.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0 );
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
            bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // Create an audio service broadcast receiver and register it
        if ( audioServiceReceiver == null ) {
            // Each receiver is created and registered only while its field is null, and onStop
            // unregisters it and sets the field back to null, so each start after a stop registers
            // one fresh instance.
            IntentFilter filter = new IntentFilter( "com.Norderia.Fals.Full.Album.broadcast.STATE_CHANGED" );
            filter.addAction( "com.Norderia.Fals.Full.Album.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.Norderia.Fals.Full.Album.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.Norderia.Fals.Full.Album.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.Norderia.Fals.Full.Album.broadcast.ERROR" );
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match;
            // broadcasts with no categories match either way.
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        // Create a set ringtone service broadcast receiver and register it
        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.Norderia.Fals.Full.Album.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.Norderia.Fals.Full.Album.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }

        // Create a playlist manager service broadcast receiver and register it
        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Update the button states
        updatePlaybackUi();
    }

    // Indicates whether a cached file exists at the given cache path
    private boolean cachedFileExists( String path ) {
        // False when the cache service is not connected or the path is null or empty; otherwise
        // the service maps the cache path to a file path and java.io.File checks that it exists.
        return ( audioCacheService != null ) && ( path != null ) && ( path.length() > 0 ) && new File( audioCacheService.getFilePath( path ) ).exists();
    }

    /**
     * Started by cacheServiceConnection after the cache file is loaded. doInBackground walks the
     * playlist, fixing each item's cache record against the files on disk and the service's
     * playback, and returns whether any record changed; onPostExecute then redraws the list.
     * onStop cancels it with interruption and drops the reference.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute, because the background work reads the activity's playlist,
         * services and cachedFileExists through it.
         */
        Audio597914 activity;

        @Override
        protected void onPostExecute( Boolean result ) {
            // A cancelled task or one that changed nothing leaves the list alone; AsyncTask also
            // skips onPostExecute after a cancel, calling onCancelled instead.
            if ( !isCancelled() &&
                    result.booleanValue() &&
                    ( activity.recyclerView != null ) ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground( Object... params ) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without both a playlist and the cache service no record is touched and the result is
            // false.
            if ( ( currentPlaylist != null ) && ( activity.audioCacheService != null ) ) {
                // With caching disabled every file counts as missing, so finished
                // downloads lose their flag or go back to NONE.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    // The current item comes from the service only when the service holds this
                    // playlist; otherwise AudioItem.empty() is compared with each item instead.
                    boolean audioServicePlaylistActive = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    AudioItem currentItem = audioServicePlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int lim = activity.playlist.size();
                    // isCancelled is checked before every item, so a cancel from onStop ends the
                    // walk between items.
                    for ( int i = 0; ( i < lim ) && !isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null ) {
                            String fileUri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack( currentItem );
                            if ( activity.audioCacheService.hasItem( fileUri ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( fileUri );
                                // Each known record goes through the same table: a cached flag
                                // whose file is gone is cleared, and a DOWNLOADED record becomes
                                // cached when its file exists or drops to NONE when it does not. A
                                // DOWNLOADED record whose file was deleted thus turns into NONE
                                // and counts as a change.
                                if ( cacheItem.cached ) {
                                    boolean validFile = cachingEnabled && activity.cachedFileExists( cacheItem.fileName );
                                    if ( !validFile ) {
                                        // Completed download that no longer exists on disk
                                        activity.audioCacheService.setItemCached( fileUri, false );
                                        changed = true;
                                    }
                                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean validFile = cachingEnabled && activity.cachedFileExists( cacheItem.fileName );
                                    if ( validFile ) {
                                        // Completed download that exists on disk
                                        activity.audioCacheService.setItemCached( fileUri, true );
                                    } else {
                                        // Completed download that no longer exists on disk
                                        activity.audioCacheService.setItemStatus( fileUri, CacheItem.CacheState.NONE );
                                    }
                                    changed = true;
                                }

                                // Start download if queued, or stop it if it is on and should not be
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED remote non-stream item is
                                // downloaded. A PLAYING or STREAMING record is set to STOPPED
                                // unless it belongs to the service's current track from this
                                // playlist.
                                if ( autoDownload && ( cacheState == CacheItem.CacheState.QUEUED ) ) {
                                    if ( item.isRemote() && !item.type.isStream() ) {
                                        activity.audioCacheService.download( item.uri );
                                    }
                                } else if ( ( ( cacheState == CacheItem.CacheState.PLAYING ) ||
                                        ( cacheState == CacheItem.CacheState.STREAMING ) ) &&
                                        ( !audioServicePlaylistActive || !isCurrentTrack ) ) {
                                    activity.audioCacheService.setItemStatus( fileUri, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }

                            // Fix playing state of the current track if it has changed
                            if ( audioServicePlaylistActive && isCurrentTrack ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setItemStatus( fileUri, CacheItem.CacheState.STREAMING );
                                    } else {
                                        activity.audioCacheService.setItemStatus( fileUri, CacheItem.CacheState.PLAYING );
                                    }
                                    changed = true;
                                } else if ( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setItemStatus( fileUri, CacheItem.CacheState.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Just clear extra fields if necessary
                    final int lim = activity.playlist.size();
                    // Without the audio service only the cached and DOWNLOADED reconciliation
                    // runs; queued downloads and playing states are left untouched.
                    for ( int i = 0; ( i < lim ) && !isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null ) {
                            String fileUri = item.uri;
                            if ( activity.audioCacheService.hasItem( fileUri ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( fileUri );
                                if ( cacheItem.cached ) {
                                    boolean validFile = cachingEnabled && activity.cachedFileExists( cacheItem.fileName );
                                    if ( !validFile ) {
                                        activity.audioCacheService.setItemCached( fileUri, false );
                                        changed = true;
                                    }
                                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean validFile = cachingEnabled && activity.cachedFileExists( cacheItem.fileName );
                                    if ( validFile ) {
                                        activity.audioCacheService.setItemCached( fileUri, true );
                                    } else {
                                        activity.audioCacheService.setItemStatus( fileUri, CacheItem.CacheState.NONE );
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed here and unboxed with booleanValue in onPostExecute.
            return new Boolean( changed );
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void onRestart() {
        // Always call the superclass method first
        super.onRestart();

        // Get updated playlist of additional tracks
        if ( playlistExpandable ) {
            // Ads reload only on this path, when the playlist is expandable.
            AdManager.reloadAds();

            // An EXPANDED status re-runs expandPlaylist and a SAVED status reloads the saved file
            // with the same 24-hour maxAge as onCreate; any other status does nothing.
            PlaylistStatus ps = Audio597914_PlaylistManager.getStatus( this );
            if ( ps == PlaylistStatus.EXPANDED ) {
                // Use recently expanded playlist
                expandPlaylist();
            } else if ( ps == PlaylistStatus.SAVED ) {
                // Use recently saved playlist
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onResume() {
        // Always call the superclass method first
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each pause stores the first fully visible list row and the playlist's player state and
     * current track through savePlaybackPosition, then clears the flag that
     * onRetainCustomNonConfigurationInstance sets before a configuration change.
     */
    @Override
    protected void onPause() {
        // Always call the superclass method first
        super.onPause();

        // Save the track position and state
        savePlaybackPosition();

        // Clear configuration change flag
        configurationChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Always call the superclass method first
        super.onDelayedAdLoad();

        // Loads a banner into the same layout as onCreate when the superclass reports a delayed ad
        // load.
        AdManager.loadBannerAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onStop() {
        // Always call the superclass method first
        super.onStop();

        // Stop background tasks
        if ( playlistExpandable && !Audio597914_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist();
        }
        if ( cacheTask != null ) {
            // cancel(true) interrupts the background thread and keeps onPostExecute from running;
            // the field is cleared so the next cache connection starts a new task.
            cacheTask.cancel( true);
            cacheTask = null;
        }

        // Unbind from the audio service if it is bound or a binding is pending
        if ( audioServiceBound || audioServiceBinding ) {
            // Both connections are unbound together because onStart binds them in the same step
            // under the audio flags.
            unbindService( audioServiceConnection );
            unbindService( cacheServiceConnection );
            cacheServiceBound = false;
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Unregister the audio service receiver
        if ( audioServiceReceiver != null ) {
            // Unregistering and clearing the field lets onStart register a fresh receiver on the
            // next start.
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        // Unregister the set ringtone receiver
        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager service receiver
        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the user interface views
        trackTitleView = null;
        // Clearing these cached views makes setTrackTitle and updatePlaybackUi look them up again
        // after a restart.
        seekBar = null;
        // Collapses the refresh action view and forgets any pending start of it.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A metadata task still running is cancelled and dropped, and trackInfoItem and
        // audioService are cleared before the superclass tears down.
        if ( metadataTask != null ) {
            metadataTask.cancel( true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @SuppressWarnings( "deprecation" )
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate that a configuration change is in progress
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState( savedInstanceState );

        // Save the variables describing the state of the user interface
        if ( trackInfoItem != null ) {
            // Only a non-null item is stored, because onCreate treats the mere presence of
            // GettingTrackInfo as a metadata fetch in progress.
            savedInstanceState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
        savedInstanceState.putString( "LastBad7Html", lastFailedStatusUrl );
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate reads its default of 0.
        if ( showingTrackInfo && ( trackInfoView != null ) ) {
            View sv = trackInfoView.findViewById( R.id.scrollview );
            if ( sv != null ) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
        savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressStartPending );
        savedInstanceState.putBoolean( "NeedRefreshAction", refreshNeeded );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        savedInstanceState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState( savedInstanceState );

        // User interface state is restored in onCreate()
    }

    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist from all of its sources
        Intent intent = new Intent( "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio597914_PlaylistManager.class );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
        builder.path = "Audio597914/playlist_1038078_245788_597914";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // A template built with no tracks added, carrying this screen's path, source, modes and
        // owner, goes into the manager's static slot before the EXPAND intent with the array
        // resource ids and save file name is started. PlaylistManagerReceiver stops the animation
        // on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Audio597914_PlaylistManager.setCurrentPlaylist( builder.build() );
        intent.putExtra( "com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597914_track_files );
        intent.putExtra( "com.Norderia.Fals.Full.Album.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597914_track_titles );
        intent.putExtra( "com.Norderia.Fals.Full.Album.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597914_track_descriptions );
        intent.putExtra( "com.Norderia.Fals.Full.Album.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597914_track_types );
        intent.putExtra( "com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", "Audio597914_playlist.json" );
        intent.putExtra( "com.Norderia.Fals.Full.Album.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        // Start the refresh animation if necessary
        startRefreshAnimation();
    }

    /**
     * Shows the playlist field in the list, restores the saved scroll position and may start
     * playback. The adapter is created once, with this activity as all three listeners, and later
     * calls only swap its playlist.
     */
    private void refreshPlaylistAdapter() {
        if ( recyclerView == null ) {
            return;
        }

        // Create the recycler view adapter
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio597914 ) );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(  MODE_PRIVATE );
        // listIndex comes from getPreferences, the activity's own preference file written by
        // savePlaybackPosition; 0 is used when nothing was saved.
        if ( prefs != null ) {
            int listIndex = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        // See if playlist playback should be started
        if ( ( playlist != null ) && ( audioService != null ) ) {
            // An AutoPlayTrack request plays when the service is stopped or paused on a different
            // playlist. With autoPlayIndex 2 and a stopped service, track 2 plays and the index
            // returns to -1; with the service playing, nothing plays but the index is reset all
            // the same.
            if ( autoPlayIndex >= 0 ) {
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )  {
                    playTrack( autoPlayIndex );
                }

                // Host activity expects the service to play only the requested track
                autoPlayIndex = -1;
            } else {
                // Without a request, playFirstPending asks for track 0 under the same
                // service-state rule; both branches clear it once a playlist and service exist.
                if ( !playFirstPending ) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )  {
                    playTrack( 0 );
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * The binder is cast to AudioBinder and the service read from its serviceRef; the null checks
     * below allow that reference to be empty.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            // Get and cache the audio service object associated with the activity instance
            audioService = (AudioService)( (AudioBinder)service ).serviceRef.get();

            // Make sure the UI state is correct
            audioServiceBound = true;
            // The controls are refreshed before the playlists are reconciled, so they first
            // reflect the service against the screen's current playlist.
            updatePlaybackUi();

            if ( audioService != null ) {
                if ( isPlaylistActive() ) {
                    // Blink the current time if playback is paused
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if ( playbackState == AudioService.PlaybackState.Paused ) {
                        if ( blinkTimer != null ) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if ( ( playlist != null ) && ( audioService != null ) ) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist. A
                // service already holding the same playlist wins instead: the screen and adapter
                // adopt the service's instance, so both share one object and current index. Any
                // other playlist in the service is left in place here.
                if ( ( audioServicePlaylist == null ) || ( audioServicePlaylist.size() == 0 ) ) {
                    // Give the audio service the newly loaded playlist
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    // setKeepPosition(false) goes with each startPosition reset in this callback,
                    // in playTrack and in the context menu actions.
                    audioService.setKeepPosition( false );
                } else if ( playlist.isSamePlaylist( audioServicePlaylist ) ) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setKeepPosition( false );

                    // Update the list view to ensure it is playing from the same list
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist( audioServicePlaylist );
                    }
                }

                // See if playlist playback should be started
                if ( autoPlayIndex >= 0 ) {
                    // As in refreshPlaylistAdapter, a track already playing or paused from this
                    // playlist is not restarted. Both paths set autoPlayIndex back to -1 so a
                    // request plays only once.
                    if ( audioService.isStopped() || ( audioService.isPaused() && !isPlaylistActive() ) ) {
                        playTrack( autoPlayIndex );
                    }
                    autoPlayIndex = -1;
                    playFirstPending = false;
                } else if ( playFirstPending ) {
                    playTrack( 0 );
                    playFirstPending = false;
                }
            }

            // Update the state of the buttons
            updateShuffleIndicator( getPlaylistMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy, so
            // null checks on it still pass after a disconnect.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            // The cache service gets audio_cache.dat as its current cache and loads
            // Audio597914_cache.dat before the sync task reads its records. Every connection
            // starts another task, and cacheTask holds only the latest.
            audioCacheService = (AudioCacheService)( (AudioBinder)service ).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCache( "audio_cache.dat" );
            audioCacheService.loadCache( "Audio597914_cache.dat" );
            cacheTask = new CacheSyncTask();
            // The task reads the activity through this field, so it is set before execute.
            cacheTask.activity = Audio597914.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    @Override
    public final void onTrackSelected( int trackIndex ) {
        // Negative indices are ignored; any other index goes straight to playTrack.
        if ( trackIndex < 0 ) {
            return;
        }
        playTrack( trackIndex );

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack( int trackIndex ) {
        // The playlist's current index moves even when nothing will play, so the playlist
        // remembers the tapped track.
        if ( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }

        // Get a reference to the selected item
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter decides whether the index names an item; without an item or a service only
        // the index change above happens.
        AudioItem item = ( adapter != null ) ? adapter.getItem( trackIndex ) : null;
        if ( ( item != null ) && ( audioService != null ) ) {
            // The service receives this screen's playlist before the play request, so tapping a
            // track takes over from any other playlist the service held.
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setKeepPosition( false );

            // Play the selected item through the audio service
            Intent intent = new Intent( audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass() );
            // The action string comes from the service itself and TRACK_INDEX carries the tapped
            // index.
            intent.putExtra( "com.Norderia.Fals.Full.Album.extra.TRACK_INDEX", trackIndex );
            startService( intent );
            trackTitleView = null;  // Force a new object to be detected

            // Bind the audio service if it is currently not bound
            if ( !audioServiceBound ) {
                // Binding with the play intent covers a connection that was lost; when it
                // connects, onServiceConnected refreshes the controls, so updatePlaybackUi is
                // called directly only while already bound.
                audioServiceBinding = true;
                bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
            } else {
                // Update the state of the buttons
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preference file, separate from
        // getPreferences, which holds the list position and player state.
        return getSharedPreferences( "com.Norderia.Fals.Full.Album.AudioActivity", MODE_PRIVATE );
    }

    private void setRepeatMode( Playlist.RepeatMode mode, String msg ) {
        // The mode goes to the service, the screen's playlist, the indicator and preferences in
        // that order; commit writes synchronously, and the toast appears only for a non-empty
        // message, so menu callers pass null to stay silent.
        if ( audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator( mode );
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor spe = prefs.edit();
            if ( spe != null ) {
                spe.putString( "REPEAT_MODE", mode.name() );
                spe.commit();
            }
        }
        if ( ( msg != null ) && ( msg.length() > 0 ) ) {
            showToast( msg );
        }
    }

    private void setPlaylistMode( Playlist.ShuffleMode mode, String msg ) {
        // Choosing SHUFFLE reshuffles the screen's playlist every time it is chosen, while
        // SEQUENTIAL only changes the mode field. The service's playlist is reshuffled too unless
        // sharesOrderWith reports it already shares the screen's order, or always when the screen
        // has no playlist.
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist asp = ( audioService != null ) ? audioService.getPlaylist() : null;
        if ( asp != null ) {
            asp.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                if ( playlist != null ) {
                    if ( !asp.sharesOrderWith( playlist ) ) {
                        asp.shuffle();
                    }
                } else {
                    asp.shuffle();
                }
            }
        }
        updateShuffleIndicator( mode );
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor spe = prefs.edit();
            if ( spe != null ) {
                spe.putString( "PLAYLIST_MODE", mode.name() );
                spe.commit();
            }
        }
        if ( ( msg != null ) && ( msg.length() > 0 ) ) {
            showToast( msg );
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences win: the stored name, or OFF when none is stored, goes through valueOf,
        // which never returns null and throws IllegalArgumentException for an unknown name. The
        // playlist, service and OFF fallbacks apply only when getPrefs returns null.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            mode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        }
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.repeatMode;
            } else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Same lookup as getRepeatMode with SEQUENTIAL as the default; the playlist and service
        // fallbacks are reached only when getPrefs returns null.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            mode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackPosition() {
        // Stores the first fully visible row, or 0 when no row is fully visible, and with a
        // playlist also its playerState name and current index. Nothing is written without a
        // layout manager.
        if ( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == RecyclerView.NO_POSITION ) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(  MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", listIndex );
                    if ( playlist != null ) {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    // Populates the activity's options menu.
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Share always shows in the toolbar when enabled and is removed otherwise. The refresh
        // item is kept only when refreshNeeded, and its reference lets the refresh animation run;
        // a start requested before the menu existed runs here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareOptionEnabled ) {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        if ( refreshNeeded ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressStartPending ) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Display the menu
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null ) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                // SEQUENTIAL checks the shuffle-off entry and any other mode the shuffle-on entry,
                // each time the menu is prepared.
                int id = ( mode == Playlist.ShuffleMode.SEQUENTIAL ) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = subMenu.findItem( id );
                if ( item != null ) {
                    item.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null ) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unlisted mode check repeat off; ONE_TRACK and ALL_TRACKS check their
                // own entries.
                switch ( mode ) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem( id );
                if ( item != null ) {
                    item.setChecked( true );
                }
            }
        }

        // Display the menu
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Handle the action bar item clicks here
        boolean handled = true;
        // Cases that set handled to false also pass the item to the superclass through the final
        // return.
        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                // This entry only shows the no-current-track message.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item goes on to the superclass.
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // restore it when the expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    // Stop is sent through the service's own stop action and only when a service
                    // is held.
                    startService( new Intent( audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // Share text prefers the service's now-playing text, and the no-track string is
                // never shared; a URL item adds its uri after a space. Without a prepared service
                // the playlist's current track is used, and with neither AppLabel.getTitle
                // fills the message.
                if ( ( audioService != null ) && audioService.isPrepared() ) {
                    String text = audioService.getNowPlayingText();
                    if ( ( text != null ) && ( text.length() > 0 ) && !text.equals( getString( R.string.no_track ) ) ) {
                        nowPlaying = getString( R.string.listening_to, text );
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( ( currentItem != null ) && currentItem.shouldShareUri() ) {
                        // Now-playing text "Song" with a sharable uri "u" gives the listening_to
                        // string for "Song" followed by " u".
                        if ( nowPlaying.length() > 0 ) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ( playlist != null ) {
                    if ( playlist.getCurrentIndex() != -1 ) {
                        // getNowPlayingText already wraps its text in the listening_to string.
                        nowPlaying = getNowPlayingText( playlist.getCurrentItem() );
                    }
                }
                if ( nowPlaying.length() == 0 ) {
                    nowPlaying = getString( R.string.listening_to, AppLabel.getTitle( this, fallbackTitleId ) );
                }
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                startActivity( shareIntent );
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected( item );
    }

    private boolean isPlaylistActive() {
        // True only with a connected service playing a playlist that isSamePlaylist this screen's; most
        // controls and broadcast handlers check this before acting.
        return ( audioService != null ) &&
                ( playlist != null ) &&
                playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int trackIndex ) {
        // An invalid index gets no entries at all. Each entry uses its group as the action and the
        // track index as the item id, which onContextItemSelected decodes.
        if ( ( playlist != null ) && playlist.isValidIndex( trackIndex ) ) {
            AudioItem item = playlist.getItem( trackIndex );
            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                // A null item still gets a header, but no track info entry and no cache entries.
                menu.add( CONTEXTMENU_METADATA, trackIndex, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // Display the ringtone menu only if the device has phone service
            if ( ringtoneMenuEnabled && hasPhoneService() ) {
                menu.add( CONTEXTMENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationMenuEnabled ) {
                menu.add( CONTEXTMENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmMenuEnabled ) {
                menu.add( CONTEXTMENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareMenuEnabled ) {
                menu.add( CONTEXTMENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share );
            }
            // Offline copies of remote files, offered while the cache service is bound
            CacheItem ci = ( ( item != null ) && cacheServiceBound && ( audioCacheService != null ) && item.isRemote() && !item.type.isStream() ) ? audioCacheService.getCacheItem( item.uri ) : null;
            // A cached file offers jumping to the start and removal, a queued or downloading one
            // offers cancel, and any other record offers download with or without playing. A null
            // record, as for streams, local items or an unbound cache service, adds none of these.
            if ( ( ci != null ) && ci.cached ) {
                menu.add( CONTEXTMENU_RESET, trackIndex, 0, R.string.audio_context_menu_jump_to_start );
                menu.add( CONTEXTMENU_DELETE, trackIndex, 0, R.string.audio_context_menu_remove_from_cache );
            } else if ( ( ci != null ) && ( ( ci.state == CacheItem.CacheState.QUEUED ) || ( ci.state == CacheItem.CacheState.DOWNLOADING ) ) ) {
                menu.add( CONTEXTMENU_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download );
            } else if ( ci != null ) {
                menu.add( CONTEXTMENU_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play );
                menu.add( CONTEXTMENU_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download );
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        // Items from other menus are recognised by an id of -1 here or by an unknown group in the
        // switch, and go to the superclass.
        int trackIndex = item.getItemId();
        if ( trackIndex == -1 ) {
            // This item has no track index so ignore it
            return super.onContextItemSelected( item );
        }
        switch ( item.getGroupId() ) {
            case CONTEXTMENU_RINGTONE:
                // Each sound type first checks write-settings access; without it
                // requestWriteSettingsAndSet asks the user and the request resumes through
                // onActivityResult.
                if ( ringtoneMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission( CONTEXTMENU_RINGTONE, trackIndex );
                    } else {
                        requestWriteSettingsAndSet( CONTEXTMENU_RINGTONE, trackIndex );
                    }
                }
                break;
            case CONTEXTMENU_NOTIFICATION:
                if ( notificationMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission( CONTEXTMENU_NOTIFICATION, trackIndex );
                    } else {
                        requestWriteSettingsAndSet( CONTEXTMENU_NOTIFICATION, trackIndex );
                    }
                }
                break;
            case CONTEXTMENU_ALARM:
                if ( alarmMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission( CONTEXTMENU_ALARM, trackIndex );
                    } else {
                        requestWriteSettingsAndSet( CONTEXTMENU_ALARM, trackIndex );
                    }
                }
                break;
            case CONTEXTMENU_SHARE:
                if ( shareMenuEnabled ) {
                    Intent shareIntent = null;
                    // Per-track sharing uses the selected item's text rather than the service's;
                    // the app title fallback applies only when getNowPlayingText returns an empty
                    // string.
                    if ( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem( trackIndex );
                        if ( selectedItem != null ) {
                            String nowPlaying = getNowPlayingText( selectedItem );
                            if ( nowPlaying.length() == 0 ) {
                                nowPlaying = getString( R.string.listening_to, AppLabel.getTitle( this, fallbackTitleId ) );
                            }
                            shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    // If the intent is valid, start the activity
                    if ( shareIntent != null ) {
                        startActivity( shareIntent );
                    }
                }
                break;
            case CONTEXTMENU_METADATA:
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem( trackIndex );
                    if ( selectedItem != null ) {
                        selectedItem.type.isStream();
                        // The item must be stored before showDialog, because onPrepareDialog reads
                        // trackInfoItem to choose the metadata source.
                        trackInfoItem = selectedItem;
                        showDialog( TRACK_INFO_LOAD_DIALOG );
                    }
                }
                break;
            case CONTEXTMENU_DOWNLOAD:
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem( trackIndex );
                    // Only remote, non-stream items can be downloaded: directly through a
                    // connected cache service, otherwise through a DOWNLOAD intent with AUTOPLAY
                    // false.
                    if ( ( selectedItem != null ) && selectedItem.isRemote() && !selectedItem.type.isStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.download( selectedItem.uri );
                        } else {
                            Intent intent = new Intent( "com.Norderia.Fals.Full.Album.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.Norderia.Fals.Full.Album.extra.FROM_URI", selectedItem.uri );
                            intent.putExtra( "com.Norderia.Fals.Full.Album.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                    }
                }
                break;
            case CONTEXTMENU_DOWNLOAD_AND_PLAY:
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem( trackIndex );
                    if ( ( selectedItem != null ) && selectedItem.isRemote() && !selectedItem.type.isStream() ) {
                        // Two request codes come from RequestCodeGenerator, one per PendingIntent;
                        // PendingIntents with equal request codes and filter-equal intents share
                        // one identity, so distinct codes keep the play and load intents apart.
                        int requestCode = RequestCodeGenerator.next();
                        String title = selectedItem.title;
                        // The PLAY intent names the track index, player type 0, playlist id and
                        // the manager's action prefix, and carries a pending LOAD intent for this
                        // playlist's file; it is wrapped in a PendingIntent and handed to the
                        // cache service with the download request.
                        Intent autoPlayIntent = new Intent( "com.Norderia.Fals.Full.Album.audio.action.PLAY", null, this, AudioService.class );
                        autoPlayIntent.putExtra( "com.Norderia.Fals.Full.Album.extra.TRACK_INDEX", trackIndex );
                        autoPlayIntent.putExtra( "com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0 );
                        if ( playlist != null ) {
                            autoPlayIntent.putExtra( "com.Norderia.Fals.Full.Album.extra.PLAYLIST_ID", playlist.id );
                        }
                        autoPlayIntent.putExtra( "com.Norderia.Fals.Full.Album.extra.PLAYLIST_MANAGER_PREFIX", Audio597914_PlaylistManager.getActionPrefix() );
                        if ( ( title != null ) && !title.isEmpty() ) {
                            autoPlayIntent.putExtra( "com.Norderia.Fals.Full.Album.extra.TITLE", title );
                        }
                        Intent loadIntent = Audio597914_PlaylistManager.createLoadIntent( this, "Audio597914_playlist.json" );
                        autoPlayIntent.putExtra( "com.Norderia.Fals.Full.Album.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodeGenerator.next(), loadIntent, 0 ) );
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService( this, requestCode, autoPlayIntent, 0 );
                        if ( autoPlayPendingIntent != null ) {
                            if ( audioCacheService != null ) {
                                // enqueueDownload receives the uri, false, true and the pending
                                // play intent; the intent fallback sends AUTOPLAY true with the
                                // same pending intent.
                                audioCacheService.enqueueDownload( selectedItem.uri, false, true, autoPlayPendingIntent );
                            } else {
                                Intent intent = new Intent( "com.Norderia.Fals.Full.Album.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.Norderia.Fals.Full.Album.extra.FROM_URI", selectedItem.uri );
                                intent.putExtra( "com.Norderia.Fals.Full.Album.extra.AUTOPLAY", true );
                                intent.putExtra( "com.Norderia.Fals.Full.Album.extra.AUTOPLAY_INTENT", autoPlayPendingIntent );
                                startService( intent );
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent leads to the error toast and no download.
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;
            case CONTEXTMENU_CANCEL_DOWNLOAD:
                if ( ( playlist != null ) && ( audioCacheService != null ) ) {
                    AudioItem selectedItem = playlist.getItem( trackIndex );
                    if ( selectedItem != null ) {
                        audioCacheService.cancelDownload( selectedItem.uri );
                    }
                }
                break;
            case CONTEXTMENU_PLAY:
                playTrack( trackIndex );

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXTMENU_RESUME:
                playTrack( trackIndex );

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXTMENU_PAUSE: {
                // Pause and stop apply only when this playlist is in the service and the chosen
                // track is its current one.
                boolean playlistActive = ( audioService != null ) && ( playlist != null ) &&
                        playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex );
                if ( playlistActive ) {
                    audioService.startPosition = 0;
                    audioService.setKeepPosition( false );
                    startService( new Intent( audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                }
                break;
            }
            case CONTEXTMENU_STOP: {
                boolean playlistActive = ( audioService != null ) && ( playlist != null ) &&
                        playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex );
                if ( playlistActive ) {
                    audioService.startPosition = 0;
                    audioService.setKeepPosition( false );
                    startService( new Intent( audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                }
                break;
            }
            case CONTEXTMENU_RESET:
                // Jumping to the start rewinds the live track with seekTo(0) when it is the
                // service's current track from this playlist and also zeroes the cache position;
                // for any other track only the cache service's saved position is set to 0. The
                // list is redrawn when either happened.
                if ( ( audioService != null ) && ( playlist != null ) ) {
                    boolean updated = false;
                    if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) ) {
                        audioService.startPosition = 0;
                        audioService.setKeepPosition( false );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null ) {
                            audioCacheService.setItemPosition( playlist.getUri( trackIndex ), 0 );
                        }
                        updated = true;
                    } else if ( audioCacheService != null ) {
                        audioCacheService.setItemPosition( playlist.getUri( trackIndex ), 0 );
                        updated = true;
                    }
                    if ( updated ) {
                        // Make sure all views are updated
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXTMENU_DELETE:
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem( trackIndex );
                    if ( selectedItem != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteCache( selectedItem.uri );
                        } else {
                            Intent intent = new Intent( "com.Norderia.Fals.Full.Album.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.Norderia.Fals.Full.Album.extra.FROM_URI", selectedItem.uri );
                            startService( intent );
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected( item );
        }
        // Every recognised group reports the item as handled, even when its action did nothing.
        return true;
    }

    private void setRingtoneWithPermission( final int menuGroupId, final int itemId ) {
        // The group and track are stored first so the dialog callbacks and
        // onRequestPermissionsResult can finish the request later; the group id doubles as the
        // permission request code.
        pendingPermissionCode = menuGroupId;
        pendingPermissionIndex = itemId;

        // See if the app is allowed to save files to the external storage
        int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        // Without storage write access, the user gets an explanation dialog when the platform says
        // a rationale is due, otherwise the permission is requested at once; with access, the
        // sound is set immediately and the pending values are cleared.
        if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
            // See if it is ok to explain to the user why the permission is needed and ask them
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int whichButton ) {
                        switch ( whichButton ) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // User cancelled
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                            }
                            break;
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // User accepted, ask for permission
                                ActivityCompat.requestPermissions( Audio597914.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode );
                            }
                            break;
                            default:
                            {
                                // User cancelled
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                            }
                            break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        // User cancelled
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                    }
                } );
            } else {
                // Request the permission
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroupId );
            }
        } else {
            // Save permission is already available, go ahead and set the sound
            switch ( menuGroupId ) {
                // The group picks the RingtoneManager type; any other group sets nothing but still
                // clears the pending values below.
                case CONTEXTMENU_RINGTONE:
                    setRingtone( itemId, RingtoneManager.TYPE_RINGTONE );
                    break;
                case CONTEXTMENU_NOTIFICATION:
                    setRingtone( itemId, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case CONTEXTMENU_ALARM:
                    setRingtone( itemId, RingtoneManager.TYPE_ALARM );
                    break;
            }

            // Reset the permission variables since they are not needed
            pendingPermissionCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        // Create and show the alert dialog
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        // The request code names the sound type and pendingPermissionIndex names the track, and an
        // empty grantResults counts as denied. The pending values are cleared afterwards for every
        // code, including ones passed to the superclass.
        switch ( requestCode ) {
            case CONTEXTMENU_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ( ( grantResults.length > 0) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) ) {
                    setRingtone( pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case CONTEXTMENU_NOTIFICATION:
                if ( ( grantResults.length > 0) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) ) {
                    setRingtone( pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case CONTEXTMENU_ALARM:
                if ( ( grantResults.length > 0) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) ) {
                    setRingtone( pendingPermissionIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionIndex = -1;
    }

    private void requestWriteSettingsAndSet( final int menuGroupId, final int itemId ) {
        // Ask for permission to change the system settings
        pendingPermissionCode = menuGroupId;
        pendingPermissionIndex = itemId;
        showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // User accepted, open the settings page to grant the permission
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        // The settings screen opens for this app's package; onActivityResult
                        // checks canWriteSettings when the user returns and ignores the result
                        // code.
                        intent.setData( Uri.parse( "package:com.Norderia.Fals.Full.Album" ) );
                        startActivityForResult( intent, HANDLE_WRITE_SETTINGS );
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // User cancelled
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                    default: {
                        // User cancelled
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog ) {
                // User cancelled
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Request code for the write-settings screen, distinct from the permission request codes 1 to
     * 3.
     */
    private static final int HANDLE_WRITE_SETTINGS = 50;

    // Indicates whether the app is allowed to write system settings
    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install time, so true is returned;
        // from API 23 on, Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
    }

    /**
     * Receives the ShoutcastInfo fetched for a stream, or ShoutcastInfo.none() when no new fetch
     * ran. The task and item are cleared at once; then, on the main thread, the title and listener
     * text are built, artist, album and year are blanked and TRACK_INFO_DIALOG opens.
     */
    void showTrackInfo( final AudioItem item, final ShoutcastInfo info ) {
        // Clear working variables
        metadataTask = null;
        trackInfoItem = null;

        // Queue UI changes on the main thread
        if ( handler != null ) {
            // handler belongs to the thread that constructed the activity, so the Runnable runs
            // there even when this is called from a background callback.
            handler.post( new Runnable() {
                @Override
                public void run() {
                    // Remove the loading dialog if it is shown
                    removeDialog( TRACK_INFO_LOAD_DIALOG );

                    String lineSeparator = System.getProperty( "line.separator" );
                    // none() is compared by reference, so only the shared empty object, or null,
                    // counts as having no Shoutcast data.
                    if ( ( info == null ) || ( info == ShoutcastInfo.none() ) ) {
                        // Unable to get Shoutcast metadata, just use the item
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if ( info.getSongTitle().length() > 0 ) {
                            // An item titled "A" with song title "B" gives "A", two line
                            // separators, then "B"; an empty song title leaves just "A".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 reads as offline and any other value as online; the
                        // listener counts and bitrate fill formatted strings, one per line.
                        trackInfoShoutcast = getString( info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineSeparator +
                                getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + lineSeparator +
                                getString( R.string.metadata_peak_listeners, info.peakListeners ) + lineSeparator +
                                getString( R.string.metadata_max_listeners, info.maxListeners ) + lineSeparator +
                                getString( R.string.metadata_bitrate, info.bitrate );
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( TRACK_INFO_DIALOG );

                    isNewMetadata( item.uri );
                }
            } );
        }
    }

    private boolean isNewMetadata( String url ) {
        // False for a null uri or one equal to lastFailedStatusUrl, and true otherwise,
        // including while lastFailedStatusUrl is null.
        return ( url != null ) && !url.equals( lastFailedStatusUrl );
    }

    @Override
    protected Dialog onCreateDialog( final int id ) {
        Dialog dialog;

        // The loading dialog is an indeterminate ProgressDialog; cancelling it aborts the metadata
        // task and clears trackInfoItem, but only when a task exists.
        switch ( id ) {
            case TRACK_INFO_LOAD_DIALOG:
                ProgressDialog pd = new ProgressDialog( this );
                dialog = pd;
                pd.setMessage( getString( R.string.getting_track_info ) );
                pd.setIndeterminate( true );
                pd.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        if ( metadataTask != null ) {
                            metadataTask.cancel( true );
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog( TRACK_INFO_LOAD_DIALOG );
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG: {
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position; OK and cancel both clear showingTrackInfo, which stops
                // onPrepareDialog from filling it again.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                // Show the current track info in a dialog
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int whichButton ) {
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog( id );
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id, final Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        switch ( id ) {
            // Each showing of the loading dialog starts a fetch chosen by the item: streams
            // through ShoutcastInfoTask unless isNewMetadata is false, assets through
            // FileMetadataTask on a file descriptor, and anything else through RemoteMetadataTask
            // by uri. The local and missing-item paths post the dialog switch to the main thread.
            case TRACK_INFO_LOAD_DIALOG: {
                // Get info from a stream or local file
                final AudioItem item = trackInfoItem;
                if ( item != null ) {
                    if ( item.type.isStream() ) {
                        // Only start a new task if a new page must be loaded
                        if ( isNewMetadata( item.uri ) ) {
                            trackInfoItem = item;
                            // Audio597914ShoutcastListener gets this activity and the item;
                            // metadataTask keeps the task so the loading dialog's cancel and
                            // onDestroy can stop it.
                            ShoutcastInfoTask.ResultCallback listener = new Audio597914ShoutcastListener( this, item );
                            ShoutcastInfoTask task = new ShoutcastInfoTask( listener );
                            metadataTask = task;

                            task.execute( item.uri );
                        } else {
                            showTrackInfo( item, ShoutcastInfo.none() );
                        }
                    } else {
                        // Use a local metadata retriever for assets, otherwise get metadata remotely
                        trackInfoItem = item;
                        // The callback may arrive off the main thread, so every field and dialog
                        // change is posted to handler. A null info shows just the item title;
                        // otherwise each non-empty field of info replaces its blank default, and
                        // an empty title falls back to the item title.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo( TrackInfo info ) {
                                // Queue UI changes on the main thread
                                if ( handler != null ) {
                                    handler.post( new Runnable() {
                                        @Override
                                        public void run() {
                                            // Remove the loading dialog if it is shown
                                            removeDialog( TRACK_INFO_LOAD_DIALOG );
                                            metadataTask = null;
                                            trackInfoItem = null;
                                            trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = "";

                                            if ( info == null ) {
                                                trackInfoTitle = item.title;
                                            } else {
                                                trackInfoTitle = ( info.title.length() > 0 ) ?
                                                        info.title : item.title;
                                                trackInfoArtist = ( info.artist.length() > 0 ) ?
                                                        info.artist :
                                                        "";
                                                trackInfoAlbum = ( info.album.length() > 0 ) ?
                                                        info.album :
                                                        "";
                                                trackInfoYear = ( info.year.length() > 0 ) ?
                                                        info.year :
                                                        "";
                                            }
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog( TRACK_INFO_DIALOG );
                                        }
                                    } );
                                }
                            }
                        };
                        if ( item.isAsset() ) {
                            FileMetadataTask task = new FileMetadataTask( listener );
                            metadataTask = task;
                            try {
                                String uri = item.uri;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                final String folder = playlist.folder;
                                if ( ( folder != null ) && !"".equals( folder ) ) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws an IOException for a missing or compressed asset,
                                // and the catch then shows the item's own title and description.
                                task.execute( getAssets().openFd( uri ) );
                            } catch ( IOException e ) {
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;

                                // Queue UI changes on the main thread
                                if ( handler != null ) {
                                    handler.post( new Runnable() {
                                        @Override
                                        public void run() {
                                            // Remove the loading dialog if it is shown
                                            removeDialog( TRACK_INFO_LOAD_DIALOG );

                                            // The file could not be opened, just use the item
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog( TRACK_INFO_DIALOG );
                                        }
                                    } );
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask( listener );
                            metadataTask = task;

                            task.execute( item.uri );
                        }
                    }
                } else {
                    // Queue UI changes on the main thread
                    if ( handler != null ) {
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                // Remove the loading dialog if it is shown
                                removeDialog( TRACK_INFO_LOAD_DIALOG );

                                // Use placeholder data since there is no item
                                trackInfoTitle = "???";
                                trackInfoShoutcast = getString( R.string.metadata_status_offline );
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog( TRACK_INFO_DIALOG );
                            }
                        } );
                    }
                }
                break;
            }
            case TRACK_INFO_DIALOG: {
                // The dialog is filled only while showingTrackInfo is true, from fields set by the
                // metadata paths or restored from the bundle. The title always shows, using the
                // no-title string when empty; artist, album, year, listener text and description
                // each show their heading, divider and text together, or hide all three when
                // empty.
                if ( showingTrackInfo && ( trackInfoView != null ) ) {
                    TextView tv = (TextView)trackInfoView.findViewById( R.id.title_text );
                    if ( tv != null ) {
                        if ( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 ) ) {
                            tv.setText( trackInfoTitle );
                        } else {
                            tv.setText( getString( R.string.track_has_no_title ) );
                        }
                    }
                    View v;
                    v = trackInfoView.findViewById( R.id.artist_heading );
                    View v2 = trackInfoView.findViewById( R.id.artist_line );
                    tv = (TextView)trackInfoView.findViewById( R.id.artist_text );
                    if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) ) {
                        if ( v != null ) {
                            v.setVisibility( View.VISIBLE );
                        }
                        if ( v2 != null ) {
                            v2.setVisibility( View.VISIBLE );
                        }
                        if ( tv != null ) {
                            tv.setText( trackInfoArtist );
                            tv.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( v != null ) {
                            v.setVisibility( View.GONE );
                        }
                        if ( v2 != null ) {
                            v2.setVisibility( View.GONE );
                        }
                        if ( tv != null ) {
                            tv.setVisibility( View.GONE );
                        }
                    }
                    v = trackInfoView.findViewById( R.id.album_heading );
                    v2 = trackInfoView.findViewById( R.id.album_line );
                    tv = (TextView)trackInfoView.findViewById( R.id.album_text );
                    if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) ) {
                        if ( v != null ) {
                            v.setVisibility( View.VISIBLE );
                        }
                        if ( v2 != null ) {
                            v2.setVisibility( View.VISIBLE );
                        }
                        if ( tv != null ) {
                            tv.setText( trackInfoAlbum );
                            tv.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( v != null ) {
                            v.setVisibility( View.GONE );
                        }
                        if ( v2 != null ) {
                            v2.setVisibility( View.GONE );
                        }
                        if ( tv != null ) {
                            tv.setVisibility( View.GONE );
                        }
                    }
                    v = trackInfoView.findViewById( R.id.year_heading );
                    v2 = trackInfoView.findViewById( R.id.year_line );
                    tv = (TextView)trackInfoView.findViewById( R.id.year_text );
                    if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) ) {
                        if ( v != null ) {
                            v.setVisibility( View.VISIBLE );
                        }
                        if ( v2 != null ) {
                            v2.setVisibility( View.VISIBLE );
                        }
                        if ( tv != null ) {
                            tv.setText( trackInfoYear );
                            tv.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( v != null ) {
                            v.setVisibility( View.GONE );
                        }
                        if ( v2 != null ) {
                            v2.setVisibility( View.GONE );
                        }
                        if ( tv != null ) {
                            tv.setVisibility( View.GONE );
                        }
                    }
                    v = trackInfoView.findViewById( R.id.shoutcast_heading );
                    v2 = trackInfoView.findViewById( R.id.shoutcast_line );
                    tv = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) ) {
                        if ( v != null ) {
                            v.setVisibility( View.VISIBLE );
                        }
                        if ( v2 != null ) {
                            v2.setVisibility( View.VISIBLE );
                        }
                        if ( tv != null ) {
                            tv.setText( trackInfoShoutcast );
                            tv.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( v != null ) {
                            v.setVisibility( View.GONE );
                        }
                        if ( v2 != null ) {
                            v2.setVisibility( View.GONE );
                        }
                        if ( tv != null ) {
                            tv.setVisibility( View.GONE );
                        }
                    }
                    v = trackInfoView.findViewById( R.id.description_heading );
                    v2 = trackInfoView.findViewById( R.id.description_line );
                    tv = (TextView)trackInfoView.findViewById( R.id.description_text );
                    if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) ) {
                        if ( v != null ) {
                            v.setVisibility( View.VISIBLE );
                        }
                        if ( v2 != null ) {
                            v2.setVisibility( View.VISIBLE );
                        }
                        if ( tv != null ) {
                            tv.setText( trackInfoDescription );
                            tv.setVisibility( View.VISIBLE );

                            // Scroll to the last position when the description is set since only
                            // the description text can change length and force scrolling
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                            if ( sv != null ) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // post waits for layout, so the scroll view knows its
                                        // content height when scrollTo is applied.
                                        sv.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    } else {
                        if ( v != null ) {
                            v.setVisibility( View.GONE );
                        }
                        if ( v2 != null ) {
                            v2.setVisibility( View.GONE );
                        }
                        if ( tv != null ) {
                            tv.setVisibility( View.GONE );
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Only the write-settings screen's return is handled. With access granted and a request
        // pending, setRingtoneWithPermission resumes it and may still ask for storage permission;
        // without access the pending request is dropped. The superclass sees every result as well.
        if ( requestCode == HANDLE_WRITE_SETTINGS ) {
            if ( canWriteSettings() ) {
                if ( ( pendingPermissionCode != -1 ) && ( pendingPermissionIndex != -1 ) ) {
                    setRingtoneWithPermission( pendingPermissionCode, pendingPermissionIndex );
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    // Indicates whether the device has phone service (or the telephony service is unknown)
    private boolean hasPhoneService() {
        // PHONE_TYPE_NONE marks a device with no voice radio; a missing TelephonyManager counts as
        // having phone service, so the ringtone entry is still offered.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        return ( telephonyManager == null ) || ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    private void setRingtone( int trackIndex, int ringtoneType ) {
        // Checks run in order: mounted external storage, a playlist, a valid item, not a stream,
        // and phone service for ringtones; the first failure shows its toast and returns. Passing
        // all, the item, playlist folder and sound type go to SetRingtoneService.
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            if ( playlist != null ) {
                AudioItem item = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
                if ( item != null ) {
                    if ( item.type.isStream() ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed without phone service; only
                    // ringtones are refused.
                    if ( !hasPhoneService() && ( ringtoneType == RingtoneManager.TYPE_RINGTONE ) ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }
                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.Norderia.Fals.Full.Album.SetRingtoneService.AUDIO_ITEM", item );
                    intent.putExtra( "com.Norderia.Fals.Full.Album.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.Norderia.Fals.Full.Album.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    startService( intent );
                    return;
                }
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
        Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
    }

    private String getSoundTypeName( int ringtoneType ) {
        // Maps the RingtoneManager type to its display name; any type other than ringtone,
        // notification or alarm throws IllegalArgumentException.
        if ( ringtoneType != RingtoneManager.TYPE_ALARM ) {
            switch ( ringtoneType ) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString( R.string.ringtone );
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString( R.string.notification_sound );
                default:
                    throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
            }
        }
        return getString( R.string.alarm_sound );
    }

    // Builds the "listening to" text for a track, with its details and web address where present
    private String getNowPlayingText( AudioItem item ) {
        String text = "";
        if ( item != null ) {
            String title = item.title;
            if ( ( title != null ) && ( title.length() > 0 ) ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ( artist != null ) && ( artist.length() > 0 );
                boolean hasAlbum = ( album != null ) && ( album.length() > 0 );
                boolean hasYear = ( year != null ) && ( year.length() > 0 );
                // Title "T" with artist "A" and year "Y" but no album gives "T (A, Y)"; with none
                // of the three the title stays bare.
                if ( hasArtist || hasAlbum || hasYear ) {
                    String details = title + " (";
                    if ( hasArtist ) {
                        details += artist;
                        if ( hasAlbum ) {
                            details += ", " + album;
                        }
                        if ( hasYear ) {
                            details += ", " + year;
                        }
                    } else if ( hasAlbum ) {
                        details += album;
                        if ( hasYear ) {
                            details += ", " + year;
                        }
                    } else if ( hasYear ) {
                        details += year;
                    }
                    title = details + ")";
                }
                // A sharable uri follows the title after a space, for example "T (A, Y) u".
                text = item.shouldShareUri() ? ( ( title.length() > 0 ) ? title + " " : title ) + item.uri : title;
            } else {
                // With no title the uri alone is used, and with neither the listening_to string
                // receives an empty argument.
                String uri = item.uri;
                if ( ( uri != null ) && ( uri.length() > 0 ) ) {
                    text = item.uri;
                }
            }
        }
        return getString( R.string.listening_to, text );
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows progress. Without the item,
        // progressStartPending records the request so onCreateOptionsMenu can start it later, and
        // onSaveInstanceState carries it across recreation.
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu
        // does not restart the animation.
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        progressStartPending = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is re-fetched on every call because onStop clears it. When this screen's
        // playlist is not the service's, every control is reset to the idle no-track state and the
        // list redrawn. Otherwise range, position, times and title come from the service, and a
        // fresh listener seeks the service on user drags.
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if ( seekBar != null ) {
            if ( ( audioService == null ) || !isPlaylistActive() ) {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Enable the seek bar
            seekBar.setEnabled( true );
            boolean prepared = audioService.isPrepared();
            // Before the service is prepared only the progress is reset; once prepared, positions
            // and durations of -1 show as 0:00.
            if ( prepared ) {
                int duration = audioService.getDuration();
                seekBar.setMax( duration );

                // Set the track title
                if ( ( trackTitleView == null ) || ( statusText == null ) || statusText.equals( getString( R.string.no_track ) ) ) {
                    setTrackTitle( audioService.getNowPlayingText() );
                }
                int position = audioService.getCurrentPosition();
                if ( position != -1 ) {
                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormatter.format( position ) );
                } else {
                    seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                }
                duration = audioService.getDuration();
                if ( duration != -1 ) {
                    setTotalTime( TimeFormatter.format( duration ) );
                } else {
                    setTotalTime( "0:00" );
                }

                // Restart the update timer if music is playing
                if ( audioService.isPlaying() ) {
                    // postDelayed on the seek bar schedules progressUpdater one second later; each
                    // run reschedules itself only while the service plays, so the ticks end when
                    // playback stops.
                    seekBar.postDelayed( progressUpdater, 1000 );
                }
            } else {
                seekBar.setProgress( 0 );
            }
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                    // Only user drags seek the service, and only while this playlist is active;
                    // setProgress calls from broadcasts and timers report fromUser false and do
                    // not loop back.
                    if ( fromUser && ( audioService != null ) ) {
                        if ( isPlaylistActive() ) {
                            audioService.seekTo( progress );
                        }
                        setCurrentTime( TimeFormatter.format( progress ) );
                    }
                }

                @Override
                public void onStartTrackingTouch( SeekBar seekBar ) {
                    // Do nothing
                }

                @Override
                public void onStopTrackingTouch( SeekBar seekBar ) {
                    // Do nothing
                }
            } );

            // Update the state of the buttons
            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    private void loadPlaylist( long maxAge ) {
        // Asks the manager to LOAD the saved playlist file, passing maxAge as MAX_AGE_MILLISECS;
        // the answer is handled when it arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
        // which falls back to expandPlaylist.
        Intent intent = new Intent( "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager.action.LOAD", null, this, Audio597914_PlaylistManager.class );
        intent.putExtra( "com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", "Audio597914_playlist.json" );
        intent.putExtra( "com.Norderia.Fals.Full.Album.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the playlist is placed in the manager's static
        // slot before SAVE is started.
        Intent intent = new Intent( "com.Norderia.Fals.Full.Album.Audio597914.PlaylistManager.action.SAVE", null, this, Audio597914_PlaylistManager.class );
        intent.putExtra( "com.Norderia.Fals.Full.Album.PlaylistManager.extra.FILENAME", "Audio597914_playlist.json" );
        Audio597914_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the service or seek bar is gone, for example after onStop
            // clears seekBar. A position of -1 goes to the seek bar as is while the label shows
            // 0:00.
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getCurrentPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    } else {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }

                    // Restart the update timer if music is playing
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons( boolean playing ) {
        // The pause button shows only when the caller says playing and this playlist is active;
        // exactly one of play and pause is visible. A call with true while another playlist is
        // loaded still shows the play button.
        playing = playing && isPlaylistActive();
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( playButton != null ) {
            if ( playing ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            if ( playing ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
        // SEQUENTIAL and any unlisted mode get the shuffle icon tinted inactiveColor; SHUFFLE
        // keeps the current icon and tints it activeColor.
        ImageButton ib = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( ib != null ) {
            switch ( mode ) {
                case SEQUENTIAL:
                default:
                    // Set the shuffle indicator
                    ib.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    ib.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    // Set the shuffle indicator
                    ib.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void updateRepeatIndicator( Playlist.RepeatMode mode ) {
        // OFF shows the repeat icon dimmed; ONE_TRACK switches to the repeat-one icon and
        // ALL_TRACKS to the plain repeat icon, both ending in activeColor.
        ImageView iv = (ImageView)findViewById( R.id.indicator_repeat );
        if ( iv != null) {
            switch ( mode ) {
                case OFF:
                    // Set the repeat indicator
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );

                    // Set the repeat indicator
                    iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );

                    // Set the repeat indicator
                    iv.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );

                    // Set the repeat indicator
                    iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;

    private void showToast( String msg ) {
        if ( ( msg != null ) && ( msg.length() > 0 ) ) {
            // Reuse a single toast so repeated messages replace each other
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( msg );
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; onStop clears only trackTitleView and seekBar, so the
     * time views stay cached across a stop.
     */
    private void setTotalTime( String text ) {
        // Set the text for the total length view
        if ( totalTimeView == null ) {
            totalTimeView = (TextView)findViewById( R.id.time_total );
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( text );
        }
    }

    private void setCurrentTime( String text ) {
        // Set the text for the current time view
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    }

    /**
     * statusText is updated even when no view is found, and onSaveInstanceState stores it; several
     * callers compare it with the no-track string before overwriting the title.
     */
    private void setTrackTitle( String text ) {
        // Set the text for the track title
        statusText = text;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( text );
        }
    }

    /**
     * Each run of this Runnable by TextBlinker shows or hides the current time label by
     * blinkVisible and then flips it, so successive runs alternate visible and invisible.
     */
    private TextBlinker blinkTimer = new TextBlinker( new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null ) {
                if ( blinkVisible ) {
                    currentTimeView.setVisibility( View.VISIBLE );
                } else {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkVisible = !blinkVisible;
            }
        }
    } );

    private void stopBlinking() {
        // The label is forced visible because the blink may stop on an invisible phase; nothing
        // happens while the label was never looked up.
        if ( ( blinkTimer != null ) && ( currentTimeView != null ) ) {
            blinkTimer.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /** Called when the user clicks a button */
    @Override
    public void onClick( View v ) {
        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist. Prev and next go through the service while this playlist is active; otherwise
        // they move only the playlist's own index and redraw the list.
        if ( v != null ) {
            int id = v.getId();
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    // Set the audio service to play the current playlist
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;

                    Intent intent = new Intent( audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass() );
                    intent.putExtra( "com.Norderia.Fals.Full.Album.extra.TRACK_INDEX", ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.Norderia.Fals.Full.Album.extra.PLAYER_TYPE", 0 );
                    startService( intent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    startService( new Intent( audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                }
            } else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                }
            } else if ( id == R.id.prev ) {
                if ( isPlaylistActive() ) {
                    startService( new Intent( audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                } else if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if ( id == R.id.next ) {
                if ( isPlaylistActive() ) {
                    startService( new Intent( audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass() ) );
                } else if ( playlist != null ) {
                    playlist.next( Playlist.AdvanceTrigger.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if ( id == R.id.indicator_shuffle ) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change announced by a toast.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                } else {
                    setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            } else if ( id == R.id.indicator_repeat ) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch ( mode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    private TextView totalTimeView = null;
    private TextView currentTimeView = null;
    private TextView trackTitleView = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * Last text given to setTrackTitle; saved under StatusText.
     */
    private String statusText = null;
    /**
     * Null whenever the menu has no refresh item, which makes startRefreshAnimation defer.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * -1 in both means no sound setting is pending; a ringtone, notification or alarm request sets
     * them and every outcome resets them.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Title id used by the share fallbacks; onCreate resolves it once through AppLabel.getTitleId.
     */
    int fallbackTitleId = -1;
    private int controlsBackgroundColor;
    /**
     * Starting tint for the controls until applyToolbarColors replaces it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int lastRotation = -1;
    private int autoPlayIndex = -1;
    /**
     * True while a refresh animation was requested before its menu item existed.
     */
    private boolean progressStartPending = false;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean refreshNeeded = false;
    boolean showingTrackInfo = false;
    private boolean playFirstPending = false;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * True from a bind call until onStop; blocks duplicate binds in onStart.
     */
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBound = false;
    /**
     * Whether the playlist comes through the playlist manager; decides loading in onCreate and the
     * work in onRestart and onStop.
     */
    private boolean playlistExpandable = false;
    private boolean configurationChanging = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist shown on screen; after onServiceConnected it may be the same instance the
     * service holds.
     */
    private Playlist playlist = null;
    private AudioCacheApi cacheListener = null;
    /**
     * Set on connection and cleared only in onDestroy.
     */
    private AudioService audioService = null;
    private AudioCacheService audioCacheService = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    /**
     * The running cache sync task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask = null;
    /**
     * Root view of the track info dialog, set when onCreateDialog builds it.
     */
    private View trackInfoView = null;
    /**
     * Track info dialog content kept in fields so onSaveInstanceState can restore the dialog after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null while the loading dialog waits.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, cancelled by the loading dialog's cancel and by onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * volatile makes writes from any thread visible to isNewMetadata on the main thread.
     */
    volatile String lastFailedStatusUrl;
    /**
     * Bound to the thread that creates the activity, which the posted dialog updates rely on.
     */
    private final Handler handler = new Handler();
    /**
     * Obtained in onCreate; the three receivers are registered and unregistered through it, so the
     * broadcasts stay inside the app's process.
     */
    private LocalBroadcastManager localBroadcastManager = null;
}
