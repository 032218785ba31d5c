/*
 * Holds the strings a track-info view shows. They are empty until setTrackInfo copies them from a
 * TrackInfo.
 */
package com.Norderia.Fals.Full.Album;

final class TrackInfoHelper {
    private String title = "", artist = "", album = "", year = "";

    TrackInfoHelper() {
    }

    void setTrackInfo(TrackInfo info, String itemTitle, String newline) {
        // With a tag title, the result is the item title, two newline strings, then the tag title.
        // Without one, it is only the item title.
        title = info.title.length() > 0 ? itemTitle + newline + newline + info.title : itemTitle;
        artist = info.artist;
        album = info.album;
        year = info.year;
    }

    String getTrackInfoTitle() {
        return title;
    }

    String getTrackInfoArtist() {
        return artist;
    }

    String getTrackInfoAlbum() {
        return album;
    }

    String getTrackInfoYear() {
        return year;
    }
}
