/*
 * Shows dialog 2 for an item using only its title and description. It first closes dialog 3 and
 * blanks the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev137436.app253562;

final class Radio27018$17 implements Runnable {

	Radio27018$17(Radio27018 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio27018.resetTrackInfo(radio);
		Radio27018.updateTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio27018.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	final Radio27018 radio;
	final AudioItem item;
}
