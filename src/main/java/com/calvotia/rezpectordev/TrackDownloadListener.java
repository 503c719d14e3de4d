/*
 * Passes a download's outcome back to the activity: a result is shown as track info for the stored
 * item, and some error codes record the failing uri.
 */
package com.calvotia.rezpectordev;

final class TrackDownloadListener implements Callbacks.DownloadListener {
   final AudioItem item;
   final Audio142470 activity;
    @Override
    public final void onError(String uri, int statusCode) {
      // Both status-page cases fall through into the empty default, and every other code does
      // nothing.
      switch (statusCode) {
         case MetadataTask.BAD_STATUS_PAGE:
         case MetadataTask.NO_STATUS_PAGE: {
            // only a missing or bad status page keeps the uri
            activity.lastBadUri = uri;
         }
         default: {
         }
      }

    }
    @Override
    public final void onResult(StreamInfo result) {
       // The item given at construction is passed along, so the info shown belongs to the track
       // that started the request.
       activity.showTrackInfo(item, result);
    }

    TrackDownloadListener(Audio142470 activity, AudioItem item) {
      super();
      this.activity = activity;
      this.item = item;
    }
 }
