/*
 * Fallback that closes dialog 3, clears the loader and pending item, and shows dialog 2 with only
 * the item's title and description, leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev137436.app253562;

final class Radio27025$17
    implements Runnable
{

    final AudioItem item;
    final Radio27025 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio27025.clearTrackInfoLoader(radio);
        Radio27025.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio27025.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio27025$17(Radio27025 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
