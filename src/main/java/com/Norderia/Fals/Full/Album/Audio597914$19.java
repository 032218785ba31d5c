package com.Norderia.Fals.Full.Album;

import android.widget.Toast;

// Unable to retrieve Track Information.
final class Audio597914$19 implements Runnable
{
        final Audio597914 this$0;

        Audio597914$19(final Audio597914 audio)
        {
                this$0 = audio;
        }

        @Override
        public final void run()
        {
                // Dismisses dialog 3 and leaves the track info fields unchanged.
                this$0.removeDialog(3);
                Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
