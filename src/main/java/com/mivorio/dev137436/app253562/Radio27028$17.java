/*
 * Shows the track-info dialog with only the item's title and description, after closing dialog 3
 * and stopping the fetch; artist, album, year and shoutcast are blank.
 */
package com.mivorio.dev137436.app253562;

final class Radio27028$17 implements Runnable {

    final Radio27028 radio;
    final AudioItem item;

    Radio27028$17(Radio27028 radio1, AudioItem item)
    {
        super();
        this.radio = radio1;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.analyticsSetScreenName();
        // Unlike the loaded-info path, fetching stops before the fields are filled.
        radio.stopFetchingTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.finishTrackInfoBeforeShow();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
