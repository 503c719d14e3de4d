/*
 * Runnable for the no-metadata path on an Audio142472 screen. It removes dialog 3, clears the
 * running task and the pending item, writes the item-only fields, and opens dialog 2.
 */
package com.calvotia.rezpectordev;

/**
 * Same steps as Audio142472_TrackInfoFetchCallback without track info: artist, album, year and
 * shoutcast are always empty; only the title and description come from the item.
 */
final class Audio142472_TrackInfoEmptyRunnable implements Runnable {

    final Audio142472 owner;
    final AudioItem item;

    Audio142472_TrackInfoEmptyRunnable(Audio142472 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Both references are cleared before dialog 2 opens, so the screen holds no fetch in
        // progress while the dialog shows.
        owner.infoTaskRunner = null;
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Here pendingInfoItem is cleared before the fields are filled, unlike in
        // Audio142472_TrackInfoFetchCallback.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
