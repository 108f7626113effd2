/*
 * Callback for a metadata fetch about one AudioItem. A result goes to the outer Radio97627's
 * showTrackInfo; error codes -1 and -3 store the failed HTML in lastBadHtml, and other codes are
 * ignored.
 */
package com.mivorio.dev137436.app253562;

final class Radio97627$15 implements MetadataFetchTask.Callback
{
  final Radio97627 this$0;
  final AudioItem val$item;
  
  Radio97627$15(Radio97627 paramRadio, AudioItem paramAudioItem) {
    this$0 = paramRadio;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    this$0.showTrackInfo(val$item, info);
  }
  
  @Override
  public final void onError(String failedHtml, int errorCode)
  {
    switch (errorCode)
    {
    case -3:
    case -1: 
      this$0.lastBadHtml = failedHtml;
      break;
    default: 
      return;
    }
  }
}
