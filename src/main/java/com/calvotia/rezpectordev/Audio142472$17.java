package com.calvotia.rezpectordev;

// Show the track info dialog
final class Audio142472$17 implements TrackInfoCallback {

    final Audio142472           this$0;
    final AudioItem                           val$item;

    Audio142472$17(Audio142472 audio142472, AudioItem audioitem) {
        this$0 = audio142472;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio142472.access$5000(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo clears artist, album and year, so values from a previous item are not
        // shown.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio142472.access$4800(this$0);
        // The flag is set before showDialog(2), and access$5200 runs after it.
        this$0.showingTrackInfo = true;
        Audio142472.access$5200(this$0);
        this$0.showDialog(2);
        return;
    }
}
