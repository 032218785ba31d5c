/*
 * Forwards the results of a ShoutcastInfoTask for one audio item to its owner. A result goes to
 * owner.showTrackInfo along with that item, and some failures record the URL on the owner.
 */
package com.Norderia.Fals.Full.Album;

// ShoutcastInfo callback.
final class Audio597914ShoutcastListener implements ShoutcastInfoTask.ResultCallback
{
        final Audio597914 owner;
        final AudioItem audioItem;

        Audio597914ShoutcastListener(final Audio597914 _owner, final AudioItem _audioItem)
        {
                owner = _owner;
                audioItem = _audioItem;
        }

        @Override
        public final void onResult(final ShoutcastInfo info)
        {
                owner.showTrackInfo(audioItem, info);
        }

        @Override
        public final void onError(final String url, final int code)
        {
                // Only codes -3 and -1 keep the URL in lastFailedStatusUrl. Any other error is dropped.
                if( code == -3 || code == -1 ) owner.lastFailedStatusUrl = url;
        }
}
