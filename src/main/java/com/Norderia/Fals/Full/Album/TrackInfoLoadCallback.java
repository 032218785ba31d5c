package com.Norderia.Fals.Full.Album;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Audio597924 owner;
    final AudioItem  item;

    TrackInfoLoadCallback(Audio597924 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo result) {
        // The loading dialog is removed first so the track info dialog does not open on top of it.
        owner.removeDialog(3); // Get rid of the loading dialog
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;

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

        owner.setTrackInfoBitmap();
        owner.showingTrackInfo = true;
        owner.setDialogButtonListeners();
        // Shown last, after every trackInfo field and the button listeners are set.
        owner.showDialog(2);
    }
}
