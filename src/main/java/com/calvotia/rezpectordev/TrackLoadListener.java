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
    public final void onError(String errorMessage, int resultCode)
    {
        // keep the message for result codes -3 and -1
        switch (resultCode)
        {
        // Only result codes -3 and -1 store the message in lastBadHtml. Other codes are dropped
        // with no visible effect.
        case -3:
        case -1:
            activity.lastBadHtml = errorMessage;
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
