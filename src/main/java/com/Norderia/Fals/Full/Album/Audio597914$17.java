package com.Norderia.Fals.Full.Album;

// Track Info callback.
final class Audio597914$17 implements TrackInfoCallback
{
        final Audio597914 this$0;
        final AudioItem audioItem;

        Audio597914$17(final Audio597914 audio, final AudioItem _audioItem)
        {
                this$0 = audio;
                audioItem = _audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info)
        {
                // Dialog 3 is dismissed before dialog 2 is shown at the end.
                this$0.removeDialog(3);

                this$0.trackInfoTitle = audioItem.title;
                // With no info, the fields are blanked so values from an earlier track are never
                // shown.
                if( info != null )
                {
                        this$0.trackInfoArtist = info.artist;
                        this$0.trackInfoAlbum = info.album;
                        this$0.trackInfoYear = info.year;
                }
                else
                {
                        this$0.trackInfoArtist = "";
                        this$0.trackInfoAlbum = "";
                        this$0.trackInfoYear = "";
                }
                // Cleared because this path has no Shoutcast data.
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = audioItem.description;
                // Set before showDialog so the flag is already true when the dialog opens.
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
        }
}
