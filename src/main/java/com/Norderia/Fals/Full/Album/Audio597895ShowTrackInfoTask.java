/*
 * Runnable that fills the activity's track-info fields from one AudioItem and then opens dialog 2.
 * Title and description come from the item, while artist, album, year and shoutcast are set to
 * empty strings.
 */
package com.Norderia.Fals.Full.Album;

final class Audio597895ShowTrackInfoTask
  implements Runnable
{
  final Audio597895 activity;
  final AudioItem item;

  Audio597895ShowTrackInfoTask(Audio597895 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
