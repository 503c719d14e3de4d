package com.calvotia.rezpectordev;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {

    final Audio142392 activity;

    TrackInfoFailureTask(Audio142392 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // The progress dialog is removed and the failure is reported as a long toast. The info
        // dialog is not shown.
        activity.removeDialog(Audio142392.DIALOG_GETTING_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
