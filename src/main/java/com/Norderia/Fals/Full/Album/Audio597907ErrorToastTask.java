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
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the toast appears.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
