/*
 * Reads track metadata from an asset descriptor on a background thread and passes the resulting
 * TrackInfo, or null, to a callback on the main thread.
 */
package com.Norderia.Fals.Full.Album;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

final class FileMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(r);
        } catch (RuntimeException e) {
            // A descriptor the retriever cannot read yields a null result instead of failing the
            // task.
            return null;
        } finally {
            // The retriever and the descriptor are released on every path, so the caller hands
            // over ownership of the descriptor.
            TrackInfo.release(r);
            try {
                fd.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
