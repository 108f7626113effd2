/*
 * When track info arrives, closes dialog 3, fills the radio's track-info fields from the item and
 * the TrackInfo, refreshes the tabs and opens dialog 2.
 */
package com.mivorio.dev137436.app253562;

final class Radio27024TrackInfoDialogCallback implements DialogCallback {
	final Radio27024 radio;
	final AudioItem item;
	
	Radio27024TrackInfoDialogCallback(Radio27024 instance, AudioItem item) {
		this.radio = instance;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
	    radio.removeDialog(3);
	    radio.disableTrackInfoUrl();
	    radio.trackInfoTitle = item.title;
	    // A null TrackInfo gives blank artist, album and year, so values from an earlier track are
	    // not shown.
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
        radio.updateTrackInfoTabs();
        radio.showingTrackInfo = true;
        radio.transitionAnimation();
        radio.showDialog(2);
	}
}
