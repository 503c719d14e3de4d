/*
 * Receives fetched track info and shows it in the info dialog. Title and description always come
 * from the stored item, while artist, album and year come from the info, or are blank when the
 * info is null.
 */
package com.calvotia.rezpectordev;

final class TrackInfoFetchCallback implements TrackInfoCallback {
   final Audio142470 activity;
   final AudioItem item;
    @Override
    public final void onTrackInfo(TrackInfo info) {
       // The progress dialog is closed before the info dialog is shown.
       activity.removeDialog(Audio142470.DIALOG_GETTING_TRACK_INFO);      
       // The task is cleared once the result has arrived, so a later request starts afresh.
       activity.clearTrackInfoTask();

       activity.trackInfoTitle = item.title;
       if (info != null) {
          activity.trackInfoArtist = info.artist;
          activity.trackInfoAlbum = info.album;
          activity.trackInfoYear = info.year;
       }
       else {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
       }
       // The shoutcast field is always blanked here, since this path fills only the track fields.
       activity.trackInfoShoutcast = "";
       activity.trackInfoDescription = item.description;
       activity.resetTrackInfoScroll();
       activity.showingTrackInfo = true;
       // The activity's item is cleared only after its title and description were copied, and this
       // callback keeps its own reference to the item.
       activity.clearTrackInfoItem();
       activity.showDialog(Audio142470.DIALOG_TRACK_INFO);        
    }
    
    TrackInfoFetchCallback(Audio142470 activity, AudioItem item) {
      super();
      this.activity = activity;
      this.item = item;
    }
 }
