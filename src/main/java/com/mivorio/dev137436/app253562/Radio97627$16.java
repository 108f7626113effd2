/*
 * Handles a TrackInfo for one AudioItem: it closes dialog 3 and the loading indicator, then fills
 * the outer Radio97627's track-info fields from the item and the info and opens dialog 2.
 */
package com.mivorio.dev137436.app253562;

final class Radio97627$16
  implements DialogCallback
{
  final Radio97627 this$0;
  final AudioItem val$item;
  
  Radio97627$16(Radio97627 paramRadio, AudioItem paramAudioItem) {
    this$0 = paramRadio;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    this$0.removeDialog(3);
    this$0.dismissTrackInfoLoading();
    this$0.trackInfoTitle = val$item.title;
    if (info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else
    {
      // With no info, artist, album and year are set to empty strings rather than keeping values
      // from an earlier track.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
   }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.refreshTrackInfoLabels();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
