/*
 * Runnable that closes the Audio142392 progress dialog, clears its infoTask and pendingItem, fills
 * the track info fields from the AudioItem alone and opens the track info dialog.
 */
package com.calvotia.rezpectordev;

final class ShowTrackInfoTask implements Runnable {

    final Audio142392 activity;
    final AudioItem audioItem;

    ShowTrackInfoTask(Audio142392 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio142392.DIALOG_GETTING_INFO);
        activity.infoTask = null;
        // Unlike TrackInfoReceiver, the pending item is cleared before the fields are assigned.
        activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier lookup do not
        // show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio142392.DIALOG_TRACK_INFO);
    }
}
