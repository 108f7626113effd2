/*
 * Closes dialog 3 and shows a long toast that says the track info could not be fetched.
 */
package com.mivorio.dev137436.app253562;

import android.widget.Toast;

final class Radio27026$18 implements Runnable {
	private final Radio27026 radio;

	Radio27026$18(Radio27026 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
