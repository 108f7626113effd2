package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService started as the screens start it, with an item of station 27020's list. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

  private static final String PREFIX = "com.mivorio.dev137436.app253562.SetRingtoneService.";

  private final List<Intent> received = new ArrayList<>();
  private Context context;
  private Playlist playlist;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    Host.hostServices(SetRingtoneService.class);
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        received.add(intent);
      }
    }, filter);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.path = "Radio27020/radio_playlist_253562_137436_27020";
    playlist = expander.addTracks(context, R.array.Radio27020_track_files, R.array.Radio27020_track_titles,
        R.array.Radio27020_track_descriptions, R.array.Radio27020_track_types).build();
  }

  private void setAsRingtone(int index) throws Exception {
    Intent intent = new Intent(context, SetRingtoneService.class);
    intent.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(index));
    intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
    intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    context.startService(intent);
    Host.pumpUntil(() -> !received.isEmpty());
  }

  @Test
  public void assetItemBecomesTheDefaultRingtone() throws Exception {
    setAsRingtone(0);
    assertEquals(PREFIX + "RINGTONE_SET", received.get(0).getAction());
    Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
    try (InputStream copy = context.getContentResolver().openInputStream(ringtone);
        InputStream asset = context.getAssets().open(playlist.folder + "/jingle.wav")) {
      assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
    }
  }

  @Test
  public void liveStreamIsRefused() throws Exception {
    setAsRingtone(1);
    assertEquals(PREFIX + "ERROR", received.get(0).getAction());
    assertNotNull(received.get(0).getStringExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE"));
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
  }
}
