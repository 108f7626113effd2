/*
 * Starts SetRingtoneService with an intent carrying an audio item, the playlist's asset folder and
 * the ringtone type, then waits for the service's success or error broadcast. Each test then
 * checks what that outcome left behind: the default ringtone's bytes, the error message and unset
 * ringtone, or the MediaStore row deleted again. setUp hosts the service and builds a new listener
 * and the Radio27020 playlist before every test.
 */
package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.InputStream;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started as the screens start it, with an item of station 27020's list. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

  /**
   * The service's actions and the extras it reads share this prefix; the error message extra uses
   * a different one.
   */
  private static final String PREFIX = "com.mivorio.dev137436.app253562.SetRingtoneService.";

  private Host.Broadcasts heard;
  private Context context;
  private Playlist playlist;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    Host.hostServices(SetRingtoneService.class);
    // Listens only for the two outcome actions, so the first broadcast heard tells success from
    // failure.
    heard = new Host.Broadcasts(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    playlist = Host.stationPlaylist(context, "Radio27020");
  }

  private void setAsRingtone(int index) throws Exception {
    setAsRingtone(playlist.getItem(index));
  }

  private void setAsRingtone(AudioItem item) throws Exception {
    Intent intent = new Intent(context, SetRingtoneService.class);
    intent.putExtra(PREFIX + "AUDIO_ITEM", item);
    intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
    intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    context.startService(intent);
    // Waits for the first broadcast only, which is why each test reads index 0 of received.
    Host.pumpUntil(() -> !heard.received.isEmpty());
  }

  @Test
  public void assetItemBecomesTheDefaultRingtone() throws Exception {
    setAsRingtone(0);
    assertEquals(PREFIX + "RINGTONE_SET", heard.received.get(0).getAction());
    Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
    // Opening the default ringtone through the resolver and matching it byte for byte against the
    // asset proves the service copied the whole jingle.
    try (InputStream copy = context.getContentResolver().openInputStream(ringtone);
        InputStream asset = context.getAssets().open(playlist.folder + "/jingle.wav")) {
      assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
    }
  }

  @Test
  public void liveStreamIsRefused() throws Exception {
    setAsRingtone(1);
    assertEquals(PREFIX + "ERROR", heard.received.get(0).getAction());
    assertNotNull(heard.received.get(0).getStringExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE"));
    // A refused stream leaves the default ringtone unset.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void aFileThatCannotBeFetchedIsAnErrorAndLeavesNoMediaRow() throws Exception {
    Host.startServers();
    setAsRingtone(new AudioItem("http://localhost:18020/files/missing.mp3", "T", "D", AudioItem.TrackType.FILE));
    assertEquals(PREFIX + "ERROR", heard.received.get(0).getAction());
    // the row inserted for the copy is deleted again
    List<Uri> deleted = shadowOf(context.getContentResolver()).getDeletedUris();
    assertEquals(1, deleted.size());
    // removeId strips the row id, leaving the external audio table the copy was inserted into.
    assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(deleted.get(0)));
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
  }
}
