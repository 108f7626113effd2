package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertNull;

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

/**
 * Radio27022's own track-info error path (issue 6 job 4): a file whose tags cannot be read. The failed status
 * page of every screen is in StationScreensTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio27022Test {

  private final ScreenDriver driver = new ScreenDriver("Radio27022");

  @Before
  public void setUp() throws Exception {
    Host.startServers();
    Host.registerStation(RuntimeEnvironment.getApplication(), "Radio27022");
    Host.hostServices(AudioService.class, Radio27022_PlaylistManager.class);
    Host.service(AudioService.class);
  }

  @After
  public void tearDown() {
    driver.close();
  }

  @Test
  public void theProgressGoesQuietlyWhenAFilesTagsCannotBeRead() throws Exception {
    driver.open(3);
    ShadowMediaMetadataRetriever.addException(
        DataSource.toDataSource("http://localhost:18022/files/track.mp3", new HashMap<String, String>()),
        new IllegalArgumentException("unreadable"));

    driver.trackInfo(2);
    Host.pumpUntil(driver::progressGone);
    assertNull(ShadowToast.getTextOfLatestToast());
    assertNull(driver.dialog(2));
  }
}
