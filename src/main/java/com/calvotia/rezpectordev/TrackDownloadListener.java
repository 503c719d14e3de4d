package com.calvotia.rezpectordev;

/**
 * Passes download progress and the result to the activity.
 */
final class TrackDownloadListener implements Callbacks.DownloadListener {
   final AudioItem item;
   final Audio142470 activity;
    @Override
    public final void onError(String uri, int statusCode) {
      switch (statusCode) {
         case -3:
         case -1: {
            // only these negative codes keep the uri
            activity.lastBadUri = uri;
         }
         default: {
         }
      }

    }
    @Override
    public final void onResult(StreamInfo result) {
       // The item goes with the result so the activity knows which track it belongs to.
       activity.showTrackInfo(item, result);
    }

    TrackDownloadListener(Audio142470 activity, AudioItem item) {
      super();
      this.activity = activity;
      this.item = item;
    }
 }
