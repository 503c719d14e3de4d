package com.calvotia.rezpectordev;

/**
 * Shows track info from the item alone, with no lookup. Artist, album, year and shoutcast are
 * always blank.
 */
final class ShowTrackInfoTask implements Runnable {

    final Audio142392 this$0;
    final AudioItem audioItem;

    ShowTrackInfoTask(Audio142392 paramAudioActivity, AudioItem paramAudioItem)
    {
        super();
        this$0 = paramAudioActivity;
        audioItem = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        // Unlike TrackInfoReceiver, the dialog is prepared before the fields are assigned and
        // populated.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.populateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
