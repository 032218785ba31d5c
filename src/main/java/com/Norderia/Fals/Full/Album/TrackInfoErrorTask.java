/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.Norderia.Fals.Full.Album;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio597924 owner;


    TrackInfoErrorTask(Audio597924 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
