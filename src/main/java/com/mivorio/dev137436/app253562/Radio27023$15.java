/*
 * Callback that shows fetched Shoutcast info for the stored item and, for error codes -3 and -1
 * only, keeps the error string in outer.lastBadHtml.
 */
package com.mivorio.dev137436.app253562;

final class Radio27023$15 implements MetadataFetchTask.Callback
{
	final Radio27023 outer;
	final AudioItem item;

	Radio27023$15(Radio27023 radio27023, AudioItem audioitem)
	{
		outer = radio27023;
		item = audioitem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastinfo)
	{
		outer.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int code)
	{
		if(code != -3 && code != -1) {
			return;
		}
		outer.lastBadHtml = s;
	}
}
