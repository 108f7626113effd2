/*
 * Runs when track info for one AudioItem has arrived: it closes dialog 3, fills the radio's
 * track-info fields from the item and the TrackInfo, and opens dialog 2.
 */
package com.mivorio.dev137436.app253562;

final class Radio27026$16 implements DialogCallback {
	private final Radio27026 radio;
	private final AudioItem item;

	Radio27026$16(Radio27026 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.updateIcon();
		this.radio.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year blank, while the title and description
		// still come from the item.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here, because this path shows only stored track
		// data.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		this.radio.updateTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.updatePlayButton();
		this.radio.showDialog(2);
	}
}
