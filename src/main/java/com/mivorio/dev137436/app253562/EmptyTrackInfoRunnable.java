/*
 * Runnable that fills the Radio27022 track-info fields from the AudioItem alone. It takes the
 * title and description and blanks artist, album, year and shoutcast text, then closes dialog 3
 * and the progress dialog and shows dialog 2.
 */
package com.mivorio.dev137436.app253562;

final class EmptyTrackInfoRunnable implements Runnable
{
  final Radio27022 radio;
  final AudioItem item;

  EmptyTrackInfoRunnable (final Radio27022 radio, final AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run ()
  {
    radio.removeDialog (3);
    radio.removeProgressDialog ();
    radio.saveTrackInfoState ();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.removePreviousDialog ();
    radio.showingTrackInfo = true;
    radio.showDialog (2);
  }
}
