/*
 * When track info for one audio item arrives, closes dialog 3, fills the Radio27028 track-info
 * fields from the item and the result, stops the fetch and opens dialog 2.
 */
package com.mivorio.dev137436.app253562;

final class Radio27028$16 implements DialogCallback {

    final Radio27028 radio;
    final AudioItem item;

    Radio27028$16(Radio27028 radio1, AudioItem item)
    {
        super();
        this.radio = radio1;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.analyticsSetScreenName();
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Every field is set before finishTrackInfoBeforeShow and showDialog(2) run.
        radio.finishTrackInfoBeforeShow();
        radio.showingTrackInfo = true;
        radio.stopFetchingTrackInfo();
        radio.showDialog(2);
    }
}
