package com.mivorio.dev137436.app253562;

/**
 * Fallback that shows only the item's title and description. Unlike the lookup callback,
 * clearPendingTrack runs before the fields are filled.
 */
final class Radio27023$17 implements Runnable
{
	final Radio27023 outer;
	final AudioItem item;

	Radio27023$17(Radio27023 radio27023, AudioItem audioitem)
	{
		outer = radio27023;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Radio27023.clearTrackInfoTask(outer);
		Radio27023.clearPendingTrack(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio27023.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
