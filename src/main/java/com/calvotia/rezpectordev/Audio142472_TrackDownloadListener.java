/*
 * Download listener for an Audio142472 screen. Its only effects are a call to showTrackInfo on a
 * result and, for the two status-page error codes, a write to lastBadUri.
 */
package com.calvotia.rezpectordev;

/**
 * Bound to one AudioItem: it records error text on Audio142472 and forwards stream info for that
 * item.
 */
final class Audio142472_TrackDownloadListener implements Callbacks.DownloadListener {

    final Audio142472 owner;
    final AudioItem item;

    Audio142472_TrackDownloadListener(Audio142472 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String uri, int code) {
        // The default label comes first, but a switch matches case labels in any order, so the two
        // status-page codes still reach the assignment.
        switch (code) {
            default:
                break;

            // Only a missing or bad status page stores the uri in lastBadUri; all other codes are dropped.
            case MetadataTask.BAD_STATUS_PAGE:
            case MetadataTask.NO_STATUS_PAGE:
                // Each such error overwrites the previous value, so only the most recent bad uri
                // is kept.
                owner.lastBadUri = uri;
                break;
        }
    }

    @Override
    public final void onResult(StreamInfo result) {
        // Always uses the item captured at construction.
        owner.showTrackInfo(item, result);
    }
}
