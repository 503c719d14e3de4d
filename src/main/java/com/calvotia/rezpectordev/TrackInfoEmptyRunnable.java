package com.calvotia.rezpectordev;

/**
 * Shows the track info dialog with title and description only.
 */
final class TrackInfoEmptyRunnable implements Runnable {
   final Audio142470 activity;
   final AudioItem item;

    @Override
    public final void run() {
      activity.removeDialog(3);      
      activity.updateUI();
      // Unlike TrackInfoFetchCallback, this runs before the info fields are reset.
      activity.displayPlayingInfo();

      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.initTrackInfoDialog();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
    
    TrackInfoEmptyRunnable(Audio142470 activity, AudioItem item) {
      super();
      this.activity = activity;
      this.item = item;
    }
}
