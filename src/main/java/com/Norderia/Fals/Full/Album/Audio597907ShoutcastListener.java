package com.Norderia.Fals.Full.Album;

final class Audio597907ShoutcastListener
  implements ShoutcastInfoTask.ResultCallback
{
  final Audio597907 activity;
  final AudioItem item;

  Audio597907ShoutcastListener(Audio597907 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.activity.onShoutcastInfoReceived(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only error codes -3 and -1 store the URL in lastFailedStatusUrl; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastFailedStatusUrl = url;
  }
}
