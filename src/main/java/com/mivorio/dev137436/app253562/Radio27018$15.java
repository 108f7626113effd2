/*
 * Callback for one item's metadata fetch: a result is shown as track info, and for error codes -3
 * and -1 the returned text is kept in the radio's lastBadHtml.
 */
package com.mivorio.dev137436.app253562;

final class Radio27018$15 implements MetadataFetchTask.Callback {

	Radio27018$15(Radio27018 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String str, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			radio.lastBadHtml = str;
		}
	}
	
	final Radio27018 radio;
	final AudioItem item;
}
