/*
 * Receives the tags read for an AudioItem, closes dialog 3, fills the owner's track-info fields,
 * then opens dialog 2. Title and description always come from the item; artist, album and year
 * come from the TrackInfo when one is given.
 */
package com.Norderia.Fals.Full.Album;

// Track Info callback.
final class Audio597914TrackInfoCallback implements TrackInfoCallback
{
        final Audio597914 owner;
        final AudioItem audioItem;

        Audio597914TrackInfoCallback(final Audio597914 _owner, final AudioItem _audioItem)
        {
                owner = _owner;
                audioItem = _audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info)
        {
                owner.removeDialog(3);

                owner.trackInfoTitle = audioItem.title;
                // A null info means the tags could not be read, so these three fields get empty
                // strings, as in the fallback task.
                if( info != null )
                {
                        owner.trackInfoArtist = info.artist;
                        owner.trackInfoAlbum = info.album;
                        owner.trackInfoYear = info.year;
                }
                else
                {
                        owner.trackInfoArtist = "";
                        owner.trackInfoAlbum = "";
                        owner.trackInfoYear = "";
                }
                // The shoutcast field is cleared in both cases.
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = audioItem.description;
                owner.showingTrackInfo = true;
                owner.showDialog(2);
        }
}
