/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.Norderia.Fals.Full.Album;

import android.widget.Toast;

final class Audio597930ErrorToastTask implements Runnable {

    final Audio597930 owner;

    Audio597930ErrorToastTask (Audio597930 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
