package com.calvotia.rezpectordev;

/**
 * Fills the track info fields of Audio142392 from a lookup result and shows the info dialog.
 */
final class TrackInfoReceiver implements TrackInfoCallback
{

    final Audio142392 activity;
    final AudioItem audioItem;

    TrackInfoReceiver(Audio142392 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed before the info dialog is shown.
        activity.removeDialog(Audio142392.DIALOG_GETTING_INFO);
        activity.infoTask = null;
        activity.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog with title and description. Artist, album and year
        // become empty strings, never null.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        // The scroll offset is reset before the flag is set, the pending item cleared and the dialog
        // shown.
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(Audio142392.DIALOG_TRACK_INFO);
    }
}
