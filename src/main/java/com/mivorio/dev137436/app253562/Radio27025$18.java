/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev137436.app253562;

import android.widget.Toast;

final class Radio27025$18
    implements Runnable
{

    final Radio27025 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio27025$18(Radio27025 radio1)
    {
        radio = radio1;
    }
}
