/*
 * Closes dialog 3 and fills the owner's track info fields from the item alone: title and
 * description are copied and artist, album, year and Shoutcast are blanked, then the adapter is
 * refreshed and dialog 2 opened.
 */
package com.Norderia.Fals.Full.Album;

final class Audio597930ShowTrackInfoTask implements Runnable {

    final Audio597930 owner;
    final AudioItem item;

    Audio597930ShowTrackInfoTask (Audio597930 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetBlink();
        owner.showRefreshItem();
        owner.trackInfoTitle        = item.title;
        owner.trackInfoArtist       = "";
        owner.trackInfoAlbum        = "";
        owner.trackInfoYear         = "";
        owner.trackInfoShoutcast    = "";
        owner.trackInfoDescription  = item.description;
        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
