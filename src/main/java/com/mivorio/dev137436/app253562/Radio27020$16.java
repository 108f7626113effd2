/*
 * Callback run when track info for an item arrives: it removes dialog 3, fills the radio's track
 * info fields from the item and the result, logs them, and shows dialog 2, set to hide after a
 * delay.
 */
package com.mivorio.dev137436.app253562;

final class Radio27020$16 implements DialogCallback {
    final Radio27020 radio;
    final AudioItem item;

    Radio27020$16(Radio27020 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.dismissTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of leaving earlier values.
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
        radio.logTrackInfo();
        radio.showingTrackInfo = true;
        radio.hideTrackInfoAfterDelay();
        radio.showDialog(2);
    }
}
