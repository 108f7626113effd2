/*
 * Fills the Radio27022 track-info fields from a loaded TrackInfo, then closes the progress dialog
 * and dialog 3 and shows dialog 2. Title and description always come from the AudioItem, and
 * shoutcast text is always cleared.
 */
package com.mivorio.dev137436.app253562;

final class Radio27022TrackInfoDialogCallback implements DialogCallback
{
  final Radio27022 radio;
  final AudioItem item;

  Radio27022TrackInfoDialogCallback (final Radio27022 radio, final AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded (final TrackInfo info)
  {
    radio.removeDialog (3);
    radio.removeProgressDialog ();
    radio.trackInfoTitle = item.title;

    // A null TrackInfo leaves artist, album and year as empty strings, not null.
    if (info != null)
    {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.removePreviousDialog ();
    radio.showingTrackInfo = true;
    radio.saveTrackInfoState ();
    radio.showDialog (2);
  }
}
