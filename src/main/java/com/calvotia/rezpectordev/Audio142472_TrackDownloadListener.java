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
    public final void onError(String message, int code) {
        switch (code) {
            default:
                break;

            // Only codes -3 and -1 store the message in lastBadHtml; all other codes are dropped.
            case -3:
            case -1:
                owner.lastBadHtml = message;
                break;
        }
    }

    @Override
    public final void onResult(StreamInfo result) {
        // Always uses the item captured at construction.
        owner.showTrackInfo(item, result);
    }
}
