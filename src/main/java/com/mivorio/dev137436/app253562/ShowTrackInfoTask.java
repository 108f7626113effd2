/*
 * Shows the track-info dialog using only the item's own title and description, clearing the
 * artist, album, year and Shoutcast fields, after removing dialog 3, clearing pending info and
 * dismissing the loading indicator.
 */
package com.mivorio.dev137436.app253562;

final class ShowTrackInfoTask
	implements Runnable
{
	private final AudioItem item;
	private final Radio27019 owner;
	
	ShowTrackInfoTask(Radio27019 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Remove dialog.
		owner.removeDialog(3);
		
		owner.clearPendingInfo();
		
		owner.dismissTrackInfoLoading();
		
		// Show "Track info" dialog.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The view is refreshed before showDialog, so the dialog opens with the new fields.
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
