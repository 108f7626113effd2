/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, with the owner
 * used as the toast's context.
 */
package com.mivorio.dev137436.app253562;

import android.widget.Toast;

final class TrackInfoErrorTask
	implements Runnable
{
	private final Radio27019 owner;
	
	TrackInfoErrorTask(Radio27019 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Remove dialog.
		owner.removeDialog(3);
    	
		// Notify user.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
