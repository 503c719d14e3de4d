package com.calvotia.rezpectordev;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio142470 activity;

    @Override
    public final void run() {
       // Only dialog 3 is closed; the info fields and dialog 2 stay as they were.
       activity.removeDialog(3);      
       Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
       toast.show();
    }
    
    TrackInfoErrorRunnable(Audio142470 activity) {
      super();
      this.activity = activity;
    }
 }
