package com.Norderia.Fals.Full.Album;

// ShoutcastInfo callback.
final class Audio597914$16 implements ShoutcastInfoTask.ResultCallback
{
        final Audio597914 this$0;
        final AudioItem audioItem;

        Audio597914$16(final Audio597914 audio, final AudioItem _audioItem)
        {
                this$0 = audio;
                audioItem = _audioItem;
        }

        @Override
        public final void onResult(final ShoutcastInfo info)
        {
                // Hands the item and its info to the owning activity.
                this$0.showTrackInfo(audioItem, info);
        }

        @Override
        public final void onError(final String response, final int code)
        {
                // Only codes -3 and -1 keep the response in lastHtml. Any other error is dropped.
                if( code == -3 || code == -1 ) this$0.lastHtml = response;
        }
}
