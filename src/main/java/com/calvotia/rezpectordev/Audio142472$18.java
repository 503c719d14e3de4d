package com.calvotia.rezpectordev;

/**
 * Same steps as Audio142472$17 without track info: artist, album, year and shoutcast are always
 * empty; only the title and description come from the item.
 */
final class Audio142472$18 implements Runnable {

    final Audio142472           this$0;
    final AudioItem                           val$item;

    Audio142472$18(Audio142472 audio142472, AudioItem audioitem) {
        this$0 = audio142472;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio142472.access$5000(this$0);
        Audio142472.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Here access$5200 runs before the fields are filled, unlike in Audio142472$17.
        Audio142472.access$4800(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
