/*
 * Each request runs on the IntentService worker thread and reads the item, an optional asset
 * folder and the sound type from the intent. The reply is a single broadcast per request. It
 * starts as the error action, and only the end of the success path changes it, so a live stream or
 * any IOException falls through to an error with a message. A media-store entry inserted before a
 * failure is deleted in the catch.
 */
package com.mivorio.dev137436.app253562;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist item the default ringtone, notification or alarm sound: registers a new entry
 * in the media store's shared folder for that sound type, copies the item's audio into it and hands
 * it to RingtoneManager. Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev137436.app253562.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without this extra the sound type is ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(BROADCAST_ERROR);
        if (item.type.isLiveStream()) {
            result.putExtra(AudioService.EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error_live_stream));
        } else {
            // The ringtone folder is used unless the type is notification or alarm. For example,
            // TYPE_ALARM picks DIRECTORY_ALARMS, sets IS_ALARM true and sets the other two flags
            // false.
            String directory = Environment.DIRECTORY_RINGTONES;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            Uri uri = null;
            try {
                String path = item.uri;
                if (folder != null && !"".equals(folder)) {
                    // The folder prefix only affects asset reads. Folder "sounds" with uri
                    // "beep.mp3" opens asset "sounds/beep.mp3", while a remote item is opened from
                    // item.uri itself.
                    path = folder + "/" + path;
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    // A null insert becomes an IOException carrying the item uri, so it reaches
                    // the same catch and error message as a failed copy.
                    throw new IOException(item.uri);
                }
                try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
                     OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result.setAction(BROADCAST_RINGTONE_SET);
            } catch (IOException e) {
                if (uri != null) {
                    // Deletes the entry inserted above, so a failed copy leaves no empty or
                    // partial sound in the media store.
                    getContentResolver().delete(uri, null, null);
                }
                result.putExtra(AudioService.EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error_unable_to_set, e.getMessage()));
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
