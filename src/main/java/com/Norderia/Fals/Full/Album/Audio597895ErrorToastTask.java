/*
 * Runnable holding an Audio597895 activity; when run, it reports that track info could not be
 * fetched by showing a long toast.
 */
package com.Norderia.Fals.Full.Album;

import android.widget.Toast;

final class Audio597895ErrorToastTask
  implements Runnable
{
  final Audio597895 activity;

  Audio597895ErrorToastTask(Audio597895 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 closes before the toast shows.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
