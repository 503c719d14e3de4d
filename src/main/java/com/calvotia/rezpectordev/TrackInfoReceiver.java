package com.calvotia.rezpectordev;

/**
 * Fills the track info fields of Audio142392 from a lookup result and shows dialog 2.
 */
final class TrackInfoReceiver implements TrackInfoCallback
{

    final Audio142392 this$0;
    final AudioItem audioItem;

    TrackInfoReceiver(Audio142392 paramStationAudioActivity, AudioItem paramStationItem)
    {
        super();
        this$0 = paramStationAudioActivity;
        audioItem = paramStationItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog with title and description. Artist, album and year
        // become empty strings, never null.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.populateTrackInfoFields();
        // Fields are populated before the flag is set and the dialog is prepared and shown.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
