package com.calvotia.rezpectordev;

final class Audio142467$18
  implements Runnable
{
  final Audio142467 owner;
  final AudioItem item;

  Audio142467$18(Audio142467 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio142467.access$5000(this.owner);
    Audio142467.access$5200(this.owner);
    // With no fetched metadata, only title and description come from the item; the other fields
    // are cleared before dialog 2 opens.
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio142467.access$4800(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
