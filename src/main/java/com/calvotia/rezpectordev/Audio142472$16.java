package com.calvotia.rezpectordev;

/**
 * Bound to one AudioItem: it records error text on Audio142472 and forwards stream info for that
 * item.
 */
final class Audio142472$16 implements Callbacks.DownloadListener {

    final Audio142472           this$0;
    final AudioItem                           val$item;

    Audio142472$16(Audio142472 audio142472, AudioItem audioitem) {
        this$0 = audio142472;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            default:
                break;

            // Only codes -3 and -1 store the message in lastBadHtml; all other codes are dropped.
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
        }
    }

    @Override
    public final void onResult(StreamInfo streaminfo) {
        // Always uses the item captured at construction.
        Audio142472.access$3000(this$0, val$item, streaminfo);
    }
}
