/*
 * Holds one parsed status reading. none() returns one shared instance with zero counts and an
 * empty title, so that instance must not be changed.
 */
package com.Norderia.Fals.Full.Album;

final class ShoutcastInfo {
    private static final ShoutcastInfo NONE = new ShoutcastInfo();

    int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String songTitle = "";

    static ShoutcastInfo none() {
        return NONE;
    }

    String getSongTitle() {
        return songTitle;
    }
}
