/*
 * Listener bound to one Audio142467 screen and one AudioItem. A stream-info result is passed,
 * together with that item, to the screen's onTrackInfoReady. An error only records the uri in the
 * screen's lastBadUri.
 */
package com.calvotia.rezpectordev;

final class Audio142467_TrackDownloadListener
  implements Callbacks.DownloadListener
{
  final Audio142467 owner;
  final AudioItem item;

  Audio142467_TrackDownloadListener(Audio142467 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }
  @Override
  public final void onResult(StreamInfo result) {
    this.owner.onTrackInfoReady(this.item, result);
  }
  @Override
  public final void onError(String uri, int code) {
    // Only a missing or bad status page keeps the uri on the owner; every other error code is
    // ignored.
    switch (code) {
    case MetadataTask.BAD_STATUS_PAGE:
    case MetadataTask.NO_STATUS_PAGE:
      this.owner.lastBadUri = uri;
      break;
    default:
      break;
    }
  }
}
