package com.calvotia.rezpectordev;

import android.widget.Toast;

final class Audio142468$19
  implements Runnable
{
  final Audio142468 owner;

  Audio142468$19(Audio142468 activity)
  {
    this.owner = activity;
  }
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
