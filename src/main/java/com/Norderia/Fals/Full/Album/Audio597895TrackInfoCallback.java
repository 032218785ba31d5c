/*
 * Callback that copies a TrackInfo result for one AudioItem into the activity's track-info fields,
 * then stops fetching and opens dialog 2. Title and description always come from the item, and
 * only artist, album and year come from trackInfo.
 */
package com.Norderia.Fals.Full.Album;

final class Audio597895TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio597895 activity;
  final AudioItem item;

  Audio597895TrackInfoCallback(Audio597895 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result still opens the dialog, with empty strings in place of artist, album and
      // year, so the fields never hold null.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.stopFetchingTrackInfo();
    this.activity.showDialog(2);
  }
}
