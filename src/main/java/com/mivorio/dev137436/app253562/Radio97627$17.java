/*
 * Closes dialog 3 and the loading indicator, then opens dialog 2 showing only the AudioItem's
 * title and description. Artist, album, year and the Shoutcast field are cleared to empty strings.
 */
package com.mivorio.dev137436.app253562;

final class Radio97627$17
  implements Runnable
{
  final Radio97627 this$0;
  final AudioItem val$item;
  
  Radio97627$17(Radio97627 paramRadio, AudioItem paramAudioItem) {
    this$0 = paramRadio;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.dismissTrackInfoLoading();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.refreshTrackInfoLabels();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
