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
  public final void onError(String html, int code) {
    // Only error codes -3 and -1 keep the returned HTML on the owner; every other error code is
    // ignored.
    switch (code) {
    case -3:
    case -1:
      this.owner.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
