/*
 * Handles a metadata fetch for one item: a successful fetch shows its Shoutcast info on the outer
 * screen.
 */
package com.mivorio.dev137436.app253562;

final class Radio27027$15 implements MetadataFetchTask.Callback {
    final Radio27027 outer;
    final AudioItem item;

    Radio27027$15(Radio27027 radio, AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message text in lastBadHtml; other codes are dropped.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
