/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev137436.app253562;

import android.widget.Toast;

final class Radio27018$18 implements Runnable {

	Radio27018$18(Radio27018 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
	final Radio27018 radio;
}
