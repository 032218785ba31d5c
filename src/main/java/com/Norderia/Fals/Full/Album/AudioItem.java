/*
 * Holds one playlist track and carries it between components as a Parcelable. Its type decides
 * whether the player opens it from the app's assets or by URI, and whether the playlist builder
 * fetches it and splits it into stream entries.
 */
package com.Norderia.Fals.Full.Album;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.Locale;

/** One track of a playlist: an asset, a remote file, a live stream or a playlist URL to expand. */
public class AudioItem implements Parcelable {
    /**
     * The declared kinds of track. A PLAYLIST entry is replaced by STREAM entries when a playlist
     * is built.
     */
    enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        boolean isStream() { return this == STREAM; }

        boolean isExpandable() { return this == PLAYLIST; }

        /**
         * For example, " stream" becomes STREAM after trimming and upper-casing with a fixed
         * locale. An unknown or empty name falls back on the URI: an http or https URL gives FILE,
         * and anything else gives ASSET.
         */
        static TrackType parse(String s, String uri) {
            try {
                return valueOf(s.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return URLUtil.isNetworkUrl(uri) ? FILE : ASSET;
            }
        }
    }

    String uri, title, description, artist, album, year;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    boolean isAsset() { return type == TrackType.ASSET; }

    boolean isRemote() { return URLUtil.isNetworkUrl(uri); }

    boolean shouldShareUri() { return isRemote(); }

    /**
     * Only uri, title and type are compared, so two entries that differ only in description,
     * artist, album or year count as the same track.
     */
    boolean isSameTrack(AudioItem o) {
        return o != null && TextUtils.equals(uri, o.uri) && TextUtils.equals(title, o.title) && type == o.type;
    }

    /**
     * Two nulls count as the same, but a null and a non-null item never do.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    /**
     * Java evaluates the constructor arguments from left to right. The reads therefore follow the
     * write order (uri, title, description, type name, then artist, album and year), and both
     * methods must change together.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
