/*
 * Runnable that opens dialog 2 for an item when there is no metadata. It removes dialog 3, drops
 * the screen's task and pending item, fills the track-info fields from the item alone, and marks
 * the info as showing.
 */
package com.calvotia.rezpectordev;

final class Audio142467_TrackInfoEmptyRunnable
  implements Runnable
{
  final Audio142467 owner;
  final AudioItem item;

  Audio142467_TrackInfoEmptyRunnable(Audio142467 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingTrackItem = null;
    // With no fetched metadata, only title and description come from the item; the other fields
    // are cleared before dialog 2 opens.
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The scroll offset is reset so that a value left from another track is not reused.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
