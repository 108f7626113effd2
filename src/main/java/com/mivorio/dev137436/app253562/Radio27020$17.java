/*
 * Runnable that replaces dialog 3 with dialog 2 showing only the item's title and description,
 * blanks the other track info fields, logs them, and sets it to hide after a delay.
 */
package com.mivorio.dev137436.app253562;

final class Radio27020$17 implements Runnable {
    final Radio27020 radio;
    final AudioItem item;

    Radio27020$17(Radio27020 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.dismissTrackInfo();
        radio.hideTrackInfoAfterDelay();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.logTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
