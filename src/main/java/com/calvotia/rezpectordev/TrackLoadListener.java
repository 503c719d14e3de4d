package com.calvotia.rezpectordev;

/**
 * Download callback tied to one Audio142392 instance and the item whose track info is being
 * loaded.
 */
final class TrackLoadListener implements Callbacks.DownloadListener {

    final Audio142392 activity;
    final AudioItem audioItem;

    TrackLoadListener(Audio142392 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void onError(String uri, int resultCode)
    {
        switch (resultCode)
        {
        // Only a missing or bad status page stores the uri in lastBadUri. Other codes are dropped
        // with no visible effect.
        case MetadataTask.BAD_STATUS_PAGE:
        case MetadataTask.NO_STATUS_PAGE:
            activity.lastBadUri = uri;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onResult(StreamInfo result)
    {
        // The result is handed back together with the item it was requested for.
        activity.showTrackInfo(audioItem, result);
    }
}
