/*
 * Handles a finished track-info lookup by filling the owner's track-info fields and opening dialog
 * 2. Title and description always come from the item and the Shoutcast field is always cleared;
 * artist, album and year come from the lookup, or are emptied when it returned null.
 */
package com.mivorio.dev137436.app253562;

// Show track info dialog.
final class TrackInfoDialogCallback
	implements DialogCallback
{
	private final AudioItem item;
	private final Radio27019 owner;
	
	TrackInfoDialogCallback(Radio27019 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		// Remove dialog.
		owner.removeDialog(3);
		
		owner.clearPendingInfo();
		
		// Show "Track info" dialog.
		owner.trackInfoTitle = item.title;
		// A null result blanks these three fields rather than leaving values from a previous item.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{ 			
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		// The loading indicator is dismissed only after the fields are refreshed.
		owner.dismissTrackInfoLoading();
		owner.showDialog(2);
	}
}
