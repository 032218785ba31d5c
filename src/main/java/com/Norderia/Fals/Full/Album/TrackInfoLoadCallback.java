/*
 * Handles a track-info lookup for one item by closing the owner's dialog 3, filling the owner's
 * track-info fields and opening dialog 2. The title and description always come from the item, and
 * the shoutcast text is always cleared.
 */
package com.Norderia.Fals.Full.Album;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Audio597924 owner;
    final AudioItem  item;

    TrackInfoLoadCallback(Audio597924 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3); // Get rid of the loading dialog

        owner.trackInfoTitle = item.title;

        // A null result is treated as "nothing found": artist, album and year become empty strings
        // instead of null.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        // Shown last, after every trackInfo field is set.
        owner.showDialog(2);
    }
}
