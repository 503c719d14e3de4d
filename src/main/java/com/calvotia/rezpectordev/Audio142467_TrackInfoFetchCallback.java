/*
 * Receives the TrackInfo read for one AudioItem and shows it on its Audio142467 screen. It removes
 * dialog 3 and forgets the finished task. It copies the item's title and description, plus the
 * tags or blanks, into the screen's fields. It resets the scroll and the pending item, then opens
 * dialog 2.
 */
package com.calvotia.rezpectordev;

final class Audio142467_TrackInfoFetchCallback
  implements TrackInfoCallback
{
  final Audio142467 owner;
  final AudioItem item;

  Audio142467_TrackInfoFetchCallback(Audio142467 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    // The task is no longer held, so trackInfoTask is null again by the time the dialog opens.
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null trackInfo clears artist, album and year, so values from an earlier track do not stay
    // on the owner.
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Shoutcast text is always cleared here, whatever trackInfo holds.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The scroll offset restarts at 0 for each track shown.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingTrackItem = null;
    this.owner.showDialog(2);
  }
}
