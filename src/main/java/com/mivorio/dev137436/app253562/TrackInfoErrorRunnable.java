/*
 * Removes dialog 3 from the radio activity and shows a long toast that track info could not be
 * obtained.
 */
package com.mivorio.dev137436.app253562;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio27021 radio;
    TrackInfoErrorRunnable(final Radio27021 radio) {
        this.radio = radio;
    }
    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
