package com.mivorio.dev137436.app253562;

final class TrackInfoDialogCallback implements DialogCallback {
    final Radio27021 radio;
    final AudioItem item;

    TrackInfoDialogCallback(final Radio27021 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and old track info cleared before new values are set.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.dialogItemTitle = item.title;
        
        // A null trackInfo leaves artist, track title and album empty, not holding earlier values.
        if(trackInfo != null) {
            radio.dialogArtist = trackInfo.artist;
            radio.dialogTrackTitle = trackInfo.trackTitle;
            radio.dialogAlbum = trackInfo.album;
        } else {
            radio.dialogArtist = "";
            radio.dialogTrackTitle = "";
            radio.dialogAlbum = "";
        }
        radio.dialogNotes = "";
        radio.dialogItemDescription = item.description;
        radio.switchToTrackInfoViewIfPossible();
        // Set before updatePlaybackState so that call sees the request.
        radio.trackInfoRequested = true;
        radio.updatePlaybackState();
        radio.showDialog(2);
    }
}
