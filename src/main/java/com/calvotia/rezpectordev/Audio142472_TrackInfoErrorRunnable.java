/*
 * Runnable for a failed fetch. It changes only the screen's dialogs and shows a toast, and leaves
 * infoTaskRunner, pendingInfoItem and the track-info fields as they were.
 */
package com.calvotia.rezpectordev;

import android.widget.Toast;

// Show a toast saying the track info could not be fetched
final class Audio142472_TrackInfoErrorRunnable implements Runnable {

    final Audio142472 owner;

    Audio142472_TrackInfoErrorRunnable(Audio142472 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast is shown, as on the other track-info paths.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
