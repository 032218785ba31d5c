/*
 * Runnable that closes dialog 3 on the Audio597914 screen and shows a long toast saying the track
 * information could not be read.
 */
package com.Norderia.Fals.Full.Album;

import android.widget.Toast;

// Unable to retrieve Track Information.
final class Audio597914ErrorToastTask implements Runnable
{
        final Audio597914 owner;

        Audio597914ErrorToastTask(final Audio597914 _owner)
        {
                owner = _owner;
        }

        @Override
        public final void run()
        {
                // removeDialog also drops the dialog's managed state, so it is built anew next
                // time.
                owner.removeDialog(3);
                Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
