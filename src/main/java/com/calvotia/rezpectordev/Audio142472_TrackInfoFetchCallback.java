/*
 * Callback that receives the fetched TrackInfo for one AudioItem on an Audio142472 screen. It
 * fills the screen's track-info fields from the item and the tags, or with blanks when there are
 * none, then opens dialog 2.
 */
package com.calvotia.rezpectordev;

// Show the track info dialog
final class Audio142472_TrackInfoFetchCallback implements TrackInfoCallback {

    final Audio142472 owner;
    final AudioItem item;

    Audio142472_TrackInfoFetchCallback(Audio142472 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // The finished task is no longer held once its result arrives.
        owner.infoTaskRunner = null;
        owner.trackInfoTitle = item.title;
        // A null trackinfo clears artist, album and year, so values from a previous item are not
        // shown.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared on this path.
        owner.trackInfoShoutcast = "";
        // The description always comes from the item, never from trackinfo.
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), and pendingInfoItem is cleared after it.
        owner.showingTrackInfo = true;
        owner.pendingInfoItem = null;
        owner.showDialog(2);
    }
}
