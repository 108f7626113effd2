/*
 * Closes dialog 3 on the radio and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev137436.app253562;

import android.widget.Toast;

final class Radio27024TrackInfoErrorRunnable implements Runnable {
	final Radio27024 radio;
	
	Radio27024TrackInfoErrorRunnable(Radio27024 instance) {
		this.radio = instance;
	}
	
	@Override
	public final void run() {
	    radio.removeDialog(3);
	    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
