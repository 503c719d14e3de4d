/*
 * Shows the track info dialog using only the audio item's own title and description. It first
 * closes the progress dialog and clears the pending task and item, then blanks the artist, album,
 * year and shoutcast fields.
 */
package com.calvotia.rezpectordev;

final class TrackInfoEmptyRunnable implements Runnable {
   final Audio142470 activity;
   final AudioItem item;

    @Override
    public final void run() {
      activity.removeDialog(Audio142470.DIALOG_GETTING_TRACK_INFO);      
      activity.clearTrackInfoTask();
      activity.clearTrackInfoItem();

      // All fields are set before showDialog so that the dialog reads the new values when it is
      // built.
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.resetTrackInfoScroll();
      activity.showingTrackInfo = true;
      activity.showDialog(Audio142470.DIALOG_TRACK_INFO);
    }
    
    TrackInfoEmptyRunnable(Audio142470 activity, AudioItem item) {
      super();
      this.activity = activity;
      this.item = item;
    }
}
