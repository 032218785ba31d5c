/*
 * A Runnable that fills the activity's track info fields from the item alone and opens the info
 * dialog, with no fetched result.
 */
package com.Norderia.Fals.Full.Album;

final class Audio597907ShowTrackInfoTask
  implements Runnable
{
  final Audio597907 activity;
  final AudioItem item;

  Audio597907ShowTrackInfoTask(Audio597907 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Opens dialog 2 with just the item's title and description; artist, album, year and shoutcast
    // are emptied.
    this.activity.removeDialog(3);
    this.activity.setPlayingPanelDescription();
    // Fetching stops before the fields are written.
    this.activity.stopFetchingTrackInfo();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    // Called only after all six fields are assigned, so the refreshed dialog data holds these
    // blanks and no earlier track's values.
    this.activity.updateTrackInfoDialogWithNewData();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
