package com.calvotia.rezpectordev;

final class TrackInfoFetchCallback implements TrackInfoCallback {
   final Audio142470 activity;
   final AudioItem item;
    @Override
    public final void onTrackInfo(TrackInfo info) {
       // Dialog 3 is closed before dialog 2 is shown.
       activity.removeDialog(3);      
       activity.updateUI();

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
       activity.trackInfoShoutcast = "";
       activity.trackInfoDescription = item.description;
       // Runs after all fields are set so the dialog shows them.
       activity.initTrackInfoDialog();
       activity.showingTrackInfo = true;
       activity.displayPlayingInfo();
       activity.showDialog(2);        
    }
    
    TrackInfoFetchCallback(Audio142470 activity, AudioItem item) {
      super();
      this.activity = activity;
      this.item = item;
    }
 }
