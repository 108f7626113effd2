/*
 * Passes a loaded ShoutcastInfo to Radio27022.showTrackInfo together with the AudioItem this
 * callback was built for.
 */
package com.mivorio.dev137436.app253562;

final class TrackMetadataCallback implements MetadataFetchTask.Callback
{
  final Radio27022 radio;
  final AudioItem item;

  TrackMetadataCallback (
    final Radio27022 radio,
    final AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded (final ShoutcastInfo info)
  {
    radio.showTrackInfo (item, info);
  }

  @Override
  public final void onError (final String htmlDoc, final int errorCode)
  {
    switch (errorCode)
    {
    // Only codes -1 and -3 keep the HTML in lastBadHtml; all other codes are ignored.
    case -1:
    case -3:
      radio.lastBadHtml = htmlDoc;
      break;
    }
  }
}
