/*
 * Closes dialog 3 and shows a toast saying track info could not be got.
 */
package com.mivorio.dev137436.app253562;

import android.widget.Toast;

final class Radio27028$18 implements Runnable {

    final Radio27028 radio;

    Radio27028$18(Radio27028 radio1)
    {
        super();
        this.radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
