/*
 * Closes dialog 3 and reports that track info could not be fetched.
 */
package com.mivorio.dev137436.app253562;

import android.widget.Toast;

final class Radio97627$18
  implements Runnable
{
  final Radio97627 this$0;
  
  Radio97627$18(Radio97627 paramRadio) {
    this$0 = paramRadio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
