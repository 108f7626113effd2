/*
 * Fills a Radio27021 screen's track-info fields once tags for an item load, then swaps dialog 3
 * for track-info dialog 2 showing the item's title, description and any loaded tags.
 */
package com.mivorio.dev137436.app253562;

final class Radio27021TrackInfoDialogCallback implements DialogCallback {
    final Radio27021 radio;
    final AudioItem item;

    Radio27021TrackInfoDialogCallback(final Radio27021 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        
        // A null trackInfo leaves artist, year and album empty, not holding earlier values.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoYear = trackInfo.year;
            radio.trackInfoAlbum = trackInfo.album;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        // Loaded tags carry no station status, so the SHOUTcast text is blanked instead of keeping
        // an earlier item's.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.switchToTrackInfoViewIfPossible();
        // Set before updatePlaybackState and showDialog(2), so both run with the track-info flag
        // already on.
        radio.showingTrackInfo = true;
        radio.updatePlaybackState();
        radio.showDialog(2);
    }
}
