/*
 * Callback that copies a TrackInfo result for one AudioItem into the activity's track fields and
 * then opens dialog 2. Before that, it removes dialog 3 and updates the playing panel description.
 * After the fields are filled, it refreshes the track-info dialog with the new data, marks track
 * info as showing and stops fetching.
 */
package com.Norderia.Fals.Full.Album;

final class Audio597907TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio597907 activity;
  final AudioItem item;

  Audio597907TrackInfoCallback(Audio597907 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.setPlayingPanelDescription();
    this.activity.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackYear = trackInfo.year;
    }
    else
    {
      // A null result leaves artist, album and year as empty strings, so the refreshed dialog
      // never receives null for them.
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.updateTrackInfoDialogWithNewData();
    this.activity.showingTrackInfo = true;
    this.activity.stopFetchingTrackInfo();
    this.activity.showDialog(2);
  }
}
