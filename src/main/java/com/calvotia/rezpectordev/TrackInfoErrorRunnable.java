package com.calvotia.rezpectordev;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio142470 activity;

    @Override
    public final void run() {
       // Only the progress dialog is closed; the info fields and the info dialog stay as they were.
       activity.removeDialog(Audio142470.DIALOG_GETTING_TRACK_INFO);      
       Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
       toast.show();
    }
    
    TrackInfoErrorRunnable(Audio142470 activity) {
      super();
      this.activity = activity;
    }
 }
