package com.mivorio.dev137436.app253562;

import static com.mivorio.dev137436.app253562.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stub.StationServer;

/** What each of Radio27020, Radio27021 and Radio27022 does when the track info cannot be read. */
@RunWith(RobolectricTestRunner.class)
public class Radio2702xTrackInfoErrorTest {

  private ScreenDriver driver;

  @Before
  public void setUp() {
    Host.startServers();
    Host.hostServices(AudioService.class, Radio27020_PlaylistManager.class, Radio27021_PlaylistManager.class,
        Radio27022_PlaylistManager.class);
    Host.service(AudioService.class);
  }

  @After
  public void tearDown() {
    if (driver != null) driver.close();
    for (int station : new int[] {27020, 27021, 27022}) StationServer.get(station).setStatusPageBroken(false);
  }

  private void open(String station, int tracks) throws Exception {
    Host.registerStation(RuntimeEnvironment.getApplication(), station);
    driver = new ScreenDriver(station);
    driver.open(tracks);
  }

  @Test
  public void radio27020ShowsTheStreamWithoutStatusAndAsksTheServerAgainNextTime() throws Exception {
    open("Radio27020", 3);
    StationServer.get(27020).setStatusPageBroken(true);

    driver.trackInfo(1);
    View shown = driver.infoDialog();
    assertEquals("Radio 27020 live", text(shown, R.id.title_text));
    assertEquals(View.GONE, shown.findViewById(R.id.shoutcast_text).getVisibility());
    driver.closeInfoDialog();

    StationServer.get(27020).setStatusPageBroken(false);
    driver.trackInfo(1);
    assertTrue(text(driver.infoDialog(), R.id.shoutcast_text).contains("Bitrate: 128 kbit/s"));
  }

  @Test
  public void radio27021ToastsTheErrorThenShowsTheStreamWithoutAskingAgain() throws Exception {
    open("Radio27021", 5);
    StationServer.get(27021).setStatusPageBroken(true);

    driver.trackInfo(1);
    Host.pumpUntil(driver::progressGone);
    assertEquals("Error getting the track info: http://localhost:18021/stream", ShadowToast.getTextOfLatestToast());
    assertNull(driver.dialog(2));

    StationServer.get(27021).setStatusPageBroken(false);
    driver.trackInfo(1);
    View shown = driver.infoDialog();
    assertEquals("Radio 27021 live", text(shown, R.id.title_text));
    assertEquals(View.GONE, shown.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void radio27022ShowsTheStreamWithoutStatusAndSkipsTheFailedPageNextTime() throws Exception {
    open("Radio27022", 3);
    StationServer.get(27022).setStatusPageBroken(true);

    driver.trackInfo(1);
    assertEquals(View.GONE, driver.infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
    driver.closeInfoDialog();

    StationServer.get(27022).setStatusPageBroken(false);
    driver.trackInfo(1);
    assertEquals(View.GONE, driver.infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void radio27022DropsTheProgressQuietlyWhenAFilesTagsCannotBeRead() throws Exception {
    open("Radio27022", 3);
    ShadowMediaMetadataRetriever.addException(
        DataSource.toDataSource("http://localhost:18022/files/track.mp3", new HashMap<String, String>()),
        new IllegalArgumentException("unreadable"));

    driver.trackInfo(2);
    Host.pumpUntil(driver::progressGone);
    assertNull(ShadowToast.getTextOfLatestToast());
    assertNull(driver.dialog(2));
  }
}
