package com.mivorio.dev137436.app253562;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
final class Radio27027$18 implements Runnable {
    final Radio27027 outer;

    Radio27027$18(Radio27027 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
