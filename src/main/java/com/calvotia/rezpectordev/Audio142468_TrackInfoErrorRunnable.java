/*
 * Runnable for a failed track-info fetch. It closes dialog 3 on its Audio142468 screen and shows a
 * long toast, and leaves the screen's task, pending item and info fields unchanged.
 */
package com.calvotia.rezpectordev;

import android.widget.Toast;

final class Audio142468_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio142468 owner;

  Audio142468_TrackInfoErrorRunnable(Audio142468 activity)
  {
    this.owner = activity;
  }
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
