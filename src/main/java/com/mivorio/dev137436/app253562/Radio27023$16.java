/*
 * When track info arrives, removes dialog 3, clears the outer task, fills the outer track-info
 * fields from the item and the result, clears the pending track and shows dialog 2.
 */
package com.mivorio.dev137436.app253562;

final class Radio27023$16 implements DialogCallback
{
	final Radio27023 outer;
	final AudioItem item;

	Radio27023$16(Radio27023 radio27023, AudioItem audioitem)
	{
		outer = radio27023;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Radio27023.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings instead of null.
		if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio27023.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Radio27023.clearPendingTrack(outer);
		outer.showDialog(2);
	}
}
