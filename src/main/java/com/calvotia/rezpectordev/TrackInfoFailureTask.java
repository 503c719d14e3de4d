package com.calvotia.rezpectordev;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {

    final Audio142392 this$0;

    TrackInfoFailureTask(Audio142392 paramStationAudioActivity)
    {
        this$0 = paramStationAudioActivity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and the failure is reported as a long toast. Dialog 2 is not shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
