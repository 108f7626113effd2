package com.mivorio.dev137436.app253562;

import android.os.AsyncTask;

/**
 * A cancellable background fetch of a track's info for the track-info dialog.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {
}
