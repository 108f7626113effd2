/*
 * Closes dialog 3 and shows unable_to_get_track_info as a toast; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev137436.app253562;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
  final Radio27022 radio;

  TrackInfoFailedRunnable (final Radio27022 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run ()
  {
    radio.removeDialog (3);
    Toast.makeText (radio, R.string.unable_to_get_track_info, 1)
        .show ();
  }
}
