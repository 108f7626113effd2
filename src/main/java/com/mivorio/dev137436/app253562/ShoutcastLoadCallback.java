/*
 * Receives the result of a metadata fetch for one audio item. On success it passes the Shoutcast
 * info to the owner to be shown; on error code -3 or -1 it stores the failing URL in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev137436.app253562;

final class ShoutcastLoadCallback implements MetadataFetchTask.Callback
{
	private final AudioItem item;
	private final Radio27019 owner;
	
	ShoutcastLoadCallback(Radio27019 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo info)
	{
		// Show track info.
		owner.showTrackInfo(item, info);
	}
	
    @Override
	public final void onError(String url, int error)
	{
		// Handle the error.
		switch (error)
		{
			// Both codes fall through to the same store; any other code leaves lastBadHtml
			// unchanged.
			case -3:
			case -1:
				
				// Store the URL.
				owner.lastBadHtml = url;
				break;
		}
	}
}
