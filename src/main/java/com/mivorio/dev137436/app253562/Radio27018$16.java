/*
 * When track info for an item arrives, this closes dialog 3, refills the radio's track info fields
 * from the item and the result, and then opens dialog 2.
 */
package com.mivorio.dev137436.app253562;

final class Radio27018$16 implements DialogCallback {

	Radio27018$16(Radio27018 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio27018.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio27018.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio27018.updateTrackInfoDialog(radio);
		radio.showDialog(2);
	}

	final Radio27018 radio;
	final AudioItem item;
}
