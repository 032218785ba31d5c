/*
 * Runnable that opens the owner's track-info dialog (id 2) for an AudioItem using only the item's
 * title and description, after closing dialog 3.
 */
package com.Norderia.Fals.Full.Album;

// Fallback Track Info.
final class Audio597914ShowTrackInfoTask implements Runnable
{
        final Audio597914 owner;
        final AudioItem audioItem;

        Audio597914ShowTrackInfoTask(final Audio597914 _owner, final AudioItem _audioItem)
        {
                owner = _owner;
                audioItem = _audioItem;
        }

        @Override
        public final void run()
        {
                // Same steps as the track info callback with no info.
                owner.removeDialog(3);
                owner.trackInfoTitle = audioItem.title;
                // Empty strings, not null, so these fields keep no values left from an earlier
                // track.
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = audioItem.description;
                owner.showingTrackInfo = true;
                owner.showDialog(2);
        }
}
