/*
 * Runs each of the 13 playlist managers through the same two scenarios. Each parameter row gives
 * the manager number, the station whose arrays feed its EXPAND, and the accessor pair for that
 * manager's static playlist. The first test sends EXPAND with SAVE_AFTER_EXPANDING, checks the
 * expanded URIs, the running AudioService's list, the saved file and the STATUS in
 * SharedPreferences, then clears the static list and LOADs the file back. The second test feeds
 * CANCEL and EXPAND straight into one manager object and expects a single cancelled ERROR.
 */
package com.mivorio.dev137436.app253562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers: EXPAND of a station whose arrays hold a .pls link served by the stand-in
 * server, then LOAD of the saved file, through each of the 13 (the error paths: PlaylistManagerErrorTest).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Each run is named by its manager number, the first column.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> managers() {
    // The station column can differ from the manager: 27017 expands station 27018's arrays, and
    // 27019 expands 27021's. The accessor names also differ from manager to manager (shared,
    // loaded, current, last).
    return Arrays.asList(new Object[][] {
      {27017, 27018, (Consumer<Playlist>) Radio27017_PlaylistManager::setSharedPlaylist, (Supplier<Playlist>) Radio27017_PlaylistManager::getSharedPlaylist},
      {27018, 27018, (Consumer<Playlist>) Radio27018_PlaylistManager::setLoadedPlaylist, (Supplier<Playlist>) Radio27018_PlaylistManager::getLoadedPlaylist},
      {27019, 27021, (Consumer<Playlist>) Radio27019_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Radio27019_PlaylistManager::getCurrentPlaylist},
      {27020, 27023, (Consumer<Playlist>) Radio27020_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Radio27020_PlaylistManager::getCurrentPlaylist},
      {27021, 27021, (Consumer<Playlist>) Radio27021_PlaylistManager::setLoadedPlaylist, (Supplier<Playlist>) Radio27021_PlaylistManager::getLoadedPlaylist},
      {27022, 27026, (Consumer<Playlist>) Radio27022_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Radio27022_PlaylistManager::getCurrentPlaylist},
      {27023, 27023, (Consumer<Playlist>) Radio27023_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Radio27023_PlaylistManager::getCurrentPlaylist},
      {27024, 27028, (Consumer<Playlist>) Radio27024_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Radio27024_PlaylistManager::getCurrentPlaylist},
      {27025, 27018, (Consumer<Playlist>) Radio27025_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Radio27025_PlaylistManager::getCurrentPlaylist},
      {27026, 27026, (Consumer<Playlist>) Radio27026_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Radio27026_PlaylistManager::getCurrentPlaylist},
      {27027, 27021, (Consumer<Playlist>) Radio27027_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Radio27027_PlaylistManager::getCurrentPlaylist},
      {27028, 27028, (Consumer<Playlist>) Radio27028_PlaylistManager::setLastPlaylist, (Supplier<Playlist>) Radio27028_PlaylistManager::getLastPlaylist},
      {97627, 27023, (Consumer<Playlist>) Radio97627_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Radio97627_PlaylistManager::getCurrentPlaylist},
    });
  }

  private static final String EXTRA = "com.mivorio.dev137436.app253562.PlaylistManager.extra.";

  private final int manager;
  private final int station;
  private final Consumer<Playlist> setPlaylist;
  private final Supplier<Playlist> getPlaylist;
  private Host.Broadcasts heard;
  private Context context;
  private String prefix;
  private Class<? extends Service> managerClass;

  /**
   * One instance per row, built by the parameterized runner before setUp.
   */
  public PlaylistManagerTest(int manager, int station, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
    this.manager = manager;
    this.station = station;
    this.setPlaylist = setPlaylist;
    this.getPlaylist = getPlaylist;
  }

  @Before
  public void setUp() throws ClassNotFoundException {
    // The link in each station's arrays is fetched from these servers during EXPAND.
    Host.startServers();
    // The class is found from the number, e.g. Radio27028_PlaylistManager, and hosted so pumps
    // hand it its intents.
    managerClass = Class.forName("com.mivorio.dev137436.app253562.Radio" + manager + "_PlaylistManager")
        .asSubclass(Service.class);
    Host.hostServices(managerClass);
    context = RuntimeEnvironment.getApplication();
    // Per-manager action and broadcast names, e.g.
    // "com.mivorio.dev137436.app253562.Radio27017.PlaylistManager.".
    prefix = "com.mivorio.dev137436.app253562.Radio" + manager + ".PlaylistManager.";
    heard = new Host.Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
        prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
  }

  /**
   * The file name follows the manager, e.g. Radio27017_playlist.json, even when another station's
   * arrays are expanded.
   */
  private Intent intent(String action) {
    return new Intent(prefix + "action." + action, null, context, managerClass)
        .putExtra(EXTRA + "FILENAME", "Radio" + manager + "_playlist.json");
  }

  private int array(String kind) {
    // Looks up the station's array by name, e.g. Radio27018_track_files; getIdentifier returns 0
    // if no such array exists.
    return context.getResources().getIdentifier("Radio" + station + "_track_" + kind, "array", context.getPackageName());
  }

  /** The EXPAND intent with the skeleton list in place, as the screens send it. */
  private Intent expandIntent() {
    // The skeleton list holds only the id "Radio" plus the manager number; it is set as the
    // manager's static list before EXPAND, as the screens do.
    Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
    skeleton.id = "Radio" + manager;
    setPlaylist.accept(skeleton.build());
    // SAVE_AFTER_EXPANDING makes the manager write the file and broadcast PLAYLIST_SAVED, which
    // the test waits for.
    return intent("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", array("files"))
        .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private String savedStatus() {
    // Mode 0 is MODE_PRIVATE; the result is null if the manager never wrote a STATUS.
    return context.getSharedPreferences("com.mivorio.dev137436.app253562.Radio" + manager + ".PlaylistManager", 0)
        .getString("STATUS", null);
  }

  private static List<String> uris(Playlist playlist) {
    List<String> uris = new ArrayList<>();
    for (int i = 0; i < playlist.size(); i++) uris.add(playlist.getItem(i).uri);
    return uris;
  }

  @Test
  public void expandSavesTheExpandedListAndLoadReadsItBack() throws Exception {
    // Created before EXPAND, so a player with no list is running when the expansion finishes.
    AudioService player = Host.service(AudioService.class);
    context.startService(expandIntent());
    // An ERROR also ends the wait, so a failed expansion fails the assertions below instead of
    // timing out.
    Host.pumpUntil(() -> heard.last(prefix + "broadcast.PLAYLIST_SAVED") != null || heard.last(prefix + "broadcast.ERROR") != null);
    assertNotNull(heard.last(prefix + "broadcast.PLAYLIST_EXPANDED"));
    Playlist expanded = getPlaylist.get();
    assertEquals(uris(expanded), uris(player.getPlaylist())); // the running player, which had no list, takes it
    String port = "http://localhost:" + (18000 + station % 1000);
    assertTrue(uris(expanded).containsAll(List.of(port + "/stream", port + "/stream2")));
    // No entry still points at a playlist link; every link was replaced by the streams it lists.
    assertFalse(uris(expanded).toString().contains("playlist."));
    assertTrue(context.getFileStreamPath("Radio" + manager + "_playlist.json").exists());
    assertEquals("SAVED", savedStatus());

    // With the static list cleared, the LOAD result can only come from the file.
    setPlaylist.accept(null);
    // With a max age of 0 the file is still loaded and marked FRESH, as the assertions below
    // require.
    context.startService(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
    Host.pumpUntil(() -> heard.last(prefix + "broadcast.PLAYLIST_LOADED") != null || heard.last(prefix + "broadcast.PLAYLIST_NOT_LOADED") != null);
    // The id comes from the skeleton built in expandIntent.
    assertEquals("Radio" + manager, heard.last(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(uris(expanded), uris(getPlaylist.get()));
    assertEquals("FRESH", savedStatus());
  }

  @Test
  public void aCancelBeforeAnExpansionEndsItCancelledOnce() throws Exception {
    // both reach one running manager, as when the EXPAND comes while the CANCEL is handled
    Service running = Host.service(managerClass);
    // Calling onStartCommand directly with start ids 1 and 2 bypasses the pump, so both commands
    // reach the same object in this order.
    running.onStartCommand(intent("CANCEL"), 0, 1);
    running.onStartCommand(expandIntent(), 0, 2);
    // The wait ends once the manager has stopped itself with the id of the EXPAND.
    Host.pumpUntil(() -> shadowOf(running).getStopSelfId() == 2);
    // One more pump runs the main looper so the manager's broadcasts arrive.
    Host.pumpServices();
    // Exactly one broadcast: no PLAYLIST_EXPANDED or PLAYLIST_SAVED follows the cancelled
    // expansion.
    assertEquals(List.of("broadcast.ERROR"), heard.names(prefix));
    assertEquals("CANCELLED_EXPANDING", heard.last(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    // The cancelled outcome is also written to the manager's SharedPreferences.
    assertEquals("CANCELLED_EXPANDING", savedStatus());
  }
}
