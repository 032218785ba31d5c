package com.Norderia.Fals.Full.Album;

/** Called on the UI thread; info is null when the tags could not be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
