package com.Norderia.Fals.Full.Album;

// Fallback Track Info.
final class Audio597914$18 implements Runnable
{
        final Audio597914 this$0;
        final AudioItem audioItem;

        Audio597914$18(final Audio597914 audio, final AudioItem _audioItem)
        {
                this$0 = audio;
                audioItem = _audioItem;
        }

        @Override
        public final void run()
        {
                // Same steps as the track info callback with no info.
                this$0.removeDialog(3);
                this$0.trackInfoTitle = audioItem.title;
                // Only title and description are known here. The other fields are blanked.
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = audioItem.description;
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
        }
}
