/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev137436.app253562;

import android.widget.Toast;

final class Radio27020$18 implements Runnable {
    final Radio27020 radio;

    Radio27020$18(Radio27020 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
