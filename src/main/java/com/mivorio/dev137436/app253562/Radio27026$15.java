/*
 * Callback for a metadata fetch for one AudioItem: results are passed to the radio for display,
 * and the HTML from two error codes is kept for later.
 */
package com.mivorio.dev137436.app253562;

final class Radio27026$15 implements MetadataFetchTask.Callback {
	private final Radio27026 radio;
	private final AudioItem item;

	Radio27026$15(Radio27026 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
		this.radio.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String trackInfoHtml, int result) {
		// Only results -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
		switch (result) {
		case -3:
		case -1:
			this.radio.lastBadHtml = trackInfoHtml;
			break;
		}
	}
}
