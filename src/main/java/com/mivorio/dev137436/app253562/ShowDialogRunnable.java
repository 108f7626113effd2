package com.mivorio.dev137436.app253562;

/**
 * Opens dialog 2 with only item title and description. Unlike TrackInfoDialogCallback,
 * updatePlaybackState runs before trackInfoRequested is set.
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
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.updatePlaybackState();
        radio.dialogItemTitle = item.title;
        radio.dialogArtist = "";
        radio.dialogTrackTitle = "";
        radio.dialogAlbum = "";
        radio.dialogNotes = "";
        radio.dialogItemDescription = item.description;
        radio.switchToTrackInfoViewIfPossible();

        radio.trackInfoRequested = true;
        radio.showDialog(2);
    }
}
