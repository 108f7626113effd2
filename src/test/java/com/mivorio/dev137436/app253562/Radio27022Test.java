package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import java.io.IOException;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio27022's own track-info error path: a file whose tags cannot be read. The failed status page of every
 * screen is in StationScreensTest. On this one screen also the player's error and recovery paths: a play error
 * stays in the title, and Play plays after an AutoPlayTrack that names no row.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio27022Test {

  private static final String FILE = "http://localhost:18022/files/track.mp3";
  private final ScreenDriver driver = new ScreenDriver("Radio27022");
  private AudioService audio;

  @Before
  public void setUp() throws Exception {
    Host.startServers();
    Host.registerStation(RuntimeEnvironment.getApplication(), "Radio27022");
    Host.hostServices(AudioService.class, Radio27022_PlaylistManager.class);
    audio = Host.service(AudioService.class);
  }

  @After
  public void tearDown() {
    driver.close();
  }

  @Test
  public void aFailedPlayLeavesTheErrorInTheTitle() throws Exception {
    ShadowMediaPlayer.addException(DataSource.toDataSource(FILE), new IOException("unreadable"));
    driver.open(3);

    driver.row(2).performClick();
    Host.pumpUntil(() -> audio.isStopped() && "Unable to play Archive track".equals(driver.text(R.id.track_title)));
  }

  @Test
  public void playPlaysTheFirstTrackAfterAnAutoPlayTrackPastTheEnd() throws Exception {
    Bundle extras = new Bundle();
    extras.putInt("AutoPlayTrack", 9);
    driver.open(3, extras);
    assertTrue(audio.isStopped());

    driver.click(R.id.play);
    Host.pumpUntil(() -> audio.isPlaying());
    assertEquals("Station jingle", audio.getCurrentItem().title);
  }

  @Test
  public void theProgressGoesQuietlyWhenAFilesTagsCannotBeRead() throws Exception {
    driver.open(3);
    ShadowMediaMetadataRetriever.addException(
        DataSource.toDataSource(FILE, new HashMap<String, String>()),
        new IllegalArgumentException("unreadable"));

    driver.trackInfo(2);
    Host.pumpUntil(driver::progressGone);
    assertNull(ShadowToast.getTextOfLatestToast());
    assertNull(driver.dialog(2));
  }
}
