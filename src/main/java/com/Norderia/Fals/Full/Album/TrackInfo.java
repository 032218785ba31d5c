/*
 * Reads title, artist, album and year from a MediaMetadataRetriever whose data source is already
 * set. Each missing tag becomes an empty string, so no field is ever null. release() frees the
 * retriever and swallows any exception, so it can sit in a finally block.
 */
package com.Norderia.Fals.Full.Album;

import android.media.MediaMetadataRetriever;

final class TrackInfo {
    String title = "", artist = "", album = "", year = "";

    static TrackInfo read(MediaMetadataRetriever r) {
        TrackInfo info = new TrackInfo();
        info.title = tag(r, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(r, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(r, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(r, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever r, int key) {
        String value = r.extractMetadata(key);
        return value == null ? "" : value;
    }

    static void release(MediaMetadataRetriever r) {
        try {
            r.release();
        } catch (Exception e) {
            // release() declares IOException on newer platforms
        }
    }
}
