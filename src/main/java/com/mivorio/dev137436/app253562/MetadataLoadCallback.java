/*
 * Passes a metadata fetch result to the radio: a loaded ShoutcastInfo is shown for the stored
 * item, and on error codes -3 or -1 the response text is kept in lastBadHtml.
 */
package com.mivorio.dev137436.app253562;

final class MetadataLoadCallback implements MetadataFetchTask.Callback {
	final Radio27024 radio;
	final AudioItem item;
	
	MetadataLoadCallback(Radio27024 instance, AudioItem item) {
		this.radio = instance;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String stringResponse, int resultCode) {
		if (resultCode == -3 || resultCode == -1)
			radio.lastBadHtml = stringResponse;
	}
}
