/*
 * A Runnable for the activity: when run, it shows a long toast saying track info could not be
 * fetched, and changes no track info fields.
 */
package com.Norderia.Fals.Full.Album;

import android.widget.Toast;

final class Audio597907ErrorToastTask
  implements Runnable
{
  final Audio597907 activity;

  Audio597907ErrorToastTask(Audio597907 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed before the toast appears.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
