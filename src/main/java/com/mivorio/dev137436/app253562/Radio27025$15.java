/*
 * Receives the result of a metadata fetch for one audio item: on success it shows the track info
 * dialog, and for error codes -3 and -1 it keeps the raw text on the Radio27025 instance.
 */
package com.mivorio.dev137436.app253562;

final class Radio27025$15
    implements MetadataFetchTask.Callback
{

    final AudioItem item;
    final Radio27025 radio;

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfoDialog(item, shoutcastinfo);
    }

    Radio27025$15(Radio27025 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
