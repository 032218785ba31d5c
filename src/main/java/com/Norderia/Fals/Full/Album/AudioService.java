package com.Norderia.Fals.Full.Album;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static void onPlaylistLoaded(Playlist p) {}

    static void onPlaylistExpanded(Playlist p) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
