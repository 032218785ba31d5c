package com.Norderia.Fals.Full.Album;

final class Audio597930ShoutcastListener implements ShoutcastInfoTask.ResultCallback {

    final Audio597930 owner;
    final AudioItem    item;

    Audio597930ShoutcastListener (Audio597930 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onResult (ShoutcastInfo info) {
        owner.loadTrackInfo(item, info);
    }

    @Override
    public final void onError (String url, int code) {
        // Only codes -3 and -1 keep the stream URL in lastFailedStatusUrl. Other errors are ignored.
        if (code == -3 || code == -1) {
            owner.lastFailedStatusUrl = url;
        }
    }
}
