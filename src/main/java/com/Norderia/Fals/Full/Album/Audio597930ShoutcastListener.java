package com.Norderia.Fals.Full.Album;

final class Audio597930ShoutcastListener implements ShoutcastInfoTask.ResultCallback {

    final Audio597930 owner;
    final AudioItem    item;

    Audio597930ShoutcastListener (Audio597930 _owner, AudioItem _item) {
        owner = _owner;
        item  = _item;
    }

    @Override
    public final void onResult (ShoutcastInfo info) {
        owner.loadTrackInfo(item, info);
    }

    @Override
    public final void onError (String htmlContent, int exception) {
        // Only codes -3 and -1 keep the returned HTML in lastBad7Html. Other errors are ignored.
        if (exception == -3 || exception == -1) {
            owner.lastBad7Html = htmlContent;
        }
    }
}
