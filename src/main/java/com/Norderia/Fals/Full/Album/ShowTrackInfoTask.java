/*
 * Closes the owner's dialog 3 and opens dialog 2. It fills the owner's track-info fields from the
 * item's title and description alone and blanks the artist, album, year and shoutcast text.
 */
package com.Norderia.Fals.Full.Album;

final class ShowTrackInfoTask implements Runnable {

    final Audio597924 owner;
    final AudioItem  item;

    ShowTrackInfoTask(Audio597924 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3); // Get rid of the loading dialog
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
