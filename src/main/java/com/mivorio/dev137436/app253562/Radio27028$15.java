/*
 * Receives a metadata fetch result for one audio item and passes it to the Radio27028 instance;
 * errors with code -3 or -1 keep their message in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev137436.app253562;

final class Radio27028$15 implements MetadataFetchTask.Callback {

    final Radio27028 radio;
    final AudioItem item;

    Radio27028$15(Radio27028 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo loadresult)
    {
        radio.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }
}
