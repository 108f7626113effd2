/*
 * Shows track info for an item without fetched details: closes dialog 3, takes title and
 * description from the item, blanks artist, album, year and Shoutcast, refreshes the tabs and
 * opens dialog 2.
 */
package com.mivorio.dev137436.app253562;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio27024 radio;
	final AudioItem item;
	
 	ShowTrackInfoRunnable(Radio27024 instance, AudioItem item) {
		this.radio = instance;
		this.item = item;
	}
	
	@Override
	public final void run() {
	    radio.removeDialog(3);
	    radio.disableTrackInfoUrl();
	    radio.transitionAnimation();
	    radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
        radio.updateTrackInfoTabs();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
