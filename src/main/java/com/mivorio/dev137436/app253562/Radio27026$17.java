/*
 * Shows dialog 2 for one AudioItem with only its title and description, after closing dialog 3 and
 * blanking every other track-info field.
 */
package com.mivorio.dev137436.app253562;

final class Radio27026$17 implements Runnable {
	private final Radio27026 radio;
	private final AudioItem item;

	Radio27026$17(Radio27026 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.updateIcon();
		// The play button is refreshed before the fields are set, unlike the callback that
		// receives TrackInfo.
		this.radio.updatePlayButton();
		this.radio.trackInfoTitle = item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		this.radio.updateTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
