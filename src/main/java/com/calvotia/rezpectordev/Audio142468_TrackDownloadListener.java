package com.calvotia.rezpectordev;

final class Audio142468_TrackDownloadListener
  implements Callbacks.DownloadListener
{
  final Audio142468 owner;
  final AudioItem item;

  Audio142468_TrackDownloadListener(Audio142468 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }
  @Override
  public final void onResult(StreamInfo result) {
    this.owner.showTrackInfo(this.item, result);
  }
  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 keep the returned HTML on the owner; every other error code is ignored.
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
