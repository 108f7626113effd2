package com.mivorio.dev137436.app253562;

import static com.mivorio.dev137436.app253562.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs only the first station screen has (issue 5 jobs 7 and 8), through the real screen, AudioService and
 * playlist manager; its other jobs run on every screen in StationScreensTest and ExpandableStationsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio27018Test {

  private final ScreenDriver driver = new ScreenDriver("Radio27018");
  private String[] titles;
  private AudioService audio;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    titles = app.getResources().getStringArray(R.array.Radio27018_track_titles);
    Host.startServers();
    Host.registerStation(app, "Radio27018");
    Host.hostServices(AudioService.class, Radio27018_PlaylistManager.class);
    audio = Host.service(AudioService.class);
  }

  @After
  public void tearDown() throws InterruptedException {
    // its late broadcasts would reach the next test's screen
    Host.pumpUntil(() -> Host.stoppedItself(Radio27018_PlaylistManager.class));
    driver.close();
  }

  @Test
  public void the_launch_extra_AutoPlayTrack_plays_that_track() throws Exception {
    Bundle extras = new Bundle();
    extras.putInt("AutoPlayTrack", 2);
    driver.open(5, extras);

    Host.pumpUntil(() -> audio.isPlaying());
    assertEquals(titles[2], audio.getCurrentItem().title);
  }

  @Test
  public void the_track_info_dialog_survives_recreation() throws Exception {
    MivorioActivity screen = driver.open(5);
    driver.trackInfo(0);
    driver.infoDialog();

    driver.controller.recreate();
    driver.screen = driver.controller.get();
    Host.pumpServices();

    assertNotSame(screen, driver.screen);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(titles[0], text(dialog.getWindow().getDecorView(), R.id.title_text));
  }
}
