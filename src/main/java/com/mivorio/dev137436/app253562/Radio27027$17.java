package com.mivorio.dev137436.app253562;

/**
 * Fallback that closes dialog 3, clears the pending lookup, and opens dialog 2 showing only the
 * item's title and description, with artist, album, year and Shoutcast fields blanked.
 */
final class Radio27027$17 implements Runnable {
    final Radio27027 outer;
    final AudioItem item;

    Radio27027$17(Radio27027 radio, AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio27027.clearTrackInfoTask(outer);
        Radio27027.clearPendingTrack(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Radio27027.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
