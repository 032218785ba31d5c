package com.Norderia.Fals.Full.Album;

final class ShoutcastResultCallback implements ShoutcastInfoTask.ResultCallback {

    final Audio597924 owner;
    final AudioItem  item;

    ShoutcastResultCallback(Audio597924 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the failed stream URL on the owner; other errors are dropped
        // without any effect.
        if (errorCode == -3 || errorCode == -1)
            owner.lastFailedStatusUrl = url;
    }
}
