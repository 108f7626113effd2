package com.mivorio.dev137436.app253562;

/**
 * Handles a finished track-info lookup for one item: it closes dialog 3, clears the lookup task
 * and pending track, fills the outer track fields and opens dialog 2.
 */
final class Radio27027$16 implements DialogCallback {
    final Radio27027 outer;
    final AudioItem item;

    Radio27027$16(Radio27027 radio, AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Radio27027.clearTrackInfoTask(outer);
        outer.trackTitle = item.title;
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Radio27027.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Radio27027.clearPendingTrack(outer);
        outer.showDialog(2);
    }
}
