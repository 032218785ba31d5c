/*
 * Reads a track's tags off the UI thread and hands the TrackInfo, or null after a
 * RuntimeException, to the callback. http and https URIs are read with an empty header map, all
 * others as paths. The retriever is released whether the read succeeds or fails.
 */
package com.Norderia.Fals.Full.Album;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

final class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                r.setDataSource(uri, new HashMap<String, String>());
            } else {
                r.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
            }
            return TrackInfo.read(r);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(r);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
