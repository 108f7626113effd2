/*
 * Runs on the radio activity to drop dialog 3 and show the track info dialog 2 for an item without
 * fetched metadata. It fills only the title and description from the item and blanks the artist,
 * year, album and Shoutcast fields.
 */
package com.mivorio.dev137436.app253562;

/**
 * Opens dialog 2 with only item title and description. Unlike Radio27021TrackInfoDialogCallback,
 * updatePlaybackState runs before showingTrackInfo is set.
 */
final class ShowDialogRunnable implements Runnable {
    final Radio27021 radio;
    final AudioItem item;

    ShowDialogRunnable(final Radio27021 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public void run() {
        // clearTrackInfo runs before the fields are set, so the blanked fields and the item's
        // values are what the dialog shows.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.updatePlaybackState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.switchToTrackInfoViewIfPossible();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
