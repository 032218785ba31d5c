package com.Norderia.Fals.Full.Album;

final class Audio597895ShoutcastListener
  implements ShoutcastInfoTask.ResultCallback
{
  final Audio597895 activity;
  final AudioItem item;

  Audio597895ShoutcastListener(Audio597895 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only error codes -3 and -1 keep the URL in lastFailedStatusUrl; any other code is ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastFailedStatusUrl = url;
  }
}
