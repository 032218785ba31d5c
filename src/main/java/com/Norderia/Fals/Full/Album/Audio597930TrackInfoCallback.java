/*
 * Handles a track info lookup result by closing dialog 3, setting the owner's track fields from
 * the item and, when info is non-null, its artist, album and year, then refreshing the adapter and
 * opening dialog 2.
 */
package com.Norderia.Fals.Full.Album;

final class Audio597930TrackInfoCallback implements TrackInfoCallback {

    final Audio597930 owner;
    final AudioItem item;

    Audio597930TrackInfoCallback (Audio597930 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetBlink();
        owner.trackInfoTitle    = item.title;

        if (info != null) {
            owner.trackInfoArtist   = info.artist;
            owner.trackInfoAlbum    = info.album;
            owner.trackInfoYear     = info.year;

        } else {
            owner.trackInfoArtist   = "";
            owner.trackInfoAlbum    = "";
            owner.trackInfoYear     = "";
        }

        owner.trackInfoShoutcast    = "";
        owner.trackInfoDescription  = item.description;
        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.showRefreshItem();
        owner.showDialog(2);
    }
}
