/*
 * Handles loaded track info for one item. It closes dialog 3, clears the loader and the pending
 * item, and fills the radio's track-info fields, using empty strings when trackInfo is null,
 * before it shows dialog 2.
 */
package com.mivorio.dev137436.app253562;

final class Radio27025$16
    implements DialogCallback
{

    final AudioItem item;
    final Radio27025 radio;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio27025.clearTrackInfoLoader(radio);
        radio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio27025.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio27025.clearPendingTrackInfoItem(radio);
        // All track-info fields and the scroll reset are set before showDialog(2) is called.
        radio.showDialog(2);
    }

    Radio27025$16(Radio27025 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
