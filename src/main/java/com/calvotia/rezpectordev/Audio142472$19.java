package com.calvotia.rezpectordev;

import android.widget.Toast;

// Show a toast saying the track info could not be fetched
final class Audio142472$19 implements Runnable {

    final Audio142472           this$0;

    Audio142472$19(Audio142472 audio142472) {
        this$0 = audio142472;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast is shown, as on the other track-info paths.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
